/* Stand-in for the native library "game": the cocos2d-x engine with the game's Lua code, which is
 * not part of this project. It exports nothing; it exists so that System.loadLibrary("game") finds
 * a library. */
