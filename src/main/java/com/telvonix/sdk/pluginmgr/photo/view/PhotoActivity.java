/*
 * Handles one picture request per launch and reports exactly once before finishing. onCreate reads
 * the callback key and the command, then starts either the picker or the camera with
 * startActivityForResult. onActivityResult turns the outcome into a local file path, copying
 * picker content into the cache dir when it is not a file Uri. answer sends the result JSON to
 * TPFPluginPhoto and finishes, and mCbKey is what ties that answer back to the caller.
 */
package com.telvonix.sdk.pluginmgr.photo.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.core.TPFPluginPhoto;
import com.telvonix.sdk.util.TPFLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Started by TPFPluginPhoto with the extras "cmd" (tpf_plugin_photo_album or
 * tpf_plugin_photo_camera) and "cbkey". Opens the picture picker or the camera and answers
 * TPFPluginPhoto.onCall(cbkey, {"errCode":..,"path":..}): 0 with the picture's file path, 1 when
 * the user cancelled, 2 when no picture could be had; then finishes.
 */
public class PhotoActivity extends Activity {

    private static final String TAG = PhotoActivity.class.getSimpleName();

    private static final String EXTRA_CMD = "cmd";
    private static final String EXTRA_CBKEY = "cbkey";

    /**
     * Request codes that let onActivityResult tell a picker result from a camera result.
     */
    private static final int REQUEST_ALBUM = 1;
    private static final int REQUEST_CAMERA = 2;

    private static final int ERR_SUCCESS = 0;
    private static final int ERR_CANCEL = 1;
    private static final int ERR_FAIL = 2;

    private String mCbKey;
    /**
     * Where the camera writes its picture.
     */
    private File mCameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any branch, so every answer, including the failure ones below, reports under
        // the caller's key; a missing extra leaves the key null.
        mCbKey = getIntent().getStringExtra(EXTRA_CBKEY);

        String cmd = getIntent().getStringExtra(EXTRA_CMD);
        TPFLog.d(TAG, "cmd: " + cmd);
        try {
            if (TPFPluginPhoto.CMD_PICK_IMAGE.equals(cmd)) {
                openAlbum();
            } else if (TPFPluginPhoto.CMD_TAKE_PHOTO.equals(cmd)) {
                openCamera();
            } else {
                TPFLog.e(TAG, "unknown cmd: " + cmd);
                answer(ERR_FAIL, "");
            }
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            TPFLog.e(TAG, "cannot open " + cmd + ": " + e.getMessage());
            answer(ERR_FAIL, "");
        }
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    private void openCamera() {
        // A millisecond timestamp gives each capture its own file name in the cache dir.
        mCameraFile = new File(getCacheDir(), "tpf_photo_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mCameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags are needed because the camera app must write through the content Uri
        // given as EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the user backing out, is reported as a cancel
        // before data is looked at.
        if (resultCode != RESULT_OK) {
            answer(ERR_CANCEL, "");
            return;
        }

        String path = null;
        if (requestCode == REQUEST_ALBUM) {
            // The picker returns the chosen item's Uri in data; a missing intent or Uri leaves
            // path null, which ends as a failure.
            Uri uri = data == null ? null : data.getData();
            if (uri != null) {
                path = toFilePath(uri);
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // The result intent is not used for the camera. Success is judged from the file
            // itself, so a missing or zero-length file counts as a failure even when the result is
            // OK.
            if (mCameraFile != null && mCameraFile.isFile() && mCameraFile.length() > 0) {
                path = mCameraFile.getAbsolutePath();
            }
        }

        // TextUtils.isEmpty treats both null and "" as no picture.
        if (TextUtils.isEmpty(path)) {
            answer(ERR_FAIL, "");
        } else {
            answer(ERR_SUCCESS, path);
        }
    }

    /**
     * A file Uri gives its own path; other content is copied to a file in the cache dir.
     */
    private String toFilePath(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        // When getType gives no type, or MimeTypeMap knows no extension for it, the name gets no
        // extension. Otherwise image/jpeg, for example, gives tpf_pick_<millis>.jpg.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        String name = "tpf_pick_" + System.currentTimeMillis() + (extension == null ? "" : "." + extension);
        File file = new File(getCacheDir(), name);
        // Both streams are closed when the block exits, including on the early return for a null
        // input stream.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            // Copies the content in 8 KiB chunks. read returns -1 only at the end of the stream,
            // and only the first len bytes of the buffer are written after each read.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException | SecurityException e) {
            TPFLog.e(TAG, "copy " + uri + " failed: " + e.getMessage());
            // A SecurityException here means the Uri could not be read. The partly written copy is
            // deleted, so no truncated picture is left in the cache dir.
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }

    private void answer(int errCode, String path) {
        // A LinkedHashMap keeps errCode ahead of path in the JSON, for example
        // {"errCode":0,"path":".../cache/tpf_photo_1.jpg"}; a failure or cancel carries "path":"".
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errCode", errCode);
        result.put("path", path);
        TPFPluginPhoto.getInstance().onCall(mCbKey, JsonUtils.toJson(result));
        // Every outcome of a launch reaches this method once, and finishing here ends the activity
        // right after that single report.
        finish();
    }
}
