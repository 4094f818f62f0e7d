// Stand-in for the barcode engine's result type, which BXAPI returns (the native engine is not
// available here); the app reads no member of it.
package com.wellaza.BarcodeXpress.BXAPI;

public class BXResult {
}
