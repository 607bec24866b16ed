/*
 * Holds screen metrics in static fields that start from the system defaults at class load and are
 * replaced by setContext with the metrics of an Activity's display. Every getter reads whichever
 * set was stored last.
 */
package com.dangdang.ReaderHD.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 屏幕参数（密度、宽高、是否大屏）。setContext(activity) 取该 Activity 所在屏幕的参数；
 * 在此之前用系统的默认屏幕参数。
 */
public class DRUiUtility {

	private static DRUiUtility sInstance;
	/**
	 * Static initialisers let the getters answer before any Activity has called setContext.
	 */
	private static DisplayMetrics sMetrics = Resources.getSystem().getDisplayMetrics();
	private static boolean sLargeScreen = isLarge(Resources.getSystem().getConfiguration());

	private DRUiUtility() {
	}

	public static synchronized DRUiUtility getUiUtilityInstance() {
		if (sInstance == null) {
			sInstance = new DRUiUtility();
		}
		return sInstance;
	}

	public void setContext(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		sMetrics = metrics;
		sLargeScreen = isLarge(activity.getResources().getConfiguration());
	}

	/** 超大屏（至少 720dp x 960dp，10 寸平板） */
	private static boolean isLarge(Configuration config) {
		// Masking keeps only the size bits of screenLayout, so the other layout flags in that
		// field do not affect the comparison.
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static float getDensity() {
		return sMetrics.density;
	}

	public static boolean getPadScreenIsLarge() {
		return sLargeScreen;
	}

	public static int getScreenWith() {
		return sMetrics.widthPixels;
	}

	public static int getScreenHeight() {
		return sMetrics.heightPixels;
	}
}
