/*
 * Plain stand-in for Tencent Shadow's class of this name; no registry here serves Shadow.
 */
package com.tencent.shadow.dynamic.host;

import android.view.View;

public interface EnterCallback {

    void onShowLoadingView(View view);

    void onCloseLoadingView();

    void onEnterComplete();
}
