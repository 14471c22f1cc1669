/*
 * Robolectric tests of the SDK's public calls, plus its device id, URL cache and database. They
 * use the server, calls, stub and waitUntil members inherited from SdkTest. A typical test sets
 * the network type and the server's state, calls initSdk and makes one call. It then idles or
 * waits, and checks the dialogs, started intents, listener calls recorded in calls, and server
 * request counts. Request counts are read before acting and checked as increases, so requests made
 * earlier do not matter.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evnotec.yqbsdk.dao.DBHelper;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.dao.ShareInfo;
import com.evnotec.yqbsdk.dao.UrlDao;
import com.evnotec.yqbsdk.dao.UrlInfo;
import com.evnotec.yqbsdk.util.DeviceUuidFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game's calls: init, open, exchange, balance, online argument, destroy. */
public class GameCallsTest extends SdkTest {

	@Test
	public void initKeepsTheKeysAndStartsTheService() {
		// An empty gameid is refused: init returns false, the SDK is not marked as inited and no
		// service is started.
		assertFalse(SDKManager.init(game, "", "secret"));
		assertFalse(SDKManager.isInited());
		assertNull(shadowOf(game).getNextStartedService());

		// A valid init returns true, keeps the gameid, uses the device UUID as the userkey and
		// starts YqbService.
		assertTrue(SDKManager.init(game, gameid, "secret"));
		assertEquals(gameid, SDKManager.getGameid());
		assertEquals(DeviceUuidFactory.getDeviceUuid(game), SDKManager.getUserkey());
		assertEquals(YqbService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());
	}

	/** Two devices whose phone id can't be read and whose MAC is the platform's placeholder. */
	@Test
	public void deviceIdsDifferWithoutAPhoneIdOrARealMac() {
		// With the phone id unreadable, the only device input changed between the two reads is
		// ANDROID_ID.
		shadowOf(game.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
		String first = DeviceUuidFactory.getDeviceUuid(game);
		// Clearing the prefs and the static deviceID removes both caches, so the second call
		// computes its id afresh instead of returning first.
		game.getSharedPreferences("com_evnotec_yqbsdk", 0).edit().clear().commit();
		ReflectionHelpers.setStaticField(DeviceUuidFactory.class, "deviceID", null);
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "8b7a6f5e4d3c2b1a");
		assertNotEquals(first, DeviceUuidFactory.getDeviceUuid(game));
	}

	/** Clicks through the welcome window, which must come, and returns the wall's intent. */
	private Intent welcomeThenWall() throws Exception {
		// The welcome window is recognised as the dialog with a checkBox, and waitUntil polls
		// until it is shown.
		waitUntil(() -> dialog().isShowing() && dialog().findViewById(R.id.checkBox) != null);
		click(dialog(), R.id.positiveButton);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(YqbActivity.class.getName(), intent.getComponent().getClassName());
		// The wall is started with its own class name as openSecret.
		assertEquals(YqbActivity.class.getName(), intent.getStringExtra("openSecret"));
		return intent;
	}

	@Test
	public void openAsksOnMobileDataThenShowsTheWelcomeAndTheWall() throws Exception {
		int fetched = server.requests("/2/goYQB2");
		initSdk();
		sdk.open();
		idle();
		// Without wifi set, open first asks whether to go on over mobile data.
		assertEquals(string(R.string.com_evnotec_yqbsdk_network_3g), message());
		click(dialog(), R.id.positiveButton);
		assertNotNull(welcomeThenWall().getParcelableExtra("openInfo"));
		assertEquals("[open]", calls.toString());
		// The first open fetched the wall URL exactly once.
		assertEquals(fetched + 1, server.requests("/2/goYQB2"));

		// the second open uses the cached wall URL
		sdk.open();
		idle();
		click(dialog(), R.id.positiveButton);
		assertNotNull(dialog().findViewById(R.id.checkBox));
		// The count is unchanged, though the data question and the welcome window both appear
		// again.
		assertEquals(fetched + 1, server.requests("/2/goYQB2"));
	}

