/*
 * Fixes which names PluginChecker.INSTANCE counts as plugin code. The five listed names, in slash,
 * dot and dash forms, must match, while null, empty text and a dotted name containing plugins must
 * not. isPluginMode must be false in a unit test run without the Shadow runtime.
 */
package com.wellatra.library.groups.plugin.callback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PluginCheckerTest {

    private final PluginChecker checker = PluginChecker.INSTANCE;

    @Test
    public void isPluginMatchesEachMarkerOnly() {
        for (String name : new String[]{"com/x/plugin/A", "com.x.plugintest2.A", "x-callcenter-1", "com/callcenter/A", "com.callcenter.A"}) {
            assertTrue(name, checker.isPlugin(name));
        }
        assertFalse(checker.isPlugin(null));
        assertFalse(checker.isPlugin(""));
        assertFalse(checker.isPlugin("com.example.plugins.Main"));
    }

    @Test
    public void isPluginModeIsFalseWithoutShadowRuntime() {
        assertFalse(checker.isPluginMode());
    }
}
