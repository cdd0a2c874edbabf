// Stand-in for GeckoLib's CompileEntityRenderLayersEvent: only the members that the mod calls.
package com.geckolib.event.entity;

public class CompileEntityRenderLayersEvent {
}
