/*
 * Checks that a share from Android's share menu reaches ShareActivity and is forwarded to the
 * share application's activity with plug-in extras. With no account, the activity first starts the
 * account setup for a result, and forwards only if that setup returns RESULT_OK. Each test starts
 * the activity through share(), then reads the started intents from its Robolectric shadow;
 * assertForwarded checks every field of the forwarded intent.
 */
package com.velnenor.socialengine.plugins.twitter_sharefrwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.TwitterAuthenticatorStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * The same URI is sent as EXTRA_STREAM and expected back in the forwarded intent, so it must
     * be passed through as is.
     */
    private static final Uri IMAGE = Uri.parse("content://media/external/images/media/7");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shareWithAccountIsForwardedToTheShareApplication() {
        // Signing in before the activity is built lets it find an account and forward at once,
        // with no setup step.
        TwitterAuthenticatorStandIn.signIn(context, "alice");
        ShareActivity activity = share(imageShare());
        assertForwarded(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareWithoutAccountAddsOneThenForwards() throws Exception {
        ShareActivity activity = share(imageShare());
        // No account exists here, so setup must come first; RESULT_OK handed back for that intent
        // should let the share go on.
        Intent setup = awaitAccountSetup(activity);
        shadowOf(activity).receiveResult(setup, Activity.RESULT_OK, new Intent());
        assertForwarded(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledAccountSetupOnlyFinishes() throws Exception {
        ShareActivity activity = share(imageShare());
        // A cancelled setup with no result data must end the activity without forwarding anything.
        shadowOf(activity).receiveResult(awaitAccountSetup(activity), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendWithoutExtrasFinishesAtOnce() {
        TwitterAuthenticatorStandIn.signIn(context, "alice");
        // The intent has a type but neither EXTRA_STREAM nor EXTRA_TEXT, so even with an account
        // nothing is forwarded.
        ShareActivity activity = share(new Intent(Intent.ACTION_SEND).setType("image/png"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static Intent imageShare() {
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, IMAGE)
                .putExtra(Intent.EXTRA_TEXT, "Sunset");
    }

    /** Starts the activity that Android's share menu resolves the intent to. */
    private ShareActivity share(Intent intent) {
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one manifest activity must match, so the intent filter, not the test, decides
        // which class handles the share.
        assertEquals(1, found.size());
        intent.setClassName(context, found.get(0).activityInfo.name);
        // setup() runs create, start and resume, so on return the activity has either acted or
        // begun its background task.
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** Waits for the add-account task and returns the setup intent that it started for a result. */
    private static Intent awaitAccountSetup(ShareActivity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // callbacks posted by the background task run.
        for (int i = 0; i < 500 && shadow.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.IntentForResult setup = shadow.getNextStartedActivityForResult();
        assertNotNull(setup);
        // The setup must be started with request code 1.
        assertEquals(1, setup.requestCode);
        // Consuming the setup from the plain started list too means a later getNextStartedActivity
        // sees only what follows it, the forwarded share or nothing.
        assertEquals(setup.intent, shadow.getNextStartedActivity());
        return setup.intent;
    }

    private static void assertForwarded(Activity activity) {
        Intent forwarded = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.velnenor.socialengine.plugins.SHARE", forwarded.getAction());
        assertEquals(new ComponentName("com.velnenor.shareapplication",
                "com.velnenor.shareapplication.ShareApplicationActivity"), forwarded.getComponent());
        assertEquals("image/png", forwarded.getType());
        assertEquals(IMAGE, forwarded.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Sunset", forwarded.getStringExtra(Intent.EXTRA_TEXT));
        // The plug-in id extra must be the plug-in's own package name.
        assertEquals("com.velnenor.socialengine.plugins.twitter_sharefrwk",
                forwarded.getStringExtra("com.sonyericsson.socialengine.PLUGIN_ID"));
        // The 0 default makes a missing length extra fail rather than pass.
        assertEquals(116, forwarded.getIntExtra("com.sonyericsson.socialengine.PLUGIN_MESSAGE_LENGTH", 0));
    }
}
