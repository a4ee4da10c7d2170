/*
 * Holds the server's process-wide settings as static constants, most backed by the user-scoped
 * Preferences node and a few by the system-scoped one. Static fields are initialized in textual
 * order, so the locale is read before the message bundle is built, and directories and preference
 * nodes exist before the objects that take them. Class loading also creates the data directory,
 * and a failure there makes the whole class unusable. Device configs are cached per name so every
 * caller of a name shares one instance.
 */
package com.seltetec.srv;

import com.seltetec.srv.config.AppLocale;
import com.seltetec.srv.config.BoolConfig;
import com.seltetec.srv.config.BoolProp;
import com.seltetec.srv.config.CmdArgs;
import com.seltetec.srv.config.DataConfig;
import com.seltetec.srv.config.DeviceConfig;
import com.seltetec.srv.config.FileConfig;
import com.seltetec.srv.config.IntConfig;
import com.seltetec.srv.config.RootFolders;
import com.seltetec.srv.config.StringConfig;
import com.seltetec.srv.i18n.SrvMsg;
import com.seltetec.util.Platform;
import com.seltetec.util.i18n.Lc;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.Preferences;

public final class Cfg {
	public static final BoolProp NEWDB = new BoolProp("com.seltetec.newdb");
	public static final int VERSION = 175;
	public static final String VERSION_STRING = "1.7.5";
	public static final long STAMP = new GregorianCalendar(2010, Calendar.DECEMBER, 1).getTimeInMillis();
	private static final String USN = "uuid:dc838453-4bdf-4d5d-bd1a-a0ef97daaa89";
	public static final String FILE_SERVLET = "/file";
	
	/**
	 * System-wide node shared by all users; only DATA and SERVER_NAME read from it, every other
	 * setting goes to the per-user node plocal.
	 */
	private static final Preferences pglobal = Preferences.systemRoot().node("com/seltetec");
	private static final Preferences plocal = Preferences.userRoot().node("com/seltetec");
	
	public static final IntConfig HTTP_PORT = new IntConfig(plocal, "httpPort", 8081);
	public static final BoolConfig SUB = new BoolConfig(plocal, "subEnable", true);
	public static final BoolConfig SUB_ALWAYS = new BoolConfig(plocal, "subAlways", false);
	public static final IntConfig SUB_CP = new IntConfig(plocal, "subCP", 6);
	
	public static final boolean TCODE_DEV = false;
	public static final BoolConfig TCODE_16x9 = new BoolConfig(plocal, "tcode16x9", false);
	public static final BoolConfig TCODE_LETTERBOX = new BoolConfig(plocal, "tcodeLetterbox", false);
	public static final IntConfig TCODE_LETTERBOX_METHOD = new IntConfig(plocal, "tcodeLetterboxMethod", 0);
	public static final IntConfig TCODE_ASPECT_METHOD = new IntConfig(plocal, "tcodeAspectMethod", 0);
	public static final IntConfig TCODE_VQSCALE = new IntConfig(plocal, "tcodeVqscale", 10);
	public static final BoolConfig TCODE_USE_CMD = new BoolConfig(plocal, "tcodeUseCmd", false);
	public static final BoolConfig TCODE_DEINTERLACE = new BoolConfig(plocal, "tcodeDeinterlace", false);
	public static final StringConfig TCODE_CMD = new StringConfig(plocal, "tcodeCmd", "");

	public static final BoolConfig SHOW_CHILD_COUNT = new BoolConfig(plocal, "showChildCount", true);
	public static final BoolConfig START_MINIMIZED = new BoolConfig(plocal, "startMinimized", false);
	public static final BoolConfig SHOW_DOCK_ICON = new BoolConfig(plocal, "showDockIcon", false);
	public static final BoolConfig FIRST_RUN = new BoolConfig(plocal, "firstRun", true);
	public static final BoolConfig WEB_ACTIVE = new BoolConfig(plocal, "webActive", true);
	public static final BoolConfig WEB_BLANK = new BoolConfig(plocal, "webBlank", false);
	public static final BoolConfig VIDEO_UPSCALE = new BoolConfig(plocal, "videoUpscale", false);
	
	public static final BoolConfig DEBUG_HTTP = new BoolConfig(plocal, "debugHttpHeaders", false);
	public static final BoolConfig DEBUG_SOAP = new BoolConfig(plocal, "debugSOAP", false);
	public static final BoolConfig DEBUG_CONSOLE = new BoolConfig(plocal, "debugConsole", false);
	public static final BoolConfig DEBUG_TRANSCODE = new BoolConfig(plocal, "debugTranscoding", false);
	public static final BoolConfig SHOW_LOG_ONSTART = new BoolConfig(plocal, "showLogOnStart", false);
	
	public static final BoolConfig UPNP_CONSTANT_DISCOVERY = new BoolConfig(plocal, "upnpAggressiveAlive", false);
	public static final StringConfig USER_MAIL = new StringConfig(plocal, "user.mail", null);
	
