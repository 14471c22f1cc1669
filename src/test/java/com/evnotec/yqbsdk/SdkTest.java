/*
 * Gives each Robolectric test a fresh game Activity, cleared SDK statics and a new game id, and
 * routes all HTTP through one YqbServer by the JVM's proxy properties. Subclasses call initSdk for
 * an initialized SDK whose listener writes to calls, use stub to set the server's answers for the
 * current game id, and move the main looper with idle or waitUntil so that callbacks posted from
 * HTTP threads run. RecordingWebView keeps every loadUrl so tests can compare whole load
 * sequences.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.evnotec.yqbsdk.http.AsyncHttpClient;
import com.evnotec.yqbsdk.http.RequestListener;
import com.evnotec.yqbsdk.util.DeviceUuidFactory;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import stubs.YqbServer;

/**
 * A game Activity, the SDK's static state reset, and the stand-in server that every request
 * reaches through the JVM's http proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkTest.RecordingWebView.class)
public abstract class SdkTest {
	/** Robolectric's WebView, keeping every URL and javascript: call loaded, in order. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * One list per WebView, since Robolectric makes one shadow for each instance.
		 */
		final List<String> urls = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			// Passing the call on keeps getLastLoadedUrl working for tests that use it.
			super.loadUrl(url);
		}
	}

	protected static List<String> loaded(WebView webView) {
		return ((RecordingWebView) Shadow.extract(webView)).urls;
	}

	/**
	 * Static, so one server and its port serve every test; the proxy properties are set only when
	 * it is first made.
	 */
	static YqbServer server;
	private static int games;

	protected Activity game;
	protected String gameid;
	protected String userkey;
	protected YqbSDK sdk;
	/** What the listeners were told, in order. */
	protected final List<String> calls = new CopyOnWriteArrayList<String>();

	@Before
	public void setUpSdk() throws Exception {
		if (server == null) {
			server = new YqbServer(0);
			// HttpURLConnection follows http.proxyHost and http.proxyPort, so requests to any http
			// host, such as api.sdk.example, reach this server.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
		// These statics outlive a test, so without this one test's init, open SDK and balance
		// would leak into the next.
		SDKManager.init = false;
		SDKManager.gameid = SDKManager.userkey = SDKManager.appkey = null;
		SDKManager.openSDK = null;
		SDKManager.applicationContext = null;
		SDKManager.cached = false;
		SDKManager.yqbBalance = -1;
		// Private statics, cleared by reflection so the HTTP client and device id are built afresh
		// for each test.
		setStatic(AsyncHttpClient.class, "client", null);
		setStatic(DeviceUuidFactory.class, "deviceID", null);
		// A new game id per test keeps server stubs, which are keyed by gameid, and any per-game
		// data from reaching the next test.
		gameid = "game" + (++games);
		userkey = "user-" + gameid;
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** init and a YqbSDK whose listener records into calls. */
	protected void initSdk() {
		SDKManager.init(game, gameid, "secret", userkey);
		sdk = new YqbSDK(game);
		// Replaces the default listener, which only logs, so tests can check what was reported and
		// in what order.
		sdk.setYqbListener(new YqbListener() {
			public void onYqbOpen() {
				calls.add("open");
			}

			public void onYqbClose(int openType) {
				calls.add("close:" + openType);
			}

			public void onExchangeSuccess(String itemID, int itemNum, int yqbBalance) {
				calls.add("success:" + itemID + "," + itemNum + "," + yqbBalance);
			}

			public void onExchangeFail(int errCode, String errMsg) {
				calls.add("fail:" + errCode);
			}
		});
	}

	protected RequestListener requestListener() {
		return new RequestListener() {
			public void onSuccess(String result) {
				calls.add("onSuccess:" + result);
			}

			public void onFail(int errCode, String errMsg) {
				calls.add("onFail:" + errCode + ":" + errMsg);
			}
		};
	}

	/** Sets the stand-in's state for this test's game, as only a test may. */
	protected void stub(String query) throws Exception {
		// Opening the stream is enough to send the request; the body is not read.
		InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/stub/set?gameid=" + gameid + "&" + query).openStream();
		in.close();
	}

	/** ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for no network. */
	protected static void network(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// type < 0 leaves no active network; any other type becomes a connected, available network
		// of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until condition holds, the HTTP answers arriving meanwhile. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds; fail throws, which also ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the latest dialog if it shows, else null. */
	protected static String message() {
		Dialog dialog = dialog();
		// Null when there is no dialog, it is not showing, or it has no R.id.message view.
		TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.message);
		return message == null ? null : message.getText().toString();
	}

	protected static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Runs the work posted by the click before the caller checks its result.
		idle();
	}

	protected String string(int id) {
		return game.getString(id);
	}
}
