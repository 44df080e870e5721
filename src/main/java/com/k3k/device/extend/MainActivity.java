/*
 * Activity that, when created, stores itself as Responder's shared context and registers a Getter
 * to answer requests.
 */
package com.k3k.device.extend;

import android.app.Activity;
import android.os.Bundle;

import com.k3k.lib.responder.Responder;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Responder.init(this);
        Responder.register(new Getter());
    }
}
