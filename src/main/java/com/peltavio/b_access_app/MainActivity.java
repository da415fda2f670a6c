package com.peltavio.b_access_app;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    // ✅ 앱 시작 시 USB에 새 APK가 있으면 설치
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (USBUpdater.isNewApkAvailable(this)) {
            USBUpdater.installApkSilently(this);
        }
    }
}
