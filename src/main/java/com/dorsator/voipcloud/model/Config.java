/*
 * Holds the app's string constants in three groups: server call names (URL_*), request parameter
 * names (RQ_*), and SharedPreferences keys plus the preferences file name (SP_*, SHARED_PREFS).
 * Utilities.Prefs opens the file named by SHARED_PREFS for every read and write, and
 * Utilities.Session reads the lock, app-status and PIN keys from it.
 */
package com.dorsator.voipcloud.model;

public class Config {

    /**
     * The URL_* values are bare call names with no scheme, host or slash.
     */
    public static final String URL_USERS = "GetAllUserList";
    public static final String URL_RESET_PASSWORD = "ResetPassword";
    public static final String URL_SINGLE_USER = "GetSingleUserDetails";
    public static final String URL_AD = "GetAds";
    public static final String URL_CHANGE_PASSWORD = "ChangePassword";
    public static final String URL_PUCHASE_REPORT = "GetPurchaseReport";
    public static final String URL_FILTERED_VCARD_PUCHASE = "GetFilteredTransactionReport";
    public static final String URL_VOIP_FILTER = "GetFilteredVoipStore";
    public static final String URL_RCARD_FILTERED = "GetFilteredRcardStore";
    public static final String URL_DCARD_FILTERED = "GetFilteredDcardStore";
    public static final String URL_SINGLE_PRODUCT_INFO = "GetPurchasedProductReport";
    public static final String URL_VOIP_PURCHASE = "GetPurchase";

    public static final String URL_RCARD_PURCHASE = "GetRcardPurchase";
    public static final String URL_RCARD_REPORT = "GetRcardPurchaseReport";
    public static final String URL_RCARD_STORE = "GetRcardStore";

    public static final String URL_DCARD_PURCHASE = "GetDcardPurchase";
    public static final String URL_DCARD_REPORT = "GetDcardPurchaseReport";
    public static final String URL_DCARD_STORE = "GetDcardStore";

    public static final String URL_LOGIN = "login";

    //REQUEST PARAMS
    public static final String RQ_USERNAME    = "username";
    /**
     * RQ_USERNAME and RQ_PASSWORD have the same text as SP_USERNAME and SP_PASSWORD, but one pair
     * names request fields and the other names preference keys, so each pair can change on its
     * own.
     */
    public static final String RQ_PASSWORD    = "password";
    public static final String RQ_FROM_DATE  = "fromdate";
    public static final String RQ_TO_DATE     = "todate";
    public static final String RQ_AMOUNT      = "amount";
    public static final String RQ_BRAND      = "brand";
    public static final String RQ_QUANTITY      = "quantity";
    public static final String RQ_CATEGORY        = "category";

    //SHARED PREF
    public static final String SP_USERNAME = "username";
    public static final String SP_PASSWORD = "password";
    public static final String SP_NAME    = "name";
    public static final String SP_BALANCE     = "balance";
    public static final String SP_CREDIT    = "credit";
    public static final String SP_POST     = "post";
    public static final String SP_PIN     = "M_PIN";
    /**
     * Utilities.Session stores SP_LOCK and SP_APP_STATUS as booleans and reads SP_PIN as a string;
     * reading a key as a type other than the one it was written with throws ClassCastException.
     */
    public static final String SP_LOCK     = "LOCK";
    public static final String SP_APP_STATUS     = "APP_STATUS";
    public static final String SHARED_PREFS     = "oliveMpay";

}
