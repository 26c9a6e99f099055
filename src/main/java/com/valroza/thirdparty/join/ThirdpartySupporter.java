/*
 * Keeps the context, response and handler that create receives, so a subclass can answer through
 * handlePlatformResponse and reach the Activity and handler later. The helper and data arguments
 * of create are not kept. Any request that a subclass passes up, or does not override, is only
 * logged. The lifecycle methods do nothing here.
 */
package com.valroza.thirdparty.join;

import android.content.Context;
import android.util.Log;

/**
 * Base class of a platform plug-in. The game creates the plug-in, calls create with its Activity and
 * its own response, handler and helper, forwards its lifecycle and sends numbered requests.
 */
public class ThirdpartySupporter {

	private static final String TAG = "ThirdpartySupporter";
	private Context context;
	private ThirdpartyResponse thirdpartyResponse;
	private ThirdpartyHandler thirdpartyHandler;

	public void create(Context context, ThirdpartyResponse thirdpartyResponse,
			ThirdpartyHandler thirdpartyHandler, ThirdpartyHelper thirdpartyHelper,
			String[] data) {
		// create must run before handlePlatformResponse, which dereferences this field.
		this.context = context;
		this.thirdpartyResponse = thirdpartyResponse;
		this.thirdpartyHandler = thirdpartyHandler;
	}

	/**
	 * Where the requests that a platform does not handle end: they are logged and not answered.
	 */
	public void handlePlatformRequest(int platform, int request, String data) {
		Log.w(TAG, "unsupported request " + request + " for platform " + platform);
	}

	public void handlePlatformResponse(int code, String data, int extra) {
		// Forwards the code, data and extra unchanged. It throws a NullPointerException if create
		// has not run.
		thirdpartyResponse.handlePlatformResponse(code, data, extra);
	}

	public Context getContext() {
		return context;
	}

	public ThirdpartyHandler getThirdpartyHandler() {
		return thirdpartyHandler;
	}

	/**
	 * Empty hook: a subclass overrides it to pass the Activity's lifecycle on to its SDK.
	 */
	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
