/*
 * Drives the SDK's satellite menu and its dialogs under Robolectric, using SdkTest's game
 * Activity, reset SDK state and test server. Menu tests reach the buttons by their position in the
 * menu's first child, click them, and check images, translations and the dialog that follows; the
 * icon test also counts server requests and reads the SDK's preferences. Dialog tests build each
 * window directly, press its buttons through SdkTest.click, and check visibility and the order of
 * listener calls recorded in calls.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotec.yqbsdk.custom.BannerWindow;
import com.evnotec.yqbsdk.custom.CustomDialog;
import com.evnotec.yqbsdk.custom.WaitView;
import com.evnotec.yqbsdk.custom.WelcomeWindow;
import com.evnotec.yqbsdk.custom.YqbMenu;
import com.evnotec.yqbsdk.dao.WelcomeInfo;
import com.evnotec.yqbsdk.util.DisplayUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The satellite menu with its server icon, and the SDK's dialogs. */
public class MenuAndDialogsTest extends SdkTest {

	/** The menu's main button, then its items in their order. */
	private static ImageView[] buttons(YqbMenu menu) {
		// The satellite layout holds the items first and the main button last, so the main button
		// is read at count - 1 and the two items at 0 and 1.
		ViewGroup satellite = (ViewGroup) menu.getChildAt(0);
		int count = satellite.getChildCount();
		return new ImageView[] { (ImageView) satellite.getChildAt(count - 1), (ImageView) satellite.getChildAt(0),
				(ImageView) satellite.getChildAt(1) };
	}

	private static int drawableOf(ImageView view) {
		// Robolectric's drawable shadow gives the resource id the drawable was made from, and -1
		// when it came from no resource, such as an image file.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void menuFromXmlFansOutItsItemsAndEarnOpensTheWall() {
		initSdk();
		YqbMenu menu = new YqbMenu(game, Robolectric.buildAttributeSet().addAttribute(R.attr.childSize, "20dp")
				.addAttribute(R.attr.mainSize, "80dp").addAttribute(R.attr.orientation, "4").build());
		ImageView[] buttons = buttons(menu);
		// The main button follows mainSize, but the items are expected at 30dp even though
		// childSize says 20dp.
		assertEquals(DisplayUtil.dip2px(game, 80), buttons[0].getLayoutParams().width);
		assertEquals(DisplayUtil.dip2px(game, 30), buttons[1].getLayoutParams().width);
		// Items stay hidden until a click on the main button fans them out.
		assertEquals(View.GONE, buttons[1].getVisibility());

		buttons[0].performClick();
		// DIRECTION5: earn first at 240 degrees, exchange at 300, both below the main button
		assertEquals(R.drawable.com_evnotec_yqbsdk_icon_earn, drawableOf(buttons[1]));
		assertEquals(R.drawable.com_evnotec_yqbsdk_icon_exchange, drawableOf(buttons[2]));
		assertEquals(View.VISIBLE, buttons[1].getVisibility());
		// translationY grows downward on Android, so a positive Y puts an item below the main
		// button and a negative X puts it to the left.
		assertTrue(buttons[1].getTranslationX() < 0 && buttons[1].getTranslationY() > 0);
		assertTrue(buttons[2].getTranslationX() > 0 && buttons[2].getTranslationY() > 0);

		// Clicking an item folds the menu again; with no YqbSDK set yet, it opens no dialog.
		buttons[1].performClick();
		assertEquals(View.GONE, buttons[1].getVisibility());
		assertNull(message());
		menu.setYqbSDK(sdk);
		buttons[0].performClick();
		buttons[1].performClick();
		// No wifi was set through network, so earning leads to the dialog with the network_3g
		// message; idle runs the posted work that shows it.
		idle();
		assertEquals(string(R.string.com_evnotec_yqbsdk_network_3g), message());
	}

	@Test
	public void menuExchangeItemExchangesDefault() throws Exception {
		initSdk();
		ImageView[] buttons = buttons(new YqbMenu(game, sdk, YqbMenu.MenuType.DIRECTION1));
		// DIRECTION1: exchange first at 60 degrees, above the main button
		assertEquals(R.drawable.com_evnotec_yqbsdk_icon_exchange, drawableOf(buttons[1]));
		assertTrue(buttons[1].getTranslationX() > 0 && buttons[1].getTranslationY() < 0);
		buttons[0].performClick();
		buttons[1].performClick();
		// The exchange waits on an HTTP answer, so the main looper is run until the network_3g
		// dialog appears; by then the listener has been told of error 1003.
		waitUntil(() -> string(R.string.com_evnotec_yqbsdk_network_3g).equals(message()));
		assertEquals("[fail:1003]", calls.toString());
	}

