/*
 * Hosts a two-item satellite menu on a transparent layout, points it in one of eight directions,
 * and swaps its main button image for a per-game icon fetched over HTTP. init sizes and orients
 * the menu, adds items whose clicks call the attached YqbSDK, then calls checkIconVersion. That
 * call shows any cached icon and asks the server for the current icon version. The two nested
 * classes hold the menu only through weak references. The icon version saved in shared preferences
 * decides whether a download is needed.
 */
package com.evnotec.yqbsdk.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evnotec.yqbsdk.SDKManager;
import com.evnotec.yqbsdk.StandardResponseHandler;
import com.evnotec.yqbsdk.YqbSDK;
import com.evnotec.yqbsdk.custom.menu.SatelliteMenu;
import com.evnotec.yqbsdk.custom.menu.SatelliteMenu.SateliteClickedListener;
import com.evnotec.yqbsdk.custom.menu.SatelliteMenuItem;
import com.evnotec.yqbsdk.http.ImageLoadListener;
import com.evnotec.yqbsdk.util.DisplayUtil;
import com.evnotec.yqbsdk.util.Resources;
import com.evnotec.yqbsdk.util.Tools;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YqbMenu extends RelativeLayout {

	private static final String IMG_URL = "http://cdn.example/gameIngots/";
	private static final int MIN_CHILDSIZE = 30; // dp
	private static final int MIN_MAINSIZE = 50; // dp

	/**
	 * One {from, to} degree pair per MenuType, indexed by value(); each pair spans 60 degrees, and
	 * its centre moves back 45 degrees per direction, from 90 for DIRECTION1 to 135 for
	 * DIRECTION8, with row 2 wrapping through 0.
	 */
	private static final float[][] ANGLE_ARRAY = {
		{60f, 120f},
		{15f, 75f},
		{330f, 30f},
		{285f, 345f},
		{240f, 300f},
		{195f, 255f},
		{150f, 210f},
		{105f, 165f}
	};

	public static enum MenuType {
		DIRECTION1(0),
		DIRECTION2(1),
		DIRECTION3(2),
		DIRECTION4(3),
		DIRECTION5(4),
		DIRECTION6(5),
		DIRECTION7(6),
		DIRECTION8(7);
		private int value = 0;

		private MenuType(int value) {
			this.value = value;
		} 

		/**
		 * Maps the orientation attribute's integer to a direction; any value outside 0 to 7 falls
		 * back to DIRECTION1.
		 */
		public static MenuType valueOf(int value) {
			MenuType result = DIRECTION1;

			switch (value) {
			case 0:
				result = DIRECTION1;
				break;
			case 1:
				result = DIRECTION2;
				break;
			case 2:
				result = DIRECTION3;
				break;
			case 3:
				result = DIRECTION4;
				break;
			case 4:
				result = DIRECTION5;
				break;
			case 5:
				result = DIRECTION6;
				break;
			case 6:
				result = DIRECTION7;
				break;
			case 7:
				result = DIRECTION8;
				break;
			}

			return result;
		}

		public final int value() {
			return value;
		}
	}

	private Context context;
	private SatelliteMenu menu;
	private MenuType type = MenuType.DIRECTION1;
	YqbSDK sdk;

	public YqbMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public YqbMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	/**
	 * type and sdk are set before init; since attrs is null, the XML size handling is skipped and
	 * the given type is kept.
	 */
	public YqbMenu(Context context, YqbSDK sdk, MenuType type) {
		super(context);
		this.type = type;
		this.sdk = sdk;
		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;

		setBackgroundColor(Color.TRANSPARENT);

		menu = new SatelliteMenu(context);

		if (attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(
					attrs,
					new int[]{
							Resources.getResourceId(context, "attr", "childSize"),
							Resources.getResourceId(context, "attr", "mainSize"),
							Resources.getResourceId(context, "attr", "orientation")}, 
							defStyle, 0);

			int childSize = arr.getDimensionPixelSize(0, DisplayUtil.dip2px(context, MIN_CHILDSIZE));
			int mainSize = arr.getDimensionPixelSize(1, DisplayUtil.dip2px(context, MIN_MAINSIZE));

			// E.g. a childSize of 20dp is raised to 30dp, so neither button is smaller than the
			// minimums, whether set or defaulted.
			childSize = Math.max(childSize, DisplayUtil.dip2px(context, MIN_CHILDSIZE));
			mainSize = Math.max(mainSize, DisplayUtil.dip2px(context, MIN_MAINSIZE));

			menu.setChildSize(childSize);
			menu.setMainSize(mainSize);

			// Attribute index 2 overrides whatever type held before.
			type = MenuType.valueOf(arr.getInt(2, 0));
			arr.recycle();
		}

		// Must run before the items are built, because its flip flag decides their order.
		boolean isFlip = setMenuType(type);

		List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();

		// Non-flipped directions list exchange (id 1) before earn (id 0); DIRECTION5 to DIRECTION8
		// reverse this order.
		if (isFlip) {
			items.add(new SatelliteMenuItem(0, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_earn")));
			items.add(new SatelliteMenuItem(1, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_exchange")));
		} else {
			items.add(new SatelliteMenuItem(1, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_exchange")));
			items.add(new SatelliteMenuItem(0, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_earn")));
		}

		menu.addItems(items);

		menu.setOnItemClickedListener(new SateliteClickedListener() {

			@Override
			public void eventOccured(int id) {
				// Clicks are ignored until an sdk arrives through the third constructor or
				// setYqbSDK.
				if (null != sdk) {
					switch (id) {
					case 0:
						sdk.open();
						break;
					case 1:
						sdk.exchange("default", 0);
						break;
					}
				}
			}
		});

		addView(menu);

		checkIconVersion();
	}

	public void setChildSize(int size) {
		menu.setChildSize(size);
	}

	public void setMainSize(int size) {
		menu.setMainSize(size);
	}

	/**
	 * 设置菜单项点击时使用的YqbSDK。
	 */
	public void setYqbSDK(YqbSDK sdk) {
		this.sdk = sdk;
	}

	/**
	 * 设置弹出框的视角。
	 * @return 是否需要设置为按钮位置颠倒
	 */
	public boolean setMenuType(MenuType menuType) {
		// Each case sets the arc from the matching ANGLE_ARRAY row and rotates the main button by,
		// modulo 360, 90 minus the arc's centre; e.g. DIRECTION3 centres on 0 degrees and rotates
		// 90.
		boolean isFlip = false;

		type = menuType;

		switch (type) {
		case DIRECTION1:
			menu.setFromDegrees(ANGLE_ARRAY[0][0]);
			menu.setToDegrees(ANGLE_ARRAY[0][1]);

			menu.setMainRotation(0f);
			break;
		case DIRECTION2:
			menu.setFromDegrees(ANGLE_ARRAY[1][0]);
			menu.setToDegrees(ANGLE_ARRAY[1][1]);

			menu.setMainRotation(45f);
			break;
		case DIRECTION3:
			menu.setFromDegrees(ANGLE_ARRAY[2][0]);
			menu.setToDegrees(ANGLE_ARRAY[2][1]);

			menu.setMainRotation(90f);
			break;
		case DIRECTION4:
			menu.setFromDegrees(ANGLE_ARRAY[3][0]);
			menu.setToDegrees(ANGLE_ARRAY[3][1]);

			menu.setMainRotation(135f);
			break;
		case DIRECTION5:
			menu.setFromDegrees(ANGLE_ARRAY[4][0]);
			menu.setToDegrees(ANGLE_ARRAY[4][1]);

			menu.setMainRotation(180f);
			isFlip = true;
			break;
		case DIRECTION6:
			menu.setFromDegrees(ANGLE_ARRAY[5][0]);
			menu.setToDegrees(ANGLE_ARRAY[5][1]);

			menu.setMainRotation(-135f);
			isFlip = true;
			break;
		case DIRECTION7:
			menu.setFromDegrees(ANGLE_ARRAY[6][0]);
			menu.setToDegrees(ANGLE_ARRAY[6][1]);

			menu.setMainRotation(-90f);
			isFlip = true;
			break;
		// DIRECTION8 reaches the default branch only to set isFlip, so it returns true like
		// DIRECTION5 to DIRECTION7.
		case DIRECTION8:
			menu.setFromDegrees(ANGLE_ARRAY[7][0]);
			menu.setToDegrees(ANGLE_ARRAY[7][1]);

			menu.setMainRotation(-45f);
			// falls through
		default:
			isFlip = true;
			break;
		}

		return isFlip;
	}

	/**
	 * Does nothing until SDKManager reports it is initialised; otherwise posts the game id, and
	 * IconVersionHandler handles the reply.
	 */
	private void checkIconVersion() {
		if (SDKManager.isInited()) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("AppID", SDKManager.getGameid());
			SDKManager.getHttpClient().post("http://api.example/2/getIngot", params, new IconVersionHandler(this));

			// Passing -1 shows an already downloaded icon, if any, while the request is in flight.
			setMainIcon(-1);
		}
	}

	/**
	 * Holds the menu weakly, so a late reply does nothing once the view has been collected.
	 */
	static class IconVersionHandler extends StandardResponseHandler {
		private WeakReference menuRef;

		public IconVersionHandler(YqbMenu menu) {
			menuRef = new WeakReference(menu);
		}

		/**
		 * Only code 1 carries a version, read from the integer "data" field; other codes leave the
		 * icon alone, and the method always returns null.
		 */
		@Override
		protected String parseResult(int code, JSONObject obj) throws JSONException {
			if (code == 1) {
				int version = obj.getInt("data");

				YqbMenu menu = (YqbMenu) menuRef.get();
				if (null != menu) {
					menu.setMainIcon(version);
				}
			}

			return null;
		}
	}

	/**
	 * Compares the requested version with the stored one: -1 reloads the cached image if a custom
	 * icon was saved before, 0 restores the built-in icon and resets the stored version, and a
	 * positive version that differs starts a download.
	 */
	private void setMainIcon(int version) {
		String imageUrl;
		String prefKey;

		SharedPreferences preferences = context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
		boolean isZh = Tools.isZh(context);

		// Adds an "_en" suffix when Tools.isZh is false; each language keeps its own stored
		// version under prefKey.
		imageUrl = IMG_URL + SDKManager.getGameid() + (isZh ? ".png" : "_en.png");

		prefKey = isZh ? "iconVersion" : "iconVersionEn";

		// 当前本地icon版本号
		int localVersion = preferences.getInt(prefKey, 0);

		if (version < 0) {
			if (localVersion > 0) {
				SDKManager.getHttpClient().loadImage(imageUrl, new IconLoadListener(this, version, prefKey));
			}
		} else if (version == 0){
			if (localVersion > 0) {
				menu.setMainImage(Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_main"));

				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(prefKey, 0);
				editor.commit();
			}
		} else {
			// E.g. stored 3, server 4: the image is fetched, and 4 is saved when it finishes;
			// server 3 leaves the icon shown by the earlier -1 call.
			if (version != localVersion) {
				SDKManager.getHttpClient().loadImage(imageUrl, new IconLoadListener(this, version, prefKey));
			}
		}
	}

	/**
	 * Ignores files that don't exist, so a load that left no file keeps the current image.
	 */
	private void setMainIcon(File imgFile) {
		if (imgFile.exists()) {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), imgFile.getPath());
			menu.setMainImage(drawable);
		}
	}

	static class IconLoadListener implements ImageLoadListener {
		private int version;
		private String versionKey;
		WeakReference menuRef;
		/**
		 * Created with the listener, so it delivers messages on the looper of the thread that
		 * built it; the icon is applied to the view there.
		 */
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					File file = (File) msg.obj;

					YqbMenu menu = (YqbMenu) menuRef.get();
					if (null != menu) {
						menu.setMainIcon(file);
					}
					break;
				}

			}

		};

		IconLoadListener(YqbMenu menu, int version, String versionKey) {
			menuRef = new WeakReference(menu);
			this.version = version;
			this.versionKey = versionKey;
		}

		/**
		 * Returns true when the menu is gone, when version is -1 or 0, or when the stored version
		 * already equals version.
		 */
		@Override
		public boolean checkTaskFinished() {
			YqbMenu menu = (YqbMenu) menuRef.get();
			if (null != menu) {
				SharedPreferences preferences = menu.getContext().getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
				return version <= 0 || version == preferences.getInt(versionKey, 0);
			} else {
				return true;
			}
		}

		@Override
		public void onLoadFinished(File imgFile) {
			YqbMenu menu = (YqbMenu) menuRef.get();
			if (null != menu) {

				// Only positive versions are saved, so the -1 cache reload never overwrites the
				// stored version.
				if (version > 0) {
					// 保存当前版本号
					SharedPreferences preferences = menu.getContext().getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(versionKey, version);
					editor.commit();
				}

				handler.obtainMessage(0, imgFile).sendToTarget();
			}
		}

		/**
		 * Failures are forwarded too, so any file existing at imgFile is still shown.
		 */
		@Override
		public void onLoadFailed(File imgFile) {
			handler.obtainMessage(0, imgFile).sendToTarget();
		}

	}
}
