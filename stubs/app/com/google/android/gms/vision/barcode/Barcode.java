// Stand-in for play-services-vision's com.google.android.gms.vision.barcode.Barcode (the vision
// library is not served): one decoded code, its format and its text as shown to a person.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public int format;
    public String displayValue;

    public Barcode(int format, String displayValue) {
        this.format = format;
        this.displayValue = displayValue;
    }
}
