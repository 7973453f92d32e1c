package com.priberio.sdk.callback;

public interface ScanCheckListener {
    void onCheck(String checkInfo);
}
