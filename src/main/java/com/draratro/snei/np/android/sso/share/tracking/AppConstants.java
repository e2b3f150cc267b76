/*
 * Shared constants for tracking: the app tag that forms the storefront and the root of every page
 * path, plus the result and network labels written into event data.
 */
package com.draratro.snei.np.android.sso.share.tracking;

class AppConstants {

    public static final String unsetTag = null;

    /** Storefront value and top level of every page path */
    public static final String appTag = TrackingUtils.join(new String[] {"android", "ssolib"});

    /** Result reported by FinishAction */
    public enum ResultCode {
        SUCCESS("SUCCESS"),
        CANCEL("CANCEL"),
        FAILURE("FAILURE");

        /**
         * The label, not the constant name, is the string written to tracking data, so renaming a
         * constant leaves reported values unchanged.
         */
        private final String label;

        private ResultCode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /** Network type reported by State */
    public enum NetworkType {
        UNKNOWN("UNKNOWN"),
        DISCONNECTED("DISCONNECTED"),
        WIFI("WIFI"),
        MOBILE("MOBILE"),
        ETHERNET("ETHERNET");

        private final String label;

        private NetworkType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
