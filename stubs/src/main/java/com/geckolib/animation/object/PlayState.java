// Stand-in for GeckoLib's PlayState: only the members that the mod calls.
package com.geckolib.animation.object;

public enum PlayState {
    CONTINUE, STOP;
}
