/*
 * Provides the base block for techmachines. A click with an empty hand sends the player, on the
 * server only, every line that VadsKracht.regels builds for this position. Subclasses supply the
 * codec and the block entity.
 */
package nl.qualero.guhs.feature.techmachine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;

/** Het blok van een techmachine; een klik toont de uitlezing van de machine en zijn net. */
public abstract class TechBlock extends MachineBlock {

    protected TechBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Messages are sent only on the server and only to a server player.
        if (player instanceof ServerPlayer sp && level instanceof ServerLevel server) {
            VadsKracht.regels(server, pos).forEach(sp::sendSystemMessage);
        }
        // The result is SUCCESS on both sides, so the click counts as handled even on the client,
        // where nothing is sent.
        return InteractionResult.SUCCESS;
    }
}
