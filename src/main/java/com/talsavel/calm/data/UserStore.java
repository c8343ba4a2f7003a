/*
 * Persists a single user record under one preferences file/key pair and derives identity from it.
 * getUser never returns null: when nothing loads, it stores and returns a model with an empty uid,
 * which isLoggedIn reads as logged out and getUid replaces with the device code.
 */
package com.talsavel.calm.data;

import android.content.Context;
import android.text.TextUtils;

import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.util.CommonUtils;

public class UserStore {
    public static void saveUser(Context context,UserModel model) {
        PrefsHelper.saveObject(context, model, "user_file", "user_key");
    }

    public static void clearUser(Context context) {
        PrefsHelper.saveObject(context, null, "user_file", "user_key");
    }

    public static UserModel getUser(Context context){
        UserModel model =  (UserModel) PrefsHelper.loadObject(context, "user_file", "user_key");
        if(model == null){
            model = new UserModel();
            model.uid = "";
            PrefsHelper.saveObject(context, model, "user_file", "user_key");
        }
        return model;
    }

    public static String getUid(Context context){
        UserModel model = getUser(context);
        if(TextUtils.isEmpty(model.uid)){
            // The device code is returned but not written into the stored model, so it is fetched
            // again on each call.
            return CommonUtils.getDeviceCode(context);
        }
        return model.uid;
    }


    public static boolean isLoggedIn(Context context){
        UserModel model = getUser(context);
        if(TextUtils.isEmpty(model.uid)){
            return false;
        }else {
            return true;
        }
    }
}
