package com.zoho.desk.platform.binder.core;

/* Stand-in for the binder contract the renderer calls (no file of the first commit holds it). */
/** What a data provider's onCreateBinder returns; the renderer checks which roles it implements. */
public interface ZPBaseBinder {
}
