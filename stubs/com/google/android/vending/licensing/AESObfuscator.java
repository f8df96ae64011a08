// Stand-in for Google Play licensing (LVL): the obfuscator a policy keeps its answers with.
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
