package com.albetra;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.entity.DmEntity;
import com.albetra.entity.ForumStartHotthemeEntity;
import com.albetra.entity.KeywordEntity;
import com.albetra.entity.Location;
import com.albetra.entity.ProvinceListEntity;
import com.albetra.entity.SearchGoodEntity;
import com.albetra.entity.StartEntity;
import com.albetra.entity.StartUserInfoEntity;
import com.albetra.forum.ForumActivity;
import com.albetra.forum.PostPublishInfo;
import com.albetra.home.ChangeCityActivity;
import com.albetra.home.HomeActivity;
import com.albetra.util.AssetsDataManager;
import com.albetra.util.FMStatisticsManager;
import com.albetra.skin.GlobalSkin;
import com.albetra.skin.SkinFactory;
import com.albetra.util.FMUtil;
import com.albetra.util.NetworkSingleton;
import com.albetra.view.CustomDownLoadDialog;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.TEAencoder;
import com.android.Mobi.fmutils.cache.BitmapImageCache;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.android.Mobi.fmutils.toolbox.FileDownloader;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Process-wide state: the open activities, screen metrics, network and login state, the start
 * data and page JSON kept in memory, the location, comment drafts, storage paths, and the shared
 * image cache, loader and downloader.
 */
public class FmTmApplication extends Application {

	/** Network state: connected. */
	public static final int NETWORK_ON = 211;
	/** Network state: no network. */
	public static final int NETWORK_OFF = 213;
	/** startLocation mode of the tab host; 103 is the city picker's. */
	private static final int LOCATE_FOR_GROUP = 102;
	private static final int LOCATE_FOR_CITY = 103;

	private static FmTmApplication instance;

	public Map<String, CustomDownLoadDialog> existDownloadDialogMap = new HashMap<String, CustomDownLoadDialog>();
	public Map<String, CustomDownLoadDialog> existDownloadDialogMapKeyClassName = new HashMap<String, CustomDownLoadDialog>();

	private final List<Activity> activities = new LinkedList<Activity>();
	private FmTmActivityGroup activityGroup;
	private HomeActivity homeActivity;
	private ForumActivity forumActivity;

	private int screenWidth;
	private int screenHeight;
	private float density;
	private int networkState;

	private StartEntity startEntity;
	private final Map<String, String> jsonStrs = new HashMap<String, String>();
	private ProvinceListEntity provinceListEntity;
	private KeywordEntity keywordEntity;
	private List<SearchGoodEntity> searchGoods;
	private ArrayList<ForumStartHotthemeEntity> themesList;
	private List<DmEntity> dmEntityList;
	private final Map<String, String> skins = new HashMap<String, String>();
	private final Map<String, int[]> imageSizes = new HashMap<String, int[]>();
	private boolean hasGetBc;
	private boolean firstEnterHome = true;
	private int unreadForum;
	private int unreadComment;

	private LocationClient locationClient;
	private int locMode;
	private Location location;

	private String commentText;
	private String replyCommentText;
	private int grade = 5;
	private PostPublishInfo postPublishInfo;

	private FMUtil fmUtil;
	private AssetsDataManager assetsData;
	private BitmapImageCache bitmapImageCache;
	private BitmapLoader loader;
	private FileDownloader downloader;

