/*
 * Pins down PluginDubboInvokeHelp.INSTANCE in both directions: calMethodParams turns a call's
 * arguments into DubboMethodParam entries, and the processParam readers turn entries of a
 * DubboMethod back into values. A dynamic proxy of Api supplies real Method objects and argument
 * arrays. Each test then reads the captured or hand-built entries, checking how missing,
 * defaulted, empty and unparseable values come out.
 */
package com.wellatra.library.groups.plugin.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellatra.library.groups.plugin.callback.entity.DubboMethod;
import com.wellatra.library.groups.plugin.callback.entity.DubboMethodParam;

import org.junit.Test;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PluginDubboInvokeHelpTest {

    /**
     * The parameter types cover a String, a declared CharSequence, a plain Object, a primitive and
     * a Serializable bean; none() takes no arguments at all.
     */
    public interface Api {
        void call(String text, CharSequence label, Object plain, int count, Item item);

        void none();
    }

    /**
     * Public fields, so the JSON text of an Item can be read back into a new Item by
     * processParamObj.
     */
    public static class Item implements Serializable {
        public String name;
        public int size;
    }

    private final PluginDubboInvokeHelp help = PluginDubboInvokeHelp.INSTANCE;
    /**
     * Set by the proxy's handler on every call; the next call overwrites it, even with null.
     */
    private DubboMethodParam[] captured;

    private Api proxy() {
        // Every Api call goes through calMethodParams with the real Method and arguments;
        // returning null suits both void methods.
        return (Api) Proxy.newProxyInstance(Api.class.getClassLoader(), new Class<?>[]{Api.class},
                (proxy, method, args) -> {
                    captured = help.calMethodParams(proxy, method, args);
                    return null;
                });
    }

    /**
     * Wraps params as a call of Api with paramCount equal to the array length, the shape the
     * readers index into.
     */
    private static DubboMethod method(DubboMethodParam... params) {
        return new DubboMethod("Api", "call", "void", params.length, params);
    }

    @Test
    public void calMethodParamsCarriesSerializableValuesAsJson() {
        Item item = new Item();
        item.name = "a";
        item.size = 2;
        // The CharSequence argument is a String at runtime, yet the test expects no value for it,
        // the same as for the plain Object.
        proxy().call("hi", "label", new Object(), 3, item);

        assertEquals(5, captured.length);
        assertEquals("java.lang.String", captured[0].getClsName());
        // A String value travels as JSON text with its quotes, while the int 3 is the plain text
        // 3.
        assertEquals("\"hi\"", captured[0].getValue());
        assertNull(captured[1].getValue());
        assertNull(captured[2].getValue());
        assertEquals("3", captured[3].getValue());
        for (DubboMethodParam param : captured) {
            assertFalse(param.getDefaultValue());
        }

        // Read back per type, the object through JSON.
        DubboMethod dubboMethod = method(captured);
        // Index 4 holds the Item's JSON; processParamObj parses it into a new Item with the same
        // name and size.
        Item back = help.processParamObj(dubboMethod, 4, Item.class);
        assertEquals("a", back.name);
        assertEquals(2, back.size);
        assertEquals("hi", help.processParamObj(dubboMethod, 0, String.class));
        assertEquals(Integer.valueOf(3), help.processParamInt(dubboMethod, 3));
        // The same text 3 is accepted by every numeric reader, coming back as int, long and double
        // alike.
        assertEquals(3, help.processParamIInt(dubboMethod, 3));
        assertEquals(3L, help.processParamJLong(dubboMethod, 3));
        assertEquals(3.0, help.processParamDDouble(dubboMethod, 3), 0);

        // A call with no arguments yields null, not an empty array.
        proxy().none();
        assertNull(captured);
    }

    @Test
    public void calMethodParamsMarksMissingArgumentsDefault() throws Exception {
        Method call = Api.class.getMethod("call", String.class, CharSequence.class, Object.class, int.class, Item.class);
        // Only the first of five arguments is given, with a null proxy; the test expects one entry
        // per declared parameter, the missing ones flagged default and without a value.
        DubboMethodParam[] params = help.calMethodParams(null, call, new Object[]{"hi"});
        assertFalse(params[0].getDefaultValue());
        for (int i = 1; i < params.length; i++) {
            assertTrue(params[i].getDefaultValue());
            assertNull(params[i].getValue());
        }
    }

    @Test
    public void nullableReadersGiveNullForMissingDefaultEmptyOrUnparseable() {
        // Four ways to have no usable int: a value flagged default (even a valid 5), empty text,
        // text that is no number, and null.
        DubboMethod dubboMethod = method(new DubboMethodParam("a", "int", "5", true),
                new DubboMethodParam("b", "int", "", false),
                new DubboMethodParam("c", "int", "abc", false),
                new DubboMethodParam("d", "int", null, false));
        for (int i = 0; i < 4; i++) {
            assertNull(help.processParamInt(dubboMethod, i));
            assertNull(help.processParamLong(dubboMethod, i));
            assertNull(help.processParamDouble(dubboMethod, i));
            assertNull(help.processParamFloat(dubboMethod, i));
            assertNull(help.processParamObj(dubboMethod, i, Item.class));
        }
        // processParamBoolean differs from the number readers: the default entry gives null, but
        // unparseable text gives false.
        assertNull(help.processParamBoolean(dubboMethod, 0));
        assertEquals(Boolean.FALSE, help.processParamBoolean(dubboMethod, 2));
        // A DubboMethod with no params also gives null rather than throwing.
        assertNull(help.processParamInt(new DubboMethod(), 0));
    }

    @Test
    public void primitiveReadersGiveFalseOrZeroForMissingAndDefault() {
        // Flagged default, so even "true" is ignored; the primitive readers fall back to false and
        // zeros, as they do for a DubboMethod with no params.
        DubboMethod defaulted = method(new DubboMethodParam("a", "int", "true", true));
        for (DubboMethod dubboMethod : new DubboMethod[]{defaulted, new DubboMethod()}) {
            assertFalse(help.processParamZBoolean(dubboMethod, 0));
            assertEquals(0.0, help.processParamDDouble(dubboMethod, 0), 0);
            assertEquals(0f, help.processParamFFloat(dubboMethod, 0), 0);
            assertEquals(0, help.processParamIInt(dubboMethod, 0));
            assertEquals(0L, help.processParamJLong(dubboMethod, 0));
        }
        // Only an entry not flagged default is actually parsed.
        assertTrue(help.processParamZBoolean(method(new DubboMethodParam("a", "boolean", "true", false)), 0));
    }
}
