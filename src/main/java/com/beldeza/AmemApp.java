/*
 * Holds the process-wide state that every screen reads and writes. Its static fields cover the
 * signed-in account, the slideshow being put together, the logo placement, the purchased options
 * with their server limits, and which help pages have been seen. Nothing here is synchronized, so
 * any screen or background task sees, and may change, the same values. onCreate configures the
 * shared image loader before any activity runs, because the preview dialog calls
 * ImageLoader.getInstance() without setting it up itself.
 */
package com.beldeza;

import android.app.Application;
import android.util.Pair;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application. Its static fields hold the account, the slideshow being made and the options
 * bought; Utils.loadSettings and saveSettings keep most of them in "AMEM_Pref".
 */
public class AmemApp extends Application {

	// account
	public static String hash = "";
	/**
	 * Push registration id. GcmUtils.registerInBackground fills it from the preferences, or from a
	 * new registration on a background thread when none is stored, so it may still be "" just
	 * after start.
	 */
	public static String regid = "";
	public static String email = "";
	public static String nick = "";
	public static String username = "";
	public static boolean userLogined = false;
	public static boolean rememberMe = false;
	public static boolean loginedFacebook = false;
	public static boolean sendEmails = false;

	// interface language, "default" for the device language
	public static String lang = "default";
	public static boolean WIFIOnly = true;

	// the slideshow being made
	public static ArrayList<File> imagesFiles = new ArrayList<File>();
	public static String setVideoName = "";
	public static int timeType = 0;
	public static int seconds = 3;
	public static int transitionType = 0;
	public static boolean musicFromDevice = false;
	public static String musicName = "";
	public static String musicFilePath = "";
	public static int musicDuration = 0;
	public static int videoResolution = 0;
	public static boolean addToYouTube = false;
	public static String youTubeChannel = "axi";
	public static String youTubeToken = "";
	public static String youTubeRefreshToken = "";

	// logos: id -> (url, preview url)
	public static ArrayList<Pair<String, Pair<String, String>>> logosHolyday = new ArrayList<Pair<String, Pair<String, String>>>();
	/**
	 * Starts as empty strings rather than null, so reading first or second before any logo is
	 * loaded gives "" instead of a NullPointerException.
	 */
	public static Pair<String, Pair<String, String>> logoAxi = Pair.create("", Pair.create("", ""));
	public static String holydayTitle = "";
	public static String holydayContent = "";
	public static String logoHoliday = "";
	public static String chargedlogo = "no";
	/**
	 * Logo placement kept as text. SettingsGenerator writes these six as they stand into its logo
	 * element, so an empty value reaches the server as an empty attribute. FramePreview passes
	 * each one to LogoActivity.readValue together with a default.
	 */
	public static String logoX = "";
	public static String logoY = "";
	public static String logoSW = "";
	public static String logoSH = "";
	public static String logoO = "";
	public static String logoA = "";

	// options and limits from the server
	public static boolean subscription = false;
	public static boolean holyday = false;
	public static boolean logo = false;
	public static boolean publish = false;
	public static boolean lengthVideo = false;
	public static boolean countVideo = false;
	public static boolean dayCount = false;
	public static boolean video480p = false;
	public static boolean video720p = false;
	public static boolean isGetPurchases = false;
	public static HashMap<String, Boolean> otherItems = new HashMap<String, Boolean>();
	public static int min_length_video = 10;
	public static int max_length_video = 300;
	public static int dayCountVideo = 3;
	public static int TotalLogoVideos = 0;
	public static int DoneLogoVideos = 0;
	public static int countTryNow = 0;

	// pages visited and help shown
	public static boolean isMusic = false;
	public static boolean isTime = false;
	public static boolean isTransition = false;
	public static boolean isSummary = false;
	public static int countHideSummaryInfo = 0;
	public static boolean imagesInfoShowAgain = false;
	public static boolean timeInfoShowAgain = true;
	public static boolean transitionInfoShowAgain = true;
	public static boolean musicInfoShowAgain = true;
	public static boolean summaryInfoShowAgain = true;
	public static boolean goInfoShowAgain = true;
	public static boolean logoInfoShowAgain = false;
	public static boolean logoInfoShowAgain1 = false;
	public static boolean summaryBuyShowAgain = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// init is called only when no configuration is in place yet, so the first configuration
		// set stays.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}
}
