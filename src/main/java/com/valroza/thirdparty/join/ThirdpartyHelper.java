package com.valroza.thirdparty.join;

/**
 * Implemented by the game and handed to a platform plug-in on create.
 */
public interface ThirdpartyHelper {
}
