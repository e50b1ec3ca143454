/*
 * Keeps strings in a private SharedPreferences file encrypted with AES/CBC, and can encrypt the
 * key names as well. The constructor turns secureKey, the package name and ANDROID_ID into one key
 * and IV pair. put and getString both pass names through storedKey and values through cipher, so
 * data written by one instance is readable only by an instance built from the same three inputs.
 */
package com.galdaro.mas.android.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A SharedPreferences file whose values (and, with encryptKeys, keys) are stored AES-encrypted,
 * with a key derived from secureKey, the package name and the device's ANDROID_ID.
 */
public class SecurePreferences {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    protected final SharedPreferences preferences;
    private final boolean encryptKeys;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((secureKey + context.getPackageName() + androidId).getBytes(UTF8));
            // The 32-byte SHA-256 digest is split in two: bytes 0–15 become the AES-128 key and
            // bytes 16–31 the IV, so the same inputs always give the same pair.
            key = new SecretKeySpec(digest, 0, 16, "AES");
            iv = new IvParameterSpec(digest, 16, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A null value removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            // The name goes through storedKey here too, so with encryptKeys the encrypted entry is
            // the one removed.
            preferences.edit().remove(storedKey(key)).apply();
        } else {
            preferences.edit().putString(storedKey(key), encrypt(value)).apply();
        }
    }

    /** The value, or null when the key is absent or was stored with another key. */
    public String getString(String key) {
        String stored = preferences.getString(storedKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            // With a key derived from other inputs (another secureKey or ANDROID_ID), the padding
            // check typically fails, so the caller gets null from the catch rather than an
            // exception.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(stored, Base64.NO_WRAP)), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private String storedKey(String key) {
        // Key and IV never change, so the same name always encrypts to the same Base64 text; that
        // is what lets getString find an entry written by put.
        return encryptKeys ? encrypt(key) : key;
    }

    private String encrypt(String text) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        // A fresh Cipher is built per call, so no init/doFinal state is shared between calls.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }
}
