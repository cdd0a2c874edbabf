// Stand-in for GeckoLib's Animation: only the members that the mod calls.
package com.geckolib.cache.animation;

public class Animation {
}
