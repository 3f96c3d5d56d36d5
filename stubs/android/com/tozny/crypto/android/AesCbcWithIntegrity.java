// Stand-in for java-aes-crypto's AesCbcWithIntegrity (com.tozny:java-aes-crypto): AES-128-CBC with PKCS5 padding and an
// HMAC-SHA256 over IV and ciphertext; both keys come from the password by PBKDF2WithHmacSHA1. The text form of a
// ciphertext is base64(iv):base64(mac):base64(ciphertext), base64 without line breaks.
package com.tozny.crypto.android;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcWithIntegrity {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int PBKDF2_ITERATIONS = 10000;

    public static class SecretKeys {
        final SecretKey confidentialityKey;
        final SecretKey integrityKey;

        SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }

    public static class CipherTextIvMac {
        final byte[] iv;
        final byte[] mac;
        final byte[] cipherText;

        CipherTextIvMac(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        public CipherTextIvMac(String text) {
            // Text without three colon-separated parts fails here with an index error, where
            // java-aes-crypto throws IllegalArgumentException.
            String[] parts = text.split(":");
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static byte[] generateSalt() throws GeneralSecurityException {
        return randomBytes(16);
    }

    public static SecretKeys generateKeyFromPassword(String password, byte[] salt) throws GeneralSecurityException {
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, (16 + 32) * 8)).getEncoded();
        return new SecretKeys(new SecretKeySpec(Arrays.copyOfRange(keyBytes, 0, 16), "AES"),
                new SecretKeySpec(Arrays.copyOfRange(keyBytes, 16, 48), "HmacSHA256"));
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKeys keys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    public static CipherTextIvMac encrypt(String plainText, SecretKeys keys) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = randomBytes(16);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new CipherTextIvMac(iv, mac(iv, cipherText, keys), cipherText);
    }

    public static String decryptString(CipherTextIvMac civ, SecretKeys keys) throws GeneralSecurityException, UnsupportedEncodingException {
        if (!MessageDigest.isEqual(mac(civ.iv, civ.cipherText, keys), civ.mac)) {
            throw new GeneralSecurityException("MAC does not match");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), "UTF-8");
    }
}
