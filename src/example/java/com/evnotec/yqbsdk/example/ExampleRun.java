/*
 * Drives ExampleActivity under Robolectric against a YqbServer built with port 0 and then asked
 * for its port. It seeds the server with a balance and an online argument, then taps each of the
 * game's buttons in turn. After a tap it lets the main looper run and confirms each new dialog
 * that appears. It then prints any started activity and the latest toast, and finally the game's
 * log. Proxy system properties are set before the activity is built, so plain-http requests, the
 * seeding one included, go to the server.
 */
package com.evnotec.yqbsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnotec.yqbsdk.SDKManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.YqbServer;

/**
 * Runs the example game under Robolectric against the stand-in server and prints what its screen
 * shows after each button: not a test, it asserts nothing. Run it with mvn test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		YqbServer server = new YqbServer(0);
		// These are set before buildActivity, so requests made from onCreate onward already go
		// through the server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ExampleActivity game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// the stand-in's own path: the player has earned 25 coins, and the game set an argument
		InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/stub/set?gameid=" + ExampleActivity.APP_ID
				+ "&u=" + URLEncoder.encode(SDKManager.getUserkey(), "UTF-8") + "&coins=25&argName=speed&argValue=fast")
				.openStream();
		// Only the request's effect on the server matters here, so the body is never read.
		in.close();

		for (int i = 0; i < game.buttons.getChildCount(); i++) {
			Button button = (Button) game.buttons.getChildAt(i);
			System.out.println("== tap \"" + button.getText() + "\"");
			button.performClick();
			Dialog shown = null;
			// One tap may lead to a chain of dialogs, such as a mobile-data question and then a
			// welcome window. Each is confirmed before the next is looked for, up to four.
			for (int round = 0; round < 4; round++) {
				settle();
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The loop stops when no dialog was shown, when the latest one is the dialog just
				// confirmed (nothing new followed), or when it has been dismissed.
				if (dialog == null || dialog == shown || !dialog.isShowing()) {
					break;
				}
				shown = dialog;
				StringBuilder text = new StringBuilder();
				texts(dialog.getWindow().getDecorView(), text);
				System.out.println("dialog:" + text);
				// a dialog's single button, when shown, stands over its pair
				View confirm = dialog.findViewById(game.getResources().getIdentifier("singleButton", "id", game.getPackageName()));
				// Falls back to the pair's positive button when the dialog has no visible single
				// button.
				if (confirm == null || confirm.getVisibility() != View.VISIBLE) {
					confirm = dialog.findViewById(game.getResources().getIdentifier("positiveButton", "id", game.getPackageName()));
				}
				System.out.println("tap \"" + ((TextView) confirm).getText() + "\"");
				confirm.performClick();
			}
			// getNextStartedActivity takes the intent off Robolectric's queue, so each tap reports
			// only activities not yet reported.
			Intent started = shadowOf(game).getNextStartedActivity();
			if (started != null) {
				System.out.println("activity started: " + started.getComponent().getClassName());
			}
			// ShadowToast keeps toasts for the whole run, so this prints the most recent toast
			// shown so far.
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
		System.out.println("== the game's text view:\n" + game.log.getText());
		server.stop();
	}

	/** Lets the stand-in's answers arrive and runs what they post. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of idling and a 50 ms sleep give background threads about a second to post
		// their results. The final idle runs whatever they posted during the last sleep.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the view tree depth first, skips hidden views together with their children, and
	 * appends every non-empty text. Buttons appear in square brackets and other text views in
	 * quotes.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(view instanceof Button ? " [" : " \"").append(((TextView) view).getText())
					.append(view instanceof Button ? "]" : "\"");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
