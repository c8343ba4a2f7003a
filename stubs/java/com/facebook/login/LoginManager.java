// Stand-in for the Facebook SDK's LoginManager. There is no Facebook here: a sign-in ends in the callback's
// onCancel. Only a test's own call to setAccountForTest sets the account a sign-in then succeeds with, after which
// AccessToken and Profile give it; logOut clears them.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

public class LoginManager {

    private static LoginManager instance;
    private static String accountUserId;
    private static String accountName;
    private static String accountToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** For tests only: the account sign-ins succeed with; a null userId restores "no Facebook". */
    public static synchronized void setAccountForTest(String userId, String name, String token) {
        accountUserId = userId;
        accountName = name;
        accountToken = token;
    }

    /** Signs in (the stand-in's own member, what LoginButton's tap does); a null callback hears nothing. */
    public void logIn(FacebookCallback<LoginResult> callback) {
        // Finishes at once on the calling thread, where the SDK's sign-in opens a login screen and
        // answers later through CallbackManager.
        AccessToken accessToken = null;
        synchronized (LoginManager.class) {
            if (accountUserId != null) {
                accessToken = new AccessToken(accountToken, accountUserId);
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.setCurrentProfile(new Profile(accountUserId, accountName));
            }
        }
        if (callback == null) {
            return;
        }
        if (accessToken == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
