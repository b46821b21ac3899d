/*
 * Robolectric tests for UnityShare: sharing a picture through the system chooser, and saving a
 * video and a picture into the media store. setUp registers the activity and the test game handler
 * and points the static share callback at UnityMessenger, so the chooser result shows up in the
 * SentToGame capture. The album test installs MediaStoreDouble as the media provider, maps the two
 * row URIs it hands out to in-memory streams, and swaps in FileImageDecoder so the picture can be
 * decoded from a file descriptor.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.fenrezo.SentToGame;
import com.fenrezo.UnityMessenger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityShareTest {
    @Rule
    public final SentToGame mGame = new SentToGame();
    private Application mApp;
    private Activity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setActivity(mActivity);
        TestGameHandler.register();
        // The callback is a static field, set here so each test's share result reaches the game
        // through UnityMessenger.
        UnityShare.sUnityShareCallback = UnityMessenger::onUnityShareResult;
    }

    /**
     * Writes an 8x8 PNG into the app's external files directory, the location the expected
     * provider URI names as external_files.
     */
    private File picture() throws Exception {
        File file = new File(mActivity.getExternalFilesDir(null), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void shareViaOSStartsTheChooserAndReportsTheChosenTarget() throws Exception {
        UnityShare.shareViaOS("Look", "my picture", picture().getPath());
        // The chooser is read only after the main looper has run the work shareViaOS posted.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Title and text are joined with \n\r, title first.
        assertEquals("Look\n\rmy picture", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI from the app's file provider, not as a file path.
        assertEquals("content://coloring.daily.paint.by.number.provider/external_files/shot.png", uri.toString());

        // Sending the chooser's result intent, as picking a target does, makes UnityShare report
        // true to the game.
        IntentSender target = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        target.sendIntent(mApp, 0, new Intent(), null, null);
        assertEquals("UnityMessenger.onUnityShareResult(true)\n", mGame.sent());
    }

    @Test
    @Config(shadows = UnityShareTest.FileImageDecoder.class)
    public void albumSavesPutTheFilesIntoTheMediaStore() throws Exception {
        // Installs MediaStoreDouble under the media authority so every insert lands in its list.
        MediaStoreDouble media = Robolectric.setupContentProvider(MediaStoreDouble.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream clipBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
        // Row ids follow insert order: the video is inserted first and gets id 1, the picture
        // second and gets id 2, so these streams catch the bytes written to each row.
        shadowOf(mActivity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/video/media/1"), clipBytes);
        shadowOf(mActivity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/2"), imageBytes);
        File video = new File(mActivity.getExternalFilesDir(null), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4});

        // Both calls post their work; nothing is checked until the looper has been drained below.
        UnityShare.shareVideoViaAlbum(video.getPath(), "My clip");
        UnityShare.shareViaAlbum(picture().getPath());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("My clip", media.mInserts.get(0).getAsString(MediaStore.Video.Media.TITLE));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, clipBytes.toByteArray());
        // The display name is the file's base name, an underscore, a run of digits and the
        // extension.
        assertTrue(media.mInserts.get(1).getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("shot_\\d+\\.png"));
        assertTrue(imageBytes.size() > 0);
        // The scanner is told about the video by its file path and about the picture by its
        // content URI.
        assertEquals(new HashSet<>(Arrays.asList(video.getAbsolutePath(), "content://media/external/images/media/2")),
                ShadowMediaScannerConnection.getSavedPaths());
    }

    /** The media store: keeps each inserted row. */
    public static class MediaStoreDouble extends ContentProvider {
        /**
         * Copies of the inserted values in insert order; index 0 is the video and index 1 the
         * picture.
         */
        final List<ContentValues> mInserts = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mInserts.add(new ContentValues(values));
            // Appends the running count to the insert URI, so the n-th insert gets id n.
            return ContentUris.withAppendedId(uri, mInserts.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row changed for every update, so a caller that checks the count sees
            // success.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Robolectric's image decoder reads no file descriptor; it reads the file as a stream. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source src) throws IOException {
            // Wraps the descriptor in a FileInputStream with a 4096-byte buffer and hands it to
            // the stream-based decoder.
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }
}
