/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.welvedor;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.welvedor.permission.JPUSH_MESSAGE";
    }
}
