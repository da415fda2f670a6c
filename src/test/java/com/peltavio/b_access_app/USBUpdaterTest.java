/*
 * Robolectric tests of USBUpdater against a simulated device tree under DEVICE_DIR. Each test
 * plugs in a fresh fake drive that may hold a chosen test APK as bpass.apk and mounts it through
 * su and sm. It then checks either the update check alone or the full install that MainActivity's
 * startup triggers. setUp gives the app the signer of newer.apk, so the fixtures that differ by
 * signer or package can be told apart.
 */
package com.peltavio.b_access_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBUpdaterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * DEVICE_DIR must be set, because a null path makes the File constructor throw a
     * NullPointerException.
     */
    private final File device = new File(System.getenv("DEVICE_DIR"));
    private final File usb = new File(device, "usb");

    // The drive starts unplugged; the installed app is signed with the app's key.
    @Before
    public void setUp() throws Exception {
        unplugDrive();
        PackageManager pm = context.getPackageManager();
        // Copies newer.apk's signing info onto the app's own package entry, so that key counts as
        // the installed signer.
        shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
                pm.getPackageArchiveInfo(apk("newer").getPath(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
    }

    private static void unplugDrive() throws Exception {
        // Mounted public volumes show up as /storage entries starting with a digit, so those are
        // removed along with the device tree.
        run("sh", "-c", "rm -rf \"$DEVICE_DIR\" /storage/[0-9]*");
    }

    private static File apk(String name) {
        return new File("src/test/apks/" + name + ".apk").getAbsoluteFile();
    }

    private static void run(String... command) throws Exception {
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    // A new drive holding the named APK as bpass.apk, mounted.
    private void plugInMounted(String name) throws Exception {
        // Unplugging first keeps files from an earlier loop iteration off the new drive.
        unplugDrive();
        usb.mkdirs();
        // A null name gives an empty mounted drive, which checkSaysNoWithoutApkOrDrive uses.
        if (name != null) {
            Files.copy(apk(name).toPath(), new File(usb, "bpass.apk").toPath());
        }
        run("su", "-c", "sm mount public:8,1");
    }

    @Test
    public void startInstallsNewerApkOfSameSigner() throws Exception {
        plugInMounted("newer");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs anything queued on the main thread during startup before the installed copy is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Passes only if device/installed/bpass.apk is byte-identical to newer.apk.
        assertArrayEquals(Files.readAllBytes(apk("newer").toPath()),
                Files.readAllBytes(new File(device, "installed/bpass.apk").toPath()));
    }

    @Test
    public void checkRejectsSameVersionOtherSignerAndOtherPackage() throws Exception {
        for (String name : new String[] {"same", "other-signer", "other-package"}) {
            plugInMounted(name);
            assertFalse(name, USBUpdater.isNewApkAvailable(context));
        }
    }

    @Test
    public void checkSaysNoWithoutApkOrDrive() throws Exception {
        // Nothing is plugged in yet, because setUp unplugged the drive.
        assertFalse(USBUpdater.isNewApkAvailable(context));
        plugInMounted(null);
        assertFalse(USBUpdater.isNewApkAvailable(context));
    }

    @Test
    public void mountUSBMountsUnmountedPublicVolume() throws Exception {
        usb.mkdirs();
        USBUpdater.mountUSB();
        // mounts[0] assumes mountUSB created at least one digit-named entry, and it should resolve
        // to the usb folder.
        String[] mounts = new File("/storage").list((dir, name) -> Character.isDigit(name.charAt(0)));
        assertEquals(usb.getCanonicalFile(), new File("/storage", mounts[0]).getCanonicalFile());
    }
}
