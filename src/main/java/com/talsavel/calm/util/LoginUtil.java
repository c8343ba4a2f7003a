/*
 * A gate for actions that need an account: it checks UserStore and, when no one is logged in,
 * opens a login activity named by its class name.
 */
package com.talsavel.calm.util;

import android.app.Activity;
import android.content.Intent;

import com.talsavel.calm.data.UserStore;

public class LoginUtil {

    /**
     * Starts the named login screen when nobody is logged in.
     *
     * @return true if the login screen was started
     */
    public static boolean startLoginIfNeeded(Activity activity, String loginActivityClassName) {
        if (UserStore.isLoggedIn(activity)) {
            return false;
        }
        // Because the class is given as a string, a wrong name fails only at run time, with
        // ActivityNotFoundException.
        activity.startActivity(new Intent().setClassName(activity, loginActivityClassName));
        return true;
    }
}
