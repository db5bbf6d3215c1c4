/*
 * STAND-IN for the Twitter account authenticator, another application (a sign-in service) that can't
 * be had here. It extends Robolectric's ShadowAccountManager and is in force wherever the plug-in runs
 * here, since robolectric.properties names it. It registers the account type, so that add-account
 * gives its setup intent, and answers getAuthToken with what the authenticator holds beside the token:
 * KEY_AUTHTOKEN_SECRET, KEY_CONSUMER and KEY_CONSUMER_SECRET. signIn() does what its setup screen does
 * once a user has signed in. The tokens are those of the Twitter API stand-in, which it starts.
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class TwitterAuthenticatorStandIn extends ShadowAccountManager {
    public static final String ACCOUNT_TYPE = "com.velnenor.twitter.account";
    private static final String AUTH_TOKEN_TYPE = "ordinary";
    private static final String KEY_AUTHTOKEN_SECRET = "KEY_AUTHTOKEN_SECRET";

    static {
        TwitterApiStandIn.start();
    }

    public TwitterAuthenticatorStandIn() {
        addAuthenticator(ACCOUNT_TYPE);
    }

    /** Adds the account of a user of the Twitter API stand-in, with its token and secret. */
    public static Account signIn(Context context, String screenName) {
        AccountManager am = AccountManager.get(context);
        Account account = new Account(screenName, ACCOUNT_TYPE);
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, AUTH_TOKEN_TYPE, TwitterApiStandIn.token(screenName));
        am.setUserData(account, KEY_AUTHTOKEN_SECRET, TwitterApiStandIn.tokenSecret(screenName));
        return account;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        AccountManagerFuture<Bundle> future =
                super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        try {
            Bundle result = future.getResult();
            if (result.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                result.putString(KEY_AUTHTOKEN_SECRET, getUserData(account, KEY_AUTHTOKEN_SECRET));
                result.putString("KEY_CONSUMER", TwitterApiStandIn.CONSUMER_KEY);
                result.putString("KEY_CONSUMER_SECRET", TwitterApiStandIn.CONSUMER_SECRET);
            }
        } catch (OperationCanceledException | AuthenticatorException | IOException e) {
            // the future hands the same failure on to its caller
        }
        return future;
    }
}
