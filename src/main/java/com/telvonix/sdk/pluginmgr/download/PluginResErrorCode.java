/*
 * Integer status codes shared by plugin download and install, with 0 meaning success.
 * GpkInstallHandler reports 7 before it starts and 5 while it works. It returns 9 and 11 to 18 as
 * specific failures.
 */
package com.telvonix.sdk.pluginmgr.download;

public final class PluginResErrorCode {

    public static final int RES_OK = 0;
    public static final int RES_NULL = 1;
    public static final int RES_START_HANDLE = 2;
    public static final int RES_CHECKING = 3;
    public static final int RES_DOWNLOADING = 4;
    public static final int RES_DECOMPRESSION = 5;
    public static final int RES_VERIFICATION = 6;
    public static final int RES_UNKNOWN_ERROR = 7;


    public static final int RES_DELETE_FILE_ERROR = 8;

    public static final int RES_DELETE_DIR_ERROR = 9;
    public static final int RES_DOWNLOAD_ERROR = 10;

    public static final int RES_UNZIP_ERROR = 11;

    public static final int RES_RENAME_ERROR = 12;

    public static final int RES_VERIFY_ERROR = 13;
     public static final int RES_INCOMPLETE = 14;
    public static final int RES_JSLIB_NOT_SUPPORT = 15;
    public static final int RES_MD5_ERROR = 16;
    public static final int RES_MANIFEST_ERROR = 17;
    public static final int RES_PLUGIN_VERSION_NOT_MATCH = 18;
    public static final int RES_NO_INTERNET = 19;





}
