/*
 * A horizontally facing block that keeps a crank position of 0 to 3 beside its facing and passes
 * each empty-hand use on the server to KaasMaken.draai with the current state. The constructor's
 * default state needs STAND, which exists only because createBlockStateDefinition adds it to the
 * parent's properties.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.sfeer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** Het kaasmolentje van Piep Paradijs: elke klik draait de slinger een kwart-slag ({@link KaasMaken#draai}). */
public class KaasmolentjeBlok extends NaarPlaatserBlock {

    public static final MapCodec<KaasmolentjeBlok> CODEC = simpleCodec(KaasmolentjeBlok::new);

    /** De stand van de slinger, een kwart-slag per draai. */
    public static final IntegerProperty STAND = IntegerProperty.create("stand", 0, 3);

    public KaasmolentjeBlok(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties must already be in the state definition, or setValue throws; a newly
        // placed block starts facing south at position 0.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(STAND, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent registers FACING here; leaving this call out would make the FACING default
        // above throw.
        super.createBlockStateDefinition(builder);
        builder.add(STAND);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // On the client neither pattern matches, so nothing happens there, yet the same SUCCESS
        // result is returned on both sides.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            KaasMaken.draai(sp, sl, pos, state);
        }
        return InteractionResult.SUCCESS;
    }
}
