package com.ralverio.mobile2ndscreen.image;

public class StringUtils {

    /**
     * <p>Checks if a CharSequence is not empty ("") and not null.</p>
     *
     * <pre>
     * StringUtils.isNotEmpty(null)      = false
     * StringUtils.isNotEmpty("")        = false
     * StringUtils.isNotEmpty(" ")       = true
     * StringUtils.isNotEmpty("  ")      = true
     * </pre>
     *
     * @param cs
     *            the CharSequence to check, may be null
     * @return <code>true</code> if the CharSequence is not empty and not null
     */
    public static boolean isNotEmpty(CharSequence cs) {
        // Whitespace-only sequences count as not empty, because only the length is checked.
        return !isEmpty(cs);
    }

    /**
     * <p>Checks if a CharSequence is empty ("") or null.</p>
     *
     * <pre>
     * StringUtils.isEmpty(null)      = true
     * StringUtils.isEmpty("")        = true
     * StringUtils.isEmpty(" ")       = false
     * StringUtils.isEmpty("  ")      = false
     * </pre>
     *
     * @param cs
     *            the CharSequence to check, may be null
     * @return <code>true</code> if the CharSequence is empty or null
     */
    public static boolean isEmpty(CharSequence cs) {
        // A null value counts as empty, so callers need no separate null check.
        return (cs == null || cs.length() == 0);
    }

}
