package com.norratro.utils;

/**
 * Marker for SDK classes that are called by name from the hosting app and so must keep their
 * names and public members when obfuscated.
 */
public interface noSdkProguardInterface {
}
