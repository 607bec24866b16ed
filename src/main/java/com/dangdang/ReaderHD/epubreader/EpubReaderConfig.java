/*
 * Holds string constants named as reader actions for time, volume, position restore, background,
 * page animation, font type, eye care, page counting and page number display.
 */
package com.dangdang.ReaderHD.epubreader;

public class EpubReaderConfig {
	
	public static final String ACTION_READER_TIME = "com.dd.ReaderHD_time";
	public static final String ACTION_READER_VOLUMN = "com.dd.ReaderHD_volumn";
	public static final String ACTION_RESTORE_POSITION = "com.dd.ReaderHD_restore_position";
	public static final String ACTION_READER_CLOSE_CHANGE_BG = "com.dd.ReaderHD_change_bg";
	public static final String ACTION_CHANGE_ANIMAL = "com.dd.ReaderHD_change_animal";
	public static final String ACTION_READER_FONT_TYPE = "com.dd.ReaderHD_font_type";
	
	public static final String ACTION_EYE_CARE_CHECK = "com.dd.ReaderHD.eyecare";
	
	/**
	 * A pair of actions: one for when counting all pages is done and one for when it restarts.
	 */
	public static final String ACTION_COUNT_ALL_PAGES_DONE = "com.dd.ReaderHD.countdone_all";
	public static final String ACTION_COUNT_ALL_PAGES_RESTART = "com.dd.ReaderHD.count_restart";
	
	// Show page Number
	public static final String ACTION_SHOW_PAGE_NUMBER = "com.dd.ReaderHD.show_page_num";
	// Hide page number
	public static final String ACTION_HIDE_PAGE_NUMBER = "com.dd.ReaderHD.hide_page_num";
	
}
