// Stand-in for GeckoLib's PerBoneRender: only the members that the mod calls.
package com.geckolib.renderer.base;

public interface PerBoneRender<T> {
}
