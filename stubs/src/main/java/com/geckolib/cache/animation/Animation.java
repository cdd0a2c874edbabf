// Stand-in for GeckoLib's Animation: only the members that the mod calls.
package com.geckolib.cache.animation;

/** A baked animation: its name and length in seconds. */
public record Animation(String name, double length) {
}
