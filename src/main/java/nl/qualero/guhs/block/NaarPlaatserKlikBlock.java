/*
 * Turns a right-click made without an item into a server-side action. useWithoutItem checks
 * whether the clicking player is a ServerPlayer, and only then passes that player and the clicked
 * position to the subclass's klik.
 */
package nl.qualero.guhs.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Een blok dat naar de plaatser kijkt en op de server iets doet als een speler erop klikt. */
public abstract class NaarPlaatserKlikBlock extends NaarPlaatserBlock {

    protected NaarPlaatserKlikBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Wat een klik van deze speler op de server doet. */
    protected abstract void klik(ServerPlayer p, BlockPos pos);

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server's player object is a ServerPlayer, so klik never runs on the client. The
        // client still returns SUCCESS, so the click counts as handled on both sides.
        if (player instanceof ServerPlayer p) {
            klik(p, pos);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }
}
