/*
 * Robolectric tests of the asset and device-info helpers. The asset test copies the bundled
 * database through each of the three copy methods and compares the bytes with a direct read of the
 * asset. It then copies from a hand-built zip to check that subfolders are skipped, and finally
 * expects FileNotFoundException for a missing asset. The second test checks the layout of the
 * device and app summaries: tab-indented label lines separated by newlines.
 */
package pl.com.norveno.android.libs.commons.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentHelpersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The app's own bundled database is the asset copied here. */
    private static final String ASSET_DIR = "db";
    private static final String ASSET = "db/dendroskop.db";

    @Test
    public void copiesAssetFileAndFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetManager assets = context.getAssets();
        byte[] expected;
        // The reference bytes come straight from AssetManager, so each copy is compared with the
        // asset itself.
        try (InputStream in = assets.open(ASSET)) {
            expected = in.readAllBytes();
        }

        File single = new File(tmp.getRoot(), "single.db");
        AssetManagerHelper.copyAssetToFileStorage(context, ASSET, single.getPath());
        assertArrayEquals(expected, Files.readAllBytes(single.toPath()));

        // Neither flat nor flat/out exists yet, so the copy has to create the destination folders.
        File flat = new File(tmp.getRoot(), "flat/out");
        AssetManagerHelper.copyDirFromAsset(assets, ASSET_DIR, flat.getPath());
        assertArrayEquals(expected, Files.readAllBytes(new File(flat, "dendroskop.db").toPath()));

        File whole = new File(tmp.getRoot(), "whole");
        // Here too the file lands directly under the destination folder.
        AssetManagerHelper.copyDirWholePathFromAsset(assets, ASSET_DIR, whole.getPath());
        assertArrayEquals(expected, Files.readAllBytes(new File(whole, "dendroskop.db").toPath()));

        // A subdirectory in the asset folder is skipped, not opened as a file. Robolectric also
        // lists the nested file as "sub/b.txt", which a device does not, so its folder is made here.
        File apk = new File(tmp.getRoot(), "assets.zip");
        // AssetManager serves entries under assets/ once the zip is added as an asset path, so dir
        // holds a.txt and the folder sub.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/dir/a.txt"));
            out.write("a".getBytes());
            out.putNextEntry(new ZipEntry("assets/dir/sub/"));
            out.putNextEntry(new ZipEntry("assets/dir/sub/b.txt"));
            out.write("b".getBytes());
        }
        // A separate AssetManager reads only this zip.
        AssetManager zipAssets = new AssetManager();
        zipAssets.addAssetPath(apk.getPath());
        File skip = new File(tmp.getRoot(), "skip");
        new File(skip, "sub").mkdirs();
        AssetManagerHelper.copyDirFromAsset(zipAssets, "dir", skip.getPath());
        // Only a.txt is checked; reaching this line without an exception shows that sub was not
        // opened as a file.
        assertArrayEquals("a".getBytes(), Files.readAllBytes(new File(skip, "a.txt").toPath()));

        try {
            AssetManagerHelper.copyAssetToFileStorage(context, "no/such.asset", single.getPath());
            // AssertionError is not the caught type, so it fails the test when no exception comes.
            throw new AssertionError("a missing asset must fail");
        } catch (FileNotFoundException expectedFailure) {
        }
    }

    @Test
    public void describesDeviceAndApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String device = DeviceInfoHelper.prepareDeviceInfo(context);
        // The device summary starts with the model line and ends with the memory class line, with
        // no trailing newline; the SDK line lies between them.
        assertTrue(device, device.startsWith("\tDevice model: " + Build.MODEL + "\n"));
        assertTrue(device, device.contains("\tSDK: " + Build.VERSION.SDK_INT + "\n"));
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        assertTrue(device, device.endsWith("\tDevice Memory Class: " + memoryClass));

        String app = DeviceInfoHelper.prepareAppInfo(context);
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // The app summary starts with the package name and carries the version name from the
        // package manager and a build time line, whose value is not checked.
        assertTrue(app, app.startsWith("\tName: " + context.getPackageName() + "\n"));
        assertTrue(app, app.contains("\tVersion Name: " + version + "\n"));
        assertTrue(app, app.contains("\tBuild time: "));
    }
}
