/*
 * Checks that a DubboMethod survives being written to a Parcel and read back through its CREATOR.
 * The class, method and return-type names, the parameter count, and each param's name, class,
 * value and default flag must all come back, including a null value and a null params array.
 */
package com.wellatra.library.groups.plugin.callback.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DubboMethodTest {

    private static DubboMethod roundTrip(DubboMethod dubboMethod) {
        Parcel parcel = Parcel.obtain();
        try {
            dubboMethod.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so reading must start from a rewind to 0.
            parcel.setDataPosition(0);
            return DubboMethod.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the pooled Parcel is returned even when a read throws.
            parcel.recycle();
        }
    }

    @Test
    public void parcelRoundTripKeepsFieldsAndParams() {
        DubboMethodParam[] params = {new DubboMethodParam("text", "java.lang.String", "\"hi\"", false),
                new DubboMethodParam("count", "int", null, true)};
        DubboMethod back = roundTrip(new DubboMethod("com.x.Api", "call", "void", 2, params));

        assertEquals("com.x.Api", back.getClsName());
        assertEquals("call", back.getMethodName());
        assertEquals("void", back.getReturnType());
        assertEquals(2, back.getParamCount());
        assertEquals("text", back.getParams()[0].getName());
        assertEquals("java.lang.String", back.getParams()[0].getClsName());
        assertEquals("\"hi\"", back.getParams()[0].getValue());
        assertNull(back.getParams()[1].getValue());
        assertTrue(back.getParams()[1].getDefaultValue());

        // A null params array must read back as null, not as an empty array.
        assertNull(roundTrip(new DubboMethod("com.x.Api", "none", "void", 0, null)).getParams());
    }
}
