// Stand-in for GeckoLib's RawAnimation: only the members that the mod calls.
package com.geckolib.animation;

public class RawAnimation {
}
