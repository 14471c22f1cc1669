/*
 * Turns a raw HTTP response into one success or failure callback: handleSuccess parses the JSON,
 * reads retcode, always passes it to the subclass's parseResult, then calls sendSuccess for
 * retcode 1 and sendFail(retcode, err_msg) otherwise. Transport errors map to -171000 for
 * NetworkException and -171001 for anything else, and unparsable JSON or a missing retcode to
 * -171003.
 */
package com.evnotec.yqbsdk;

import com.evnotec.yqbsdk.http.AsyncHttpResponseHandler;
import com.evnotec.yqbsdk.http.NetworkException;
import com.evnotec.yqbsdk.http.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Extended from  {@link com.evnotec.yqbsdk.http.AsyncHttpResponseHandler AsyncHttpResponseHandler} ,
 * parse and validate, notifying the RequestListener
 * 
 */
public abstract class StandardResponseHandler extends AsyncHttpResponseHandler{
	
	private RequestListener requestListener;
	
	/**
	 * For subclasses that override sendSuccess and sendFail; with no listener the default versions
	 * do nothing.
	 */
	public  StandardResponseHandler(){}
	
	public  StandardResponseHandler(RequestListener requestListener){
		this.requestListener = requestListener;
	}
	
	@Override
	protected void handleStart() {
	}

	@Override
	protected void handleSuccess(String response) {
		
		try {
			JSONObject jResponse = new JSONObject(response);
			int retcode = jResponse.getInt("retcode");
			
			// parseResult runs for error retcodes too, so subclasses can react to them; a
			// JSONException it throws lands in the catch below.
			String result = parseResult(retcode, jResponse);
			
			if (retcode == 1) {
				sendSuccess(result);
			}else{
				// err_msg defaults to an empty string when absent.
				String errMsg = jResponse.optString("err_msg");
				sendFail(retcode, errMsg);
			}	

		} catch (JSONException e) {
			sendFail(-171003, "can't parse response from server to json");
		}
	}

	@Override
	protected void handleFail(Exception e) {
		if(e instanceof NetworkException){
			sendFail(-171000, "network is unavailable");
		}else{
			sendFail(-171001, "unable to obtain service data");
		}
	}
	
	protected abstract String parseResult(int retcode, JSONObject jResponse)throws JSONException;
	
	
	protected void sendSuccess(String result){
		if(requestListener != null){
			requestListener.onSuccess(result);
		}
	}
	
	protected void sendFail(int errCode, String errMsg){
		if(requestListener != null){
			requestListener.onFail(errCode, errMsg);
		}
	}
}
