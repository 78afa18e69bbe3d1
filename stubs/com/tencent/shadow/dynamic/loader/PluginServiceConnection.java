/*
 * Plain stand-in for Tencent Shadow's class of this name; no registry here serves Shadow.
 */
package com.tencent.shadow.dynamic.loader;

import android.content.ComponentName;
import android.os.IBinder;

public interface PluginServiceConnection {

    void onServiceConnected(ComponentName name, IBinder service);

    void onServiceDisconnected(ComponentName name);
}
