package com.priberio.sdk;

/**
 * What ScanManager.setCodeType reads: the maker's product code or a QR code/barcode.
 */
public enum CodeType {
    PRIBERIO_CODE(0), QR_CODE(1);

    public final int value;

    CodeType(int value) {
        this.value = value;
    }
}
