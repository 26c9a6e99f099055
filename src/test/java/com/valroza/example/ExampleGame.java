/*
 * Runs the plug-in under Robolectric against a script of requests and prints everything that comes
 * back. After each request it prints the screens already started, then idles the main looper so
 * that SDK answers arrive, and prints again. A final pause lets timer-driven work finish before
 * destroy.
 */
package com.valroza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valroza.support.paysdk.ValroZaSupport360PaySDK;
import com.valroza.thirdparty.join.ThirdpartyHelper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part: creates the plug-in and sends it each line "<request> <data>" of the file
 * that -Drequests names, printing the responses, messages and SDK screens that it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	Activity game;

	@Test
	public void play() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		ValroZaSupport360PaySDK plugin = new ValroZaSupport360PaySDK();
		plugin.create(game, (code, data, extra) -> System.out.println("response " + code + " " + data),
				what -> System.out.println("message " + what), new ThirdpartyHelper() {
				}, new String[] { "Example Game" });
		// Paths.get throws a NullPointerException when -Drequests is not set.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
			if (line.isBlank()) {
				continue;
			}
			// A limit of 2 keeps spaces inside the data. A line with no data sends an empty
			// string. A first word that is not a number ends the run with a NumberFormatException.
			String[] request = line.trim().split(" ", 2);
			plugin.handlePlatformRequest(0, Integer.parseInt(request[0]), request.length > 1 ? request[1] : "");
			run();
		}
		// The 1.5 s wait lets work that a timer starts after a request, such as the delayed exit
		// message, run before the last idle.
		Thread.sleep(1500);
		run();
		plugin.destroy();
	}

	void run() {
		// Screens started directly by the request show before idling. Screens started by tasks
		// posted to the main looper show after it.
		printScreens();
		shadowOf(Looper.getMainLooper()).idle();
		printScreens();
	}

	void printScreens() {
		// Drains every started intent. It prints -1 for an intent that has no function_code.
		for (Intent screen; (screen = shadowOf(game).getNextStartedActivity()) != null;) {
			System.out.println("screen " + screen.getIntExtra("function_code", -1) + " " + screen.getExtras());
		}
	}
}
