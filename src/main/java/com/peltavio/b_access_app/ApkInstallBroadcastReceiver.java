/*
 * Installs an APK with root when a broadcast arrives. It writes a pm install -r command for the
 * "apkPath" extra into a su shell, so any installed copy of that package is replaced.
 */
package com.peltavio.b_access_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;

public class ApkInstallBroadcastReceiver extends BroadcastReceiver {

    // ✅ Root 권한으로 APK 조용히 설치
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            OutputStream outputStream = process.getOutputStream();
            String command = "pm install -r " + intent.getStringExtra("apkPath") + "\nexit\n";
            outputStream.write(command.getBytes());
            outputStream.flush();
            outputStream.close();
            // Blocks until the shell exits after pm finishes, and any failure is only printed.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
