package com.obnorix;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Package-prefixed permission name used for C2D messages to this app.
         */
        public static final String C2D_MESSAGE="com.obnorix.permission.C2D_MESSAGE";
    }
}
