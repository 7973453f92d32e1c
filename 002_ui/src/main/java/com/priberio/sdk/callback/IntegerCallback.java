package com.priberio.sdk.callback;

public interface IntegerCallback {
    void onValue(int data);
}
