package com.valroza.support.paysdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token that a login brings: the "data" object of the login result.
 */
public class TokenInfo {

	private String accessToken;

	public static TokenInfo parseJson(String data) throws JSONException {
		TokenInfo tokenInfo = new TokenInfo();
		tokenInfo.accessToken = new JSONObject(data).optString("access_token");
		return tokenInfo;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(accessToken);
	}
}
