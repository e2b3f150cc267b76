/*
 * Holds one shared log threshold and prints a message to standard output only when its level is at
 * least that threshold; DebugLog's static methods send levels 2 to 6 through it.
 */
package com.ralverio.companionutil;

/**
 * コンパニオンライブラリ用のログ管理.
 */
public final class CompanionLogger {

    /**
     * Nothing in this class changes this value, so with 255 no call of log at levels 2 to 6
     * prints, and isVerboseEnabled returns false.
     */
    private int level = 255;
    private static final CompanionLogger INSTANCE = new CompanionLogger();

    /**
     * インスタンス取得.
     * @return インスタンス
     */
    static CompanionLogger getInstance() {
        return INSTANCE;
    }

    private CompanionLogger() {
    }

    final void log(int logLevel, String text) {
        if (this.level <= logLevel) {
            System.out.println(text);
        }
    }

    final boolean isVerboseEnabled(int logLevel) {
        return this.level <= 2;
    }
}
