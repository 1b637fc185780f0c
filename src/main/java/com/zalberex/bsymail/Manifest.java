/*
 * Defines one custom permission name string in a nested permission class.
 */
package com.zalberex.bsymail;

public final class Manifest {

    public static final class permission {
        public static final String GetuiService = "getui.permission.GetuiService";
    }
}
