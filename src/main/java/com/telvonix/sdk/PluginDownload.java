/*
 * Exposes download, pause and APK install to the SDK plugin interface, passing download and pause
 * to the DownloadUtils singleton, which keys its tasks by URL. The constructor registers an
 * activity listener, so destroying the activity clears the DownloadUtils task map and any pending
 * retries. installApk hands a downloaded file to the system installer through an ACTION_VIEW
 * intent.
 */
package com.telvonix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.facade.IPluginDownload;
import com.telvonix.sdk.listen.TPFDefaultActivityListener;
import com.telvonix.sdk.module.TPFPluginDownload;
import com.telvonix.sdk.util.TPFArray;
import com.telvonix.sdk.util.TPFLog;

import java.io.File;

public class PluginDownload implements IPluginDownload {

    private static final String TAG = "TPF_Download";
    /**
     * isSupportMethod reports true only for these three method names.
     */
    private String[] supportMethods = {
        TPFPluginDownload.METHOD_NAME_PAUSE,
        TPFPluginDownload.METHOD_NAME_DOWNLOAD,
        TPFPluginDownload.METHOD_NAME_INSTALL_APK
    };

    private Activity activity;

    public PluginDownload(Activity activity) {
       this.activity = activity;
       TPFSdk.getInstance().setActivityListener(new TPFDefaultActivityListener(){
           @Override
           public void onDestroy() {
               super.onDestroy();
               DownloadUtils.getInstance().onDestroy();
           }
       });
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return TPFArray.contain(supportMethods,methodName);
    }

    @Override
    public boolean installApk(TPFSdkInfo tpfSdkInfo) {
        boolean success = false;
        // Without a Path key, or when the file does not exist, nothing starts and false is
        // returned.
        if (tpfSdkInfo.contains("Path")){
            String path = tpfSdkInfo.getString("Path");
            TPFLog.i(TAG,"installApk,path:" + path);
            File targetFile = new File(path);
            if(targetFile.exists()) {
                TPFLog.i(TAG,"targetFile: " + targetFile.getPath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", targetFile);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

                }else{
                    intent.setDataAndType(Uri.fromFile(targetFile), "application/vnd.android.package-archive");
                }
                activity.startActivity(intent);
                success = true;
            } else {
                TPFLog.e(TAG,"file not exists! " + targetFile.getPath());
            }
        }
        return success;
    }

    @Override
    public boolean download(TPFSdkInfo tpfSdkInfo) {
        // Always returns true, because errors such as a missing Url arrive later through the
        // result callback and not through this return value.
        DownloadUtils.getInstance().download(tpfSdkInfo);
        return true;
    }

    @Override
    public boolean pause(TPFSdkInfo tpfSdkInfo) {
        // Task_Tag must hold the download URL, since DownloadUtils keys its tasks by URL. An
        // unknown value returns false.
        String tag = tpfSdkInfo.getString("Task_Tag");
        return DownloadUtils.getInstance().pauseDownload(tag);
    }
}
