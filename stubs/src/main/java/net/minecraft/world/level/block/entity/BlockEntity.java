// Stand-in for Minecraft's BlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The data of one block in a level. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean hasLevel() { return level != null; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { this.remove = true; }
    public void clearRemoved() { this.remove = false; }
    public void onLoad() { }
    public void preRemoveSideEffects(BlockPos pos, BlockState state) { }

    /** Marks the block entity as changed; the stand-in saves nothing to disk. */
    public void setChanged() { }

    protected void loadAdditional(ValueInput input) { }
    protected void saveAdditional(ValueOutput output) { }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() { return null; }

    /** NeoForge's data that stays with the block entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    /** Puts this block entity's own data components (those an item of it carries) in the builder. */
    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) { }

    /** Takes this block entity's own data components from an item or map. */
    protected void applyImplicitComponents(net.minecraft.core.component.DataComponentGetter components) { }

    /** Leaves out of the saved tag what the item components already carry. */
    public void removeComponentsFromTag(ValueOutput output) { }

    public final net.minecraft.core.component.DataComponentMap collectComponents() {
        net.minecraft.core.component.DataComponentMap.Builder b = net.minecraft.core.component.DataComponentMap.builder();
        // Only the implicit components are collected; the game also adds the data components
        // stored on the block entity itself.
        collectImplicitComponents(b);
        return b.build();
    }

    public final void applyComponentsFromItemStack(net.minecraft.world.item.ItemStack stack) {
        // Only the implicit components are taken; the game also keeps the stack's remaining
        // components on the block entity.
        applyImplicitComponents(stack);
        setChanged();
    }

    /** The saved data of this block entity, without its id and position. */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        net.minecraft.world.level.storage.TagValueOutput out =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, registries);
        // The game also writes the stored data components under "components"; here the result is
        // the same as saveCustomOnly.
        saveAdditional(out);
        return out.buildResult();
    }

    /** The saved data with its type's "id" and its position ("x", "y", "z"), as a chunk keeps it. */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(getType());
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("x", getBlockPos().getX());
        tag.putInt("y", getBlockPos().getY());
        tag.putInt("z", getBlockPos().getZ());
        return tag;
    }

    public final void loadWithComponents(ValueInput input) {
        // The "components" entry is never read; the game's load also restores the stored data
        // components from it.
        loadAdditional(input);
    }

    /** A block entity of the type named by the tag's "id", loaded from the tag; null when the type is unknown. */
    @javax.annotation.Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        BlockEntity be = type.create(pos, state);
        if (be == null) return null;
        be.loadWithComponents(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, registries, tag));
        return be;
    }
    /** Only what this block entity itself saves, without its components or id. */
    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                net.minecraft.util.ProblemReporter.DISCARDING, registries);
        saveAdditional(out);
        return out.buildResult();
    }
}
