/* Stand-in for the game's native library libfungame.so: the activity loads it first; it holds nothing. */
