/*
 * Stand-in for the 360 game centre SDK, which no registry serves: the Activity that holds the SDK's
 * screens. It shows nothing.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
