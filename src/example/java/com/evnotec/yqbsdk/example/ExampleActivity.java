/*
 * Builds a game screen in code and connects it to the SDK. onCreate initialises SDKManager with
 * the app id and secret, builds a YqbSDK on this activity and installs a YqbListener. It then
 * stacks the menu, a column of buttons and a log TextView. Every listener callback and every
 * RequestListener result goes through write, which adds one line to the log. Each button calls one
 * SDK method, and onDestroy releases the SDK before the activity itself is destroyed.
 */
package com.evnotec.yqbsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotec.yqbsdk.SDKManager;
import com.evnotec.yqbsdk.YqbListener;
import com.evnotec.yqbsdk.YqbSDK;
import com.evnotec.yqbsdk.custom.YqbMenu;
import com.evnotec.yqbsdk.http.RequestListener;

/**
 * A game's screen using the SDK: init, a listener that writes every callback below the buttons,
 * the satellite menu, and buttons for the wall, an exchange, the balance and an online argument.
 */
public class ExampleActivity extends Activity {
	/**
	 * ExampleRun also reads APP_ID and sends it as the gameid when it seeds the server.
	 */
	static final String APP_ID = "example-game";
	static final String APP_SECRET = "example-secret";

	YqbSDK sdk;
	/**
	 * log and buttons are package-private so ExampleRun can tap every child of buttons and print
	 * the log's text at the end.
	 */
	TextView log;
	LinearLayout buttons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKManager.init(this, APP_ID, APP_SECRET);
		sdk = new YqbSDK(this);
		sdk.setYqbListener(new YqbListener() {
			public void onYqbOpen() {
				write("onYqbOpen");
			}

			public void onYqbClose(int openType) {
				write("onYqbClose " + openType);
			}

			public void onExchangeSuccess(String itemID, int itemNum, int yqbBalance) {
				write("onExchangeSuccess " + itemNum + " " + itemID + ", balance " + yqbBalance);
			}

			public void onExchangeFail(int errCode, String errMsg) {
				write("onExchangeFail " + errCode + " " + errMsg);
			}
		});

		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.VERTICAL);
		// button appends to buttons in call order, so the column shows these four actions top to
		// bottom, and ExampleRun taps them in the same order.
		button("Open the coin wall", new View.OnClickListener() {
			public void onClick(View v) {
				sdk.open();
			}
		});
		button("Exchange 1 gold", new View.OnClickListener() {
			public void onClick(View v) {
				sdk.exchange("gold", 1);
			}
		});
		button("Coin balance", new View.OnClickListener() {
			public void onClick(View v) {
				// The label tags the reply, so a balance of 25 is logged as "balance: 25" and a
				// failure as "balance failed: " with its code and message.
				sdk.getYqbBalance(result("balance"));
			}
		});
		button("Online argument speed", new View.OnClickListener() {
			public void onClick(View v) {
				sdk.getDynamicArg("speed", result("speed"));
			}
		});
		log = new TextView(this);
		// The menu is added first, so in the vertical layout it sits above the buttons, and the
		// log comes last.
		screen.addView(new YqbMenu(this, sdk, YqbMenu.MenuType.DIRECTION1));
		screen.addView(buttons);
		screen.addView(log);
		setContentView(screen);
	}

	private void button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		buttons.addView(button);
	}

	/**
	 * Gives each request its own listener, so a success prints the name and the result and a
	 * failure prints the name with its code and message.
	 */
	private RequestListener result(final String name) {
		return new RequestListener() {
			public void onSuccess(String result) {
				write(name + ": " + result);
			}

			public void onFail(int errCode, String errMsg) {
				write(name + " failed: " + errCode + " " + errMsg);
			}
		};
	}

	/**
	 * append keeps the earlier lines, and the newline puts each entry on its own line.
	 */
	private void write(String line) {
		log.append(line + "\n");
	}

	@Override
	protected void onDestroy() {
		// The SDK is destroyed while the activity is still alive, before super.onDestroy runs.
		sdk.destroy();
		super.onDestroy();
	}
}
