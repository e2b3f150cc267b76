/*
 * Builds the level-1 storage cipher. create hashes the package name and the device id into a
 * 128-bit AES key, and the returned AesCipher seals each value with AES-GCM under a fresh random
 * nonce. encrypt and decrypt make a new Cipher per call and share only the key, so they can be
 * called in any order until release drops it. Any level other than 1, or a failure to set up the
 * digest, yields null.
 */
package com.draratro.snei.np.android.sso.client.internal.storage;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the cipher of a storage level. Level 1 is AES-GCM under a key derived from the app's
 * package and the device's id; a value is Base64 of a random 12-byte IV followed by the
 * ciphertext.
 */
public class SecretCipherFactory {

    /**
     * @return the cipher, or null for an unknown level.
     */
    public static SecretCipher create(Context context, int level) {
        if (level != 1) {
            return null;
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] seed = (context.getPackageName() + ":" + deviceId).getBytes(StandardCharsets.UTF_8);
            // SHA-256 gives 32 bytes and the first 16 are kept, an AES-128 key. The same package
            // and device id always give the same key, so values stored earlier still decrypt after
            // a restart.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
            return new AesCipher(new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static class AesCipher implements SecretCipher {
        private SecretKeySpec key;

        AesCipher(SecretKeySpec key) {
            this.key = key;
        }

        @Override
        public String encrypt(String plainText) {
            try {
                byte[] iv = new byte[12];
                // GCM needs a nonce that is not reused with the same key, so each call draws a
                // fresh one.
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
                // Layout: 12 IV bytes, then the ciphertext with its 16-byte (128-bit) tag appended
                // by doFinal. For example a 5-byte plaintext gives 12+5+16=33 bytes before Base64.
                byte[] data = Arrays.copyOf(iv, iv.length + encrypted.length);
                System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
                return Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        @Override
        public String decrypt(String encryptedText) {
            try {
                byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The first 12 bytes are read back as the IV, matching encrypt's layout.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
                return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // A changed byte or another key fails the tag check, and bad Base64 throws
                // IllegalArgumentException; both give null.
                return null;
            }
        }

        @Override
        public void release() {
            key = null;
        }

        @Override
        public int getLevel() {
            return 1;
        }
    }
}
