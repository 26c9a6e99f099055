/*
 * Parses a login's data, a JSON object, into its access token; the token counts as valid only when
 * it is not empty.
 */
package com.valroza.support.paysdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token that a login brings: the "data" object of the login result.
 */
public class TokenInfo {

	private String accessToken;

	/** Returns null when data isn't a JSON object. */
	public static TokenInfo parseJson(String data) {
		TokenInfo tokenInfo = new TokenInfo();
		try {
			// optString gives an empty string when access_token is missing, so such data still
			// parses, but isValid is false.
			tokenInfo.accessToken = new JSONObject(data).optString("access_token");
		} catch (JSONException e) {
			return null;
		}
		return tokenInfo;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(accessToken);
	}
}
