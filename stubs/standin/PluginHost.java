/*
 * HOST DRIVER: starts the plug-in the way Android does, with Robolectric as the host and the stand-ins
 * of this folder as Twitter, on input given as system properties, and prints what comes back. It is run
 * by Robolectric's runner and kept out of the default test run (see README.md):
 *   host.account  the user signed in with the authenticator stand-in (default alice; empty for none)
 *   host.share, host.image  an ACTION_SEND share of that text and image file, resolved to ShareActivity
 *   host.uri      a provider URI; share/image is inserted with host.title and host.image, others queried
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        String account = System.getProperty("host.account", "alice");
        if (!account.isEmpty()) {
            TwitterAuthenticatorStandIn.signIn(app, account);
        }
        String text = System.getProperty("host.share");
        String image = System.getProperty("host.image");
        String uri = System.getProperty("host.uri");
        if (text != null || image != null && uri == null) {
            share(text, image);
        }
        if (uri != null) {
            callProvider(Uri.parse(uri), image);
        }
    }

    private void share(String text, String image) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
        send.setType(image == null ? "text/plain" : String.valueOf(URLConnection.guessContentTypeFromName(image)));
        if (image != null) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
        }
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(send, 0);
        if (found.isEmpty()) {
            System.out.println("no activity takes " + send);
            return;
        }
        String name = found.get(0).activityInfo.name;
        send.setClassName(app, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), send).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // without an account, the add-account task runs in the background first
        for (int i = 0; i < 300 && !activity.isFinishing() && shadow.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity.isFinishing() ? "forwarded" : "started for a result (account setup)",
                shadow.getNextStartedActivity());
        System.out.println("finishing: " + activity.isFinishing());
    }

    private void callProvider(Uri uri, String image) {
        if (uri.getPath().endsWith("/share/image")) {
            ContentValues values = new ContentValues();
            values.put("title", System.getProperty("host.title"));
            values.put("image_url", image == null ? "" : Uri.fromFile(new File(image)).toString());
            System.out.println("inserted: " + app.getContentResolver().insert(uri, values));
        } else {
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                printRows(cursor);
            }
        }
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + broadcast.getAction());
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            print("started", started);
        }
    }

    private static void printRows(Cursor cursor) {
        if (cursor == null) {
            System.out.println("cursor: null");
            return;
        }
        System.out.println(String.join(" | ", cursor.getColumnNames()));
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i == 0 ? "" : " | ").append(cursor.getString(i));
            }
            System.out.println(row);
        }
        printExtras(cursor.getExtras());
    }

    private static void print(String what, Intent intent) {
        System.out.println(what + ": " + intent);
        printExtras(intent == null ? null : intent.getExtras());
    }

    private static void printExtras(Bundle extras) {
        for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
            System.out.println("  extra " + key + " = " + extras.get(key));
        }
    }
}
