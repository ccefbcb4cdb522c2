package com.renratia.activity;

import android.content.Intent;

/**
 * The launcher: checks the licence and the expansion file, then starts the Unity activity.
 */
public class RenraTiaLaunchActivity extends ExpansionActivity {
    private boolean started;

    @Override
    protected void onReady() {
        // onReady may be called twice (see ExpansionActivity); the game starts only once.
        if (started) {
            return;
        }
        started = true;
        startActivity(new Intent(this, RenraTiaNativeActivity.class));
        // Finishing right away keeps the launcher off the back stack behind the game.
        finish();
    }
}
