// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): only the field that
// the project reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
