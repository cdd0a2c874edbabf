// Stand-in for GeckoLib's RenderPassInfo: only the members that the mod calls.
package com.geckolib.renderer.base;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;


import javax.annotation.Nullable;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.PoseStack;


/** One render pass of an animatable: its state, pose, baked model and light. */
public class RenderPassInfo<R extends GeoRenderState> {
    private final R renderState;
    private final PoseStack poseStack;
    private final BakedGeoModel model;
    private final int packedLight;
    private final boolean willRender;
    private final List<BiConsumer<RenderPassInfo<R>, BoneSnapshots>> boneUpdaters = new ArrayList<>();

    public RenderPassInfo(R renderState, PoseStack poseStack, BakedGeoModel model, int packedLight, boolean willRender) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.model = model;
        this.packedLight = packedLight;
        this.willRender = willRender;
    }

    public R renderState() {
        return renderState;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public BakedGeoModel model() {
        return model;
    }

    public int packedLight() {
        return packedLight;
    }

    /** Whether the model itself is drawn this pass (not, for instance, when invisible). */
    public boolean willRender() {
        return willRender;
    }

    @Nullable
    public <D> D getGeckolibData(DataTicket<D> ticket) {
        return renderState.getGeckolibData(ticket);
    }

    public <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        return renderState.getOrDefaultGeckolibData(ticket, defaultValue);
    }

    /** A change to the bones for this pass, applied before the model is drawn. */
    public void addBoneUpdater(BiConsumer<RenderPassInfo<R>, BoneSnapshots> updater) {
        // This stub only stores updaters and never runs them; GeckoLib applies them to the bones
        // before drawing.
        boneUpdaters.add(updater);
    }
}
