/*
 * Stand-in for the 360 game centre SDK, which no registry serves and which, as a sign-in and billing
 * service, is not rebuilt. Each screen answers at once, later on the main looper: login and account
 * switch sign in a player with a new random token, payment always answers unpaid, the quit screen
 * answers that the player leaves, and real-name registration is remembered for the age query.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Matrix {

	private static final Set<String> registeredUsers = ConcurrentHashMap.newKeySet();

	public static void init(Activity activity) {
	}

	public static void destroy(Context context) {
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		execute(context, intent, callback);
	}

	public static void execute(Context context, Intent intent, final IDispatcherCallback callback) {
		if (callback == null) {
			return;
		}
		final String result = answer(intent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(result);
			}
		});
	}

	private static String answer(Intent intent) {
		switch (intent.getIntExtra("function_code", 0)) {
		case 257:
		case 258:
			return "{\"errno\":0,\"data\":{\"access_token\":\"" + UUID.randomUUID() + "\"}}";
		case 1025:
			return "{\"error_code\":-1,\"error_msg\":\"not paid: payment is a stand-in\"}";
		case 2050:
			return "{\"which\":2}";
		case 260:
			registeredUsers.add(intent.getStringExtra("qihoo_user_id"));
			return "";
		case 2052:
			int status = registeredUsers.contains(intent.getStringExtra("qihoo_user_id")) ? 2 : 0;
			return "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":" + status + "}]}}";
		default:
			return "";
		}
	}
}
