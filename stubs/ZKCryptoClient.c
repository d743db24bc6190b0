/*
 * Stand-in for the maker's native crypto library ZKCryptoClient.dll, which
 * can't be had. The filter only loads it; the build compiles this empty file
 * into <classes>/dll/<sun.arch.data.model>/ZKCryptoClient.dll so that it loads
 * on any machine. The crypto itself is in com.zkteco.ZKCryptoClientService.
 */
