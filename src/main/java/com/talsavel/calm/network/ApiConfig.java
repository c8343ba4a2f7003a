/*
 * Central table of server endpoints. Each public constant joins one of three base addresses with a
 * fixed path, and the request helpers read these constants when they build calls.
 */
package com.talsavel.calm.network;

public class ApiConfig {
    /**
     * The private bases are read once, when the class is initialised, so the concatenated
     * constants keep their values even if a base is reassigned later. They must stay above the
     * constants, since Java rejects a static initializer that reads a field declared below it.
     */
    private static String RELAX_API_URL = "http://app.example/api/";
    private static String ORDER_API_URL = "http://app.example/api/";
    private static String HOME_URL = "http://app.example/";
    public static final String ALL_MUSICS_URL = RELAX_API_URL + "Relax/AllMusics";
    public static final String COLLECT_MUSIC_URL = RELAX_API_URL + "Relax/CollectMusic";
    public static final String LEARN_COUNT_URL = RELAX_API_URL + "Relax/LearnCount";
    public static final String ADD_USER_HISTORY_URL = RELAX_API_URL + "Relax/AddUserHistory";
    public static final String EMAIL_REGIST_URL = RELAX_API_URL + "RelaxAccount/EmailRegist";
    public static final String EMAIL_LOGIN_URL = RELAX_API_URL + "RelaxAccount/EmailLogin";
    public static final String EMAIL_CODE_URL = RELAX_API_URL + "RelaxAccount/EmailCode";
    public static final String EMAIL_CHANGE_PSW_URL = RELAX_API_URL + "RelaxAccount/EmailUserChangePsw";
    public static final String COMMON_WX_LOGIN_URL = RELAX_API_URL + "CommonAccount/CommonWxLogin";
    public static final String COMMON_FB_LOGIN_URL = RELAX_API_URL + "CommonAccount/CommonFbLogin";
    public static final String START_DATA_URL = RELAX_API_URL + "Relax/StartData";
    public static final String IS_VIP_URL = RELAX_API_URL + "Relax/isVip";
    public static final String USER_SUM_INFO_URL = RELAX_API_URL + "Relax/UserSumInfo";
    public static final String SHARE_REWARD_URL = RELAX_API_URL + "Relax/ShareReward";
    /**
     * The order endpoints are built from ORDER_API_URL, which holds the same address as
     * RELAX_API_URL; changing one base moves only its own group of endpoints.
     */
    public static final String MESSAGE_INFO_URL =  ORDER_API_URL+ "Orders/GetMessageInfo2";
    public static final String JY_UPGRADE_URL =  ORDER_API_URL+ "Orders/JyLUpgrade";
    public static final String RELAX_SHARE_URL = HOME_URL + "Home/RelaxShare";
}
