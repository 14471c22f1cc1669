/*
 * Custom RelativeLayout hosting a SatelliteMenu with two items: one calls sdk.open() and the other
 * calls sdk.exchange("default", 0). A MenuType picks one of eight 60-degree arcs and main-button
 * rotations, and decides whether the earn item or the exchange item is added first. If SDKManager
 * reports it is initialized, the view asks a server for the main icon version and compares it with
 * the version stored in shared preferences, keyed separately for Chinese and other locales. It
 * then downloads a replacement image or reverts to the bundled drawable. Network callbacks hold
 * the view only through weak references and deliver the image file through a Handler.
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
import com.evnotec.yqbsdk.custom.menu.SatelliteMenuItem;
import com.evnotec.yqbsdk.http.AsyncHttpClient;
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
	/**
	 * Minimum sizes in dp, converted with DisplayUtil.dip2px and used as floors for the XML size
	 * attributes.
	 */
	private static final int MIN_CHILDSIZE = 30;
	private static final int MIN_MAINSIZE = 50;
	//all the pre-defined static menu-type angles
	private static final float[][] ANGLE_ARRAY = { { 60, 120 },
			{ 15, 75 },
			{ 330, 30 },
			{ 285, 345 },
			{ 240, 300 },
			{ 195, 255 },
			{ 150, 210 },
			{ 105, 165 },
			};
	private Context context;
	private MenuType type = MenuType.DIRECTION1;
	private SatelliteMenu menu;
	private YqbSDK sdk;
	/**
	 * The icon URL is this base plus the game id plus ".png", or "_en.png" for non-Chinese
	 * locales.
	 */
	private static final String IMG_URL = "http://cloud.ingots.example/gameIngots/";

	public enum MenuType {
		DIRECTION1(0), DIRECTION2(1), DIRECTION3(2), DIRECTION4(3), DIRECTION5(
				4), DIRECTION6(5), DIRECTION7(6), DIRECTION8(7);

		/**
		 * Each value equals the constant's position, 0 to 7, matching the rows of ANGLE_ARRAY.
		 */
		private int value = 0;

		private MenuType(int value) {	//必须是private的，否则编译错误
			this.value = value;
		}

		/**
		 * Any number outside 0..7 falls back to DIRECTION1; for example, 9 gives DIRECTION1.
		 */
		public static MenuType valueOf(int value) {	//手写的从int到enum的转换函数
			switch (value) {
			case 0:
				return DIRECTION1;
			case 1:
				return DIRECTION2;
			case 2:
				return DIRECTION3;
			case 3:
				return DIRECTION4;
			case 4:
				return DIRECTION5;
			case 5:
				return DIRECTION6;
			case 6:
				return DIRECTION7;
			case 7:
				return DIRECTION8;
			default:
				return DIRECTION1;
			}
		}

		public int value() {
			return this.value;
		}
	}

	public YqbMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public YqbMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public YqbMenu(Context context, YqbSDK sdk, MenuType type) {
		super(context);
		this.type = type;
		// sdk is set before init, so item clicks work at once; the XML constructors leave sdk null
		// until setYqbSDK is called.
		this.sdk = sdk;
		this.init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
		this.setBackgroundColor(Color.TRANSPARENT);
		// The menu must exist before the attribute reads and setMenuType below configure it.
		this.menu = new SatelliteMenu(context);
		// Load styled attributes.
		if (attrs != null) {
			// 获取自定义的属性值
			int childSizeID = Resources.getResourceId(context, "attr", "childSize");
			int mainSizeID = Resources.getResourceId(context, "attr", "mainSize");
			int orientationID = Resources.getResourceId(context, "attr", "orientation");
			// TypedArray indices 0, 1 and 2 below follow this array's order.
			int[] ids = { childSizeID, mainSizeID, orientationID};
			TypedArray a = context.obtainStyledAttributes(attrs, ids, defStyle, 0);
			// A missing or smaller attribute is raised to the floor; for example, a 20dp childSize
			// becomes the pixel size of 30dp.
			int childSize = Math.max(a.getDimensionPixelSize(0, DisplayUtil.dip2px(context, MIN_CHILDSIZE)), DisplayUtil.dip2px(context, MIN_CHILDSIZE));
			int mainSize = Math.max(a.getDimensionPixelSize(1, DisplayUtil.dip2px(context, MIN_MAINSIZE)), DisplayUtil.dip2px(context, MIN_MAINSIZE));
			menu.setChildSize(childSize);
			menu.setMainSize(mainSize);
			int position = a.getInt(2, 0);
			this.type = MenuType.valueOf(position);
		}
		// DIRECTION1 to DIRECTION4 return false, so the exchange item is added first.
		boolean order = this.setMenuType(this.type);
		List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
		if (order) {
			// Item ids 0 and 1 are what the click switch tests, so swapping the order moves an
			// item without changing its action.
			items.add(new SatelliteMenuItem(0, Resources.getResourceId(context,"drawable", "com_evnotec_yqbsdk_icon_earn")));
			items.add(new SatelliteMenuItem(1, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_exchange")));
		} else {
			items.add(new SatelliteMenuItem(1, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_exchange")));
			items.add(new SatelliteMenuItem(0, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_earn")));
		}
		menu.addItems(items);

		menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {

			public void eventOccured(int id) {
				// Clicks are ignored while no sdk has been set.
				if (YqbMenu.this.sdk != null) {
					switch (id) {
					case 0:
						YqbMenu.this.sdk.open();
						break;
					case 1:
						YqbMenu.this.sdk.exchange("default", 0);
						break;
					default:
						break;
					}
				}
			}
		});
		this.addView(menu);
		// The version check runs last, after the menu is configured and added, because its results
		// change the menu's main image.
		this.checkIconVersion();
	}

	/**
	 * Unlike the XML path, these setters apply no minimum size.
	 */
	public void setChildSize(int childSize) {
		this.menu.setChildSize(childSize);
	}

	public void setMainSize(int mainSize) {
		this.menu.setMainSize(mainSize);
	}

	public void setYqbSDK(YqbSDK sdk) {
		this.sdk = sdk;
	}

	/**
	 * Sets the menu type.
	 * 
	 * @param type
	 *            which type you wanna use
	 * 
	 * @return true if the earn item goes first, false if the exchange item goes first
	 */
	public boolean setMenuType(MenuType type) {
		// Each arc spans 60 degrees and each type shifts it by 45; DIRECTION3 runs from 330
		// through 0 to 30 with rotation 90.
		boolean flag = true;
		this.type = type;
		switch (type) {
		case DIRECTION1:
			flag = false;
			menu.setFromDegrees(ANGLE_ARRAY[0][0]);
			menu.setToDegrees(ANGLE_ARRAY[0][1]);
			menu.setMainRotation(0);
			break;
		case DIRECTION2:
			flag = false;
			menu.setFromDegrees(ANGLE_ARRAY[1][0]);
			menu.setToDegrees(ANGLE_ARRAY[1][1]);
			menu.setMainRotation(45);
			break;
		case DIRECTION3:
			flag = false;
			menu.setFromDegrees(ANGLE_ARRAY[2][0]);
			menu.setToDegrees(ANGLE_ARRAY[2][1]);
			menu.setMainRotation(90);
			break;
		case DIRECTION4:
			flag = false;
			menu.setFromDegrees(ANGLE_ARRAY[3][0]);
			menu.setToDegrees(ANGLE_ARRAY[3][1]);
			menu.setMainRotation(135);
			break;
		case DIRECTION5:
			menu.setFromDegrees(ANGLE_ARRAY[4][0]);
			menu.setToDegrees(ANGLE_ARRAY[4][1]);
			menu.setMainRotation(180);
			break;
		case DIRECTION6:
			menu.setFromDegrees(ANGLE_ARRAY[5][0]);
			menu.setToDegrees(ANGLE_ARRAY[5][1]);
			menu.setMainRotation(-135);
			break;
		case DIRECTION7:
			menu.setFromDegrees(ANGLE_ARRAY[6][0]);
			menu.setToDegrees(ANGLE_ARRAY[6][1]);
			menu.setMainRotation(-90);
			break;
		case DIRECTION8:
			menu.setFromDegrees(ANGLE_ARRAY[7][0]);
			menu.setToDegrees(ANGLE_ARRAY[7][1]);
			menu.setMainRotation(-45);
			break;

		}
		return flag;
	}
	
	private void checkIconVersion() {
		if(SDKManager.isInited()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AppID", SDKManager.getGameid());
			// The request sends the game id as AppID; the reply is handled asynchronously by
			// IconVersionHandler.
			AsyncHttpClient.getInstance().post("http://api.menuicon.example/2/getIngot", params, new IconVersionHandler(this));
			// Passing -1 shows the cached icon straight away, without waiting for the server's
			// version.
			this.setMainIcon(-1);
		}
	}
	
	/**
	 * Negative means reload the current icon if one was stored before. Zero means revert to the
	 * bundled drawable and clear the stored version. A positive value different from the stored
	 * one triggers a download; for example, stored 3 and server 4 loads the image and stores 4
	 * when it finishes, while server 3 does nothing.
	 */
	private void setMainIcon(int newVersion) {
		SharedPreferences sp = context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
		boolean isZh = Tools.isZh(context);
		String imgUrl = IMG_URL + SDKManager.getGameid() + (isZh ? ".png" : "_en.png");
		String versionKey = isZh ? "iconVersion" : "iconVersionEn";
		int version = sp.getInt(versionKey, 0);
		if(newVersion < 0) {
			if(version > 0)
				AsyncHttpClient.getInstance().loadImage(imgUrl, new IconLoadListener(this, newVersion, versionKey));
		}else if(newVersion == 0) {
			if(version > 0) {
				menu.setMainImage(Resources.getResourceId(context,
						"drawable", "com_evnotec_yqbsdk_icon_main"));
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(versionKey, 0);
				// commit() writes synchronously before the method returns.
				editor.commit();
			}
		}else {
			if(newVersion != version)
				AsyncHttpClient.getInstance().loadImage(imgUrl, new IconLoadListener(this, newVersion, versionKey));
		}
	}
	
	private void setMainIcon(File imageFile) {
		// A failed load also routes here, so a file already at that path is still shown, and a
		// missing file leaves the icon unchanged.
		if(imageFile.exists()) {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), imageFile.getPath());
			menu.setMainImage(drawable);
		}
	}
	
	/**
	 * Static, with a weak reference, so a pending download does not keep the view alive; once the
	 * view is collected, its messages are dropped.
	 */
	static class IconLoadListener implements ImageLoadListener {
		private int version;
		private String versionKey;
		WeakReference<YqbMenu> menuRef;
		
		private IconLoadListener(YqbMenu menu, int version, String versionKey) {
			this.menuRef = new WeakReference<YqbMenu>(menu);
			this.version = version;
			this.versionKey = versionKey;
		}

		public boolean checkTaskFinished() {
			YqbMenu menu = this.menuRef.get();
			if (menu != null) {
				SharedPreferences sp = menu.getContext().getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
				// Reports unfinished only when a positive version is wanted and the stored version
				// differs; a -1 reload always counts as finished.
				if(this.version > 0 && this.version != sp.getInt(versionKey, 0))
					return false;
			}
			return true;
		}

		public void onLoadFinished(File file) {
			YqbMenu menu = this.menuRef.get();
			if (menu != null) {
				// Only positive versions are persisted, so the -1 reload never overwrites the
				// stored version.
				if(this.version > 0) {
					SharedPreferences sp = menu.getContext().getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt(this.versionKey, this.version);
					editor.commit();
				}
				handler.obtainMessage(0, file).sendToTarget();
			}
		}

		public void onLoadFailed(File file) {
			handler.obtainMessage(0, file).sendToTarget();
		}
		
		/**
		 * The no-argument Handler is bound to the Looper of the thread that built this listener,
		 * so the image is set on that thread.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:	//new image file is available
					YqbMenu menu = menuRef.get();
					if (menu != null) {
						File file = (File) msg.obj;
						menu.setMainIcon(file);
					}
					break;
				default:
					break;
				}
			}
		};
		
	}
	
	static private class IconVersionHandler extends StandardResponseHandler {
		
		private WeakReference<YqbMenu> menuRef;

		public IconVersionHandler(YqbMenu menu) {
			this.menuRef = new WeakReference<YqbMenu>(menu);
		}

		/**
		 * Only retcode 1 is acted on; its "data" integer is the server icon version. getInt throws
		 * JSONException if the value is missing or not a number.
		 */
		protected String parseResult(int retcode, JSONObject data) throws JSONException {
			if (retcode == 1) {
				int version = data.getInt("data");
				YqbMenu menu = menuRef.get();
				if (menu != null) {
					menu.setMainIcon(version);
				}
			}
			return null;
		}

	}

}
