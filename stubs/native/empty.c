/* Stand-in for Unity's mono runtime (libmono.so) and the game's hook library (libTKHooklib.so),
 * which are not rebuilt here: AndroidUtil.Initialize only needs them to load. */
