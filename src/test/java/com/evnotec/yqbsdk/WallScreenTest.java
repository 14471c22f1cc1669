/*
 * Starts YqbActivity as the SDK opens it and exercises the page bridge and the screen around it:
 * calls on the IJSCallback registered as "webView" and WebViewClient or WebChromeClient callbacks
 * go in, and the javascript: URLs loaded, view visibility, listener calls, and started activities
 * and services are checked. openWall saves a UrlInfo, sets the open SDK and passes the openSecret
 * and OpenInfo extras before building the Activity, so each test starts on a loaded wall. The last
 * tests drive YqbService's preload WebView on wifi and without it, reading its private field.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evnotec.yqbsdk.dao.DownloadDao;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.dao.ShareInfo;
import com.evnotec.yqbsdk.dao.UrlInfo;
import com.evnotec.yqbsdk.util.DisplayUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The wall screen (YqbActivity) with its page bridge, and YqbService's preload. */
public class WallScreenTest extends SdkTest {
	private ActivityController<YqbActivity> controller;
	private YqbActivity activity;
	private WebView webView;
	private IJSCallback bridge;
	private String wallUrl;

	/** Starts the wall as WebManager does, with the wall URL that goYQB2 would have cached. */
	private void openWall(OpenInfo openInfo) {
		initSdk();
		// Drops any service start left by init, so a later check sees only the start made on
		// close.
		shadowOf(game).getNextStartedService();
		UrlInfo urlInfo = new UrlInfo();
		urlInfo.setYqbUrl("http://api.sdk.example/wall?gameid=" + gameid);
		urlInfo.setGameid(gameid);
		urlInfo.setAppkey("secret");
		urlInfo.save(game);
		// The URL the Activity is expected to load, built from the info just saved.
		wallUrl = urlInfo.buildUrlStr(game);
		// The Activity reports to this SDK, whose listener records into calls.
		SDKManager.setOpenSDK(sdk);
		Intent intent = new Intent(game, YqbActivity.class);
		// Without this extra the Activity loads only about:blank, as a later test shows.
		intent.putExtra("openSecret", YqbActivity.class.getName());
		intent.putExtra("openInfo", openInfo);
		controller = Robolectric.buildActivity(YqbActivity.class, intent).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webView);
		// The object the page's script reaches as window.webView; tests call it to act as the
		// page.
		bridge = (IJSCallback) shadowOf(webView).getJavascriptInterface("webView");
	}

	private String last() {
		List<String> urls = loaded(webView);
		// Precondition: at least one URL has been loaded.
		return urls.get(urls.size() - 1);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void onEnteredCallsThePageAndShowsTheTopBar() {
		openWall(new OpenInfo(false, null, 0, true, false));
		// Set before onEntered so that refreshAmount receives 7.
		SDKManager.yqbBalance = 7;
		assertEquals(View.GONE, visibility(R.id.layout_top));
		bridge.onEntered();
		idle();
		// The wall load comes first, then the three calls onEntered sends, the balance refresh
		// last.
		assertEquals(Arrays.asList(wallUrl, "javascript:try{getGeolocation();}catch(e){}",
				"javascript:try{yqbBalanceLackToOpenWebview();}catch(e){}", "javascript:try{refreshAmount(7);}catch(e){}"),
				loaded(webView));
		assertEquals(View.VISIBLE, visibility(R.id.layout_top));
	}

	@Test
	public void backAfterAJumpReloadsTheWall() {
		openWall(new OpenInfo());
		// A finished page hides the loading text; jump shows it again for the next page.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, wallUrl);
		assertEquals(View.INVISIBLE, visibility(R.id.text_loading));
		bridge.jump();
		idle();
		assertEquals(View.VISIBLE, visibility(R.id.text_loading));
		activity.onBackPressed();
		// Back after a jump reloads the wall instead of leaving the screen.
		assertEquals(wallUrl, last());
	}

	@Test
	public void aLoadErrorShowsTheReloadPanel() {
		openWall(new OpenInfo());
		// A load error, here -2 for a failed host lookup, swaps the web view layout for the reload
		// panel.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", wallUrl);
		assertEquals(View.VISIBLE, visibility(R.id.layout_relaod));
		assertEquals(View.GONE, visibility(R.id.layout_webView));
		// Cleared so only the load made by the reload button is counted.
		loaded(webView).clear();
		activity.findViewById(R.id.btn_reload).performClick();
		assertEquals(View.GONE, visibility(R.id.layout_relaod));
		assertEquals(View.VISIBLE, visibility(R.id.layout_webView));
		assertEquals(Arrays.asList(wallUrl), loaded(webView));
	}

	@Test
	public void aWallStartedWithoutTheSecretShowsOnlyTheBlankPage() {
		initSdk();
		controller = Robolectric.buildActivity(YqbActivity.class, new Intent(game, YqbActivity.class)).setup();
		webView = (WebView) controller.get().findViewById(R.id.webView);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		// Nothing but the blank page is loaded, and even on destroy no close reaches the listener.
		assertEquals(Arrays.asList("about:blank"), loaded(webView));
		controller.pause().stop().destroy();
		assertEquals("[]", calls.toString());
	}

	@Test
	public void backAsksThePageTwiceThenClosesAndRestartsTheService() {
		openWall(new OpenInfo());
		activity.findViewById(R.id.btn_back).performClick();
		// A page without ios_back falls back to the bridge's back, which this test calls by hand.
		assertEquals("javascript:try{ios_back();}catch(e){window.webView.back();}", last());
		bridge.back();
		idle();
		// The first bridge back asks the page for closeTips and keeps the Activity open.
		assertEquals("javascript:try{closeTips();}catch(e){window.webView.back();}", last());
		assertFalse(activity.isFinishing());
		bridge.back();
		idle();
		// The second bridge back finishes the Activity.
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Destroy reports close type 1 and starts YqbService again.
		assertEquals("[close:1]", calls.toString());
		assertEquals(YqbService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void connectivityChangesTellThePage() {
		openWall(new OpenInfo());
		network(game, ConnectivityManager.TYPE_MOBILE);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// The page gets 1 on mobile data and 0 on wifi, once per connectivity broadcast.
		assertEquals("javascript:try{nonWifiMsg(1);}catch(e){}", last());
		network(game, ConnectivityManager.TYPE_WIFI);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("javascript:try{nonWifiMsg(0);}catch(e){}", last());
	}

	@Test
	public void exchangeFromTheWallAnswersThePage() throws Exception {
		// Gives this user 25 coins on the server.
		stub("u=" + userkey + "&coins=25");
		openWall(new OpenInfo(true, "gold", 2, true, false));
		bridge.exchange(userkey, "gold", "2");
		waitUntil(() -> last().startsWith("javascript:try{exchange_yes"));
		// The page gets the item id and count back as quoted strings.
		assertEquals("javascript:try{exchange_yes(\"gold\", \"2\");}catch(e){}", last());
		// The exchange text is saved for sharing.
		assertEquals("2Gold", new ShareInfo(game).getExchgTxt());

		bridge.exchange(userkey, "gem", "1");
		// An item the server does not grant is answered with exchange_no and adds no listener
		// call.
		waitUntil(() -> last().equals("javascript:try{exchange_no();}catch(e){}"));
		assertEquals("[success:gold,2,5]", calls.toString());
		controller.pause().stop().destroy();
		// The close comes only on destroy, with type 4 after a successful exchange under this
		// OpenInfo.
		assertEquals("[success:gold,2,5, close:4]", calls.toString());
	}

	@Test
	public void anEstimateThatSucceedsClosesWithType3() throws Exception {
		stub("u=" + userkey + "&coins=25");
		openWall(new OpenInfo(true, "gold", 2, true, false));
		bridge.exchangeEstimate();
		// estimateState is private; the cast to Object makes String.valueOf take its Object form
		// rather than its char[] form.
		waitUntil(() -> "SUFFICIENT".equals(String.valueOf((Object) ReflectionHelpers.getField(activity, "estimateState"))));
		controller.pause().stop().destroy();
		// A sufficient estimate makes the close report type 3.
		assertEquals("[close:3]", calls.toString());
	}

	@Test
	public void shareSendsTheTextWithTheExchangedItem() {
		openWall(new OpenInfo());
		ShareInfo shareInfo = new ShareInfo();
		shareInfo.setShareTitle("Free items");
		shareInfo.setShareTxt("I got virtual-items for free!");
		shareInfo.setExchgTxt("2Gold");
		shareInfo.save(game);
		activity.findViewById(R.id.btn_share).performClick();
		// The send intent is read from the EXTRA_INTENT of the started activity's intent.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Free items", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// "virtual-items" in the share text is replaced by the saved exchange text.
		assertEquals("I got 2Gold for free!", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareDownloadsThePictureOnceADay() throws Exception {
		openWall(new OpenInfo());
		ShareInfo shareInfo = new ShareInfo();
		shareInfo.setSharePic("http://api.sdk.example/share/" + gameid + ".png");
		shareInfo.save(game);
		int fetched = server.requests("/share/" + gameid + ".png");
		// Each share shows the wait popup until the send starts, but only the first one downloads
		// the picture.
		for (int i = 0; i < 2; i++) {
			activity.findViewById(R.id.btn_share).performClick();
			assertTrue(activity.waitView.waitPop.isShowing());
			// The picture arrives over HTTP, so the looper is run until the share activity starts.
			waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("image/*", send.getType());
			assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertFalse(activity.waitView.waitPop.isShowing());
		}
		assertEquals(fetched + 1, server.requests("/share/" + gameid + ".png"));
		// The download time is saved, which the second share relied on to skip the download.
		assertTrue(new ShareInfo(game).getDownloadTime() > 0);
	}

	@Test
	public void startDownloadEnqueuesOnceAndOpensTheFinishedFile() {
		openWall(new OpenInfo());
		String url = "http://api.sdk.example/apps/game.apk";
		bridge.startDownload(url, "game.apk");
		// Asking twice for the same URL enqueues a single download.
		bridge.startDownload(url, "game.apk");
		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
		assertEquals(1, downloads.getRequestCount());
		// DownloadDao maps the URL to its DownloadManager id.
		long id = new DownloadDao(activity).getDownloadId(url);
		shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

		// A completion for another id starts nothing.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The matching id opens the finished file through a view intent.
		assertTrue(view.getDataString().endsWith("game.apk"));
	}

	@Test
	public void fullScreenVideoSwapsTheWebViewAndBack() {
		openWall(new OpenInfo());
		WebChromClient chrome = (WebChromClient) shadowOf(webView).getWebChromeClient();
		ViewGroup webLayout = (ViewGroup) activity.findViewById(R.id.layout_webView);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

		// With adType 1 the custom view goes to index 0 with a second child over it; clicking that
		// child asks the page for gotoMoreInfo.
		bridge.adType(1);
		FrameLayout video = new FrameLayout(activity);
		chrome.onShowCustomView(video, () -> calls.add("hidden"));
		assertSame(video, webLayout.getChildAt(0));
		webLayout.getChildAt(1).performClick();
		assertEquals("javascript:try{gotoMoreInfo();}catch(e){}", last());
		// In landscape that child's top margin becomes 20dp.
		activity.onConfigurationChanged(landscape);
		assertEquals(DisplayUtil.dip2px(activity, 20),
				((RelativeLayout.LayoutParams) webLayout.getChildAt(1).getLayoutParams()).topMargin);
		// Back leaves full screen: the web view is alone in the layout again and the hide callback
		// ran once.
		activity.onBackPressed();
		assertEquals(Arrays.asList(webView), Arrays.asList(webLayout.getChildAt(0)));
		assertEquals(1, webLayout.getChildCount());
		assertEquals("[hidden]", calls.toString());

		// With adType 0 the custom view is not added to the layout.
		bridge.adType(0);
		chrome.onShowCustomView(new FrameLayout(activity), () -> calls.add("hidden"));
		assertEquals(1, webLayout.getChildCount());
		activity.onConfigurationChanged(landscape);
		// closeVideo ends full screen from the page's side.
		bridge.closeVideo();
		idle();
		assertSame(webView, webLayout.getChildAt(0));
		assertFalse(chrome.isFullScreen());
	}

	private static WebView preloaded(YqbService service) {
		// YqbService's private preload WebView; null when there is none.
		return ReflectionHelpers.getField(service, "webView");
	}

	@Test
	public void serviceOnWifiPreloadsTheWallAndReleasesIt() throws Exception {
		// Storage permission, mounted external storage and wifi are all set before the service
		// starts.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(game, ConnectivityManager.TYPE_WIFI);
		initSdk();
		ServiceController<YqbService> controller = Robolectric.buildService(YqbService.class, new Intent()).create().startCommand(0, 1);
		YqbService service = controller.get();
		// The preload is created after an HTTP answer, so the looper is run until it exists.
		waitUntil(() -> preloaded(service) != null);
		WebView view = preloaded(service);
		assertEquals(new UrlInfo(service).buildUrlStr(service), shadowOf(view).getLastLoadedUrl());
		// A finished page alone keeps the preload alive.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		assertNotNull(preloaded(service));
		((ApplicationCacheListener) shadowOf(view).getJavascriptInterface("webView")).oncached();
		idle();
		assertNull(preloaded(service));
		assertTrue(shadowOf(view).wasDestroyCalled());

		// Once cached, a plain start does not preload again.
		service.onStartCommand(new Intent(), 0, 2);
		assertNull(preloaded(service));
		// A release start followed by a plain start preloads anew, and a further release drops it.
		service.onStartCommand(new Intent().putExtra("release", true), 0, 3);
		service.onStartCommand(new Intent(), 0, 4);
		assertNotNull(preloaded(service));
		service.onStartCommand(new Intent().putExtra("release", true), 0, 5);
		assertNull(preloaded(service));
	}

	@Test
	public void serviceOnMobileDataPreloadsNothing() {
		initSdk();
		int fetched = server.requests("/2/goYQB2");
		// With no wifi set, the service neither preloads nor asks goYQB2.
		YqbService service = Robolectric.buildService(YqbService.class, new Intent()).create().startCommand(0, 1).get();
		idle();
		assertNull(preloaded(service));
		assertEquals(fetched, server.requests("/2/goYQB2"));
	}
}