	public static final AppLocale LOCALE = new AppLocale(plocal, "locale", null);
	/**
	 * Built once from the locale stored at class load, so a locale saved later only takes effect
	 * after a restart.
	 */
	public static final SrvMsg msg = Lc.create(SrvMsg.class, LOCALE.get());
	
	public static final File APP_DIR = new File(System.getProperty("user.dir"));
	public static final File TMP_DIR = new File(System.getProperty("java.io.tmpdir"));
	public static final File USER_HOME_DIR = new File(System.getProperty("user.home"));
	/**
	 * On macOS the data lives under the user's Library caches; elsewhere it is a "db" folder
	 * beneath the working directory.
	 */
	public static final File DATA_DIR = Platform.isMac() ?
			new File(USER_HOME_DIR.getPath() + "/Library/Caches/com.seltetec") : 
			new File(APP_DIR, "db");
	public static final File LOG_DIR = Platform.isMac() ? 
			new File(USER_HOME_DIR.getPath() + "/Library/Logs/selteTec") :
			new File(APP_DIR, "log");
	
	/**
	 * Declared after APP_DIR and LOCALE so both are already set when passed in; moving it above
	 * them would hand it null.
	 */
	public static final DataConfig DATA = new DataConfig(pglobal, plocal, "lic", APP_DIR, LOCALE);
	/**
	 * Computed once at class load; VERSION_STRING is a compile-time constant, so it is ready here
	 * regardless of order.
	 */
	public static final String USER_AGENT = getUserAgent();
	public static final StringConfig SERVER_NAME = new StringConfig(pglobal, "ServerName", null);
	public static final int TIME_TO_LIVE = 4;
	public static final String DESCRIPTION_PATH = "/description.xml";
	public static final Integer SYSTEM_UPDATE_ID = new Integer(1);
	
	public static final RootFolders PHOTO = new RootFolders(plocal, "photoRoots");
	public static final RootFolders MUSIC = new RootFolders(plocal, "musicRoots");
	public static final RootFolders VIDEO = new RootFolders(plocal, "videoRoots");

	public static final CmdArgs ARGS = new CmdArgs();

	static {
		// Runs after every field above it, so DATA_DIR is set. mkdirs returns false when creation
		// fails, and throwing ExceptionInInitializerError aborts class initialization, so later
		// uses of Cfg fail with NoClassDefFoundError.
		if (!DATA_DIR.isDirectory()) {
			if (!DATA_DIR.mkdirs()) {
				throw new ExceptionInInitializerError("Error creating DATA_DIR: " + DATA_DIR);
			}
		}
	}

	/**
	 * Only read and written inside the synchronized newDeviceConfig, which guards it with the Cfg
	 * class lock.
	 */
	private static final Map<String, DeviceConfig> devmap = new HashMap<String, DeviceConfig>();

	/**
	 * These factories bind every new setting to the per-user node.
	 */
	public static FileConfig newFileConfig(String name) {
		return new FileConfig(plocal, name);
	}

	public static StringConfig newStringConfig(String name) {
		return new StringConfig(plocal, name);
	}
	
	public static StringConfig newStringConfig(String name, String def) {
		return new StringConfig(plocal, name, def);
	}
	
	/**
	 * Get-or-create: the first call for a name builds the config, and later calls return that same
	 * object. Synchronization keeps two threads from creating separate instances for one name.
	 */
	public synchronized static DeviceConfig newDeviceConfig(String name) {
		DeviceConfig cfg = devmap.get(name);
		if (cfg == null) {
			cfg = new DeviceConfig(plocal, name);
			devmap.put(name, cfg);
		}
		return cfg;
	}
	
	/**
	 * Spaces become underscores, so the OS part stays one HTTP product token. Example: "Windows
	 * 7", "amd64", "6.1" gives "Windows_7-amd64-6.1, UPnP/1.0, selteTec/1.7.5".
	 */
	private static String getUserAgent() {
		final StringBuilder sb = new StringBuilder();
		sb.append(System.getProperty("os.name"));
		sb.append("-");
		sb.append(System.getProperty("os.arch"));
		sb.append("-");
		sb.append(System.getProperty("os.version"));
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == ' ')
				sb.setCharAt(i, '_');
		}
		sb.append(", UPnP/1.0, selteTec/" + VERSION_STRING);
		return sb.toString();
	}

	/**
	 * Without a server name, the fixed USN is returned. With one, a name-based UUID is derived
	 * from "selteTec " plus the name, so the same name always yields the same USN.
	 */
	static String getUSN() {
		if (SERVER_NAME.isEmpty()) {
			return USN;
		}
		final String iname = "selteTec " + SERVER_NAME.get();
		// nameUUIDFromBytes gives an MD5-based type 3 UUID, printed in lowercase hex with hyphens.
		return "uuid:" + UUID.nameUUIDFromBytes(iname.getBytes()).toString();
	}
}
