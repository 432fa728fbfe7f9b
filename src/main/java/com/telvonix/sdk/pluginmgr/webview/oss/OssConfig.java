/*
 * Holds the upload target that Gson reads from JSON: endpoint, bucket, public host prefix and key
 * directory, plus the format for image-processing URLs.
 */
package com.telvonix.sdk.pluginmgr.webview.oss;

import com.google.gson.annotations.SerializedName;
import com.telvonix.sdk.pluginmgr.model.Config;

import java.io.Serializable;

public class OssConfig extends Config implements Serializable {
    @SerializedName("endPoint")
    private String endPoint;
    @SerializedName("bucket")
    private String bucket;
    /**
     * JSON key cdn; OssWrapper prefixes this to the object key to build the returned URL.
     */
    @SerializedName("cdn")
    private String cdnHost;
    @SerializedName("dir")
    private String dir;

    /**
     * The first %s takes the object URL and the second the processing spec, so u with resize,l_100
     * gives u?x-oss-process=image/resize,l_100.
     */
    public static String IMAGE_FORMAT = "%s?x-oss-process=image/%s";

    public String getEndPoint() {
        return endPoint;
    }

    public String getBucket() {
        return bucket;
    }

    public String getCdnHost() {
        return cdnHost;
    }

    public String getDir() {
        return dir;
    }

    @Override
    public String toString() {
        return "OssConfig{" +
                "endPoint='" + endPoint + '\'' +
                ", bucket='" + bucket + '\'' +
                ", cdnHost='" + cdnHost + '\'' +
                ", dir='" + dir + '\'' +
                '}';
    }
}
