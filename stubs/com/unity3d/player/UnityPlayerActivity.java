// Stand-in for the Unity engine's UnityPlayerActivity (the engine is not rebuilt): an Activity
// whose onCreate sets UnityPlayer.currentActivity, and no game view.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
