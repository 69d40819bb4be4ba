package com.weltania.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.weltania.android.core.CustomerServiceData;
import com.weltania.android.core.SdkManager;
import com.weltania.android.core.Session;
import com.weltania.android.ui.BRUICustomerServiceFloating;

/**
 * A host app's activity: starts the SDK with the session of its own sign-in, shows both balls
 * while it is on screen and hides them when it pauses.
 */
public class ExampleActivity extends Activity {
    public static final String CONTACT = "Customer service: help@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create. SdkManager unregisters before registering, so lifecycle callbacks
        // never double up.
        SdkManager.getInstance().init(this, new Session(new CustomerServiceData(CONTACT)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown on every resume, after onCreate has set the context and page.
        SdkManager.getInstance().showFloating(true);
        BRUICustomerServiceFloating.getInstance().updateVisibility(true);
    }

    @Override
    protected void onPause() {
        // Hiding both balls on pause is what lets each test leave them hidden.
        SdkManager.getInstance().showFloating(false);
        BRUICustomerServiceFloating.getInstance().updateVisibility(false);
        super.onPause();
    }
}
