/*
 * Read-only holder for three encryption settings: an enabled flag, a level and a lock flag;
 * nothing here assigns them.
 */
package com.ralverio.companionutil;

// Encrypt status
public class EncryptSettings {
    boolean isEncryptEnabled() {
        return this.encryptEnabled;
    }

    int getLevel() {
        return this.level;
    }

    boolean isEncryptLocked() {
        return this.encryptLocked;
    }

    private boolean encryptEnabled;
    private int level;
    private boolean encryptLocked;
}
