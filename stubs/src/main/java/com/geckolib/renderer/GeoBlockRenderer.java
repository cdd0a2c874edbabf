// Stand-in for GeckoLib's GeoBlockRenderer: only the members that the mod calls.
package com.geckolib.renderer;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;


/**
 * Renders a GeckoLib block entity: copies its data into the render state through the model and
 * {@link #addRenderData}. The console host draws nothing, so submitting is empty.
 */
public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable, R extends BlockEntityRenderState & GeoRenderState>
        implements GeoRenderer<T, Void, R>, BlockEntityRenderer<T, R> {
    protected final GeoModel<T> model;

    public GeoBlockRenderer(BlockEntityRendererProvider.Context context, GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R createRenderState() {
        return (R) new BlockEntityRenderState();
    }

    @Override
    public void extractRenderState(T blockEntity, R state, float partialTick, Vec3 camera,
            @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, camera, breakProgress);
        model.addAdditionalStateData(blockEntity, null, state);
        addRenderData(blockEntity, null, state, partialTick);
    }

    @Override
    public void submit(R state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /** Moves the pose to the block's facing before the model is submitted. */
    public void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
    }
}
