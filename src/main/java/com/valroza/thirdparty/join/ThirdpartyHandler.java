/*
 * Carries numbered messages from a plug-in back to the game.
 */
package com.valroza.thirdparty.join;

/**
 * Implemented by the game: takes the messages that a platform plug-in sends it, such as 3 to exit.
 */
public interface ThirdpartyHandler {

	void sendMessage(int what);
}
