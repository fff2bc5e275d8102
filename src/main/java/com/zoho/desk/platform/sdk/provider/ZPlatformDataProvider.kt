/*
 * Merges UI data supply and binder creation into the provider ScreenProvider takes.
 */
package com.zoho.desk.platform.sdk.provider

interface ZPlatformDataProvider : ZPUIDataProvider, ZPBinderProvider
