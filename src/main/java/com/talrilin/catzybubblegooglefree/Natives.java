package com.talrilin.catzybubblegooglefree;

import com.talrilin.catzybubblegooglefree.gptouchplus.GpTouchActivity;

/**
 * The game's launcher activity; a push notification opens it too.
 */
public class Natives extends GpTouchActivity {
}
