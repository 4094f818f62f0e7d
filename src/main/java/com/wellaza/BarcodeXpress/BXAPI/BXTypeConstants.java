/*
 * Defines barcode symbology codes as single-bit flags in a long, plus group masks that are bitwise
 * unions of those flags. Flags can be combined with bitwise OR into larger masks. toString maps a
 * single code, or one of the listed groups, back to a display name.
 */
package com.wellaza.BarcodeXpress.BXAPI;

public class BXTypeConstants {
    /**
     * This equals 2^31 − 1, the low 31 bits, covering every single flag from bit 0 (Industry2of5)
     * through bit 30 (GS1DataBar).
     */
    public static final long AllBarcodeTypes = 2147483647L;
    /**
     * Zero sets no bit, so as a mask it selects no symbology.
     */
    public static final long UnknownBarcodeType = 0;
    public static final long Industry2of5BarcodeType = 1;
    public static final long Interleaved2of5BarcodeType = 2;
    public static final long DataLogic2of5BarcodeType = 8;
    public static final long IATA2of5BarcodeType = 4;
    public static final long Inverted2of5BarcodeType = 16;
    public static final long BCDMatrixBarcodeType = 32;
    public static final long Matrix2of5BarcodeType = 64;
    public static final long Code32BarcodeType = 128;
    public static final long Code39BarcodeType = 256;
    public static final long CodabarBarcodeType = 512;
    public static final long Code93BarcodeType = 1024;
    public static final long Code128BarcodeType = 2048;
    public static final long EAN13BarcodeType = 4096;
    public static final long EAN8BarcodeType = 8192;
    public static final long UPCABarcodeType = 16384;
    public static final long UPCEBarcodeType = 32768;
    public static final long Add5BarcodeType = 65536;
    public static final long Add2BarcodeType = 131072;
    public static final long EAN128BarcodeType = 262144;
    public static final long PatchCodeBarcodeType = 524288;
    public static final long PostNetBarcodeType = 1048576;
    public static final long PDF417BarcodeType = 2097152;
    public static final long DataMatrixBarcodeType = 4194304;
    public static final long Code39ExtendedBarcodeType = 8388608;
    public static final long Code93ExtendedBarcodeType = 16777216;
    public static final long QRCodeBarcodeType = 33554432;
    public static final long IntelligentMailBarcodeType = 67108864;
    public static final long RoyalPost4StateBarcodeType = 134217728;
    public static final long AustralianPost4StateBarcodeType = 268435456;
    public static final long AztecBarcodeType = 536870912;
    public static final long GS1DataBarType = 1073741824;
    /**
     * GS1DataBar plus QRCode plus Common1DMobileBarcodeTypes: 1073741824 + 33554432 + 8452352 =
     * 1115748608.
     */
    public static final long CommonMobileBarcodeTypes = 1115748608;
    /**
     * Bits 0 through 9 (Industry2of5 through Codabar, together 1023) plus Code39Extended: 1023 +
     * 8388608 = 8389631.
     */
    public static final long TwoWidthBarcodeType = 8389631;
    /**
     * Bits 10 through 18 (Code93 through EAN128, together 523264) plus Code93Extended: 523264 +
     * 16777216 = 17300480.
     */
    public static final long FourWidthBarcodeType = 17300480;
    /**
     * Code39, Code128, EAN13, EAN8, UPCA, UPCE and Code39Extended: 256 + 2048 + 4096 + 8192 +
     * 16384 + 32768 + 8388608 = 8452352.
     */
    public static final long Common1DMobileBarcodeTypes = 8452352;
    /**
     * The two width groups share no bit, so their union equals their sum: 8389631 + 17300480 =
     * 25690111.
     */
    public static final long All1DBarcodesType = 25690111;

    public static String toString(long barcodeType) {
        String retVal;
        // The cast keeps only the low 32 bits. Every defined constant fits, but a long with higher
        // bits set is matched on its low part alone; for example, 4294967296 + 256 becomes 256.
        int symbology = (int) barcodeType;
        switch (symbology) {
            case 0:
                retVal = "UnknownBarcodeType";
                break;
            case 1:
                retVal = "Industry2of5BarcodeType";
                break;
            case 2:
                retVal = "Interleaved2of5BarcodeType";
                break;
            case 4:
                retVal = "IATA2of5BarcodeType";
                break;
            case 8:
                retVal = "DataLogic2of5BarcodeType";
                break;
            case 16:
                retVal = "Inverted2of5BarcodeType";
                break;
            case 32:
                retVal = "BCDMatrixBarcodeType";
                break;
            case 64:
                retVal = "Matrix2of5BarcodeType";
                break;
            case 128:
                retVal = "Code32BarcodeType";
                break;
            case 256:
                // Code39 and Code39Extended both map to "CODE_39". Some other types also return
                // short names such as "EAN_13" rather than their constant name, so a returned name
                // does not always lead back to a single code.
                retVal = "CODE_39";
                break;
            case 512:
                retVal = "CodabarBarcodeType";
                break;
            case 1024:
                retVal = "Code93BarcodeType";
                break;
            case 2048:
                retVal = "CODE_128";
                break;
            case 4096:
                retVal = "EAN_13";
                break;
            case 8192:
                retVal = "EAN_8";
                break;
            case 16384:
                retVal = "UPC_A";
                break;
            case 32768:
                retVal = "UPC_E";
                break;
            case 65536:
                retVal = "Add5BarcodeType";
                break;
            case 131072:
                retVal = "Add2BarcodeType";
                break;
            case 262144:
                retVal = "EAN128BarcodeType";
                break;
            case 524288:
                retVal = "PatchCodeBarcodeType";
                break;
            case 1048576:
                retVal = "PostNetBarcodeType";
                break;
            case 2097152:
                retVal = "PDF417BarcodeType";
                break;
            case 4194304:
                retVal = "DataMatrixBarcodeType";
                break;
            case 8388608:
                retVal = "CODE_39";
                break;
            case 16777216:
                retVal = "Code93ExtendedBarcodeType";
                break;
            case 33554432:
                retVal = "QR_CODE";
                break;
            case 67108864:
                retVal = "IntelligentMailBarcodeType";
                break;
            case 134217728:
                retVal = "RoyalPost4StateBarcodeType";
                break;
            case 268435456:
                retVal = "AustralianPost4StateBarcodeType";
                break;
            case 536870912:
                retVal = "AztecBarcodeType";
                break;
            case 1073741824:
                retVal = "GS1 Data Bar";
                break;
            case 1115748608:
                retVal = "CommonMobileBarcodeTypes";
                break;
            case 8389631:
                retVal = "TwoWidthBarcodeType";
                break;
            case 17300480:
                retVal = "FourWidthBarcodeType";
                break;
            case 8452352:
                retVal = "Common1DMobileBarcodeTypes";
                break;
            case 25690111:
                retVal = "All1DBarcodesType";
                break;
            case 2147483647:
                retVal = "AllBarcodeTypes";
                break;
            default:
                // A value that is not exactly one listed code or group lands here, such as the OR
                // of two flags (4096 | 8192 = 12288). This text differs from the
                // "UnknownBarcodeType" returned for 0.
                retVal = "Unknown Barcode Type";
                break;
        }
        return retVal;
    }
}
