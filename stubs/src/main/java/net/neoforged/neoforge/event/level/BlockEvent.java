// Stand-in for NeoForge's BlockEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** An event about a block in a level. */
public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }

    /** An entity falls on farmland and would trample it; cancelling keeps the farmland. */
    public static class FarmlandTrampleEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final double fallDistance;

        public FarmlandTrampleEvent(LevelAccessor level, BlockPos pos, BlockState state, double fallDistance, Entity entity) {
            super(level, pos, state);
            this.entity = entity;
            this.fallDistance = fallDistance;
        }

        public Entity getEntity() { return entity; }

        public double getFallDistance() { return fallDistance; }
    }

    /** An entity placed a block; cancelling takes it back. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final BlockState placedAgainst;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placed, BlockState placedAgainst, Entity entity) {
            super(level, pos, placed);
            this.entity = entity;
            this.placedAgainst = placedAgainst;
        }

        /** The place as it was before; the block placed is what stands there now. */
        public EntityPlaceEvent(net.neoforged.neoforge.common.util.BlockSnapshot snapshot, BlockState placedAgainst, Entity entity) {
            this(snapshot.getLevel(), snapshot.getPos(), snapshot.getLevel().getBlockState(snapshot.getPos()), placedAgainst, entity);
        }

        public Entity getEntity() { return entity; }

        public BlockState getPlacedBlock() { return getState(); }

        public BlockState getPlacedAgainst() { return placedAgainst; }
    }

    /** An entity placed several blocks at once (a bed, a door). */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<net.neoforged.neoforge.common.util.BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<net.neoforged.neoforge.common.util.BlockSnapshot> snapshots, BlockState placed, BlockState placedAgainst, Entity entity) {
            super(snapshots.get(0).getLevel(), snapshots.get(0).getPos(), placed, placedAgainst, entity);
            this.snapshots = snapshots;
        }

        public List<net.neoforged.neoforge.common.util.BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }

    /** A player breaks a block; cancelling keeps it. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final net.minecraft.world.entity.player.Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public net.minecraft.world.entity.player.Player getPlayer() { return player; }
    }

    /** A tool changes a block (an axe strips, a hoe tills, a shovel flattens); cancelling keeps it. */
    public static class BlockToolModificationEvent extends BlockEvent implements ICancellableEvent {
        private final net.minecraft.world.entity.player.Player player;

        public BlockToolModificationEvent(LevelAccessor level, BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player) {
            super(level, pos, state);
            this.player = player;
        }

        /** The player using the tool, or null when no player does. */
        public net.minecraft.world.entity.player.Player getPlayer() { return player; }
    }

    /** A block changed and is about to tell its neighbours on these sides. */
    public static class NeighborNotifyEvent extends BlockEvent implements ICancellableEvent {
        private final java.util.EnumSet<net.minecraft.core.Direction> notifiedSides;
        private final boolean forceRedstoneUpdate;

        public NeighborNotifyEvent(net.minecraft.world.level.Level level, BlockPos pos, BlockState state,
                java.util.EnumSet<net.minecraft.core.Direction> notifiedSides, boolean forceRedstoneUpdate) {
            super(level, pos, state);
            this.notifiedSides = notifiedSides;
            this.forceRedstoneUpdate = forceRedstoneUpdate;
        }

        public java.util.EnumSet<net.minecraft.core.Direction> getNotifiedSides() { return notifiedSides; }

        public boolean getForceRedstoneUpdate() { return forceRedstoneUpdate; }
    }
}
