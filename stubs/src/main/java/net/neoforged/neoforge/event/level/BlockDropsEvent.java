// Stand-in for NeoForge's BlockDropsEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/** A broken block is about to drop its items and experience; the drops can be changed, cancelling drops nothing. */
public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final List<ItemEntity> drops;
    private final BlockEntity blockEntity;
    private final Entity breaker;
    private final ItemStack tool;
    /**
     * Starts at 0 in this stub, unlike NeoForge, where the constructor sets it to the experience
     * the broken block would drop.
     */
    private int droppedExperience;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, List<ItemEntity> drops,
            Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.blockEntity = blockEntity;
        this.drops = drops;
        this.breaker = breaker;
        this.tool = tool;
    }

    @Override public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }

    /** The item entities that will be added to the level; changeable. */
    public List<ItemEntity> getDrops() { return drops; }

    public BlockEntity getBlockEntity() { return blockEntity; }

    public Entity getBreaker() { return breaker; }

    public ItemStack getTool() { return tool; }

    public int getDroppedExperience() { return droppedExperience; }

    public void setDroppedExperience(int experience) { this.droppedExperience = Math.max(0, experience); }
}
