/*
 * Handles an ACTION_SEND share by forwarding it to an external share UI activity, tagging the
 * extras with this plugin's ID and a message length limit. When no account of the plugin's account
 * type exists, an AsyncTask asks AccountManager to add one off the main thread. Any setup intent
 * it returns is started for a result, and an OK result triggers the forward. The activity finishes
 * once it has forwarded or given up.
 */
package com.velnenor.socialengine.plugins.twitter_sharefrwk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class ShareActivity extends Activity {
    /**
     * Tag for logging purposes.
     */
    private static final String FILE_TAG = "ShareActivity: ";

    /**
     * The request code we'll use to start the account setup activity
     */
    private static final int LAUNCH_SHARE_UI = 1;

    /**
     * The account type for the twitter accounts
     */
    private static final String ACCOUNT_TYPE = "com.velnenor.twitter.account";
    /**
     * The authentication token type for an ordinary twitter account
     */
    private static final String AUTH_TOKEN_TYPE_ORDINARY = "ordinary";

    /**
     * Extra tag for sharers, to use the app's flat plugin name tag
     */
    private static final String PLUGIN_EXTRA_ID = "com.sonyericsson.socialengine.PLUGIN_ID";

    /**
     * Package name of the share UI app the share is forwarded to
     */
    private static final String IMAGE_SHARE_UI_PACKAGE_NAME = "com.velnenor.shareapplication";

    /**
     * Activity class name of the share UI app the share is forwarded to
     */
    private static final String IMAGE_SHARE_UI_ACTIVITY_CLASS_NAME =
            IMAGE_SHARE_UI_PACKAGE_NAME + ".ShareApplicationActivity";

    /**
     * Extra key under which the forwarded intent carries MESSAGE_LENGTH_LIMIT to the share UI.
     */
    private static final String PLUGIN_EXTRA_MESSAGE_LENGTH =
            "com.sonyericsson.socialengine.PLUGIN_MESSAGE_LENGTH";

    /**
     * Passed to the share UI as the allowed message length.
     */
    private static final int MESSAGE_LENGTH_LIMIT = 116;

    /**
     * The length of a shortened image URI, including leading space character.
     */
    private static final int IMAGE_URI_LENGTH = 24;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        // Only ACTION_SEND with extras is handled; anything else finishes immediately, before any
        // account lookup.
        if (action == null || extras == null || !Intent.ACTION_SEND.equals(action)) {
            // Can only handle the send action, nothing else...
            finish();
            return;
        }

        final AccountManager am = AccountManager.get(this);
        final Account[] twitterAccounts = am.getAccountsByType(ACCOUNT_TYPE);
        // Any one existing account is enough; the share is forwarded without choosing among
        // accounts, and the activity finishes right after.
        if (twitterAccounts.length > 0) {
            // Account exist, show image share activity
            launchShareUI();
            finish();
        } else {
            // Add new account via authenticating activity
            new AddAccountTask().execute(am);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LAUNCH_SHARE_UI:
                // Only an OK result with non-null data forwards the share; a cancelled or empty
                // result just falls through to finish.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    launchShareUI();
                }
                break;

            default:
                break;
        }
        // finish runs for every result, including unknown request codes, so the activity never
        // stays open after the setup flow returns.
        finish();
    }

    /**
     * Launches the share UI Activity
     */
    private void launchShareUI() {
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        // Re-reads the launch intent and repeats the checks from onCreate, so a call from
        // onActivityResult still forwards the original share.
        if (action != null && Intent.ACTION_SEND.equals(action) && extras != null) {
            final Intent forwardIntent = new Intent();
            forwardIntent.setType(intent.getType());
            forwardIntent.setClassName(IMAGE_SHARE_UI_PACKAGE_NAME,
                    IMAGE_SHARE_UI_ACTIVITY_CLASS_NAME);
            forwardIntent.setAction("com.velnenor.socialengine.plugins.SHARE");
            // The plugin ID and length limit are added to the original extras. All of them, with
            // the original MIME type, go to the forward intent.
            extras.putString(PLUGIN_EXTRA_ID,
                    "com.velnenor.socialengine.plugins.twitter_sharefrwk");
            extras.putInt(PLUGIN_EXTRA_MESSAGE_LENGTH, MESSAGE_LENGTH_LIMIT);
            forwardIntent.putExtras(extras);
            // If the share UI package is missing or disabled, the failure is only logged; callers
            // still finish the activity.
            try {
                startActivity(forwardIntent);
            } catch (ActivityNotFoundException anfe) {
                Log.w(Config.LOG_TAG, FILE_TAG + "The activity could not be found, "
                        + "package removed or disabled?" + anfe);
            }
        }
    }

    /**
     * Starts the add account flow for adding twitter accounts
     * @param am The account manager
     * @return The result bundle of the add account request
     */
    private Bundle addAccount(AccountManager am) throws OperationCanceledException,
            AuthenticatorException, IOException {
        // The nulls mean no required features, options, activity or callback. With no activity,
        // the result Bundle carries the setup intent under KEY_INTENT instead of launching it.
        final AccountManagerFuture<Bundle> future = am.addAccount(ACCOUNT_TYPE,
                AUTH_TOKEN_TYPE_ORDINARY, null, null, null, null, null);
        // getResult blocks until the authenticator answers, which is why this is called only from
        // AddAccountTask's background thread.
        return future.getResult();
    }

    private class AddAccountTask extends AsyncTask<AccountManager, Void, Bundle> {
        @Override
        protected Bundle doInBackground(AccountManager... params) {
            try {
                return addAccount(params[0]);
            } catch (Exception e) {
                if (Config.DEBUG) {
                    Log.e(Config.LOG_TAG, FILE_TAG + "Exception while adding twitter account; ", e);
                }
                return null;
            }
       }

       @Override
       protected void onPostExecute(Bundle result) {
            boolean launchAccountSetup = false;
            // A result without a usable KEY_INTENT leaves launchAccountSetup false, so the
            // activity finishes without sharing.
            if (result != null && result.containsKey(AccountManager.KEY_INTENT)) {
                final Intent launchIntent = result.getParcelable(AccountManager.KEY_INTENT);
                if (launchIntent != null) {
                    launchAccountSetup = true;
                    // Setup runs under the LAUNCH_SHARE_UI request code, so onActivityResult
                    // forwards the share when it returns OK.
                    startActivityForResult(launchIntent, LAUNCH_SHARE_UI);
                }
            }
            if (!launchAccountSetup) {
                finish();
            }
       }
    }
}
