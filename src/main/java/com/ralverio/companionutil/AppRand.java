/*
 * Hands out random byte arrays from a new SecureRandom on each call.
 */
package com.ralverio.companionutil;

import java.security.SecureRandom;

/**
 * 乱数生成.
 */
final class AppRand {

    private AppRand() {
    }

    /**
     * 指定バイト数の乱数を返す.
     *
     * @param length バイト数
     * @return 乱数
     */
    static byte[] randomBytes(int length) {
        // A length of 0 gives an empty array. A negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
