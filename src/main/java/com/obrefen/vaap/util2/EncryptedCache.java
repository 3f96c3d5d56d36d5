/*
 * Holds one AES-CBC-with-integrity key set for encrypting and decrypting cached strings. init
 * derives the keys from the app name and a random salt. The salt is generated once and stored
 * Base64-encoded in preferences, so later runs derive the same keys while the app name is
 * unchanged. init must run before encrypt or decrypt. Both of them return null or empty input
 * unchanged, and on any failure return their input as given.
 */
package com.obrefen.vaap.util2;

import android.content.Context;
import android.util.Base64;

import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.obrefen.vaap.util.PreferenceUtil;

import net.hockeyapp.android.utils.Util;

public class EncryptedCache {
    private static EncryptedCache instance;
    private AesCbcWithIntegrity.SecretKeys cipherKeys;
    private byte[] keyBytes;

    public EncryptedCache() {
    }

    /**
     * Lazily creates the shared instance on first call; the constructor is public as well, so any
     * other instance needs its own init.
     */
    public static EncryptedCache getInstance() {
        if (instance==null){
            instance = new EncryptedCache();
        }
        return instance;
    }

    public void init(Context context) {
        // keyBytes persists across init calls, so preferences are read only the first time; an
        // empty stored value counts as absent.
        if (keyBytes == null) {
            String keyString = PreferenceUtil.getString(context, "Vaap-Cache-04122017-key", "");
            if (keyString != null && keyString.length() > 0) {
                keyBytes = Base64.decode(keyString, Base64.DEFAULT);
            }
        }

        try {
            if (keyBytes == null) {
                keyBytes = AesCbcWithIntegrity.generateSalt();
                PreferenceUtil.putString(context, "Vaap-Cache-04122017-key", Base64.encodeToString(keyBytes, Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (keyBytes != null) {
                cipherKeys = AesCbcWithIntegrity.generateKeyFromPassword(Util.getAppName(context), keyBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AesCbcWithIntegrity.SecretKeys getCipherKeys() {
        return cipherKeys;
    }

    public String encrypt(String plain){
        if (plain != null && plain.length() > 0) {
            try {
                // The result is the library's string form of cipher text, IV and MAC, the same
                // form decrypt parses back with CipherTextIvMac.
                plain = AesCbcWithIntegrity.encrypt(plain, getCipherKeys()).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return plain;
    }

    public String decrypt(String cipher) {
        if (cipher != null && cipher.length() > 0) {
                try {
                    cipher = AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(cipher), getCipherKeys());
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return cipher;
    }
}
