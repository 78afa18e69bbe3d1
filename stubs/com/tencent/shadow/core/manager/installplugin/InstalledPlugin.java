/*
 * Plain stand-in for Tencent Shadow's class of this name; no registry here serves Shadow.
 */
package com.tencent.shadow.core.manager.installplugin;

/**
 * Holds only UUID, unlike Shadow's class, which also records the installed parts' files.
 */
public class InstalledPlugin {

    public String UUID;
}
