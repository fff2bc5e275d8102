// Stand-in for ML Kit's code scanner (not the real library); see GmsBarcodeScanning.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Scans one code. It is an OptionalModuleApi so that it can be named in a ModuleInstallRequest.
 */
public interface GmsBarcodeScanner extends OptionalModuleApi {
    Task<Barcode> startScan();
}
