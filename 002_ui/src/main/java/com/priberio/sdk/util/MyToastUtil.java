package com.priberio.sdk.util;

import android.content.Context;
import android.widget.Toast;

public class MyToastUtil {
    private static MyToastUtil instance = null;

    public static synchronized MyToastUtil getInstance() {
        if (instance == null) {
            instance = new MyToastUtil();
        }
        return instance;
    }

    public void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
