/*
 * Holds only string constants for event, page and parameter identifiers, grouped loosely by
 * feature. Code that uses them sees only the values, so renaming a field changes nothing outside
 * Java, but editing a value changes the identifier every user passes on.
 */
package com.vellatia.wifipoint.common.analytics;

public class AnalyticsKeys {

	/**
	 * Short codes kept as they stand; their values match the lower-cased field suffix.
	 */
	public static final String KEY_RT = "rt";
	public static final String KEY_ROE = "roe";
	public static final String KEY_FAE = "fae";
	public static final String KEY_GSAE = "gsae";
	public static final String KEY_NADE = "nade";
	public static final String KEY_CK = "ck";
	public static final String KEY_FBAD = "fbad";

	public static final String ACC_CLICK = "AccCk";

	public static final String SUP_ACC_CLICK = "SupAccCk";

	/**
	 * The WIFI_ and FIND_ groups below repeat this click, start, success and install set with a
	 * prefix on each value, so wifidlclick stays distinct from dlclick.
	 */
	public static final String DL_CLICK = "dlclick";
	public static final String DL_START = "dlstart";
	public static final String DL_SUCCESS = "dlsucc";
	public static final String INSTALL_SUCCESS = "instsucc";
	public static final String WIFI_DL_CLICK = "wifidlclick";
	public static final String WIFI_DL_START = "wifidlstart";
	public static final String WIFI_DL_SUCCESS = "wifidlsucc";
	public static final String WIFI_INSTALL_SUCCESS = "wifiinstsucc";

	public static final String ROOT_CLICK = "roclick";
	public static final String WIFI_OVERSEA_CLICK = "woclick";

	public static final String FIND_DL_CLICK = "finddlclick";
	public static final String FIND_DL_START = "finddlstart";
	public static final String FIND_DL_SUCCESS = "finddlsucc";
	public static final String FIND_INSTALL_SUCCESS = "findinstsucc";

	public static final String FORUM_SHOW = "forumshow";
	public static final String GIFT_SHOW = "giftshow";
	public static final String FORUM_CLICK = "forumclick"; //论坛
	public static final String GIFT_CLICK = "giftclick"; //礼包


	/**
	 * This value is a class-style name, unlike the Pg suffix on the other page values.
	 */
	public static final String GAME_PAGE = "GameFragment";
	public static final String SETTING_PAGE = "SettingPg";
	public static final String FIND_PAGE = "FindPg";
	public static final String NEWS_PAGE = "NewsPg";

	public static final String ADD_NEW_GAME_PAGE = "AddNewGamePg";
	public static final String SUP_ACC_PAGE = "SupAccPg";
	public static final String WEB_VIEW_PAGE = "WebViewPg";
	public static final String BOOST_FL_PAGE = "BoostFlPg";

	public static final String WIFI_TOOLS_PAGE = "WifiToolsPg";
	public static final String WIFI_OVERSEA_PAGE = "WifiOverseaPg";
	public static final String ROOT_OVERSEA_PAGE = "RootOverseaPg";
	public static final String STATISTICS_PAGE = "StatisticsPg";

	public static final String NEWS_DETAIL_PAGE = "NewsDetailPg";

	public static final String DL_CENTER_PAGE = "DlCenterPg";

	public static final String KEY_HPEE = "hpee";
	public static final String KEY_GMNS = "gmns";
	public static final String KEY_FSEE = "fsee";
	public static final String KEY_SE   = "se";

	public static final String KEY_HPAE = "hpae";
	public static final String KEY_SAE  = "sae";
	public static final String KEY_RTE = "rte"; 
	public static final String KEY_HPGE = "hpge";
	public static final String KEY_ADGE = "adge";
	public static final String KEY_WTE ="wte";
	public static final String KEY_WOE = "woe";
	public static final String FORUM_WEB_VIEW = "forumwebview";
	public static final String GIFT_WEB_VIEW = "giftwebview";

	/**
	 * These four hold exactly the values of DL_CLICK, DL_START, DL_SUCCESS and INSTALL_SUCCESS, so
	 * an event sent under either name cannot be told apart; change the pairs together.
	 */
	public static final String DOWNLOAD_CLICK = "dlclick";
	public static final String DOWNLOAD_START = "dlstart";
	public static final String DOWNLOAD_SUCCESS = "dlsucc";
	public static final String APP_INSTALL_SUCCESS = "instsucc";

	public static final String CLICK = "click";
	public static final String ADD_GAME = "addgame";
	public static final String SET = "set";
	public static final String DL_CENTER = "dlcenter";

	public static final String FEEDBACK = "feedback";
	public static final String UPDATE = "update";
	public static final String SHARE = "share";
	public static final String MARKING = "marking";
	public static final String ABOUT = "about";


	public static final String RESUME = "resume";
	public static final String PAUSE = "pause";
	public static final String DELETE = "del";


	public static final String ST_GAME = "stgame";
	public static final String TAB_GAME_CLICK = "tabgameck";
	public static final String TAB_NEWS_CLICK = "tabnewsck";
	public static final String TAB_FIND_CLICK = "tabfindsck";
	public static final String TAB_SETTING_CLICK = "tabsettingck";
	public static final String BANNER_CLICK = "bannerck";
	public static final String LIST_CLICK = "listck";

	/**
	 * pkg, name and url are the same strings DownloadService reads as intent extras, though it
	 * writes them as literals rather than using these constants.
	 */
	public static final String PKG = "pkg";
	public static final String NAME = "name";
	public static final String URL = "url";
	public static final String TITLE = "title";
	public static final String STATUS = "status";
	public static final String UNROOT = "unroot";
	public static final String ROOT = "root";

	public static final String KEY_FB_LOAD = "fbl";
	public static final String KEY_FB_CLICK = "fbc";
	public static final String KEY_FB_ERR = "fberr";
}
