/*
 * Plain stand-in for Tencent Shadow's class of this name; no registry here serves Shadow.
 */
package com.tencent.shadow.dynamic.host;

import android.content.Context;

public interface ManagerFactory {

    PluginManagerImpl buildManager(Context context);
}
