package com.zoho.desk.platform.binder.core;

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */
public interface ZPlatformDiffUtil {
}
