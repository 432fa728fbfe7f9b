/*
 * Carries temporary upload credentials and the local file path, parsed by Gson from the parameters
 * passed to OssWrapper.uploadFile.
 */
package com.telvonix.sdk.pluginmgr.webview.oss;

import com.google.gson.annotations.SerializedName;

public class OssToken {
    /**
     * Gson maps the JSON keys accessKey, secretKey and securityToken to these differently named
     * fields.
     */
    @SerializedName("accessKey")
    private String accessId;
    @SerializedName("secretKey")
    private String secretId;
    @SerializedName("securityToken")
    private String token;
    @SerializedName("path")
    private String path;

    public String getAccessId() {
        return accessId;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getToken() {
        return token;
    }

    public String getPath() {
        return path;
    }

    /**
     * Replaces the token with the given bytes as text in the platform default charset;
     * OssWrapper.init uses it to turn the Base64 token into its decoded form.
     */
    public void setToken(byte[] token) {
        this.token = new String(token);
    }

    @Override
    public String toString() {
        // secrets are masked so the token can be logged safely
        return "OssToken{" +
                "accessId='" + accessId + '\'' +
                ", secretId='***'" +
                ", token='***'" +
                ", path='" + path + '\'' +
                '}';
    }
}