	@Test
	public void openWithNoAdsLeftShowsTimeUp() throws Exception {
		// With remainAds=0, open shows the time-up message and no activity is started.
		stub("mode=proactive&remainAds=0");
		network(game, ConnectivityManager.TYPE_WIFI);
		initSdk();
		sdk.open();
		waitUntil(() -> string(R.string.com_evnotec_yqbsdk_timeup).equals(message()));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void openOfflineShowsTheNoNetworkToast() {
		network(game, -1);
		initSdk();
		sdk.open();
		idle();
		// Offline, open reports by toast instead of a dialog.
		assertEquals(string(R.string.com_evnotec_yqbsdk_nonetwork), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exchangeRegistersANewUserThenOffersTheWallWhenCoinsLack() throws Exception {
		int registered = server.requests("/2/rest");
		network(game, ConnectivityManager.TYPE_WIFI);
		initSdk();
		sdk.exchange("gold", 1);
		waitUntil(() -> string(R.string.com_evnotec_yqbsdk_coin_notenough).equals(message()));
		// A new user is registered once through /2/rest, and the exchange then fails with 1003
		// because the user has no coins.
		assertEquals(registered + 1, server.requests("/2/rest"));
		assertEquals("[fail:1003]", calls.toString());

		// The negative button of the coins-lack dialog leads on to the wall, opened with the lack
		// tip, as an auto-open and for the item asked for.
		click(dialog(), R.id.negativeButton);
		OpenInfo openInfo = welcomeThenWall().getParcelableExtra("openInfo");
		assertTrue(openInfo.isLackTip());
		assertTrue(openInfo.isAutoOpen());
		assertEquals("gold", openInfo.getItemID());
	}

	@Test
	public void exchangeWithCoinsSucceeds() throws Exception {
		stub("u=" + userkey + "&coins=25");
		network(game, ConnectivityManager.TYPE_WIFI);
		initSdk();
		sdk.exchange("gold", 2);
		waitUntil(() -> calls.contains("success:gold,2,5"));
		// With 25 coins, 2 gold cost 20 and leave 5. The listener, the dialog, the share text and
		// SDKManager.yqbBalance all show that result.
		assertEquals("You got 2 Gold for 20 coins.", message());
		assertEquals("2Gold", new ShareInfo(game).getExchgTxt());
		assertEquals(5, SDKManager.yqbBalance);
	}

	@Test
	public void exchangeDefaultOpensTheWallWithoutAutoOpen() throws Exception {
		network(game, ConnectivityManager.TYPE_WIFI);
		initSdk();
		// Exchanging "default" with 0 opens the wall as a plain open, not an auto-open.
		sdk.exchange("default", 0);
		OpenInfo openInfo = welcomeThenWall().getParcelableExtra("openInfo");
		assertFalse(openInfo.isAutoOpen());
	}

	@Test
	public void exchangeFailsOnANegativeNumberAndOffline() {
		initSdk();
		sdk.exchange("gold", -1);
		idle();
		// A negative count fails with -171002 while the device is still online.
		assertEquals("[fail:-171002]", calls.toString());

		network(game, -1);
		sdk.exchange("gold", 1);
		idle();
		// Offline, the exchange fails with -171000 and shows the no-network message.
		assertEquals("[fail:-171002, fail:-171000]", calls.toString());
		assertEquals(string(R.string.com_evnotec_yqbsdk_nonetwork), message());
	}

	@Test
	public void balanceAndOnlineArguments() throws Exception {
		stub("u=" + userkey + "&coins=25&argName=speed&argValue=fast");
		initSdk();
		sdk.getYqbBalance(requestListener());
		// Each call is awaited before the next one, so calls keeps the order in which they were
		// made.
		waitUntil(() -> calls.size() == 1);
		sdk.getDynamicArg("speed", requestListener());
		waitUntil(() -> calls.size() == 2);
		sdk.getDynamicArg("colour", requestListener());
		waitUntil(() -> calls.size() == 3);
		// An unknown argument fails with 1005 and a message that names it.
		assertEquals("[onSuccess:25, onSuccess:fast, onFail:1005:no online argument colour]", calls.toString());
	}

	@Test
	public void destroyDismissesDialogsAndStopsEveryCall() throws Exception {
		initSdk();
		sdk.open();
		idle();
		Dialog question = dialog();
		assertTrue(question.isShowing());
		// destroy dismisses the question dialog that is showing.
		sdk.destroy();
		assertFalse(question.isShowing());

		sdk.open();
		sdk.exchange("gold", -1);
		sdk.getYqbBalance(requestListener());
		idle();
		// Idling, sleeping and idling again gives any background result time to arrive and be
		// posted. None arrives, and no new dialog replaces the old one.
		Thread.sleep(200);
		idle();
		assertTrue(calls.isEmpty());
		assertEquals(question, dialog());
	}

	@Test
	public void urlDaoKeepsOneRowPerKeyTriple() {
		UrlInfo info = new UrlInfo();
		info.setUserkey("u");
		info.setGameid("g");
		info.setAppkey("k");
		info.setYqbUrl("http://wall?x=1");
		info.setRemainAds(3);
		info.setMode("pasv");
		info.setAutoPlay(true);
		UrlDao dao = new UrlDao(game);
		dao.saveUrl(info);

		UrlInfo read = dao.getURL("u", "g", "k");
		assertEquals("http://wall?x=1", read.getYqbUrl());
		assertEquals(3, read.getRemainAds());
		assertEquals("pasv", read.getMode());
		assertTrue(read.isAutoPlay());
		// getURL matches on all three keys, so the same user and game with another appkey finds
		// nothing.
		assertNull(dao.getURL("u", "g", "other"));
	}

	@Test
	public void anUpgradeRebuildsBothTables() {
		DBHelper helper = new DBHelper(game);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Upgrading from 1 to 2 leaves both tables present and empty.
		helper.onUpgrade(db, 1, 2);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "urlcache"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "downloadInfo"));
	}
}
