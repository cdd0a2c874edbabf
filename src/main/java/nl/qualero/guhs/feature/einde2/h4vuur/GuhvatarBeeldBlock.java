/*
 * A horizontally facing statue block with an extra boolean state, whose block entity stores an
 * owner profile. Placing it copies the item's profile component into that block entity. The
 * SPIEGEL state tells the renderer whether to show the owner or the viewer, and the codec rebuilds
 * the block from its properties alone.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/**
 * Het Guhvatar-beeld: een beeldje van een speler op een sokkel (getekend door de
 * {@code BeeldRenderer}). Het kijkt naar {@link #FACING}; met {@link #SPIEGEL} toont het wie
 * ernaar kijkt, anders de eigenaar uit het profiel van het geplaatste item.
 */
public class GuhvatarBeeldBlock extends NaarPlaatserBlock implements EntityBlock {
    public static final MapCodec<GuhvatarBeeldBlock> CODEC = simpleCodec(GuhvatarBeeldBlock::new);
    /** Spiegelend beeld: toont de kijker in plaats van de eigenaar. */
    public static final BooleanProperty SPIEGEL = BooleanProperty.create("spiegel");

    public GuhvatarBeeldBlock(Properties properties) {
        super(properties);
        // FACING must already be in the state definition for this call to work, which is why
        // createBlockStateDefinition calls the parent before adding SPIEGEL. New blocks face north
        // and are not mirrored.
        registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH).setValue(SPIEGEL, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(SPIEGEL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GuhvatarBeeldBlockEntity(pos, state);
    }

    /** Het profiel op het item wordt de eigenaar van het beeld. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The parent runs first, so its own placement handling happens before the owner is set.
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.getBlockEntity(pos) instanceof GuhvatarBeeldBlockEntity be) {
            // An item without a profile component gives null here, which leaves the statue without
            // an owner.
            be.zetEigenaar(stack.get(DataComponents.PROFILE));
        }
    }
}
