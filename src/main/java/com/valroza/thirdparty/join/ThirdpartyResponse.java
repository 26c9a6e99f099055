/*
 * Carries a plug-in's answers to the game as a code, data and an extra number.
 */
package com.valroza.thirdparty.join;

/**
 * Implemented by the game: receives what a platform plug-in answers to its requests.
 */
public interface ThirdpartyResponse {

	void handlePlatformResponse(int code, String data, int extra);
}
