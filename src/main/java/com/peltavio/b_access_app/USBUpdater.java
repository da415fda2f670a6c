/*
 * Checks a USB drive for a newer copy of this app that has the same signature, and hands it to a
 * broadcast receiver for installation. isNewApkAvailable drives the check: it mounts an unmounted
 * public volume through root shell commands, takes the first entry under /storage as the drive,
 * builds the APK path there, and compares that archive's version code with the installed one. The
 * path lives in the static APK_PATH, which the check writes and both getApkVersion and
 * installApkSilently read. So installApkSilently must follow a check that returned true.
 */
package com.peltavio.b_access_app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

public class USBUpdater {
    /**
     * Set by isNewApkAvailable once a storage path is found, and read by the archive version
     * lookup and the install broadcast.
     */
    private static String APK_PATH = "";


    // ✅ USB에 새로운 APK가 있는지 확인하는 함수
    public static boolean isNewApkAvailable(Context context) {
        try {
            mountUSB();
            String usbStoragePath = getUSBStoragePath();
            // With no storage entry there is no drive to look on.
            if (usbStoragePath == null || usbStoragePath.isEmpty()) {
                return false;
            }

            APK_PATH = usbStoragePath + "/bpass.apk"; // USB에 저장된 APK 파일 경로
            File usbApkFile = new File(APK_PATH);

            if(!usbApkFile.exists()){
                Log.d("USBUpdateChecker", "No APK file found on USB drive.");
                return false;
            }

            long installedVersion = getInstalledAppVersion(context);
            long usbApkVersion = getApkVersion(context);

            Log.d("USBUpdateChecker", "Installed Version: " + installedVersion);
            Log.d("USBUpdateChecker", "USB APK Version: " + usbApkVersion);

            // Only a strictly higher code counts, so an equal version gives false. The -1 returned
            // for a rejected archive is also never newer when the installed code is 0 or more.
            if(usbApkVersion > installedVersion){
                Log.d("USBUpdateChecker", "Newer version found!");
                return true;
            }else{
                Log.d("USBUpdateChecker", "Installed version is up-to-date or newer.");
                return false;
            }
        } catch (Throwable e) {
            // Catching Throwable makes any failure in mounting, path lookup or archive parsing
            // read as no update.
            return false;
        }
    }

    // ✅ 현재 설치된 앱 버전을 가져오는 함수
    private static long getInstalledAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("USBUpdateChecker", "App not found, assuming version 0.");
            // With 0 as the installed version, any accepted archive with a positive code counts as
            // newer.
            return 0;
        }
    }

    // ✅ USB에 있는 APK의 버전을 확인하는 함수
    private static long getApkVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;

        // Android 13 and later take the flags wrapped in PackageInfoFlags. Android 9 and later
        // request signing certificates, and older releases request the legacy signatures array
        // that isSignedLikeInstalledApp reads on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageInfo = packageManager.getPackageArchiveInfo(
                    APK_PATH,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA | PackageManager.GET_SIGNING_CERTIFICATES));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo = packageManager.getPackageArchiveInfo(APK_PATH, PackageManager.GET_META_DATA | PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            packageInfo = packageManager.getPackageArchiveInfo(APK_PATH, PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
        }

        if (packageInfo != null) {
            // The archive must declare this app's own package name and then pass the signer check.
            // Either failure, or an archive that cannot be parsed, yields -1.
            if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.packageName.equals(context.getPackageName())) {
                Log.d("BPass", "Package Name matches");
                if (!isSignedLikeInstalledApp(context, packageInfo)) {
                    Log.d("BPass", "APK signature doesn't match the B-PASS app");
                    return -1;
                }
                return packageInfo.versionCode;
            } else {
                Log.d("BPass", "Package Name doesn't match the B-PASS app");
                return -1;
            }
        } else {
            return -1;
        }
    }

    // ✅ USB APK의 서명이 설치된 앱과 같은지 확인하는 함수
    private static boolean isSignedLikeInstalledApp(Context context, PackageInfo archiveInfo) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] expected;
            Signature[] actual;
            // Each branch reads the installed app and the archive through the same API, so the two
            // arrays are comparable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (installed.signingInfo == null || archiveInfo.signingInfo == null) {
                    return false;
                }
                expected = installed.signingInfo.getApkContentsSigners();
                actual = archiveInfo.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                expected = installed.signatures;
                actual = archiveInfo.signatures;
            }
            // A missing or empty signer list on either side counts as a mismatch, so two empty
            // lists never match.
            if (expected == null || actual == null || expected.length == 0 || actual.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and duplicates. Signers {A, B} match {B, A}, but {A}
            // does not match {A, B}.
            return new HashSet<>(Arrays.asList(expected)).equals(new HashSet<>(Arrays.asList(actual)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ✅ APK 설치 실행 함수
    public static void installApkSilently(Context context) {
        // The receiver gets whatever APK_PATH the last check stored, so call this only after
        // isNewApkAvailable returned true.
        Intent broadcastIntent = new Intent(context, ApkInstallBroadcastReceiver.class);
        broadcastIntent.putExtra("apkPath", APK_PATH);
        context.sendBroadcast(broadcastIntent);
    }

    // ✅ 감지되지 않은 USB 마운트 시도
    public static void mountUSB(){
        try {
            // ✅ Root 권한 획득 (필요하다면 sm 명령 실행)
            Process process = Runtime.getRuntime().exec("su");
            OutputStream outputStream = process.getOutputStream();

            // ✅ USB 볼륨 목록 가져오기
            Process listProcess = Runtime.getRuntime().exec(new String[] {"su", "-c", "sm list-volumes all"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(listProcess.getInputStream()));

            String volumeId = null;
            String line;

            // ✅ USB 감지 ('unmounted' 상태의 'public' 볼륨 찾기)
            while ((line = reader.readLine()) != null) {
                if (line.contains("public:") && line.contains("unmounted")) {
                    // The volume id is the first space-separated token of the line, and only the
                    // first matching volume is mounted.
                    volumeId = line.split(" ")[0];
                    break;
                }
            }
            reader.close();

            // ✅ USB 마운트 명령 실행
            if (volumeId != null) {
                // The mount command is written to the su process's stdin so it runs as root.
                // Closing the stream ends that shell's input, and the shell is waited on, so the
                // drive is mounted before its path is looked up.
                String mountCommand = "sm mount " + volumeId + "\n";
                outputStream.write(mountCommand.getBytes());
                outputStream.flush();
                outputStream.close();
                process.waitFor();
                System.out.println("USB Mounted Successfully: " + volumeId);
            } else {
                // Closing stdin lets the idle shell end, but the method does not wait for it.
                outputStream.close();
                System.out.println("No unmounted USB volume found.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // ✅ USB 저장 장치 경로 찾기 (동적으로)
    private static String getUSBStoragePath() {
        try {
            Process process = Runtime.getRuntime().exec("su");
            OutputStream outputStream = process.getOutputStream();
            // The command goes to the shell's stdin. The first output line is read before exit is
            // sent, because the shell stays open until then.
            String command = "ls /storage/\n";
            outputStream.write(command.getBytes());
            outputStream.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String firstLine = reader.readLine();
            String usbMountPath = null;

            if(firstLine != null){
                // Whichever entry ls lists first under /storage is taken as the drive. A first
                // line naming d gives /storage/d.
                usbMountPath = "/storage/" + firstLine;
            }

            outputStream.write("exit\n".getBytes());
            outputStream.flush();
            outputStream.close();
            process.waitFor();

            return usbMountPath;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null is returned when the shell fails, and the caller treats it the same as an empty
        // listing.
        return null;
    }
}
