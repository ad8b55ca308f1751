package com.talrilin.catzybubblegooglefree.gptouchplus;

public class GpTouchGameInit {
    /**
     * Set by each Facebook entry point before it may open another activity.
     */
    private static int mActivityCallCheck = 0;

    public static void SetActivityCallCheck(int check) {
        mActivityCallCheck = check;
    }
}
