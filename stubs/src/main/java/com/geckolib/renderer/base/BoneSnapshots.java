// Stand-in for GeckoLib's BoneSnapshots: only the members that the mod calls.
package com.geckolib.renderer.base;

public class BoneSnapshots {
}
