package com.lorrolor.deadendhiphop;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Value is the app package name plus ".permission.C2D_MESSAGE".
         */
        public static final java.lang.String C2D_MESSAGE="com.lorrolor.deadendhiphop.permission.C2D_MESSAGE";
    }
}
