/*
 * A minimal game Activity that starts the SDK in onCreate with a game id, then reports a
 * "level_start" event whose data is passed as a JSON string.
 */
package com.mivaria.operate.example;

import android.app.Activity;
import android.os.Bundle;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.report.EventReport;

/**
 * What a game writes: it starts the SDK from its Activity and reports an event.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs after super.onCreate and before any report, so the event is sent with the SDK
        // already started.
        TheeOperate.init(this, new TheeOptions("demo-game", false));
        EventReport.report("level_start", "{\"level\":1}");
    }
}
