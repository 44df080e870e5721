/*
 * Robolectric runner that drives Responder like a command line: each semicolon-separated request
 * is a responder name, an integer type and optional JSON params, and each answer is printed.
 */
package com.k3k.device.extend;

import android.os.Environment;

import com.k3k.lib.responder.Responder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

// The host app's part: starts MainActivity and sends the requests given as
// -Drequests='Getter 106;Getter 112 {"udid":"abc"}', printing each answer.
@RunWith(RobolectricTestRunner.class)
public class GetterExample {
    @Test
    public void sendRequests() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupActivity(MainActivity.class);

        for (String request : System.getProperty("requests", "").split(";")) {
            // The limit of 3 keeps any spaces inside the JSON params within the third part.
            String[] parts = request.trim().split(" ", 3);
            // An unset property yields one empty entry, which has fewer than two parts and is
            // skipped.
            if (parts.length < 2) {
                continue;
            }
            String params = parts.length > 2 ? parts[2] : "";
            System.out.println(Responder.request(parts[0], Integer.parseInt(parts[1]), params));
        }
    }
}
