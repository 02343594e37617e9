/*
 * Keeps the four ad ids of one product, chosen from its package name by setCurrentPackage; until a
 * known package is set, every getter returns an empty string.
 */
package com.kk.poem.util;

/**
 * 各产品的广告ID；调用getter之前须先调用setCurrentPackage
 */
public class AppIds {
	private static String qqAppId = "";
	private static String splashPosId = "";
	private static String mainBannerPosId = "";
	private static String detailBannerPosId = "";

	/**
	 * Each known package picks a suffix, e.g. scPackage gives "SC", so getSplashPosId then returns
	 * "YOUR_SPLASH_POS_ID_SC".
	 */
	public static void setCurrentPackage(String packageName) {
		if (AppConstants.gsPackage.equals(packageName)) {
			setIds("GS");
		} else if (AppConstants.scPackage.equals(packageName)) {
			setIds("SC");
		} else if (AppConstants.tsPackage.equals(packageName)) {
			setIds("TS");
		} else if (AppConstants.xxbbgsPackage.equals(packageName)) {
			setIds("XXBBGS");
		} else {
			// An unknown package keeps the ids it had.
			ErrorLogger.logUnexpectedName(packageName);
		}
	}

	/**
	 * All four ids change together, so the getters never mix two products.
	 */
	private static void setIds(String suffix) {
		qqAppId = "YOUR_QQ_APP_ID_" + suffix;
		splashPosId = "YOUR_SPLASH_POS_ID_" + suffix;
		mainBannerPosId = "YOUR_MAIN_BANNER_POS_ID_" + suffix;
		detailBannerPosId = "YOUR_DETAIL_BANNER_POS_ID_" + suffix;
	}

	/** 广告联盟的应用ID */
	public static String getQqAppId() {
		return qqAppId;
	}

	/** 开屏广告位ID */
	public static String getSplashPosId() {
		return splashPosId;
	}

	/** 首页横幅广告位ID */
	public static String getMainBannerPosId() {
		return mainBannerPosId;
	}

	/** 详情页横幅广告位ID */
	public static String getDetailBannerPosId() {
		return detailBannerPosId;
	}
}
