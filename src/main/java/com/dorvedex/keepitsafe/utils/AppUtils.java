/*
 * Static helpers shared by the screens: text encryption for stored values, a day-based expiry
 * check, masking, date formatting and a passkey strength rating. encryptString and decryptString
 * are inverses that meet in runCipher, which builds a fresh AES cipher on every call. Encrypted
 * bytes are carried as Base64 text without line breaks, so a value can sit in a TEXT column and be
 * compared as a string. The helpers keep no state between calls.
 */
package com.dorvedex.keepitsafe.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AppUtils {

    /**
     * Deterministic, so that a typed passkey can be compared with the stored one by encrypting it.
     */
    private static final String CIPHER_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Encrypts a text with the given key (16, 24 or 32 characters) and returns it as Base64 text
     *
     * @param text
     * @param key
     * @return
     */
    public static String encryptString(String text, String key) {
        // Empty or null input gives an empty string without touching the cipher, so empty stays
        // empty in both directions.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Encoding is UTF-8 on both sides, so non-ASCII text such as "pässwörd 1" round-trips
        // exactly.
        byte[] encrypted = runCipher(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Decrypts a text made by encryptString with the same key
     *
     * @param text
     * @param key
     * @return
     */
    public static String decryptString(String text, String key) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Decoding must use the same NO_WRAP flag that encryptString used.
        byte[] decrypted = runCipher(Cipher.DECRYPT_MODE, key, Base64.decode(text, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] runCipher(int mode, String key, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // The AES key is the UTF-8 bytes of the key text, so it must come to 16, 24 or 32
            // bytes; a character outside ASCII counts as more than one byte.
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException ex) {
            // A bad key length or corrupt ciphertext becomes an unchecked exception, so callers
            // see no checked exception and get no fallback value.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Checks if more than the given number of days have passed since the timestamp
     *
     * @param days
     * @param timestamp
     * @return
     */
    public static boolean isDateExpired(int days, long timestamp) {
        // The comparison is strict: with 30 days, a timestamp 30 days minus a minute ago is not
        // expired, while 30 days plus a minute ago is.
        return System.currentTimeMillis() - timestamp > TimeUnit.DAYS.toMillis(days);
    }

    /**
     * Replaces every character of the text with the symbol
     *
     * @param text
     * @param symbol
     * @return
     */
    public static String convertLettersToSymbols(String text, char symbol) {
        // The result has the same length as the input, so the mask shows how long the text is; a
        // null text throws.
        char[] symbols = new char[text.length()];
        Arrays.fill(symbols, symbol);
        return new String(symbols);
    }

    /**
     * Formats the time with the given pattern
     *
     * @param millis
     * @param format
     * @return
     */
    public static String getDisplayTimeFromMillis(long millis, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Rates the passkey's strength from 0 to 100 by its length and the kinds of characters it
     * mixes, shows the rating on the bar and returns a colour for it: red weak, orange medium,
     * green strong
     *
     * @param progressBar
     * @param passkey
     * @return
     */
    public static Drawable calculatePasswordStrength(ContentLoadingProgressBar progressBar, String passkey) {
        boolean lower = false, upper = false, digit = false, other = false;
        // Every character counts in exactly one class; anything that is not a letter or a digit,
        // such as '!' or a space, counts as other.
        for (char character : passkey.toCharArray()) {
            if (Character.isLowerCase(character)) {
                lower = true;
            } else if (Character.isUpperCase(character)) {
                upper = true;
            } else if (Character.isDigit(character)) {
                digit = true;
            } else {
                other = true;
            }
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        // Length counts 5 per character up to 12 characters, and each kind present adds 10, so the
        // top is 12*5+4*10=100. For example, "abc" gives 15+10=25 (red), "aB1" 15+30=45 (red),
        // "abcdefghij" 50+10=60 (orange) and "abcDEF123!@#" 60+40=100 (green).
        int strength = Math.min(passkey.length(), 12) * 5 + kinds * 10;
        progressBar.setProgress(strength);
        int color;
        if (strength < 50) {
            color = Color.RED;
        } else if (strength < 80) {
            color = Color.rgb(255, 152, 0);
        } else {
            color = Color.GREEN;
        }
        return new ColorDrawable(color);
    }
}
