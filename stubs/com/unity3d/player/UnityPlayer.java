// A plain stand-in for the Unity player, an engine that is not rebuilt here. The game brings the
// real class; this one holds only the field that the plug-ins read, and stays out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /**
     * Stays null until a test assigns it, because this stub has no player to set it.
     */
    public static Activity currentActivity;
}
