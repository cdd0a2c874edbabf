// Stand-in for Minecraft's BlockEntityRenderDispatcher: only the members that the mod calls.
package net.minecraft.client.renderer.blockentity;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Turns block entities into render states by their registered renderers; the console host draws nothing. */
public class BlockEntityRenderDispatcher {
    /** The block entity's render state for this frame, or null when no renderer is registered for its type. */
    @Nullable
    public BlockEntityRenderState tryExtractRenderState(BlockEntity blockEntity, float partialTick,
            @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        if (!EntityRenderersEvent.RegisterRenderers.BLOCK_ENTITY_RENDERERS.containsKey(blockEntity.getType())) return null;
        // A base state is made here, not the registered renderer's own, and the renderer's
        // extractRenderState is never called.
        BlockEntityRenderState state = new BlockEntityRenderState();
        state.blockPos = blockEntity.getBlockPos();
        state.breakProgress = breakProgress;
        return state;
    }

    /** Hands a render state over to be drawn; the console host draws nothing. */
    public void submit(BlockEntityRenderState state, com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.SubmitNodeCollector collector,
            net.minecraft.client.renderer.state.level.CameraRenderState camera) {
    }
}
