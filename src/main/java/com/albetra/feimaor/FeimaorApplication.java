/*
 * Holds process-wide state for the app and is reached through the static getInstance, which
 * onCreate sets. On creation it reads the saved toggles from the "settings" preferences, builds
 * storage paths, installs a crash handler, and prepares the Baidu location client, map manager and
 * search. The setters for toggles, gps and city write back to the same preferences. startLocation
 * and stopLocation drive positioning and report the outcome to FMMainActivity.mainHandler.
 * Downloaded zip archives go through the synchronized unzip, which skips entries that resolve
 * outside the target folder, and from there feed the GIF frames, the background folder and the
 * catalog data folders.
 */
package com.albetra.feimaor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKSearch;
import com.albetra.lib.cache.StorageInit;
import com.albetra.lib.util.Bootstrap;
import com.albetra.lib.util.HttpTask;
import com.albetra.feimaor.model.AppListener;
import com.albetra.feimaor.model.CityCatalog;
import com.albetra.feimaor.model.DataStore;
import com.albetra.feimaor.model.DmCollection;
import com.albetra.feimaor.model.HolidayInfo;
import com.albetra.feimaor.model.ThemeStore;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.CrashHandler;
import com.albetra.feimaor.util.Downloader;
import com.albetra.feimaor.util.FMUtil;
import com.albetra.feimaor.util.FileUtil;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FeimaorApplication extends Application {
	/**
	 * Chooses the set of values returned by getOpCodeA/B/C; it stays 0 until setDeviceType is
	 * called.
	 */
	private int deviceType;
	private LocationClient locationClient = null;
	/**
	 * Receives the fixes from locationClient; onCreate registers it before any call to
	 * startLocation.
	 */
	public AppLocationListener locationListener = new AppLocationListener(this);
	private BMapManager bMapManager = null;
	MKSearch mkSearch = null;
	private boolean mapInited = false;
	/**
	 * Recorded by startLocation and sent back as arg1 in the message that stopLocation posts.
	 */
	private int locMode;
	private String basePath;
	private String crashLogPath;
	private FMMainActivity mainActivity;
	private String userToken;
	public void setMapInited(boolean mInit){
		mapInited = mInit;
	}
	public boolean isMapInited(){
		return mapInited;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before anything else, so getInstance and the static path helpers see this
		// object for the rest of the process.
		instance = this;
		util = new FMUtil(getApplicationContext());
		Bootstrap.init();
        // A failure in StorageInit is swallowed so startup continues without it.
        try {
			StorageInit.init(util.getPackageName(), util.getCacheDirName());
		}catch(Exception e) {}
		// The width comes from widthPixels even though the local variable is named screenheight.
		int screenheight = util.getDisplayMetrics().widthPixels;
		screenWidth = screenheight;
		screenHeight = util.getDisplayMetrics().heightPixels;
		fileUtil = new FileUtil(this);
		// Mode 0 opens private preferences. Defaults when a key is absent: sound and quake on,
		// no-image and gprs off.
		SharedPreferences set = getSharedPreferences("settings", 0);
		noImageState = set.getBoolean("noImageState", false);
		scanSoundState = set.getBoolean("scanSoundState", true);
		scanQuakeState = set.getBoolean("scanQuakeState", true);
		gprsState = set.getBoolean("gprsState", false);
		// Search history is kept only in memory and starts empty on every launch.
		searchHistory = new ArrayList<String>();
		downloader = new Downloader(this);
		// The root is the external storage directory when it is mounted, else
		// /data/data/<package>; "/fmr/dms" is then appended, e.g. a mounted root "/sdcard" gives
		// "/sdcard/fmr/dms".
		dataPath = Environment.getExternalStorageState();
		if (dataPath != null && dataPath.equals(Environment.MEDIA_MOUNTED)) {
			dataPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else { 
			dataPath = Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + getPackageName();
		}
		dataPath += File.separator + "fmr" + File.separator + "dms";
		// Same root choice as dataPath but ending in "/fmr"; it matches what getStoragePath
		// builds, though this line does not create the folder.
		basePath = Environment.getExternalStorageState();
		if (basePath != null && basePath.equals(Environment.MEDIA_MOUNTED)) {
			basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else { 
			basePath = Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + getPackageName();
		}
		basePath += File.separator + "fmr";
		cacheManager = new BitmapLoader();
		String logDir;
		// channelCode only ever holds its initial "0000" in this class, so this takes the else
		// branch: the default key, and a log folder under the app's private data directory rather
		// than basePath.
		if(!channelCode.equals("0000")){
			logDir = basePath;
			apiKey = "YOUR_BAIDU_AK_RELEASE";
		}else{
			apiKey = "YOUR_BAIDU_AK_DEFAULT";
			logDir = Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + getPackageName() + File.separator + "fmr";
		}
		// The log folder must exist before the crash handler is given a file path inside it.
		File basePathFile = new File(logDir);
		if(!basePathFile.exists()){
			basePathFile.mkdirs();
		}
		crashLogPath = logDir + File.separator + ".crash.txt";
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext(), crashLogPath);
		// From here on, uncaught exceptions on any thread go to the crash handler, which holds
		// crashLogPath.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		// Integer division happens before boxing, so the value is whole megabytes, e.g. 201326592
		// bytes gives 192.0.
		maxMemoryMb = new Double(Runtime.getRuntime().maxMemory() / (1024 * 1024));

		// The client is created and given its listener here, but it only runs after startLocation
		// calls start().
		locationClient = new LocationClient(this);
		locationClient.setAK(apiKey);
		locationClient.registerLocationListener(locationListener);
		if (bMapManager == null) {
			bMapManager = new BMapManager(this);
		}
		// A failed init only shows a toast; mkSearch is still initialized with the same manager
		// below.
		if (!bMapManager.init(apiKey, new MapGeneralListener())) {
			ToastUtil.makeText(getApplicationContext(), "BMapManager init error!", 1).show();
		}
		mkSearch = new MKSearch();
		mkSearch.init(bMapManager, new AppSearchListener(this));
	}
	
	public BMapManager getBMapManager(){
		return bMapManager;
	}
	private Timer locTimer;
	/**
	 * Cancels any earlier timer first, so only one LocationTimeoutTask is pending. The task first
	 * runs after 60000 ms and then every 60000 ms. The client asks for bd09ll coordinates every
	 * 3000 ms.
	 */
	public void startLocation(int locMode) {
		if(locTimer != null){
			locTimer.cancel();
			locTimer.purge();
			locTimer = null;
		}
		locTimer = new Timer();
		LocationTimeoutTask task = new LocationTimeoutTask(this);
		locTimer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
		this.locMode = locMode;
		if (null != locationClient) {
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			option.setAddrType("all");// 设置地址信息，仅设置为“all”时有地址信息，默认无地址信息
			option.setCoorType("bd09ll"); 
			option.setScanSpan(3000);
			option.disableCache(true);// 禁止启用缓存定位
			option.setPoiNumber(5);// 最多返回POI个数
			option.setPoiDistance(1000);// poi查询距离
			option.setPoiExtraInfo(true);// 是否需要POI的电话和地址等详细信息
			locationClient.setLocOption(option);
			locationClient.start();
		}
	}
	/**
	 * Cancels the timeout timer and stops the client. It then posts what = -3 if no address was
	 * set, or -2 otherwise, with the mode from the last startLocation as arg1. Nothing is posted
	 * while mainHandler is null.
	 */
	public void stopLocation() {
		if(locTimer != null){
			locTimer.cancel();
			locTimer.purge();
			locTimer = null;
		}
		if (locationClient != null) {
			locationClient.stop();
		}
		if (TextUtils.isEmpty(address)) {
			if (FMMainActivity.mainHandler != null) {
				Message message = new Message();
				message.what = -3;
				message.arg1 = locMode;
				FMMainActivity.mainHandler.sendMessage(message);
			}
		} else {
			if (FMMainActivity.mainHandler != null) {
				Message message = new Message();
				message.what = -2;
				message.arg1 = locMode;
				FMMainActivity.mainHandler.sendMessage(message);
			}
		}
	}
	public int getLocMode() {
		return locMode;
	}
	private String address;
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAddress() {
		return address;
	}
	private String city;
	public void setCity(String city) {
		this.city = city;
	}
	public String getCity() {
		return city;
	}
	private String gps;
	/**
	 * Persists under the "gps" key; onCreate does not read this key back.
	 */
	public void setGps(String gps) {
		this.gps = gps;
		SharedPreferences set = getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = set.edit();
		String tmp = this.gps;
		editor.putString("gps", tmp);
		editor.commit();
	}
	public String getGps() {
		return gps;
	}
	private Double maxMemoryMb;
	public Double getMaxMemoryMb() {
		return maxMemoryMb;
	}
	public String getCrashLogPath() {
		return crashLogPath;
	}
	public Downloader downloader;
	private BitmapLoader cacheManager;
	public BitmapLoader getCacheManager() {
		return cacheManager;
	}
	private byte[] imageBytes;
	private DmCollection pageState;
	public String getBasePath(){
		return basePath;
	}
	public void setMainActivity(FMMainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public FMMainActivity getMainActivity() {
		return this.mainActivity;
	}

	private static FeimaorApplication instance;
	public static FeimaorApplication getInstance() {
		return instance;
	}
	private FMUtil util;
	public FMUtil getUtil() {
		return util;
	}
	private double latitude, longitude;
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLongitude() {
		return longitude;
	}
	private String curCity;
	public void setCurCity(String curCity) {
		this.curCity = curCity;
		// The field is always updated, but the value is saved only when the network check passes.
		// Type 8 saves only if gprsState is true, type 7 never saves, and any other type saves.
		int cond = HttpTask.getNetworkType(mainActivity);
		boolean okType = cond == 8 ? FeimaorApplication.getInstance().gprsState : cond != 7;
		if (okType) {
			SharedPreferences set = getSharedPreferences("settings", 0);
			SharedPreferences.Editor editor = set.edit();
			String tmp = this.curCity;
			editor.putString("curCity", tmp);
			editor.commit();
		}
	}
	public String getCurCity() {
		return curCity;
	}
	private FileUtil fileUtil;
	public FileUtil getFileUtil() {
		return fileUtil;
	}
	private CityCatalog mapState;
	public void setMapState(CityCatalog mapState) {
		this.mapState = mapState;
	}
	public CityCatalog getMapState() {
		return mapState;
	}
	private boolean scanSoundState;
	private boolean scanQuakeState;
	private boolean gprsState;
	private boolean noImageState;
	/**
	 * This and the three setters below write through with commit(), which writes synchronously, so
	 * the value survives a restart as soon as the call returns.
	 */
	public void setScanSoundState(boolean scanSoundState) {
		this.scanSoundState = scanSoundState;
		SharedPreferences set = getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = set.edit();
		boolean tmp = this.scanSoundState;
		editor.putBoolean("scanSoundState", tmp);
		editor.commit();
	}
	public boolean isScanSoundState() {
		return scanSoundState;
	}
	public void setScanQuakeState(boolean scanQuakeState) {
		this.scanQuakeState = scanQuakeState;
		SharedPreferences set = getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = set.edit();
		boolean tmp = this.scanQuakeState;
		editor.putBoolean("scanQuakeState", tmp);
		editor.commit();
	}
	public boolean isScanQuakeState() {
		return scanQuakeState;
	}
	public void setGprsState(boolean gprsState) {
		this.gprsState = gprsState;
		SharedPreferences set = getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = set.edit();
		boolean tmp = this.gprsState;
		editor.putBoolean("gprsState", tmp);
		editor.commit();
	}
	public boolean isGprsState() {
		return gprsState;
	}
	public void setNoImageState(boolean noImageState) {
		this.noImageState = noImageState;
		SharedPreferences set = getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = set.edit();
		boolean tmp = this.noImageState;
		editor.putBoolean("noImageState", tmp);
		editor.commit();
	}
	public boolean isNoImageState() {
		return noImageState;
	}
	/**
	 * Raw, unbounded list; duplicates are kept in insertion order.
	 */
	private ArrayList searchHistory;
	public void addSearchHistory(String searchHis) {
		searchHistory.add(searchHis);
	}
	public ArrayList getSearchHistory() {
		return searchHistory;
	}
	public Downloader getDownloader() {
		return downloader;
	}
	/**
	 * Files are deleted directly. Directories first have their children removed depth-first and
	 * are then deleted by the final delete call. A path that does not exist is left alone.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.exists()) {
	    	if(fileOrDirectory.isFile()){
	    		fileOrDirectory.delete();
	    	}else if (fileOrDirectory.isDirectory()) {
	    		for (File child : fileOrDirectory.listFiles()) {
	    			deleteRecursive(child);
	    		}
	    	}
	    	fileOrDirectory.delete();
	    }
	}
	/**
	 * Creates the folder and any missing parents, and returns the path it was given unchanged
	 * whether or not mkdirs succeeded.
	 */
	private static String ensureDir(String dirPath) {
		File accountPathFile = new File(dirPath);
		if (!accountPathFile.exists()) {
			accountPathFile.mkdirs();
		}
		return dirPath;
	}
	private String channelCode = "0000";
	private String apiKey ;
	public String getPrefix() {
		return prefix;
	}
	private String prefix = "feim";
	private DataStore dataStore;
	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}
	public DataStore getDataStore() {
		return dataStore;
	}
	public void setImageBytes(byte[] imgBytes) {
		imageBytes = imgBytes;
	}
	public byte[] getImageBytes() {
		return imageBytes;
	}
	/**
	 * Only stored and returned here.
	 */
	private boolean flag = false;
	private boolean defaultGifLoaded = false;// 标志默认的Gif是否有被加载过
	private Drawable[] gifFrames;
	public boolean isDefaultGifLoaded() {
		return defaultGifLoaded;
	}
	/**
	 * Needs dataStore to be set, because it is dereferenced before the two bundled frames replace
	 * gifFrames.
	 */
	public void loadDefaultGif() {
		defaultGifLoaded = true;
		dataStore.clearActionGif();
		gifFrames = new Drawable[2];
		gifFrames[0] = FeimaorApplication.getInstance().getResources().getDrawable(R.drawable.default_action_gif1);
		gifFrames[1] = FeimaorApplication.getInstance().getResources().getDrawable(R.drawable.default_action_gif2);
	}
	/**
	 * The folder name is the MD5 of the storage path plus the file name with its last four
	 * characters cut off, e.g. ".../anim.zip" hashes ".../fmr/anim".
	 */
	public void loadGifFromZip(String zipUrl) {
		defaultGifLoaded = false;
		int lastIndex = zipUrl.lastIndexOf("/");
		if (lastIndex >= 0 && lastIndex < zipUrl.length()) {
			String path = getStoragePath() + File.separator;
			path += ensureDir(util.getMD5Str32(getStoragePath() + File.separator + zipUrl.substring(lastIndex + 1, zipUrl.length() - 4)));
			try {
				unzip(zipUrl, path);
				File dir = new File(path);
				if(dir.exists()){
					File[] files = dir.listFiles();
					gifFrames = new Drawable[files.length];
					// Frame names are rebuilt as the number i followed by the first listed file's
					// name minus its first character. So files "1.png" to "3.png" load into slots
					// 0 to 2. A frame that fails to decode leaves a null slot.
					for (int i = 1; i < files.length + 1; ++i) {
						String firstFileName = files[0].getName();
						if(firstFileName.length() >= 2){
							Drawable drawable = Drawable.createFromPath(path + File.separator + i + firstFileName.substring(1));
							if (drawable != null) {
								gifFrames[i - 1] = drawable;
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtil.makeText(FeimaorApplication.getInstance(), getString(R.string.unzip_fail), 0).show();
			}
		}
	}
	public Drawable[] getGifFrames() {
		return gifFrames;
	}
	/**
	 * Extracts into the temporary folder. On success it deletes the old "background" folder so the
	 * rename has a free target, then deletes the archive and saves the MD5 of the data store's
	 * background update value as "lastBackgroundUpdate". Finally it broadcasts action
	 * "com.albetra.feimaor" so receivers can reload.
	 */
	public void installBackground(String Path) {
		String path = getStoragePath() + File.separator;
		path += ensureDir("tmp");
		try {
			if(unzip(Path, path)){
				deleteRecursive(new File(getStoragePath() + File.separator + "background"));
				File tmp = new File(path);
				if(tmp.exists()){
					tmp.renameTo(new File(getStoragePath() + File.separator + "background"));
				}
				File zip = new File(Path);
				if(zip.exists()){
					zip.delete();
				}
				String lastBackgroundUpdate = FeimaorApplication.getInstance().getUtil().getMD5Str32(FeimaorApplication.getInstance().getDataStore().getBackgroundUpdate());
				SharedPreferences set = getSharedPreferences("settings", 0);
				SharedPreferences.Editor editor = set.edit();
				editor.putString("lastBackgroundUpdate" , lastBackgroundUpdate);
				editor.commit();
				Intent intent = new Intent();
				intent.setAction("com.albetra.feimaor");
				sendBroadcast(intent);
			}else{
				ToastUtil.makeText(FeimaorApplication.getInstance(), getString(R.string.unzip_fail), 0).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.makeText(FeimaorApplication.getInstance(), getString(R.string.unzip_fail), 0).show();
		}
	}
	private ThemeStore themeStore;
	private String dataPath;
	/**
	 * Creates dataPath plus the argument, which callers pass with a leading separator, but returns
	 * dataPath itself, so callers append the catalog id again.
	 */
	public String ensureDataSubdir(String catalogId) {
		File folder = new File(dataPath + catalogId);
		if (!folder.exists())
			folder.mkdirs();
		return dataPath;
	}
	/**
	 * Needs dataStore with a current catalog. For catalog 12 and URL ".../pack.zip", zipPath is
	 * <dataPath>/12/pack.zip and folderPath is <dataPath>/12/pack.
	 */
	public void unzipDownloaded(String zipName) {
		int catalogId = dataStore.getCurrentCatalog().getId();
		int lastIndex = zipName.lastIndexOf("/");
		String zipPath = "";
		String folderPath = "";
		if (lastIndex >= 0 && lastIndex < zipName.length()) {
			String path = ensureDataSubdir(File.separator + catalogId) + File.separator;
			zipPath = path + catalogId + File.separator + zipName.substring(lastIndex + 1);

			// A name without ".zip" leaves folderPath empty, so the check below skips extraction.
			int endIndex = zipPath.lastIndexOf(".zip");
			if (endIndex >= 0 && endIndex < zipPath.length()) {
				folderPath = zipPath.substring(0, endIndex);
			}
		}
		if (!TextUtils.isEmpty(zipPath) && !TextUtils.isEmpty(folderPath)) {
			try {
				// The archive is deleted only after a successful extraction; a failure keeps it
				// and shows a toast.
				if(unzip(zipPath, folderPath)){
					File zipFile = new File(zipPath);
					if(zipFile.exists()){
						zipFile.delete();
					}
				}else{
					ToastUtil.makeText(FeimaorApplication.getInstance(), getString(R.string.unzip_fail), 0).show();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				ToastUtil.makeText(FeimaorApplication.getInstance(), getString(R.string.unzip_fail), 0).show();
			}
		}
	}
	/**
	 * Synchronized on the application object, so extractions run one at a time. A failure to open
	 * the archive propagates to the caller as IOException. The result is false only when copying
	 * one entry fails, and true once every entry has been handled.
	 */
	private synchronized boolean unzip(String zipFileString, String outPathString) throws IOException {
		File outpFile = new File(outPathString); 
			if (!outpFile.exists()) { 
				outpFile.mkdirs(); 
			} 
			ZipFile zipFile = new ZipFile(zipFileString); 
			try {
			Enumeration  en = zipFile.entries(); 
			ZipEntry zipEntry = null; 
			while (en.hasMoreElements()) { 
				zipEntry = (ZipEntry) en.nextElement(); 
				if (zipEntry.isDirectory()) { 
					// mkdirs为可以同时创建父级目录
					String name = zipEntry.getName();
					// Drops the last character of a directory entry's name, i.e. the trailing
					// slash, before creating that folder.
					int end = name.length() - 1;
					if(end >= 0 && end < name.length()){
						name = name.substring(0, end);
						String path = outpFile.getPath();
						File mkdirFiles = new File(path + File.separator + name);
						// Entries whose names resolve outside the output folder, e.g. "../x", are
						// skipped instead of being created.
						if (!isInsideDir(outpFile, mkdirFiles)) {
							continue;
						}
						mkdirFiles.mkdirs();;
					}
				}else{
					String destPath = outpFile.getPath() + File.separator + zipEntry.getName();
					File destFile = new File(destPath);
					if (!isInsideDir(outpFile, destFile)) {
						continue;
					}
					// A file that already exists is kept as it is and not overwritten.
					if(!destFile.exists()){
						destFile.getParentFile().mkdirs();
						destFile.createNewFile();
						InputStream in = zipFile.getInputStream(zipEntry); 
						FileOutputStream out = new FileOutputStream(destFile);
						// 读字节数
						int realLength;
						try {
							byte[] buffer= new byte[1024];
							// Copies in 1024-byte chunks until read returns -1. On an IOException
							// both streams are closed in finally, and the archive is closed by the
							// outer finally.
							while ((realLength = in.read(buffer)) != -1) {
								out.write(buffer, 0, realLength);
							}
						} catch (IOException e) {
							ToastUtil.makeText(FeimaorApplication.getInstance(), getString(R.string.unzip_fail), 0).show();
							return false;
						}finally {
							out.close();
							in.close();
						}
					}
				}
			}
		return true;
			} finally {
				zipFile.close();
			}
	}
	/**
	 * Compares canonical paths, so ".." and links are resolved first. Appending a separator stops
	 * base "/a/b" from matching "/a/bc" while still matching "/a/b/c".
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String dest = target.getCanonicalPath();
		return dest.equals(base) || dest.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	public void setThemeStore(ThemeStore themeStore) {
		this.themeStore = themeStore;
	}
	public ThemeStore getThemeStore() {
		return themeStore;
	}
	/**
	 * Static, and needs an instance only for the package name when storage is unmounted. It
	 * creates the folder on every call.
	 */
	public static String getStoragePath(){
		FeimaorApplication app = FeimaorApplication.getInstance();
		String dataPath2 = Environment.getExternalStorageState();
		StringBuffer buffer = new StringBuffer();
		if (dataPath2 != null && dataPath2.equals(Environment.MEDIA_MOUNTED)) {
			buffer.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		} else { 
			buffer.append(Environment.getDataDirectory().getAbsolutePath()).append(
			File.separator).append("data").append(File.separator).append(app.getPackageName());
		}
		buffer.append(File.separator).append("fmr");
		String path = buffer.toString();
		return ensureDir(path);
	}
	/**
	 * Like getFmDataDir below, adds a subfolder under the storage path and creates it if it is
	 * missing.
	 */
	public static String getApkDir(){
		String path = getStoragePath() + File.separator + "apk";
		return ensureDir(path);
	}
	public static String getFmDataDir(){
		String path = getStoragePath() + File.separator + "fmdata";
		return ensureDir(path);
	}
	
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
	public String getUserToken() {
		return userToken;
	}
	public void setPageState(DmCollection pageState) {
		this.pageState = pageState ;
	}
	public DmCollection getPageState() {
		return pageState;
	}
	/**
	 * Device types 0xd4 and 0xd5 give A=0x09, B=0x08, C=0x0a; any other value, including the
	 * default 0, gives 0x00, 0x01, 0x06.
	 */
	public int getOpCodeA(){
		return (deviceType == 0xd5 || deviceType == 0xd4) ? 0x09 : 0x00;
	}
	public int getOpCodeB(){
		return (deviceType == 0xd5 || deviceType == 0xd4) ? 0x08 : 0x01;
	}
	public int getOpCodeC(){
		return (deviceType == 0xd5 || deviceType == 0xd4) ? 0x0a : 0x06;
	}
	public void setFlag(boolean mFlag) {
		flag  = mFlag;
	}
	public boolean isFlag() {
		return flag;
	}
	public void setDeviceType(int mDevType) {
		deviceType = mDevType;
	}
	public int getDeviceType() {
		return deviceType;
	}
	private HolidayInfo userSession;
	public void setUserSession(HolidayInfo mUserSession) {
		userSession = mUserSession;
	}
	public HolidayInfo getUserSession() {
		return userSession;
	}
	private int screenWidth;
	private int screenHeight;
	public int getScreenWidth() {
		return screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	/**
	 * Builds "year-MM-dd HH.mm.ss" from the local calendar. Calendar months start at 0, so 1 is
	 * added, and values below 10 get a leading zero, e.g. hour 9 becomes "09".
	 */
	public static String formatNow(){
		String result = "";
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		String monthStr = month<10?"0"+month:month+"";
		String dayStr = day<10?"0"+day:day+"";
		String hourStr = hour<10?"0"+hour:hour+"";
		String minuteStr = minute<10?"0"+minute:minute+"";
		String secondStr = second<10?"0"+second:second+"";
		result = year + "-" + monthStr + "-" + dayStr + " " + hourStr + "." + minuteStr + "." + secondStr;
		return result;
	}
	/**
	 * Same zero padding, but with the year, month and day suffixes taken from string resources,
	 * hours and minutes separated by a colon, and no seconds.
	 */
	public String formatNowLocalized() {
		String result = "";
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		String monthStr = month < 10 ? "0" + month : month + "";
		String dayStr = day < 10 ? "0" + day : day + "";
		String hourStr = hour < 10 ? "0" + hour : hour + "";
		String minuteStr = minute < 10 ? "0" + minute : minute + "";
		result = year + getString(R.string.year) + monthStr + getString(R.string.month) + dayStr + getString(R.string.day) + " " + hourStr + ":" + minuteStr;
		return result;
	}
	/**
	 * Writes a PNG only when the file does not exist yet; an existing file is left untouched. I/O
	 * errors are only printed.
	 */
	public static void saveBitmap(String fileName, Bitmap bitmap){
		File file = new File(fileName);
		if(!file.exists()){
			try {
				file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private AppListener appListener;
	public void setAppListener(AppListener appListener) {
		this.appListener = appListener;
	}
	public AppListener getAppListener() {
		return appListener;
	}
	public String getChannelCode() {
		return channelCode;
	}
	// 添加Activity
	private List activities = new LinkedList();
	/**
	 * Activities are appended in registration order; exitApp later walks this list.
	 */
	public void addActivity(Activity activity) {
		if (activities != null) {
			activities.add(activity);
		}
	}
	/**
	 * Acts only on a non-null activity that is not already finishing: it is removed from the list
	 * and then finished.
	 */
	public void removeActivity(Activity activity) { 
		if(activity != null && !activity.isFinishing()) {
			if (activities.size() > 0) {
				activities.remove(activity);
			}
			activity.finish();
		}
	}
	// 遍历所有Activity并finish
	public void exitApp() {
		// With an empty list nothing happens, not even System.exit. Otherwise every activity not
		// already finishing is finished, and then the process is ended.
		if (activities != null && activities.size() > 0) {
			Iterator it = activities.iterator();
			while(it.hasNext()){
				Activity activity = (Activity) it.next();
				if(!activity.isFinishing()){
					activity.finish();
				}
			}
			System.exit(0);
		}
	}
	/**
	 * Returns early for a finishing activity, so the dialog is never shown on a window that is
	 * going away.
	 */
	public void showRatingDialog(final Activity activity){
		if(activity.isFinishing()){
			return;
		}
		MessageDialog msgdlg = new MessageDialog(activity);
		msgdlg.setMessage(getString(R.string.goodComment));
		msgdlg.addButton(getString(R.string.FMScanActivity_update_now_rating), new RateNowListener(this, activity));
		msgdlg.addButton(getString(R.string.FMScanActivity_update_wait_rating), new RateLaterListener(this));
		msgdlg.show();
	}
	/**
	 * Uses the top of the visible display frame. If that is 0, it reads the framework's internal
	 * status_bar_height dimension id by reflection and converts it to pixels. Any reflection
	 * failure is printed and 0 is returned.
	 */
	public static int getStatusBarHeight(Activity context){
	      Rect frame = new Rect();        
	      context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);       
	      int statusBarHeight = frame.top;        
	      if (statusBarHeight == 0) {       
	         try {            
	              Class < ? > c = Class.forName("com.android.internal.R$dimen");           
	              Object obj = c.newInstance();           
	              Field field = c.getField("status_bar_height");         
	              int x = Integer.parseInt(field.get(obj).toString());            
	              statusBarHeight = context.getResources().getDimensionPixelSize(x);        
	           } catch (ClassNotFoundException e) {            
	                   e.printStackTrace();       
	           } catch (IllegalAccessException e) {            
	                   e.printStackTrace();       
	           } catch (InstantiationException e) {           
	                   e.printStackTrace();       
	           } catch (NumberFormatException e) {            
	                   e.printStackTrace();       
	           } catch(IllegalArgumentException e) {          
	                   e.printStackTrace();        
	           } catch(SecurityException e) {          
	                   e.printStackTrace();        
	           } catch (NoSuchFieldException e) {              
	                   e.printStackTrace();        
	           }        
	     }        
	     return statusBarHeight;  
	}
	/**
	 * Opcodes 0 to 6 each parse two string resources and combine them with +, ^, | or -. When a
	 * long is involved the result is computed as a long and the cast keeps only its low 32 bits.
	 * Any other opcode returns 0, and a resource that does not parse throws NumberFormatException
	 * to the caller.
	 */
	public int computeCode(int opCode){
		switch(opCode){
			case 0 : return (int)(Integer.parseInt(getString(R.string.s72)) + Long.parseLong(getString(R.string.s71)));
			case 1 : return (int)(Integer.parseInt(getString(R.string.s62)) ^ Long.parseLong(getString(R.string.s61)));
			case 2 : return (int)(Long.parseLong(getString(R.string.s52)) | Integer.parseInt(getString(R.string.s51)));
			case 3 : return (int)(Integer.parseInt(getString(R.string.s42)) - Long.parseLong(getString(R.string.s41)));
			case 4 : return (int)(Long.parseLong(getString(R.string.s32)) + Integer.parseInt(getString(R.string.s31)));
			case 5 : return (int)(Long.parseLong(getString(R.string.s22)) ^ Integer.parseInt(getString(R.string.s21)));
			case 6 : return (int)(Integer.parseInt(getString(R.string.s12)) | Integer.parseInt(getString(R.string.s11)));
			default : return 0;
		}
	}
}
