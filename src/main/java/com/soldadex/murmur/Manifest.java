/*
 * Holds permission name strings as constants, so code can refer to them by field instead of by
 * literal.
 */
package com.soldadex.murmur;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE=
                "android.permission.BAIDU_LOCATION_SERVICE";
		/**
		 * getui 权限
		 */
        public static final String GetuiService = "getui.permission.GetuiService";
    }
}
