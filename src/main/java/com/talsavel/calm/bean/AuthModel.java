/*
 * Copies a third-party login result map into named fields and filters the name through
 * CommonUtils.filterSpecialChars; any key the map lacks yields null, except the two keys that have
 * fallbacks.
 */
package com.talsavel.calm.bean;

import com.talsavel.calm.util.CommonUtils;

import java.util.Map;

/**
 * Describe:第三方授权登录结果实体类
 * <p>
 */
public class AuthModel {

    public String uid,name,accessToken,refreshToken,
            iconurl,expires_in,city,province,country,language,gender;

    public AuthModel(Map<String, String> map) {
        uid = map.get("uid");
        name = CommonUtils.filterSpecialChars(map.get("name"));
        accessToken = map.get("accessToken");
        // Only a missing refreshToken key falls back to accessToken; a key mapped to null still
        // gives null, because only containsKey is checked.
        refreshToken = map.containsKey("refreshToken") ? map.get("refreshToken"):accessToken;
        iconurl = map.get("iconurl");
        expires_in = map.get("expires_in");
        city = map.get("city");
        province = map.get("province");
        country = map.get("country");
        language = map.containsKey("language") ? map.get("language"):"zh_CN";
        gender = map.get("gender");
    }
}
