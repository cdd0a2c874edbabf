// Stand-in for NeoForge's BlockCapability: only the members that the mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A capability looked up on a block: the providers registered per block entity type answer it. */
public final class BlockCapability<T, C> {
    private final Identifier name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new ConcurrentHashMap<>();
    private final Map<Block, IBlockCapabilityProvider<T, C>> blockProviders = new ConcurrentHashMap<>();

    private BlockCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public static <T, C> BlockCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    public static <T> BlockCapability<T, @Nullable Direction> createSided(Identifier name, Class<T> typeClass) {
        return new BlockCapability<>(name, typeClass, Direction.class);
    }

    public Identifier name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        // A second provider for the same block entity type replaces the first here, whereas
        // NeoForge keeps every provider and answers with the first non-null result.
        providers.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    void registerBlock(IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        // As with block entity types, a later provider for a block replaces an earlier one in this
        // stub.
        for (Block b : blocks) blockProviders.put(b, provider);
    }

    /** What the block (or else its block entity) at pos offers for this capability, or null. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockEntity blockEntity, C context) {
        BlockState state = level.getBlockState(pos);
        IBlockCapabilityProvider<T, C> bp = blockProviders.get(state.getBlock());
        if (bp != null) return bp.getCapability(level, pos, state, blockEntity, context);
        // With no block entity passed, this stub answers null, whereas NeoForge fetches the block
        // entity at pos from the level itself.
        if (blockEntity == null) return null;
        ICapabilityProvider<BlockEntity, C, T> p = providers.get(blockEntity.getType());
        // The game's own containers (chests, barrels, hoppers...) offer their slots as items.
        if (p == null && this == (Object) Capabilities.Item.BLOCK && blockEntity instanceof net.minecraft.world.Container c
                && blockEntity.getClass().getName().startsWith("net.minecraft."))
            return typeClass.cast(net.neoforged.neoforge.transfer.item.VanillaContainerWrapper.of(c));
        return p == null ? null : p.getCapability(blockEntity, context);
    }
}
