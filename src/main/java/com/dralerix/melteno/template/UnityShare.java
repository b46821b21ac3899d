/*
 * Saves images and videos into the device gallery and opens the system share chooser for text and
 * an optional file. Each public share entry point wraps its work in a Runnable and hands it to
 * PubShareService's game handler through loadHandlerPostMethod, and that work reads the current
 * Activity from Utils.getActivity(). The chooser is given an IntentSender that targets this
 * receiver. onReceive therefore reports to the static sUnityShareCallback once the user picks a
 * share target.
 */
package com.dralerix.melteno.template;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.raldefen.android.common.support.FileSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

// 系统分享及相册保存；分享选择器的结果通过本广播接收器回调
public class UnityShare extends BroadcastReceiver {
    /**
     * Receives the share result in onReceive. It is static and checked for null there, so a result
     * that arrives while it is unset is dropped.
     */
    public static UnityShareCallback sUnityShareCallback;

    // 获取应用程序名
    static public String getAppLable(Context context) {
        // Uses the manifest label resource when there is one and the non-localized label
        // otherwise. It falls back to the package name when the resolved label is empty.
        ApplicationInfo info = context.getApplicationInfo();
        int labelRes = info.labelRes;
        String label;
        if (labelRes == 0) {
            label = info.nonLocalizedLabel.toString();
        } else {
            label = context.getString(labelRes);
        }
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        return context.getPackageName();
    }

    // 转移文件到/sdcard/${appName}/
    static public String moveOrCopyToExternalStorage(Context context, String path) {
        // From Android 10 (Q) on, the file stays where it is and the caller writes its bytes
        // through MediaStore instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return path;
        }

        File file = new File(path);
        if (!file.isFile()) {
            return path;
        }

        // The target is a folder named after the app label in the external storage root. For
        // example, a label of "Game" and a source of ".../clip.mp4" give "<external
        // root>/Game/clip.mp4".
        String dirPath = Environment.getExternalStorageDirectory() + "/" + getAppLable(context);
        File directory = new File(dirPath);
        if (!directory.isDirectory()) {
            try {
                if (!directory.mkdirs()) {
                    return path;
                }
            } catch (SecurityException e) {
                return path;
            }
        }

        String dst = dirPath + "/" + file.getName();
        File dstFile = new File(dst);
        try {
            // A rename moves the file without copying its bytes. It fails across filesystems, so
            // the copy below is the fallback, and a copy leaves the original file in place.
            if (file.renameTo(dstFile)) {
                return dst;
            }
        } catch (RuntimeException ignored) {
        }

