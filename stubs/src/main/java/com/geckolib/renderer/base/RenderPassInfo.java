// Stand-in for GeckoLib's RenderPassInfo: only the members that the mod calls.
package com.geckolib.renderer.base;

public class RenderPassInfo<T> {
}
