// Stand-in for the help-desk portal SDK (not the real SDK): which theme the portal follows (SYSTEM:
// no theme configured, the device's mode).
package com.zoho.desk.asap.common.utils;

public enum ZDPThemeType {
    LIGHT, DARK, SYSTEM
}
