// Stand-in for the Facebook SDK's LoginManager: there is no Facebook here, so a login reports onCancel unless a
// test's or run's own call to setTestAccount (not in the real SDK) has set the account that signs in, given as its
// Graph "me" object (id, first_name, last_name, name, email, gender, birthday...). Results arrive on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject testAccount;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public static void setTestAccount(JSONObject me) {
        testAccount = me;
    }

    /**
     * The callback manager is ignored here; the SDK delivers results through that manager's
     * onActivityResult instead.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final JSONObject me = testAccount;
        final FacebookCallback<LoginResult> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (me == null) {
                    callback.onCancel();
                } else {
                    Profile.setCurrentProfile(new Profile(me.optString("id")));
                    callback.onSuccess(new LoginResult(new AccessToken(me)));
                }
            }
        });
    }

    /**
     * Clears only the profile; the SDK also clears the current access token.
     */
    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}
