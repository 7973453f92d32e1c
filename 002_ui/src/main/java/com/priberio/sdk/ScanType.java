package com.priberio.sdk;

/**
 * What ScanManager.setScanType sets: querying a product code or checking it.
 */
public enum ScanType {
    SCAN_CODE(0), CHECK_CODE(1);

    public final int value;

    ScanType(int value) {
        this.value = value;
    }
}
