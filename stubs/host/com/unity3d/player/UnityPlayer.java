/*
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt here): only the static
 * currentActivity that the SDK reads. The example and the tests set it, as Unity does.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
