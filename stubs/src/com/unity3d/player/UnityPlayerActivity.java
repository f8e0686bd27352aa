// Stand-in for the Unity engine's launcher activity (Unity is not served here): the game's
// activity that hosts this SDK, with nothing of the engine in it.
package com.unity3d.player;

import androidx.appcompat.app.AppCompatActivity;

public class UnityPlayerActivity extends AppCompatActivity {
}