	@Test
	public void menuIconFollowsTheServersVersion() throws Exception {
		// The server reports icon version 3 for this test's game.
		stub("iconVersion=3");
		initSdk();
		SharedPreferences prefs = game.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
		String icon = "/gameIngots/" + gameid + "_en.png";
		// Counted before the menu is built, so only downloads caused by the menus below are
		// measured.
		int downloads = server.requests(icon);
		ImageView main = buttons(new YqbMenu(game, sdk, YqbMenu.MenuType.DIRECTION1))[0];
		// The first menu downloads the icon once, keeps version 3 in preferences and shows the
		// downloaded file rather than a resource.
		waitUntil(() -> prefs.getInt("iconVersionEn", 0) == 3 && drawableOf(main) == -1);
		assertEquals(downloads + 1, server.requests(icon));

		int asked = server.requests("/2/getIngot");
		ImageView again = buttons(new YqbMenu(game, sdk, YqbMenu.MenuType.DIRECTION1))[0];
		// A second menu asks getIngot again but, as the version has not changed, shows the kept
		// file with no new download.
		waitUntil(() -> server.requests("/2/getIngot") == asked + 1 && drawableOf(again) == -1);
		// The sleep and idle give any late download time to reach the server before the count is
		// checked.
		Thread.sleep(200);
		idle();
		assertEquals(downloads + 1, server.requests(icon));

		stub("iconVersion=0");
		ImageView reset;
		// the stand-in holds getIngot's answer until the kept icon (no resource, -1) is shown, as on a device
		synchronized (server) {
			reset = buttons(new YqbMenu(game, sdk, YqbMenu.MenuType.DIRECTION1))[0];
			waitUntil(() -> drawableOf(reset) == -1);
		}
		// Version 0 from the server resets the kept preference and brings back the built-in main
		// icon.
		waitUntil(() -> prefs.getInt("iconVersionEn", 0) == 0);
		assertEquals(R.drawable.com_evnotec_yqbsdk_icon_main, drawableOf(reset));
	}

	@Test
	public void welcomeWindowShowsItsLinesAndBothButtonsCloseIt() {
		WelcomeInfo info = new WelcomeInfo();
		info.setWelcomeMsg(new String[] { "Line one", "Line two" });
		// The window reads its lines from the saved WelcomeInfo when shown, one TextView per line.
		info.save(game);
		// The same window is built twice and closed once by each button, so calls ends as close,
		// then go.
		for (int button : new int[] { R.id.closeButton, R.id.positiveButton }) {
			WelcomeWindow window = new WelcomeWindow(game);
			window.setCloseListener(v -> calls.add("close"));
			window.setPositiveListener((d, which) -> calls.add("go"));
			window.show();
			LinearLayout lines = (LinearLayout) window.dialog.findViewById(R.id.layout_text);
			assertEquals(2, lines.getChildCount());
			assertEquals("Line two", ((TextView) lines.getChildAt(1)).getText().toString());
			click(window.dialog, button);
			assertFalse(window.dialog.isShowing());
		}
		assertEquals("[close, go]", calls.toString());
	}

	@Test
	public void aTickedWelcomeIsNotShownAtTheNextOpen() throws Exception {
		network(game, ConnectivityManager.TYPE_WIFI);
		initSdk();
		sdk.open();
		// On wifi, open first shows the welcome dialog; ticking its check box and pressing
		// positive starts the wall Activity.
		waitUntil(() -> dialog() != null && dialog().isShowing());
		((CheckBox) dialog().findViewById(R.id.checkBox)).setChecked(true);
		click(dialog(), R.id.positiveButton);
		assertEquals(YqbActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// Kept so the second open can be shown to add no new dialog.
		Dialog welcome = dialog();
		sdk.open();
		idle();
		// The latest dialog is still the old one, so the ticked welcome is skipped and the wall
		// starts at once.
		assertEquals(welcome, dialog());
		assertEquals(YqbActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bannerWindowCannotBeCancelledAndItsButtonCloses() {
		BannerWindow banner = new BannerWindow(game);
		banner.setPositiveListener((d, which) -> calls.add("ok"));
		banner.show();
		assertTrue(banner.dialog.isShowing());
		// Not cancelable, so only its positive button closes the banner.
		assertFalse(shadowOf(banner.dialog).isCancelable());
		click(banner.dialog, R.id.positiveButton);
		assertEquals("[ok]", calls.toString());
		assertFalse(banner.dialog.isShowing());
	}

	@Test
	public void customDialogShowsTwoButtonsOrOneAndItsTitleWhenSet() {
		CustomDialog pair = new CustomDialog.Builder(game).setTitle("Title").setMessage("Message")
				.setPositiveButton("Yes", (d, which) -> calls.add("yes")).setNegativeButton("No", (d, which) -> calls.add("no"))
				.create();
		pair.show();
		assertEquals(View.VISIBLE, pair.findViewById(R.id.text_title).getVisibility());
		assertEquals(View.GONE, pair.findViewById(R.id.singleButton).getVisibility());
		assertEquals("No", ((TextView) pair.findViewById(R.id.negativeButton)).getText().toString());
		click(pair, R.id.positiveButton);
		assertFalse(pair.isShowing());

		// A negative button alone puts its text and listener on singleButton, and the unset title
		// stays hidden.
		CustomDialog single = new CustomDialog.Builder(game).setMessage("Message")
				.setNegativeButton("Later", (d, which) -> calls.add("later")).create();
		single.show();
		assertEquals(View.GONE, single.findViewById(R.id.text_title).getVisibility());
		TextView button = (TextView) single.findViewById(R.id.singleButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("Later", button.getText().toString());
		click(single, R.id.singleButton);
		// "no" never appears because the first dialog was closed through its positive button.
		assertEquals("[yes, later]", calls.toString());
		assertFalse(single.isShowing());
	}

	@Test
	public void waitViewShowsItsTextUntilDismissed() {
		// showWaitPop shows a dialog whose textView holds the given text, and dismiss hides that
		// same dialog.
		WaitView waitView = new WaitView(game, false);
		waitView.showWaitPop("Please wait");
		assertEquals("Please wait", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());
		assertTrue(waitView.waitPop.isShowing());
		waitView.dismiss();
		assertFalse(waitView.waitPop.isShowing());
	}
}
