/*
 * Stand-in for the game's native library "cocos2dcpp" (the cocos2d-x engine and the game's
 * own C++ code), which is not part of this project. It holds no code: it only lets
 * System.loadLibrary("cocos2dcpp") succeed when the app runs under Robolectric.
 */
