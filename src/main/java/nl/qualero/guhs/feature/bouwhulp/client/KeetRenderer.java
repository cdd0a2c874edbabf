package nl.qualero.guhs.feature.bouwhulp.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.RenderPassInfo;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;

/**
 * De GeckoLib-renderer voor de bouwkeet. Het model wordt een blok naar de
 * achterkant verschoven, weg van de voorkant van het blok.
 */
public class KeetRenderer extends GeoBlockRenderer<BouwkeetBlockEntity, BlockEntityRenderState> {

    /** De achterkant van de keet: tegenover de voorkant van het blok. */
    private static final DataTicket<Direction> ACHTER =
            DataTicket.create("guhs_bouwkeet_achter", Direction.class);

    public KeetRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedBlockGeoModel<>(Guhs.id("bouwkeet")));
    }

    @Override
    public void addRenderData(BouwkeetBlockEntity entity, @Nullable Void relatedObject,
                              BlockEntityRenderState renderState, float partialTick) {
        // The back direction is stored in the render state so adjustRenderPose can read it without
        // the block entity.
        renderState.addGeckolibData(ACHTER, entity.voorkant().getOpposite());
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<BlockEntityRenderState> renderPassInfo) {
        // Falls back to SOUTH when no direction was stored.
        Direction achter = renderPassInfo.getOrDefaultGeckolibData(ACHTER, Direction.SOUTH);
        // Schuif het model een blok naar achteren.
        renderPassInfo.poseStack().translate(achter.getStepX(), 0, achter.getStepZ());
        super.adjustRenderPose(renderPassInfo);
    }

    @Override
    public AABB getRenderBoundingBox(BouwkeetBlockEntity entity) {
        // Ruim genoeg voor het hele model: drie blokken opzij, vijf omhoog.
        BlockPos pos = entity.getBlockPos();
        // One block grown 3 each way sideways and 5 upward gives a box 7 wide, 7 deep and 6 high,
        // which still holds the model after its one-block shift.
        return new AABB(pos).inflate(3, 0, 3).expandTowards(0, 5, 0);
    }
}
