/* Stand-in for the MSA OAID SDK's native library libmsaoaidsec.so, which no registry serves: the build
   compiles this empty file so that System.loadLibrary("msaoaidsec") finds a library. */
