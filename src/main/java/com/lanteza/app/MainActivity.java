package com.lanteza.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Google Calendar plugin does not exist as part of Capacitor: we register it
        // before the bridge is ready so JavaScript can call it as soon as it starts.
        registerPlugin(GoogleCalendarPlugin.class);

        // super.onCreate builds the bridge, so it must come after registerPlugin.
        super.onCreate(savedInstanceState);
    }
}
