/*
 * Defines a placeable sleeping-spot block whose outline shape is a VoxelShape chosen per instance,
 * so one class serves a box, a cat house and similar forms. The codec rebuilds a block with the
 * same shape from its properties. lighoogte reads the top of that shape, so an animal can be
 * placed lying on it.
 */
package nl.qualero.guhs.feature.dromen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/**
 * Een slaapplek voor een guh of dier (een doos, een kattenhuisje, een mandje): een blok met een
 * eigen vorm, waarop een dier op de bovenkant van die vorm ligt.
 */
public class SlaapplekBlock extends NaarPlaatserBlock {
    /** Een doos: een lage bak. */
    public static final VoxelShape DOOS = Block.box(1, 0, 1, 15, 8, 15);
    /** Een kattenhuisje: een hokje van een blok hoog. */
    public static final VoxelShape KATTENHUISJE = Block.box(1, 0, 1, 15, 14, 15);

    private final VoxelShape vorm;
    private final MapCodec<SlaapplekBlock> codec;

    public SlaapplekBlock(BlockBehaviour.Properties properties, VoxelShape vorm) {
        super(properties);
        this.vorm = vorm;
        // The codec captures this instance's shape, so a block decoded through it gets the same
        // shape back. A single static codec could not carry a per-instance shape.
        this.codec = simpleCodec(p -> new SlaapplekBlock(p, vorm));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return vorm;
    }

    /** Hoe hoog een dier erop ligt: de bovenkant van de vorm. */
    public double lighoogte() {
        // Block.box works in sixteenths of a block, so DOOS gives 8/16 = 0.5 and KATTENHUISJE
        // gives 14/16 = 0.875. The empty check keeps the result at 0.0 for an empty shape.
        return vorm.isEmpty() ? 0.0 : vorm.max(Direction.Axis.Y);
    }
}
