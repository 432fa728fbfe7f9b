/*
 * Declares a compress operation and a listener that receives the image list on success, or the
 * list with error text on failure.
 */
package com.telvonix.sdk.pluginmgr.photo.compress;

import com.telvonix.sdk.pluginmgr.photo.model.TImage;

import java.util.ArrayList;

public interface CompressImage {

    void compress();

    public static interface CompressListener {

        void onCompressSuccess(ArrayList<TImage> images);

        void onCompressFailed(ArrayList<TImage> images, String error);

    }

}