        if (FileSupport.copyFileTo(path, dst)) {
            return dst;
        }
        // Every failure path returns the unchanged input path, which callers use to tell that
        // nothing was moved.
        return path;
    }

    public static boolean writeFileToUri(ContentResolver resolver, File file, Uri uri) {
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            int bytesRead;
            // Streams the file in 1 KB chunks into whatever output stream the resolver opens for
            // the URI. The result is true only if the whole copy and close succeed. Any exception
            // closes both streams and returns false, with no retry.
            byte[] buffer = new byte[1024];
            inputStream = new FileInputStream(file);
            outputStream = resolver.openOutputStream(uri);
            while (-1 != (bytesRead = inputStream.read(buffer))) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public static void shareViaAlbum(String path) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentContext = Utils.getActivity();

                    File file = new File(path);
                    String name = file.getName();
                    // Adds a millisecond timestamp before the extension so that repeated saves
                    // never collide: "shot.png" becomes "shot_<millis>.png". A name whose only dot
                    // is at index 0, such as ".tmp", fails the check and becomes ".tmp_<millis>".
                    if (name.indexOf(".") > 0) {
                        int index = name.lastIndexOf(".");
                        String suffix = name.substring(index);
                        String pureName = name.substring(0, index);
                        name = pureName + "_" + System.currentTimeMillis() + suffix;
                    } else {
                        name = name + "_" + System.currentTimeMillis();
                    }

                    String dstPath = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On Q and later this calls the platform
                        // MediaStore.Images.Media.insertImage, not this class's method of the same
                        // name. It returns a URI string, or null on failure.
                        dstPath = MediaStore.Images.Media.insertImage(currentContext.getContentResolver(), path, name, "");
                    } else {
                        // Before Q the file is copied straight into the public Pictures folder. A
                        // failed copy clears dstPath so that the scan below is skipped.
                        String pathSaveTo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";
                        dstPath = pathSaveTo + name;
                        if (!FileSupport.copyFileTo(path, dstPath)) {
                            dstPath = null;
                        }
                    }

                    if (!TextUtils.isEmpty(dstPath)) {
                        // The media scan is declared as image/jpeg whatever the file's real
                        // format, and its completion callback does nothing.
                        MediaScannerConnection.scanFile(currentContext, new String[]{dstPath},
                                new String[]{"image/jpeg"},
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static Uri insertImage(
            ContentResolver cr, String imagePath, String name, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, as the MediaStore
        // columns expect.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // Returns null if either the row insert or the byte copy fails; a row whose bytes failed is
        // deleted again.
        if (url != null && writeFileToUri(cr, new File(imagePath), url)) {
            return url;
        } else {
            if (url != null) {
                cr.delete(url, null, null);
            }
            return null;
        }
    }

    public static void shareVideoViaAlbum(String path, String name) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentContext = Utils.getActivity();
                    // Before Q this moves or copies the video into the app's external folder. On Q
                    // and later, or if that step fails, it returns the same path.
                    String dstPath = moveOrCopyToExternalStorage(currentContext, path);
                    File dstFile = new File(dstPath);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, name);
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, dstFile.getName());
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    // The DATA column points the row at the file on disk, and SIZE is taken from
                    // that file's current length.
                    values.put(MediaStore.Video.Media.DATA, dstFile.getAbsolutePath());
                    values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Video.Media.SIZE, dstFile.length());
                    Uri uri = currentContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                        // An unchanged path means the file was not relocated, so its bytes are
                        // streamed into the new MediaStore row. When the file was moved, the DATA
                        // path already points at the copy on disk.
                        if (dstPath.equals(path)) {
                            writeFileToUri(currentContext.getContentResolver(), dstFile, uri);
                        }

                        MediaScannerConnection.scanFile(currentContext, new String[]{dstFile.getAbsolutePath()},
                                new String[]{"video/mp4"},
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void shareViaOS(String subject, String content, String path) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                // A file is attached only when the path is non-empty and the file exists.
                // Otherwise the share goes out as text only.
                if (path != null && !path.isEmpty()) {
                    File file = new File(path);
                    if (file.exists()) {
                        Context currentContext = Utils.getActivity();
                        // FileProvider issues a content URI under the authority
                        // "<package>.provider", which must match a provider declared in the
                        // manifest.
                        uri = FileProvider.getUriForFile(currentContext, currentContext.getApplicationContext().getPackageName() + ".provider", file);
                    }
                }
                _shareViaOS(subject, content, uri);
            }
        });
    }

    private static void _shareViaOS(String subject, String content, Uri uri) {
        final String str = "android.intent.action.SEND";
        Intent intent = new Intent(str);
        intent.setAction(str);
        if (null == uri) {
            intent.setType("text/plain");
        } else if (uri.getPath() != null) {
            intent.setType("image/*");
        }
        if (subject != null && !subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (content != null && !content.isEmpty()) {
            if (subject != null && !subject.isEmpty()) {
                // When both are present, the text joins subject and content with "\n\r": subject
                // "Hi" and content "Play" become "Hi\n\rPlay". The subject is also sent separately
                // as EXTRA_SUBJECT.
                intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\r%s", subject, content));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, content);
            }
        }
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the chosen target app read the FileProvider URI without holding a storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The chooser sends this PendingIntent when the user picks a target. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for every share; it is immutable, as Android 12
        // requires a mutability flag.
        PendingIntent receiver = PendingIntent.getBroadcast(Utils.getActivity(), 0, new Intent(Utils.getActivity(), UnityShare.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This three-argument createChooser takes the IntentSender that the chooser fires once a
        // target is chosen, and that broadcast reaches onReceive.
        Intent chooser = Intent.createChooser(intent, null, receiver.getIntentSender());
        try {
            Utils.getActivity().startActivity(chooser);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (sUnityShareCallback != null) {
            // Every broadcast received here is reported as true. No call in this class passes
            // false.
            sUnityShareCallback.onUnityShareResult(true);
        }
    }
}
