/*
 * Stand-in for the LVL AESObfuscator (obfuscated as com.android.vending.licensing.a_2), which no registry serves.
 * The app used a modified copy of the Play licensing library (LVL); no licence key is made.
 */
package com.android.vending.licensing;

/**
 * Makes no key and does no encryption: values pass through unchanged.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId, String algorithm) {
    }

    public String obfuscate(String original, String key) {
        return original;
    }

    public String unobfuscate(String obfuscated, String key) {
        return obfuscated;
    }
}
