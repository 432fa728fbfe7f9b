/*
 * Static helpers that list and read APK assets through the current Unity activity and log under
 * the "unity" tag. ReadBytesFromAsset opens the asset and hands the stream to readBytes, which
 * reads the whole asset into memory and closes the stream.
 */
package com.valrono.jsx;

import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class YMPlatUtil 
{
    /**
     * Only logs the asset names under path and returns nothing; an IOException is logged and
     * swallowed.
     */
    public static void ListFile(String path) {
        try {
            AssetManager manager = UnityPlayer.currentActivity.getAssets();
            String[] files = manager.list(path);
            int len = files.length;
            
            Log.v("unity", "[YMPlatUtil] ListFile file num = " + String.valueOf(len));

            for (int i = 0; i < len; i++) {
                Log.v("unity", "[YMPlatUtil] ListFile file name = " + files[i]);
            }

        } catch (IOException e) {
            Log.e("unity", e.getMessage());
            e.printStackTrace();
        }
    }

    public static byte[] ReadBytesFromAsset(String path) {
        InputStream inputStream = null;

        try {
            Log.v("unity", "[YMPlatUtil] ReadBytesFromAsset path = " + path);

            // If open fails, inputStream stays null and the method returns null.
            inputStream = UnityPlayer.currentActivity.getAssets().open(path);
        } catch (IOException e) {
            Log.e("unity", e.getMessage());
            e.printStackTrace();
        }
        if(inputStream == null) {
            return null;
        }
        return readBytes(inputStream);
    }

    private static byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        // Reads in 1024-byte chunks, so a 2500-byte asset takes reads of 1024, 1024 and 452 bytes,
        // then -1 ends the loop.
        byte[] buffer = new byte[1024];

        try {
            while (true) {
                int hasRead = inputStream.read(buffer);

                if (hasRead == -1) {
                    break;
                }

                outputstream.write(buffer, 0, hasRead);
            }

            outputstream.close();
        } catch (IOException e) { 
            // a read that fails gives no bytes rather than a part of them
            return null;
        } finally {
            try {
                // The input stream is closed on every path, including a failed read.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputstream.toByteArray();
    }
}
