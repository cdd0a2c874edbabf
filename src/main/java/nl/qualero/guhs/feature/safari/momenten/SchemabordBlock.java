/*
 * A board block that, on a click with an empty hand, sends the clicking player a system message
 * with Momenten.schema for the block's level.
 */
package nl.qualero.guhs.feature.safari.momenten;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** Het schemabord bij de ritten: wie erop klikt, leest het programma van vandaag. */
public class SchemabordBlock extends NaarPlaatserBlock {
    public static final MapCodec<SchemabordBlock> CODEC = simpleCodec(SchemabordBlock::new);

    public SchemabordBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // Returns the shared CODEC, which builds the block from its properties alone.
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only a server-side player passes the instanceof, so the message is sent once from the
        // server. On the client nothing is sent.
        if (player instanceof ServerPlayer p) p.sendSystemMessage(Momenten.schema(level));
        // Both sides return SUCCESS, so the click counts as handled even though nothing happens on
        // the client.
        return InteractionResult.SUCCESS;
    }
}