	public static FmTmApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Type 3 is the production server with the "after V4" query (the app40 interface of this
		// version); the system property albetra.server points it at another host (URLUtil).
		FMutils.init(3, this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		networkState = FMutils.getNetworkType(this) == 2 ? NETWORK_OFF : NETWORK_ON;
		bitmapImageCache = new BitmapImageCache((int) (Runtime.getRuntime().maxMemory() / 8));
		loader = new BitmapLoader(getResources(), bitmapImageCache);
		// The skin saved by GlobalSkin.setSkin, or the build's default skin.
		String skinName = getSharedPreferences("settings", MODE_PRIVATE).getString("skinName",
				getBuildVersion().equals("app1") ? "fm_default" : "tm_default");
		GlobalSkin.getInstance().setSkin(new SkinFactory().getSkin(skinName), skinName);
	}

	// ---- activities ----

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/**
	 * Takes the activity off the list and finishes it unless it is already finishing.
	 */
	public void exit(Activity activity) {
		if (activity != null) {
			activities.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * Finishes every open activity and ends the process.
	 */
	public void exitAll() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public FmTmActivityGroup getActivityGroup() {
		return activityGroup;
	}

	public void setActivityGroup(FmTmActivityGroup activityGroup) {
		this.activityGroup = activityGroup;
	}

	public HomeActivity getHomeActivity() {
		return homeActivity;
	}

	public void setHomeActivity(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	public void setForumActivity(ForumActivity forumActivity) {
		this.forumActivity = forumActivity;
	}

	// ---- screen ----

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public float getDensity() {
		return density;
	}

	/**
	 * The visible frame's top, or, before layout, the platform's status_bar_height dimen; 0 when
	 * neither is known.
	 */
	public int getStatusHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		if (statusBarHeight == 0) {
			try {
				Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
				Field field = dimenClass.getField("status_bar_height");
				int resourceId = Integer.parseInt(field.get(dimenClass.newInstance()).toString());
				statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	/**
	 * {width, height} of the picture at the url: from the image cache when it is loaded, else
	 * read from the picture's header over the network (waiting at most 3 s). A picture that
	 * cannot be read counts as 2:1, so callers can always divide by the width.
	 */
	public int[] getImageSize(final String url) {
		Bitmap cached = TextUtils.isEmpty(url) ? null : bitmapImageCache.getBitmap(url);
		if (cached != null) {
			return new int[] { cached.getWidth(), cached.getHeight() };
		}
		synchronized (imageSizes) {
			if (imageSizes.containsKey(url)) {
				return imageSizes.get(url);
			}
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(3000);
					connection.setReadTimeout(3000);
					InputStream in = connection.getInputStream();
					BitmapFactory.decodeStream(in, null, options);
					in.close();
				} catch (Exception e) {
					options.outWidth = 0;
				}
			}
		});
		reader.start();
		try {
			reader.join(3000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (reader.isAlive() || options.outWidth <= 0 || options.outHeight <= 0) {
			return new int[] { 2, 1 };
		}
		int[] size = new int[] { options.outWidth, options.outHeight };
		synchronized (imageSizes) {
			imageSizes.put(url, size);
		}
		return size;
	}

	/**
	 * A white title for the middle of the action bar.
	 */
	public View getMiddleTextInActionBar(String title) {
		TextView text = new TextView(this);
		text.setText(title);
		text.setTextColor(Color.WHITE);
		text.setTextSize(18);
		text.setSingleLine(true);
		return text;
	}

	/**
	 * Shows the level badge, with the level as the drawable's level; hidden for level 0 or less.
	 */
	public void setLevelImage(ImageView imageView, int level) {
		if (level > 0) {
			imageView.setImageResource(R.drawable.icon_user_level);
			imageView.setImageLevel(level);
			imageView.setContentDescription("Lv" + level);
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	// ---- network, build and login state ----

	public int getNetworkState() {
		return networkState;
	}

	public void setNetworkState(int networkState) {
		this.networkState = networkState;
	}

	/**
	 * 1 when the start data's user has an fmuid above 0, else 0.
	 */
	public int checkLogin() {
		return getUserFmuid() > 0 ? 1 : 0;
	}

	public int getUserFmuid() {
		if (startEntity == null || startEntity.getUserInfo() == null) {
			return 0;
		}
		return startEntity.getUserInfo().getFmuid();
	}

	/**
	 * Created on first use: FMUtil loads its native library when its class loads.
	 */
	public synchronized FMUtil getFMUtil() {
		if (fmUtil == null) {
			fmUtil = new FMUtil(this);
		}
		return fmUtil;
	}

	/**
	 * "app1" or "app2", from the system property albetra.build.
	 */
	public String getBuildVersion() {
		return "app2".equals(System.getProperty("albetra.build")) ? "app2" : "app1";
	}

	/**
	 * The package's version code.
	 */
	public String getBuildNumber() {
		try {
			return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 渠道号
	 */
	public String getChid() {
		return "0000";
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	/**
	 * The seven numbers FMUtil.ra7 reads (nothing calls ra7). The older version derived them from
	 * string resources this tree does not hold; with nothing to derive them from, each is 0.
	 */
	public int s_ra7(int index) {
		return 0;
	}

	public String teaBase64Encoder(String s) {
		byte[] bytes = s.getBytes();
		return Base64.encodeToString(new TEAencoder(bytes, bytes.length).getOutput(), Base64.NO_WRAP);
	}

	/**
	 * Asks the server for unread forum and comment messages of the logged-in user and shows or
	 * hides the red dot of the tab host.
	 */
	public void checkNews() {
		if (checkLogin() != 1 || networkState != NETWORK_ON) {
			return;
		}
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, "myTotal", getFMUtil()),
				null, new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject obj) {
						JSONObject content = obj.optJSONObject("resContent");
						if (obj.optInt("resCode", -1) == 0 && content != null) {
							unreadForum = content.optInt("unreadForum");
							unreadComment = content.optInt("unreadComment");
							if (activityGroup != null) {
								activityGroup.showRedDot(unreadForum + unreadComment > 0);
							}
						}
					}
				});
		request.setForceUpdate(true);
		NetworkSingleton.getInstance(this).getRequestQueue().add(request);
	}

	public int getUnreadForum() {
		return unreadForum;
	}

	public void setUnreadForum(int unreadForum) {
		this.unreadForum = unreadForum;
	}

	public int getUnreadComment() {
		return unreadComment;
	}

	public void setUnreadComment(int unreadComment) {
		this.unreadComment = unreadComment;
	}

	// ---- start data and page JSON ----

	public StartEntity getStartEntity() {
		return startEntity;
	}

	public void setStartEntity(StartEntity startEntity) {
		this.startEntity = startEntity;
	}

	/**
	 * The city the server serves the user in, from the start data.
	 */
	public String getServerCityName() {
		StartUserInfoEntity user = startEntity == null ? null : startEntity.getUserInfo();
		return user == null ? null : user.getCity();
	}

	/**
	 * The in-memory copy of a page's JSON; the disk copy is JsonCacheUtil's.
	 */
	public String getJsonStr(String key) {
		return jsonStrs.get(key);
	}

	public void setJsonStr(String key, String json) {
		jsonStrs.put(key, json);
	}

	/**
	 * After a check-in the points and score shown by the welfare and mine pages are out of date:
	 * their in-memory JSON is dropped, so they load again.
	 */
	public void resetScoreAndPoint() {
		jsonStrs.remove("WelfareActivity");
		jsonStrs.remove("MineActivity");
	}

	public synchronized AssetsDataManager getAssetsData() {
		if (assetsData == null) {
			assetsData = new AssetsDataManager(this);
		}
		return assetsData;
	}

	public ProvinceListEntity getProvinceListEntity() {
		return provinceListEntity;
	}

	public void setProvinceListEntity(ProvinceListEntity provinceListEntity) {
		this.provinceListEntity = provinceListEntity;
	}

	public KeywordEntity getKeywordEntity() {
		return keywordEntity;
	}

	public void setKeywordEntity(KeywordEntity keywordEntity) {
		this.keywordEntity = keywordEntity;
	}

	public List<SearchGoodEntity> getSearchGoods() {
		return searchGoods;
	}

	public ArrayList<ForumStartHotthemeEntity> getThemesList() {
		return themesList;
	}

	public void setThemesList(ArrayList<ForumStartHotthemeEntity> themesList) {
		this.themesList = themesList;
	}

	public List<DmEntity> getDmEntityList() {
		return dmEntityList;
	}

	public void setDmEntityList(List<DmEntity> dmEntityList) {
		this.dmEntityList = dmEntityList;
	}

	/**
	 * Skins installed from files, by name; none are installed in this version.
	 */
	public Map<String, String> getSkinFromFile() {
		return skins;
	}

	public boolean isHasGetBc() {
		return hasGetBc;
	}

	public void setHasGetBc(boolean hasGetBc) {
		this.hasGetBc = hasGetBc;
	}

	public boolean isFirstEnterHome() {
		return firstEnterHome;
	}

	public void setFirstEnterHome(boolean firstEnterHome) {
		this.firstEnterHome = firstEnterHome;
	}

	// ---- location ----

	/**
	 * Locates once. The result goes to the handler of the screen that asked: mode 102 the tab
	 * host, 103 the city picker; message 100 when located (then getLocation() holds the place),
	 * 101 when locating failed.
	 */
	public void startLocation(int mode) {
		locMode = mode;
		if (locationClient == null) {
			locationClient = new LocationClient(this);
			locationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation bdLocation) {
					onLocated(bdLocation);
				}
			});
		}
		locationClient.start();
	}

	private void onLocated(BDLocation bdLocation) {
		locationClient.stop();
		boolean located = bdLocation != null && !TextUtils.isEmpty(bdLocation.getCity())
				&& bdLocation.getLocType() == BDLocation.TypeNetWorkLocation;
		if (located) {
			location = new Location(bdLocation.getLongitude(), bdLocation.getLatitude(),
					bdLocation.getProvince(), bdLocation.getCity(), bdLocation.getAddrStr());
		}
		Handler handler = null;
		if (locMode == LOCATE_FOR_GROUP) {
			handler = FmTmActivityGroup.handler;
		} else if (locMode == LOCATE_FOR_CITY) {
			handler = ChangeCityActivity.handler;
		}
		if (handler != null) {
			handler.sendEmptyMessage(located ? 100 : 101);
		}
	}

	public Location getLocation() {
		return location;
	}

	// ---- drafts ----

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	public String getReplyCommentText() {
		return replyCommentText;
	}

	public void setReplyCommentText(String replyCommentText) {
		this.replyCommentText = replyCommentText;
	}

	/**
	 * The draft comment's grade; 5 when nothing was chosen.
	 */
	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public PostPublishInfo getPostPublishInfo() {
		return postPublishInfo;
	}

	public void setPostPublishInfo(PostPublishInfo postPublishInfo) {
		this.postPublishInfo = postPublishInfo;
	}

	// ---- rating ----

	/**
	 * Asks for a rating. "Rate" opens the market and stops the counting prompts (they come back
	 * after 180 days, FMStatisticsManager); "later" keeps them.
	 */
	public void softwareCommentDialog(final Activity activity) {
		if (activity.isFinishing()) {
			return;
		}
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_software_comment);
		dialog.findViewById(R.id.btn_software_comment_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FMStatisticsManager.getInstance().setAction(1);
				softwareComment(activity);
			}
		});
		dialog.findViewById(R.id.btn_software_comment_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Opens this app's page in the market; without a market app a toast says so.
	 */
	public void softwareComment(Activity activity) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, getString(R.string.software_comment_no_market), Toast.LENGTH_SHORT).show();
		}
	}

	// ---- downloads and files ----

	/**
	 * Downloads the new version named by the start data's update info, in the download dialog,
	 * which installs it when done.
	 */
	public void downloadApk(Activity activity) {
		if (startEntity == null || startEntity.getUpdateInfo() == null
				|| TextUtils.isEmpty(startEntity.getUpdateInfo().getUpdateUrl())) {
			return;
		}
		String url = startEntity.getUpdateInfo().getUpdateUrl();
		CustomDownLoadDialog dialog = existDownloadDialogMap.get(url);
		if (dialog == null) {
			dialog = CustomDownLoadDialog.setCustomDownLoadDialog(activity, url,
					"application/vnd.android.package-archive", 0);
		}
		dialog.show();
	}

	public BitmapImageCache getBitmapImageCache() {
		return bitmapImageCache;
	}

	public BitmapLoader getLoader() {
		return loader;
	}

	public synchronized FileDownloader getDownloader() {
		if (downloader == null) {
			downloader = new FileDownloader(NetworkSingleton.getInstance(this).getRequestQueue(), 2);
		}
		return downloader;
	}

	/**
	 * The external storage when mounted, else the internal files dir.
	 */
	private String getBasePath() {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = Environment.getExternalStorageDirectory();
		}
		if (base == null) {
			base = getFilesDir();
		}
		return base.getAbsolutePath();
	}

	private static String ensureDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/**
	 * Everything here is removed by "clear cache" in the settings.
	 */
	public String getCachePath() {
		return ensureDir(getBasePath() + File.separator + "fmr");
	}

	public String getJsonPath() {
		return ensureDir(getCachePath() + File.separator + "json");
	}

	public String getDmPath() {
		return ensureDir(getCachePath() + File.separator + "dms");
	}

	public String getApkpath() {
		return ensureDir(getBasePath() + File.separator + "apk");
	}

	public String getTakePhotoPath() {
		return ensureDir(getBasePath() + File.separator + "photo");
	}

	public String getCreateCodeResultPath() {
		return ensureDir(getBasePath() + File.separator + "code");
	}

	public String getCrashFilePath() {
		return getBasePath() + File.separator + ".crash.txt";
	}

	/**
	 * yyyy-MM-dd HH.mm.ss, usable in a file name.
	 */
	public String getTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date());
	}

	/**
	 * Only one extraction runs at a time. Entries whose canonical path falls outside outPathString
	 * are skipped, and files already there are kept. An IOException while opening the archive
	 * propagates; a failed copy shows a toast and returns false.
	 */
	public synchronized boolean unzip(String zipFileString, String outPathString) throws IOException {
		File outFile = new File(outPathString);
		if (!outFile.exists()) {
			outFile.mkdirs();
		}
		ZipFile zipFile = new ZipFile(zipFileString);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				File dest = new File(outFile, zipEntry.getName());
				if (!isInsideDir(outFile, dest)) {
					continue;
				}
				if (zipEntry.isDirectory()) {
					dest.mkdirs();
				} else if (!dest.exists()) {
					if (dest.getParentFile() != null) {
						dest.getParentFile().mkdirs();
					}
					InputStream in = zipFile.getInputStream(zipEntry);
					FileOutputStream out = new FileOutputStream(dest);
					try {
						byte[] buffer = new byte[1024];
						int realLength;
						while ((realLength = in.read(buffer)) != -1) {
							out.write(buffer, 0, realLength);
						}
					} catch (IOException e) {
						Toast.makeText(this, getString(R.string.unzip_fail), Toast.LENGTH_SHORT).show();
						return false;
					} finally {
						out.close();
						in.close();
					}
				}
			}
		} finally {
			zipFile.close();
		}
		return true;
	}

	/**
	 * The appended separator keeps a sibling from matching by prefix: "/x/dm" must not accept
	 * "/x/dm2/a".
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String dest = target.getCanonicalPath();
		return dest.equals(base) || dest.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
