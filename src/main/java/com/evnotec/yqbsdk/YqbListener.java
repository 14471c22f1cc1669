package com.evnotec.yqbsdk;

/**
 * The game's callbacks for the coin wall and for exchanges.
 */
public interface YqbListener {

	void onYqbOpen();

	/**
	 * @param openType 1 plain open; 2, 3 or 4 for an auto-open by the estimate's state
	 */
	void onYqbClose(int openType);

	void onExchangeSuccess(String itemID, int itemNum, int yqbBalance);

	void onExchangeFail(int errCode, String errMsg);
}
