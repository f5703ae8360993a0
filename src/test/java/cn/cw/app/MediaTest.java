/*
 * Drives the bridge's picture, video, file chooser and scan flows under Robolectric by answering
 * each started-for-result intent as the system would. The Picked provider is registered under the
 * media authority and resolves a pick's content URI to a file path set per test. pick() answers
 * one request and returns the request the app starts next, and argument() pulls one quoted
 * argument out of a page call. Camera and storage permissions are granted before each test unless
 * a test denies one.
 */
package cn.cw.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Pictures, the page's file chooser and the scanner, answered as the system would. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule
    public final AppRule app = new AppRule();
    private MainActivity main;

    /** The media store: answers the picked item's file path. */
    public static class Picked extends ContentProvider {
        /**
         * Set by pick() before each result is delivered; it is static because Robolectric creates
         * the provider instance itself.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Always one row with the DATA column, whatever the URI or projection asked for; an
            // unset path gives a row holding null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void startWithMediaStore() {
        Robolectric.setupContentProvider(Picked.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = app.start();
    }

    /**
     * Writes a blank width×height bitmap as a JPEG at quality 90, creating parent folders, so the
     * app reads a real image of known size.
     */
    private static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Checks that the pending request used requestCode, answers it RESULT_OK with a URI that
     * Picked resolves to path, and returns the next request the app started, or null if there was
     * none.
     */
    private IntentForResult pick(int requestCode, String path) {
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        Picked.path = path;
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/1")));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Splits on "', '" and strips the leading "name('" and trailing "')": for showImg('a.jpg',
     * 'data:…') index 0 gives a.jpg and index 1 the data URL. An argument that itself holds "', '"
     * would split wrongly.
     */
    private static String argument(String call, int index) {
        return call.split("', '")[index].replaceAll("^.*\\('|'\\)$", "");
    }

    @Test
    public void albumPictureIsCroppedAndShown() throws Exception {
        File picture = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"), 40, 30);
        AppRule.bridge(main).openAlbum(300, 200);

        // Album request 1 leads to crop request 4 asking for the page's 300×200.
        IntentForResult crop = pick(1, picture.getPath());
        assertEquals(4, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(300, crop.intent.getIntExtra("outputX", 0));
        assertEquals(200, crop.intent.getIntExtra("outputY", 0));
        // The crop result is faked by writing a 300×200 JPEG where the crop intent's EXTRA_OUTPUT
        // points, before its RESULT_OK arrives.
        File cropped = jpeg(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 200);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);

        assertEquals(1, AppRule.sent("showImg('" + cropped.getName() + "', 'data:image/jpg;base64,"));
        String call = PageShadow.URLS.stream().filter(u -> u.startsWith("javascript:showImg")).findFirst().get();
        // The image arrives as a base64 data URL without line breaks, and decoding it must give
        // the JPEG start FF D8. Afterwards the cropped file is gone and the album original is
        // still there.
        byte[] image = Base64.decode(argument(call, 1).substring("data:image/jpg;base64,".length()), Base64.DEFAULT);
        assertFalse(call.contains("\n"));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{image[0], image[1]});
        assertFalse(cropped.exists());
        assertTrue(picture.exists());
    }

    @Test
    public void cameraPhotoCropFollowsItsShapeAndCancelRemovesIt() throws Exception {
        // With 0, 0 the crop keeps the photo's 4:3 shape: a 400×300 photo gives an 800×600 crop.
        AppRule.bridge(main).takeCamera(0, 0);
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera output URI is mapped onto external storage by dropping its first path
        // segment, and a 400×300 JPEG is written there as the taken photo.
        File photo = jpeg(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/[^/]+/", "")), 400, 300);

        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(800, crop.intent.getIntExtra("outputX", 0));
        assertEquals(600, crop.intent.getIntExtra("outputY", 0));
        // Cancelling the crop deletes the photo and sends no showImg.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);

        assertFalse(photo.exists());
        assertEquals(0, AppRule.sent("showImg"));
    }

    @Test
    public void albumVideoShowsItsThumb() {
        // The name holds a quote, so the call must escape it: it's becomes it\'s in both the name
        // and the path argument.
        String path = new File(Environment.getExternalStorageDirectory(), "DCIM/it's.mp4").getPath();
        // The retriever is given a 16×9 frame for this path, so a thumb can be made without a real
        // video file.
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        AppRule.bridge(main).openAlbumVideo();

        pick(2, path);

        assertEquals(1, AppRule.sent("showVideoThumb('it\\'s.mp4', 'data:image/jpg;base64,/9j/"));
        assertTrue(PageShadow.URLS.get(PageShadow.URLS.size() - 1).endsWith("', '" + path.replace("'", "\\'") + "')"));
    }

    @Test
    public void wrongFileTypesShowToast() {
        AppRule.bridge(main).openAlbum(0, 0);
        // A .gif picked for a picture starts no crop, so pick returns null; a .avi picked for a
        // video makes no thumb. Each gives a toast.
        assertNull(pick(1, "/sdcard/a.gif"));
        AppRule.bridge(main).openAlbumVideo();
        pick(2, "/sdcard/a.avi");

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, AppRule.sent("showVideoThumb"));
    }

    @Test
    public void fileChooserHandsThePickToThePage() {
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> callback = got::add;

        // The chooser is started as request 13, and the picked URI reaches the callback as a
        // one-element array through FileChooserShadow.parseResult.
        shadowOf(main.getWebView()).getWebChromeClient().onShowFileChooser(main.getWebView(), callback, null);
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(13, asked.requestCode);
        Uri picked = Uri.parse("content://media/external/2");
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // a cancelled pick answers too, so the page's next file input works
        shadowOf(main.getWebView()).getWebChromeClient().onShowFileChooser(main.getWebView(), callback, null);
        // The cancelled pick must still call back, with null.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(2, got.size());
        assertArrayEquals(new Uri[]{picked}, got.get(0));
        assertNull(got.get(1));
    }

    @Test
    public void scanResultReachesThePageEscaped() {
        AppRule.bridge(main).scanCode();
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanUtil.ACTION_SCAN, scan.intent.getAction());

        // The scan text holds a quote and a backslash, and both are escaped, so a'b\c arrives as
        // a\'b\\c.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", new HmsScan("a'b\\c")));

        assertEquals(1, AppRule.sent("scanResult('a\\'b\\\\c')"));
    }

    @Test
    public void scanAsksForCameraFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        AppRule.bridge(main).scanCode();
        // The permission request is recorded by Robolectric as an activity started for result, so
        // both reads give 7. The granted answer to 7 then starts request 10.
        assertEquals(7, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(7, new String[0], new int[]{0, 0});

        assertEquals(10, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
