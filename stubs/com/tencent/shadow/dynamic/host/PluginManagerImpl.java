/*
 * Plain stand-in for Tencent Shadow's class of this name; no registry here serves Shadow.
 */
package com.tencent.shadow.dynamic.host;

import android.content.Context;
import android.os.Bundle;

/**
 * Only enter here; Shadow's interface also has the lifecycle calls onCreate, onSaveInstanceState
 * and onDestroy.
 */
public interface PluginManagerImpl {

    void enter(Context context, long fromId, Bundle bundle, EnterCallback callback);
}
