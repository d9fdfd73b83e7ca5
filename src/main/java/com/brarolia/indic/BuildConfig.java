package com.brarolia.indic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wowsports3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "5.5";
  public static final String AccessKey = "YOUR_ACCESS_KEY";
  public static final String Admob_app_id = "YOUR_ADMOB_APP_ID";
  public static final String Admob_banner_ad_id = "YOUR_ADMOB_BANNER_AD_ID";
  public static final String Admob_interstitial_ad_id = "YOUR_ADMOB_INTERSTITIAL_AD_ID";
  public static final String Admob_reward_ad_id = "YOUR_ADMOB_REWARD_AD_ID";
  public static final String BaseUrl = "https://streams.example/data_3w/data_w1/";
  public static final String HashKey = "";
}
