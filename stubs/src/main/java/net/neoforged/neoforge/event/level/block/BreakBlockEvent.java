// Stand-in for NeoForge's BreakBlockEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.bus.api.ICancellableEvent;

/** A player is about to break a block; cancelling keeps it. */
public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    private final Player player;
    private final Level level;

    public BreakBlockEvent(Level level, BlockPos pos, BlockState state, Player player) {
        super(level, pos, state);
        this.level = level;
        this.player = player;
    }

    @Override
    public Level getLevel() { return level; }

    public Player getPlayer() { return player; }
}
