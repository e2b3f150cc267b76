package com.ralverio.companionutil;

/**
 * 本クラスは SDKの例外情報を扱います。
 */
public class CompanionException extends Exception {

    /**
     * コンストラクタ<br>
     *
     * @param msg 例外に関する文字列
     */
    CompanionException(String msg) {
        // Used for packet check failures and encoding errors.
        super(msg);
    }
}
