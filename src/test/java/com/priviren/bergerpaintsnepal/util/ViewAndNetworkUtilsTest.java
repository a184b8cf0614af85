/*
 * Checks that isSuccessResponse accepts only a JSON object whose data field is an array. It
 * rejects a message-only object, a string data field and plain text.
 */
package com.priviren.bergerpaintsnepal.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewAndNetworkUtilsTest {
    @Test
    public void successIsAnObjectWithADataArray() {
        assertTrue(ViewAndNetworkUtilsKt.isSuccessResponse("{\"data\":[]}"));
        assertFalse(ViewAndNetworkUtilsKt.isSuccessResponse("{\"msg\":\"No colour found\"}"));
        assertFalse(ViewAndNetworkUtilsKt.isSuccessResponse("{\"data\":\"none\"}"));
        // Non-JSON input must yield false rather than throw.
        assertFalse(ViewAndNetworkUtilsKt.isSuccessResponse("Error: Something went wrong"));
    }
}
