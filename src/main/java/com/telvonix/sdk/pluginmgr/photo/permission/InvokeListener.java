/*
 * Callback that receives an InvokeParam and returns a permission type.
 */
package com.telvonix.sdk.pluginmgr.photo.permission;

import com.telvonix.sdk.pluginmgr.photo.model.InvokeParam;

public interface InvokeListener {

    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
