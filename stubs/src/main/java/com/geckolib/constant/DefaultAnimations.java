// Stand-in for GeckoLib's DefaultAnimations: only the members that the mod calls.
package com.geckolib.constant;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;


public class DefaultAnimations {
    /** Turns the named head bone to where a living entity looks, relative to its body. */
    public static <R extends GeoRenderState> void hardcodedHeadRotation(RenderPassInfo<R> renderPassInfo,
            BoneSnapshots snapshots, String boneName) {
        if (!(renderPassInfo.renderState() instanceof LivingEntityRenderState s)) return;
        float deg = (float) (Math.PI / 180.0);
        snapshots.ifPresent(boneName, b -> b.setRotX(-s.xRot * deg).setRotY(-(s.yRot - s.bodyRot) * deg));
    }
}
