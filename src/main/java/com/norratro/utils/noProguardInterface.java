package com.norratro.utils;

/**
 * Marker for classes whose names and members must survive obfuscation (JavaScript bridges,
 * trackers and reflective entry points).
 */
public interface noProguardInterface {
}
