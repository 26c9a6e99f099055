/*
 * Stand-in for the 360 game centre SDK, which no registry serves: the callback that an SDK screen
 * answers through.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

	void onFinished(String data);
}
