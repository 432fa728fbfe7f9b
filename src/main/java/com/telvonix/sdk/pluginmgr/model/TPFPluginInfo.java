/*
 * Describes one plugin, read by Gson from snake_case JSON fields and passed between Android
 * components through a Parcel. Gson fills the fields by their serialized names, and every field
 * has a setter so callers can update it. writeToParcel and the Parcel constructor carry all twelve
 * fields, and CREATOR is the entry point Android uses to rebuild instances.
 */
package com.telvonix.sdk.pluginmgr.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TPFPluginInfo implements Parcelable {

    /**
     * 插件显示名称
     */
    @SerializedName("display_name")
    private String displayName;

    /**
     * 插件名称
     */
    @SerializedName("plugin_name")
    private String pluginName;

    @SerializedName("version_code")
    private int versionCode;

    @SerializedName("installed_version_code")
    private int installedVersionCode;

    @SerializedName("min_versioncode")
    private int minVersionCode;

    @SerializedName("silencedownload")
    private int silenceDownload;

    @SerializedName("url")
    private String url;

    @SerializedName("icon_url")
    private String iconUrl;

    /**
     * 下载文件MD5
     */
    @SerializedName("file_md5")
    private String fileMd5;

    @SerializedName("plugin_type")
    private int pluginType;

    @SerializedName("extra")
    private String extra;

    @SerializedName("preload")
    private String preload;

    /**
     * No-argument constructor that Gson can use; fields keep Java defaults (null or 0) until JSON
     * or a setter fills them.
     */
    public TPFPluginInfo() {
    }

    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel writes them; a
     * Parcel stores no field names, so reordering either side would misread every later value.
     */
    protected TPFPluginInfo(Parcel in) {
        displayName = in.readString();
        pluginName = in.readString();
        versionCode = in.readInt();
        installedVersionCode = in.readInt();
        minVersionCode = in.readInt();
        silenceDownload = in.readInt();
        url = in.readString();
        iconUrl = in.readString();
        // pluginType is read before fileMd5 here, unlike the field declaration order, because that
        // is the order writeToParcel uses.
        pluginType = in.readInt();
        fileMd5 = in.readString();
        extra = in.readString();
        preload = in.readString();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public int getPluginType() {
        return pluginType;
    }

    public void setPluginType(int pluginType) {
        this.pluginType = pluginType;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getInstalledVersionCode() {
        return installedVersionCode;
    }

    public void setInstalledVersionCode(int installedVersionCode) {
        this.installedVersionCode = installedVersionCode;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public void setMinVersionCode(int minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public int getSilenceDownload() {
        return silenceDownload;
    }

    public void setSilenceDownload(int silenceDownload) {
        this.silenceDownload = silenceDownload;
    }

    public String getPreload() {
        return preload;
    }

    public void setPreload(String preload) {
        this.preload = preload;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Writes the twelve fields in a fixed sequence of strings and ints and ignores flags; a null
     * string is written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(pluginName);
        dest.writeInt(versionCode);
        dest.writeInt(installedVersionCode);
        dest.writeInt(minVersionCode);
        dest.writeInt(silenceDownload);
        dest.writeString(url);
        dest.writeString(iconUrl);
        dest.writeInt(pluginType);
        dest.writeString(fileMd5);
        dest.writeString(extra);
        dest.writeString(preload);
    }

    /**
     * Android needs this public static CREATOR to unparcel the class; newArray only allocates an
     * array of the given size filled with nulls.
     */
    public static final Creator<TPFPluginInfo> CREATOR = new Creator<TPFPluginInfo>() {
        @Override
        public TPFPluginInfo createFromParcel(Parcel in) {
            return new TPFPluginInfo(in);
        }

        @Override
        public TPFPluginInfo[] newArray(int size) {
            return new TPFPluginInfo[size];
        }
    };

    /**
     * Includes only pluginName, versionCode, installedVersionCode and url, so a plugin named demo
     * at version 3 with 2 installed and no url prints {pluginName='demo', versionCode=3,
     * installedVersionCode=2, url='null'}.
     */
    @Override
    public String toString() {
        return "{" +
                "pluginName='" + pluginName + '\'' +
                ", versionCode=" + versionCode +
                ", installedVersionCode=" + installedVersionCode +
                ", url='" + url + '\'' +
                '}';
    }
}
