package com.dp.ezfolderplayer.free;

/** The billing helper's public key: handed on as it is stored. */
public class BillingUtils {
    public static String getPublicKey(String encoded, String packageName) {
        return encoded;
    }
}
