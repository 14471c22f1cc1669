package com.evnotec.yqbsdk;

import com.evnotec.yqbsdk.util.LogUtils;

/**
 * The listener in force until the game sets its own; it only logs.
 */
public class DefaultYqbListener implements YqbListener {

	@Override
	public void onYqbOpen() {
		LogUtils.i("onYqbOpen");
	}

	@Override
	public void onYqbClose(int openType) {
		LogUtils.i("onYqbClose:" + openType);
	}

	@Override
	public void onExchangeSuccess(String itemID, int itemNum, int yqbBalance) {
		LogUtils.i("onExchangeSuccess:" + itemID + " " + itemNum + " " + yqbBalance);
	}

	@Override
	public void onExchangeFail(int errCode, String errMsg) {
		LogUtils.i("onExchangeFail:" + errCode + " " + errMsg);
	}
}
