package com.ralverio.companionutil;

/**
 * 排他的に切り替えられる真偽値の状態を持つクラス.<br>
 */
public final class SocketState {
    /**
     * Starts false. The compare-and-set methods lock on this instance, while isTrue and isFalse
     * read without the lock.
     */
    private boolean m_bRef;
    /**
     * 状態が true かを返す.
     *
     * @return true なら true
     */
    final boolean isRunning() {
        if (m_bRef == Boolean.valueOf(true).booleanValue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 状態が false かを返す.
     *
     * @return false なら true
     */
    final boolean isClosed() {
        if (m_bRef == Boolean.valueOf(false).booleanValue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * false なら true をセットする.
     *
     * @return 値を変更したら true、既に true なら false
     */
    final boolean init() {
        // Returns true only to the caller that actually switched false to true, so it can guard
        // one-time work.
        synchronized (this) {
            if (m_bRef == true) {
                return false;
            }
            m_bRef = true;
            return true;
        }
    }

    /**
     * true なら false をセットする.
     *
     * @return 値を変更したら true、既に false なら false
     */
    final boolean beginClose() {
        synchronized (this) {
            if (m_bRef == false) {
                return false;
            }
            m_bRef = false;
            return true;
        }
    }

    /**
     * 状態を文字列で返す.
     *
     * @return trueなら"True"、falseなら"False"を返す.
     */
    @Override
    public final String toString() {
        if (isRunning() == true) {
            return "True";
        }
        return "False";
    }
}
