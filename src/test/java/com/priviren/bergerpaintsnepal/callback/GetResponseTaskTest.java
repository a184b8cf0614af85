/*
 * Runs GetResponseTask against four URLs and checks which listener callback fires, and with what
 * text.
 */
package com.priviren.bergerpaintsnepal.callback;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** How a request's outcome reaches the listener: a data body, a {"msg"} body, and transport failures. */
@RunWith(RobolectricTestRunner.class)
public class GetResponseTaskTest {
    /**
     * Returns the first outcome as kind:text, or an empty string if none arrives within 5 s (200
     * rounds of 25 ms).
     */
    private String fetch(String url) throws InterruptedException {
        final StringBuilder got = new StringBuilder();
        new GetResponseTask(new Listener() {
            @Override public void onReset() { }
            @Override public void onMessage(String message) { got.append("message:").append(message); }
            @Override public void onWarning(String message) { got.append("warning:").append(message); }
        }).execute(url);
        // Each round idles the main looper, where the task delivers its result to the listener.
        for (int i = 0; i < 200 && got.length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        return got.toString();
    }

    @Test
    public void outcomesReachTheListener() throws InterruptedException {
        // The first 17 characters cover "message:" (8) and {"data":[ (9), so only the start of the
        // body is compared.
        assertEquals("message:{\"data\":[", fetch("http://catalogue.example/api/color-type").substring(0, 17));
        assertEquals("warning:Not found", fetch("http://catalogue.example/api/unknown"));
        // A request to port 1 on localhost yields this warning text.
        assertEquals("warning:Error: Connection time out.", fetch("http://localhost:1/api/store"));
        // A URL without a scheme yields this warning text.
        assertEquals("warning:Error: URL is not correct", fetch("no-scheme/api/store"));
    }
}
