/*
 * Registers a renderer for the glinsteraltaar block entity that keeps no state and submits
 * nothing, so only the block model draws it in the world. createRenderState hands out a plain
 * BlockEntityRenderState, and submit leaves the collector untouched.
 */
package nl.qualero.guhs.feature.toveren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import nl.qualero.guhs.feature.toveren.GlinsteraltaarBlockEntity;

/** Renderer van het glinsteraltaar; het blokmodel tekent het altaar, deze renderer tekent niets extra. */
public class GlinsteraltaarRenderer implements BlockEntityRenderer<GlinsteraltaarBlockEntity, BlockEntityRenderState> {

    /**
     * The provider context is accepted to fit the constructor a renderer provider calls, and
     * nothing is kept from it.
     */
    public GlinsteraltaarRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public BlockEntityRenderState createRenderState() {
        return new BlockEntityRenderState();
    }

    @Override
    public void submit(final BlockEntityRenderState state, final PoseStack pose,
            final SubmitNodeCollector collector, final CameraRenderState camera) {
    }
}
