/*
 * Block entity renderer for the buis pieces that adds nothing on top of the block model. It
 * creates a plain render state and submits no draw nodes. The provider context is accepted only so
 * the constructor fits the renderer provider signature.
 */
package nl.qualero.guhs.feature.techbuis.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** De renderer van de richting- en filterstukken; er valt hier niets bovenop het blokmodel te tekenen. */
public class BuisStukRenderer<T extends BlockEntity> implements BlockEntityRenderer<T, BlockEntityRenderState> {

    public BuisStukRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public BlockEntityRenderState createRenderState() {
        return new BlockEntityRenderState();
    }

    @Override
    public void submit(BlockEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
