package com.draratro.snei.np.android.sso.client.internal.storage;

/**
 * Encrypts the values of the session storage; made by {@link SecretCipherFactory}.
 */
public interface SecretCipher {
    /**
     * @return the encrypted text, or null on failure.
     */
    String encrypt(String plainText);

    /**
     * @return the plain text, or null when the value cannot be decrypted.
     */
    String decrypt(String encryptedText);

    /**
     * After release, the cipher is not used again.
     */
    void release();

    /**
     * The storage level this cipher belongs to, the same value that was passed to
     * SecretCipherFactory.create.
     */
    int getLevel();
}
