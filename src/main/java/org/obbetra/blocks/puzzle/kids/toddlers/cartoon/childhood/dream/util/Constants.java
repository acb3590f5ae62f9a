/*
 * Holds compile-time values shared across the app: image source prefixes, suffix and counts, level
 * and difficulty labels, preference file names and keys, a request code and a page size. The
 * private constructor keeps the class from being instantiated.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util;

public final class Constants {
	
	/*
	 * 用于标识滚动到页面底部的图片
	 */
	public static final Integer TAG_OF_SCROLL_BOTTOM = 90001;

	/**
	 * Equals TOTAL_IMAGE_COUNT plus one.
	 */
	public static final int FROM_SERVER_START_NUM = 84;
	
	public static final int IMG_PADDING = 0;
	// 静态资源文件的参数
	public static final boolean ALL_IMAGES_FROM_SERVER = false;
	/**
	 * The local prefix uses the assets scheme, and the server prefix is a web location.
	 * ALL_IMAGES_FROM_SERVER above is false.
	 */
	public static final String IMAGE_PREFIX_LOCAL = "assets://levels/";
	public static final String IMAGE_PREFIX_SERVER = "http://www.images-host.example/iphone/allhd/images/cartoondream/";
	public static final String PIC_SUFFIX = ".jpg";
	// 程序最多有多少张预置图片
	public static final int TOTAL_IMAGE_COUNT = 83;
	// 关卡相关的参数
	public final static int MAX_LEVEL = 7;
	// 关卡中难度以及图片编号的参数名称
	public final static String K_GRID_PAGE_NUM = "kGridPageNum";
	public final static String K_CURRENT_PIC_NO = "kCurrentPicNo";
	public final static String K_CURRENT_DIFFICULT = "kCurrentDifficult";

	// 难度相关的参数
	public final static String VERY_EASY = "[3x3] Very Easy";
	public final static String EASY = "[4x4] Easy";
	public final static String NORMAL = "[5x5] Normal";
	public final static String HARD = "[6x6] Hard";
	public final static String VERY_HARD = "[7x7] Very Hard";
	public final static String CRAZY = "[8x8] Crazy";
	public final static int PHIT_TINY_BLOCKS_NUM = 5;
	public final static String LAUNCH_STUDIO_TEXT = "Cartoon Puzzle.";
	/**
	 * IndexActivity appends this to the store search query, where "+" stands for a space.
	 */
	public final static String DEVELOPER_NAME = "Example+Dev";
	public final static String APP_NAME = "cartoondream";
	public final static String SAVE_SD_FOLDER = "TPuzzlePic";
	// 设置界面的相关常量
	public final static String K_JIGSAW_DIFFICULTY = "kJigsawDifficultyPreference";
	public final static String K_JIGSAW_MODE = "kJigsawModePreference";
	public final static String K_CHECKBOX_VIBRATOR = "kCheckboxVibrator";
	// 通关层级的参数名称和参数名
	public final static String K_FINISHED_LEVEL_PREF = "kFinishedLevelPreference";
	public final static String K_FINISHED_LEVEL_KEY = "kFinishedLevelKey";
	/**
	 * IndexActivity reads this threshold with a default of 10. Its rate dialog sets it to 99999 or
	 * raises it by ten.
	 */
	public final static String K_VALUE_TO_RATE_PREF = "kValueToRatePreference";
	public final static String K_VALUE_TO_RATE_KEY = "kValueToRateKey";
	// WIFI设置请求码
	public final static int I_SETTING_WIFI_REQUEST = 10001;
	
	/**
	 * These names pair with the ListInfo fields, a JSON string and a total.
	 */
	public final static String LIST_INFO_PREFERENCE = "listInfoPreference";
	public final static String LIST_INFO_TOTAL_JSONSTRING = "listInfoJsonString";
	// 每页放置图片个数
	public static final int PAGE_SIZE = 21;
	
	/**
	 * 默认构造函数
	 */
	private Constants() {
		// 防止默认构造函数
	}
	
}
