/*
 * Supplies fixed values for avatar installation: a fully qualified activity class name, and three
 * startpage arguments returned in a new array on every call, so callers may change that array
 * freely.
 */
package com.norratro.service;

/**
 * アバターのインストールで使用する情報を扱うクラス
 */
public class AvatarInstallInfo {
    public static String getInstallActivityClassName() {
        return "com.norratro.ticket.avatar.InstallActivity";
    }

    public static String[] getStartPageArgs() {
        return new String [] {
                "startpage=5",
                "startpage=7",
                "startpage=9"
        };
    }
}
