/*
 * Furniture block whose shape is the union of small boxes, given in pixels for a north-facing
 * piece. The constructor turns those boxes once for each horizontal direction, and getShape looks
 * the result up by the FACING set at placement. A seat height of zero or more lets a right click
 * seat the player through GuhSeatEntity on the server.
 */
package nl.qualero.guhs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.entity.GuhSeatEntity;

/**
 * Een meubel: een vorm uit één of meer blokjes (in pixels, voor noord), die met de blik van de
 * plaatser meedraait. Met een zithoogte van 0 of meer kun je erop gaan zitten; -1 = geen zitje.
 */
public class GuhFurnitureBlock extends NaarPlaatserBlock {

    /**
     * Blocks built by this codec are a plain full cube with no seat, because the codec only
     * carries the properties.
     */
    public static final MapCodec<GuhFurnitureBlock> CODEC =
            simpleCodec(p -> new GuhFurnitureBlock(p, -1, new double[][]{{0, 0, 0, 16, 16, 16}}));

    /** Hoogte van het zitvlak boven de blokbodem (in blokken), of -1 als je er niet op zit. */
    private final double zithoogte;
    /**
     * One shape per horizontal direction, indexed by get2DDataValue (south 0, west 1, north 2,
     * east 3).
     */
    private final VoxelShape[] vormen = new VoxelShape[4];

    public GuhFurnitureBlock(BlockBehaviour.Properties props, double zithoogte, double[]... blokjes) {
        super(props);
        this.zithoogte = zithoogte;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Starts from empty, so a piece with no boxes has an empty shape.
            VoxelShape vorm = Shapes.empty();
            for (double[] b : blokjes) {
                vorm = Shapes.or(vorm, draai(b, d));
            }
            vormen[d.get2DDataValue()] = vorm;
        }
    }

    /** Draait een blokje (gegeven voor noord) naar de richting {@code d}. */
    private static VoxelShape draai(double[] b, Direction d) {
        // Example with a back plank {0, 0, 0, 16, 8, 4}: north keeps z 0..4, south gives z 12..16,
        // east gives x 12..16 and west gives x 0..4. The plank therefore always stays on the side
        // that FACING points to.
        double x1 = b[0], y1 = b[1], z1 = b[2], x2 = b[3], y2 = b[4], z2 = b[5];
        return switch (d) {
            case SOUTH -> Block.box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            case EAST -> Block.box(16 - z2, y1, x1, 16 - z1, y2, x2);
            case WEST -> Block.box(z1, y1, 16 - x2, z2, y2, 16 - x1);
            default -> Block.box(x1, y1, z1, x2, y2, z2);
        };
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return vormen[s.getValue(FACING).get2DDataValue()];
    }

    /** Kun je op dit meubel zitten? */
    public boolean isZitje() {
        return zithoogte >= 0;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A sneaking player is never seated; PASS leaves the click to the game.
        if (!isZitje() || player.isShiftKeyDown()) return InteractionResult.PASS;
        // Only the server creates the seat; the client just reports SUCCESS.
        if (!level.isClientSide()) GuhSeatEntity.zit(level, pos, zithoogte, player);
        return InteractionResult.SUCCESS;
    }
}
