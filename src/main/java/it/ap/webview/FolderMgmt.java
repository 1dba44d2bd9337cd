package it.ap.webview;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for folder management 
 */
public class FolderMgmt {

	/**
	 * Web content folder name under sdcard or other root 
	 */
	public static final String APP_FOLDER = "webview";
	/**
	 * Configuration file name
	 */
	public static final String CONF_FILENAME = "conf";
	/**
	 * Fake assets foldr name (to clearly divide files that are in this folder from those in SDCARD) 
	 */
	public static final String ASSETS_FAKE = "/assets/";

	/**
	 * Order matters: findFolders stops at the first root that yields any folder, and findFolder
	 * returns the first match.
	 */
	@SuppressLint("SdCardPath")
	private static final File[]  SEARCH_FOLDERS = new File[] {
		new File("/sdcard/"),
		new File("/mnt/sdcard/"),
		new File("/extSdCard/"),
		new File("/mnt/extSdCard/"),
		Environment.getExternalStorageDirectory()
	};
	private static final String ASSETS_PREFIX = "file://" + ASSETS_FAKE;
	private static final String[] INDEXES = new String[]{ "index.html" , "index.htm", "home.html", "home.htm" };
	private static final byte[] EMPTY = new byte[0];
	
	/**
	 * Checks if given folder can be a valid {@link #APP_FOLDER} folder
	 * @param f folder to be checked
	 * @return true if given folder can be a valid {@link #APP_FOLDER} folder (appears to be
	 * a valid {@link #APP_FOLDER} folder), false otherwise
	 */
	private static boolean checkFolder(final File f) {
		if ( ! (new File(f, CONF_FILENAME)).exists() ) {
			for ( String index: INDEXES ) {
				if ( (new File(f, index)).exists() ) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Test for inclusion in list, considering this is to be used as selection list.
	 * If the passed folder is valid and not already included (map to same destination folder), 
	 * its configuration is added to the list.
	 * @param f the folder to be tested
	 * @param list selection list
	 */
	private static void checkIncludeFold(final File f, final List<Config> list, final ILogFacility logFacility) {
		if ( f.isDirectory() && checkFolder(f) ) {
			final Config cfg = getConfig(f, logFacility);
			if (cfg != null && cfg.confFolder != null) {
				for (Config tmp: list) {
					// File.equals compares path strings, so two different paths to the same place
					// are both kept.
					if (tmp.confFolder.equals(cfg.confFolder)) {
						return;	// Already included
					}
				}
				list.add(cfg);
			}
		}
	}
	
	/**
	 * Finds suitable folders by scanning well known external folders.
	 * @param logFacility logger for write information message
	 * @return list of suitable folders (empty list if none was found)
	 */
	public static List<Config> findFolders(final ILogFacility logFacility) {
		final List<Config> result = new ArrayList<Config>();
		for ( File sf: SEARCH_FOLDERS ) {
			final File appFolder = new File(sf, APP_FOLDER);
			// The app folder itself is tested before its subfolders, so it comes first in the list
			// when valid.
			checkIncludeFold(appFolder, result, logFacility);
			if ( appFolder.isDirectory() ) {
				for (File f: appFolder.listFiles()) {
					checkIncludeFold(f, result, logFacility);
				}
			}
			// Later roots are never scanned once one root has produced at least one entry.
			if ( result.size() > 0 ) {
				return result;		// We have something, give up scanning folders
			}
		}
		return result;
	}
	
	/**
	 * Tries to find temporary {@link #APP_FOLDER} default folder to use.
	 * A default folder is a folder that contains a file named <i>active</i>. If found, it is used as
	 * default folder until deleted.
	 * @return folder to use or null if none was found
	 */
	private static File findFolder() {
		// First pass: a folder holding an "active" file wins over every other root. Second pass:
		// the first existing app folder, valid or not.
		for ( File sf: SEARCH_FOLDERS ) {
			final File appFolder = new File(sf, APP_FOLDER);
			final File df = new File(appFolder, "active");
			if ( df.exists() ) {
				return appFolder;
			}
		}
		for ( File sf: SEARCH_FOLDERS ) {
			final File appFolder = new File(sf, APP_FOLDER);
			if ( appFolder.exists() ) {
				return appFolder;
			}
		}
		return null;
	}
	
	/**
	 * Extracts value from line of configuration.
	 * Line needs to be like this: <i>key</i> = value
	 * @param line line to extract value from
	 * @param key parameter to be matched
	 * @return extracted value 
	 */
	private static String extractValue(final String line, final String key) {
		// The key goes into the regex unescaped, so keys must stay plain letters. The ^ anchor and
		// the following \s*= stop "zoom" from matching "bzoom=1" or "zoomx=1".
		final Matcher m = Pattern.compile("^" + key + "\\s*=(.*)$", Pattern.CASE_INSENSITIVE)
		                                  .matcher(line);

		// Everything after the first '=' is kept and trimmed, so "url = a=b " gives "a=b".
		if (m.find()) {
			return m.group(1).trim();
		}
		return null;
	}
	
	/**
	 * Tests if we run under Android 19 (KitKat) or more.
	 * @return true if we run under Android 19 (KitKat) or more, false otherwise
	 */
	private static boolean hasApi19() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Retrieves default start page URL searching for one of following files in passed folder:
	 * <li>index.html
	 * <li>index.htm
	 * <li>home.html
	 * <li>home.htm
	 * 
	 * @param f folder to search in 
	 * @return URL of start page or null if not found
	 */
	private static String getDefaultUrl(final File f) {
		for ( String file: INDEXES ) {
			File data = new File(f, file);
			if ( data.exists() ) {
				// A File URI such as "file:/sdcard/webview/index.html", ASCII-encoded.
				return data.toURI().toASCIIString();
			}
		}
		return null;
	}

	/**
	 * Configuration loaded from a web content folder or from assets
	 */
	public static class Config {
		public File confFolder = null;
		public String url = null;
		public String title = null;
		public boolean zoom = false;
		public boolean builtinZoom = false;
		public boolean irIf = false;
		public boolean audioIf = false;
		public boolean socketIf = false;
		public boolean androidIf = false;
		public boolean sensorIf = false;
		public boolean perfFix = false;
		public int fullscreen = 0;
		public int keepScreenOn = 0;
		public Integer orientation = null;
	}
	
	/**
	 * Gets configuration from given folder. If given folder
	 * is null, search for working folder using {@link #findFolder()}.
	 * 
	 * @param f folder to get config from (or null)
	 * @param logFacility the logger for log messages 
	 * @return loaded configuration or null on error
	 */
	public static final Config getConfig(File f, final ILogFacility logFacility) {
		// A null logger becomes a no-op so later code can log unconditionally.
		final ILogFacility lf = logFacility!=null?logFacility:new ILogFacility() {
			
			@Override
			public void log(String line) {
				// Do nothing
			}
		};
		if (f==null) {
			f = findFolder();
		}
		if (f==null) {
			lf.log("Cannot find working folder; please create a webview folder inside sdcard");
			return null;
		}
		Config cfg = new Config();
		cfg.confFolder = f;
		final File conf = new File(f, CONF_FILENAME);
		// With a conf file, its url line wins and the index file is only a fallback.
		if ( conf.exists() ) {
			FileReader fr = null;

			try {
				try {
					fr = new FileReader(conf);
					parseConfig(fr, cfg, lf);
				} finally {
					if (fr!=null) {
						try {
							fr.close();
						} catch (IOException e) {
							// Do nothing
						}
					}
				}
				if (cfg.url == null) {
					cfg.url = getDefaultUrl(f);
				}
				if (cfg.url != null) {
					lf.log("Main URL from config file: " + cfg.url + (cfg.zoom?" - zoom enabled":"") + (cfg.builtinZoom?" - builtin zoom controls enabled":""));
					return cfg;
				} else {
					lf.log("Cannot determine URL from file ('"+conf.getAbsolutePath()+"') and index file (i.e. index.html) can't be found");
					// Without a usable URL the whole config is dropped, even if other keys parsed.
					cfg = null;
				}
			} catch (IOException e) {
				lf.log("IOException loading url: " + e.getMessage());
				cfg = null;
			}
		} else {
			cfg.url = getDefaultUrl(f);
			if ( cfg.url != null) {
				lf.log("Main URL from index file: " + cfg.url);
				return cfg;
			} else {
				lf.log("Neither config file ('"+conf.getAbsolutePath()+"') nor index file (i.e. index.html) can be found");
				cfg = null;
			}
		}
		
		return cfg;
	}

	private static final void parseConfig(final Reader r, final Config cfg, final ILogFacility lf) throws IOException {
		final boolean api19 = hasApi19();

		BufferedReader br = null;
		try {
			br = new BufferedReader(r);
			String line = null;
			while ( (line = br.readLine()) != null ) {
				line = line.trim();
				if ( line.length() == 0 ) {
					continue;
				}
				if ( line.startsWith("#") ) {
					// Comment line
					continue;
				}
				// Keys are matched in any case; values keep the case they are written in.
				String value = null;
				// First match wins. A line with no known key falls through to the last branch.
				if ( (value = extractValue(line, "zoom")) != null ) {
					// Only the exact value "1" enables a flag; "true" or "yes" leave it false.
					cfg.zoom = "1".equals(value);
				} else if ( (value = extractValue(line, "url")) != null ) {
					cfg.url = value;
				} else if ( (value = extractValue(line, "title")) != null ) {
					cfg.title = value;
				} else if ( (value = extractValue(line, "bzoom")) != null ) {
					cfg.builtinZoom = "1".equals(value);
				} else if ( (value = extractValue(line, "sock")) != null ) {
					cfg.socketIf = "1".equals(value);
				} else if ( (value = extractValue(line, "audio")) != null ) {
					cfg.audioIf = "1".equals(value);
				} else if ( (value = extractValue(line, "ir")) != null ) {
					cfg.irIf = api19 && "1".equals(value);
				} else if ( (value = extractValue(line, "sensor")) != null ) {
					cfg.sensorIf = "1".equals(value);
				} else if ( (value = extractValue(line, "android")) != null ) {
					cfg.androidIf = "1".equals(value);
				} else if ( (value = extractValue(line, "perf")) != null ) {
					cfg.perfFix = "1".equals(value);
				} else if ( (value = extractValue(line, "fs")) != null ) {
					try {
						// On a non-integer value the previous value (default 0) is kept.
						cfg.fullscreen = Integer.parseInt(value);
					} catch (NumberFormatException nfe) {
						lf.log("Warning: invalid fs value in configuration file: '" + value + "' (valid values are integer numbers)");
					}
				}  else if ( (value = extractValue(line, "keepscreenon")) != null ) {
					try {
						cfg.keepScreenOn = Integer.parseInt(value);
					} catch (NumberFormatException nfe) {
						lf.log("Warning: invalid keepscreenon value in configuration file: '" + value + "' (valid values are integer numbers)");
					}
				} else if ( (value = extractValue(line, "orientation")) != null ) {
					// Any value other than l or p leaves orientation null.
					if ( "l".equalsIgnoreCase(value) ) {
						cfg.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					} else if ( "p".equalsIgnoreCase(value) ) {
						cfg.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					} else {
						lf.log("Warning: invalid orientation value in configuration file: '" + value + "' (valid values are 'l' and 'p')");
					}
				} else {
					// Uses the trimmed line with its original case.
					cfg.url = line;		// For previous compatibility, try at least to open given url
				}
			}
		} finally {
			// Closing the BufferedReader also closes the Reader it wraps.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}

	}
	
	/**
	 * Fills help text into the given logger
	 * @param help logger to fill
	 */
	public static void fillHelp(final ILogFacility help) {
		// The ir line is listed only where parseConfig lets it turn the IR object on.
		final boolean api19 = hasApi19();

		help.log("URL file format specs:");
		help.log(" - empty or space-only lines are ignored");
		help.log(" - lines starting with # are ignored");
		help.log(" - a line starting with \"title=\" sets app title");
		help.log(" - a line starting with \"url=\" sets url to open");
		help.log("     (file:/// is supported, defaults to index[*] file)");
		help.log("      [*] first of (index|home).(htm|html) found in folder");
		help.log(" - a line \"zoom=1\" enables user controlled zooming");
		help.log(" - a line \"bzoom=1\" enables builtin zoom controls");
		help.log(" - a line \"sock=1\" enables socket interface");
		help.log(" - a line \"audio=1\" enables audio interface");
		help.log(" - a line \"sensor=1\" enables sensor interface");
		if (api19) {
			help.log(" - a line \"ir=1\" enables infrared interface");
		}
		help.log(" - a line \"android=1\" enables android interface");
		help.log(" - a line \"perf=1\" enables hardware acceleration (need android 3.0 -honeycomb- or more)");
		help.log(" - a line \"fs=[1|2]\" runs in fullscreen mode (no debug controls)");
		help.log("   setting fs=2 also removes title bar");
		help.log(" - a line \"keepscreenon=1\" prevents the screen from turning off");
		help.log(" - a line \"orientation=[l|p]\" sets screen orientation (l=landscape, p=portrait)");
		help.log(" - as backward compatibility, other line is interpreted as url");

	}
	
	/**
	 * url must not be null.
	 */
	public static boolean isAsset(final String url) {
		return url.startsWith(ASSETS_PREFIX);
	}
	
	public static InputStream openAsset(final AssetManager mgr, final String url) {
		if ( isAsset(url) ) {
			final String file = url.substring(ASSETS_PREFIX.length());
			try {
				return mgr.open(file);
			} catch (IOException e) {
				// File not found
			}
			// A missing asset gives an empty stream, while null means the URL is not an asset URL.
			return new ByteArrayInputStream(EMPTY);
		}
		return null;
	}
	
	/**
	 * Returns null when there is no conf asset or it cannot be read. Unlike getConfig, url may
	 * stay null here.
	 */
	public static Config getAssetConfig(final AssetManager mgr, final ILogFacility logFacility) {
		final ILogFacility lf = logFacility!=null?logFacility:new ILogFacility() {
			
			@Override
			public void log(String line) {
				// Do nothing
			}
		};
		
		Config cfg = null;
		InputStream is = null;
		InputStreamReader isr = null;
		
		try {
			is = mgr.open(CONF_FILENAME);
			if (is !=null) {
				cfg = new Config();
				// A marker path, not a real folder, that matches ASSETS_FAKE.
				cfg.confFolder = new File(ASSETS_FAKE);
				
				isr = new InputStreamReader(is);
				parseConfig(isr, cfg, lf);
			}
		} catch (IOException e) {
			lf.log("IOException loading config file in assets: " + e.getMessage());
			cfg = null;
		} finally {
			// Closing the reader also closes the stream, so the second close is redundant.
			if (isr!=null) {
				try {
					isr.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			
			if (is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return cfg;
	}
}
