/*
 * Builds the wall Activity from a saved UrlInfo and the openSecret and OpenInfo extras, then
 * checks two of its layout views and the exact URL its WebView loads.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.dao.UrlInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class YqbActivityTest extends SdkTest {

	@Test
	public void wallScreenShowsItsLayoutAndLoadsTheWallUrl() {
		SDKManager.init(game, "game1", "secret1", "user1");
		UrlInfo urlInfo = new UrlInfo();
		urlInfo.setYqbUrl("http://api.sdk.example/wall?gameid=game1");
		urlInfo.setGameid("game1");
		urlInfo.setAppkey("secret1");
		urlInfo.setLoadTime(1000);
		urlInfo.save(game);

		Intent intent = new Intent(game, YqbActivity.class);
		intent.putExtra("openSecret", "com.evnotec.yqbsdk.YqbActivity");
		intent.putExtra("openInfo", new OpenInfo());
		ActivityController<YqbActivity> controller = Robolectric.buildActivity(YqbActivity.class, intent).setup();
		YqbActivity activity = controller.get();

		assertNotNull(activity.findViewById(R.id.btn_reload));
		assertNotNull(activity.findViewById(R.id.btn_share));
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		assertEquals(urlInfo.buildUrlStr(activity), shadowOf(webView).getLastLoadedUrl());
		// The saved base URL gains cover=com.evnotec.yqbsdk, deviceID, sdk=2 and a tag equal to
		// the load time 1000; deviceID shows as null here.
		assertEquals("http://api.sdk.example/wall?gameid=game1&cover=com.evnotec.yqbsdk&deviceID=null&sdk=2&tag=1000",
				shadowOf(webView).getLastLoadedUrl());
	}
}
