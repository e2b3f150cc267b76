package com.draratro.snei.np.android.sso.share.model;

public class ErrorCodes {
    private static final int MASK_MODULE = 0xffff0000;

    /**
     * Keeps the upper 16 bits, e.g. 0x80010005 gives 0x80010000.
     */
    public static int extractModule(int nativeCode) {
        return nativeCode & MASK_MODULE;
    }

    /**
     * A bitwise OR, so code is expected to carry only low 16 bits; overlapping bits merge rather
     * than add.
     */
    public static int combine(int module, int code) {
        return module | code;
    }

    /**
     * Determine whether the specified <code>ResultCode</code> is one of the codes handled specially.
     *
     * @param code The <code>ResultCode</code> which will be determined.
     * @return <code>true</code> or <code>false</code>.
     */
    public static boolean isSpecialError(int code) {
        // Each of these values is also registered in ResultCode, so both tables must change
        // together.
        return code == -2147282870 ||
                code == -2146500607 ||
                code == -2146238358;
    }
}
