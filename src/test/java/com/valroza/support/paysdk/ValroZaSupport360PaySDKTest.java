/*
 * Checks the plug-in's requests under Robolectric, with a new plug-in on a fresh Activity for each
 * test. Screens are read as started intents, identified by their function_code extra. SDK answers
 * reach the plug-in only when the main looper is idled, so tests check the screen first and the
 * responses after idling. Steps driven by a timer are awaited by sleeping.
 */
package com.valroza.support.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.valroza.thirdparty.join.ThirdpartyHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the plug-in as the game does: create with the game's Activity, response, handler and helper,
 * then numbered requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ValroZaSupport360PaySDKTest {

	/**
	 * A pipe-separated order as recharge request 40 takes it. The pay test expects 12 to become
	 * amount 1200, the fifth field the product id, qihoo-7 the user id, the last field the notify
	 * URI, and order-7 to come back in responses.
	 */
	static final String RECORD = "order-7|12|Gold||gold_120|Player|10001|qihoo-7||http://localhost/notify";

	Activity game;
	ValroZaSupport360PaySDK plugin;
	/**
	 * Each entry is the code, a space and the data, with the extra dropped, so "21 " means code 21
	 * with empty data.
	 */
	List<String> responses = new ArrayList<>();
	// Written by the plug-in's Timer thread.
	List<Integer> messages = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void createPlugin() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = new ValroZaSupport360PaySDK();
		plugin.create(game, (code, data, extra) -> responses.add(code + " " + data),
				what -> messages.add(what), new ThirdpartyHelper() {
				}, new String[] { "Game Name" });
	}

	void request(int request, String data) {
		plugin.handlePlatformRequest(0, request, data);
	}

	void idle() {
		// Runs the tasks posted to the main looper, which is where the SDK's answers reach the
		// plug-in's callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the plug-in's timers, running the main looper meanwhile, until a screen opens. */
	Intent awaitScreen() throws InterruptedException {
		// Polls at most 50 times at 100 ms, about five seconds, then gives null.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			idle();
			Intent screen = screen();
			if (screen != null) {
				return screen;
			}
		}
		return null;
	}

	Intent screen() {
		// Removes the intent it returns, so a second call gives the next started screen or null.
		return shadowOf(game).getNextStartedActivity();
	}

	int functionCode(Intent screen) {
		return screen.getIntExtra("function_code", -1);
	}

	void login() {
		// Opens login, discards its screen and idles so the token answer signs the player in. It
		// then clears that answer so a test sees only its own responses.
		request(10, "");
		screen();
		idle();
		responses.clear();
	}

	@Test
	public void createInitialisesTheSdkAndLifecycleEndsIt() {
		// The SDK is expected to be initialised by create itself. resume, pause and destroy need
		// only run without throwing.
		assertTrue(plugin.isInitSDK);
		plugin.resume();
		plugin.pause();
		plugin.destroy();
	}

	@Test
	public void loginAnswersTheTokenAndIgnoresASecondRequestWhileOpen() throws Exception {
		request(10, "");
		// This second request comes while login is still open and is expected to start no screen
		// of its own.
		request(10, "");
		assertEquals(257, functionCode(screen()));
		assertNull(screen());
		idle();
		assertEquals(1, responses.size());
		// Code 11 with a 36-character UUID token, followed by "!" and a fixed suffix.
		assertTrue(responses.get(0).matches("11 [0-9a-f-]{36}!1\\.0\\.4"));

		request(10, "");
		// Once its answer has arrived, login can open again.
		assertEquals(257, functionCode(screen()));

		// The SDK answers success with token data that can't be parsed: no token, and login opens again.
		Field loginCallback = ValroZaSupport360PaySDK.class.getDeclaredField("mLoginCallback");
		loginCallback.setAccessible(true);
		((IDispatcherCallback) loginCallback.get(plugin)).onFinished("{\"errno\":0,\"data\":\"not a token\"}");
		assertEquals(1, responses.size());
		assertNull(plugin.accessToken);
		request(10, "");
		assertEquals(257, functionCode(screen()));
	}

	@Test
	public void switchAndLogoutReportLogoutThenTheNewLogin() {
		for (int request : new int[] { 20, 30 }) {
			responses.clear();
			// Switch (20) and logout (30) both open screen 258. After idling, the expected order
			// is a logout answer 21 with empty data, then a fresh login 11.
			request(request, "");
			assertEquals(258, functionCode(screen()));
			idle();
			assertEquals(2, responses.size());
			assertEquals("21 ", responses.get(0));
			assertTrue(responses.get(1).startsWith("11 "));
		}
	}

	@Test
	public void loginAgainOpensTheSwitchScreenLater() throws InterruptedException {
		request(14, "");
		// Request 14 opens nothing at once. The switch screen comes later from a timer, so it is
		// polled for.
		assertNull(screen());
		assertEquals(258, functionCode(awaitScreen()));
		idle();
		assertEquals("21 ", responses.get(0));
		assertTrue(responses.get(1).startsWith("11 "));
	}

	@Test
	public void rechargeOpensThePayScreenAndReportsUnpaid() {
		login();
		request(40, RECORD);
		Intent pay = screen();
		assertEquals(1025, functionCode(pay));
		assertEquals("1200", pay.getStringExtra("amount"));
		assertEquals("qihoo-7", pay.getStringExtra("qihoo_user_id"));
		assertEquals("gold_120", pay.getStringExtra("product_id"));
		assertEquals("Game Name", pay.getStringExtra("app_name"));
		assertEquals("http://localhost/notify", pay.getStringExtra("notify_uri"));
		idle();
		// The SDK answers error -1 with a message. The plug-in is expected to send that message,
		// then "|", then the order id.
		assertEquals(List.of("40 not paid: payment is a stand-in|order-7"), responses);
	}

	@Test
	public void payAnswersReportTheOrderAndTokenExpiryStopsRecharge() {
		login();
		request(40, RECORD);
		screen();
		responses.clear();
		// Answers go straight to the pay callback. Error 0 is expected to give the order id alone,
		// and another error to give error_msg, "|" and the order id.
		plugin.mPayCallback.onFinished("{\"error_code\":0}");
		plugin.mPayCallback.onFinished("{\"error_code\":1,\"error_msg\":\"failed\"}");
		assertEquals(List.of("40 order-7", "40 failed|order-7"), responses);

		// After 4010201 the next recharge is expected to open no screen. After -2 it opens again.
		plugin.mPayCallback.onFinished("{\"error_code\":4010201}");
		request(40, RECORD);
		assertNull(screen());

		plugin.mPayCallback.onFinished("{\"error_code\":-2}");
		request(40, RECORD);
		assertEquals(1025, functionCode(screen()));
	}

	@Test
	public void registrationOpensForTheUser() {
		// The data is the user id itself, which is passed on as the qihoo_user_id extra.
		request(60, "qihoo-60");
		Intent register = screen();
		assertEquals(260, functionCode(register));
		assertEquals("qihoo-60", register.getStringExtra("qihoo_user_id"));
	}

	@Test
	public void exitTellsTheGameOneSecondLater() throws InterruptedException {
		// Exit opens 2050, and idling delivers its answer. The game is expected to get message 3
		// only after about one second, so the test sleeps for 1.5 s.
		request(326, "");
		assertEquals(2050, functionCode(screen()));
		idle();
		assertTrue(messages.isEmpty());
		Thread.sleep(1500);
		assertEquals(List.of(3), messages);
	}

	@Test
	public void ageQueryOpensRegistrationForAnUnknownUserThenReportsAdult() {
		// The data is the user id, "|" and the token. qihoo-349 is unknown, so the SDK answers
		// status 0, and the plug-in responds with "|0" and opens registration. Idling that
		// registration records the user, so the second query answers status 2.
		request(349, "qihoo-349|token");
		idle();
		assertEquals(List.of("349 查询结果:无此用户数据|0"), responses);
		Intent register = screen();
		assertEquals(260, functionCode(register));
		assertEquals("qihoo-349", register.getStringExtra("qihoo_user_id"));

		idle();
		responses.clear();
		request(349, "qihoo-349|token");
		idle();
		assertEquals(List.of("349 查询结果:已成年|2"), responses);
	}

	@Test
	public void accountManagementOpensTheUserCentre() {
		request(170, "");
		assertEquals(2053, functionCode(screen()));
	}

	@Test
	public void loginTaskOpensLoginOnlyBeforeALogin() {
		// Runs the timer task on the test thread. Once idling has signed the player in, a second
		// run opens nothing.
		plugin.new XMCheckLoginTaskLogin(new Timer()).run();
		assertEquals(257, functionCode(screen()));
		idle();
		plugin.new XMCheckLoginTaskLogin(new Timer()).run();
		assertNull(screen());
	}

	@Test
	public void request220IsIgnoredAndOthersGoToTheSupporter() {
		// Exactly one supporter log, naming 999, shows that the plug-in drops 220 while unknown
		// requests fall through to the base class.
		request(220, "");
		request(999, "");
		idle();
		assertNull(screen());
		assertTrue(responses.isEmpty());
		assertEquals(1, ShadowLog.getLogsForTag("ThirdpartySupporter").size());
		assertTrue(ShadowLog.getLogsForTag("ThirdpartySupporter").get(0).msg.contains("999"));
	}
}
