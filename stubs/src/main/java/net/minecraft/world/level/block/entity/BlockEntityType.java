// Stand-in for Minecraft's BlockEntityType: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
        this(factory, Set.of(validBlocks));
    }

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = java.util.concurrent.ConcurrentHashMap.newKeySet();
        this.validBlocks.addAll(validBlocks);
    }

    /** The vanilla sign types: which blocks they take can grow (see BlockEntityTypeAddBlocksEvent). */
    public static final BlockEntityType<SignBlockEntity> SIGN =
            new BlockEntityType<>((pos, state) -> new SignBlockEntity(BlockEntityType.SIGN, pos, state), Set.of());
    /**
     * Neither sign type is put in the registry here, so loadStatic finds no type for a saved
     * sign's id; the game registers both, and its types start with their blocks as valid ones
     * rather than none.
     */
    public static final BlockEntityType<SignBlockEntity> HANGING_SIGN =
            new BlockEntityType<>((pos, state) -> new SignBlockEntity(BlockEntityType.HANGING_SIGN, pos, state), Set.of());

    /** The chest's own type, under the game's name, so that a saved chest loads again. */
    public static final BlockEntityType<ChestBlockEntity> CHEST = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("chest"),
            new BlockEntityType<>((pos, state) -> new ChestBlockEntity(BlockEntityType.CHEST, pos, state), Set.of()));

    /** The lectern's own type: it keeps the book that lies on it. */
    public static final BlockEntityType<LecternBlockEntity> LECTERN = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("lectern"),
            new BlockEntityType<>((pos, state) -> new LecternBlockEntity(BlockEntityType.LECTERN, pos, state), Set.of()));

    /** The hopper's own type: it keeps its five slots. */
    public static final BlockEntityType<HopperBlockEntity> HOPPER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("hopper"),
            new BlockEntityType<>((pos, state) -> new HopperBlockEntity(BlockEntityType.HOPPER, pos, state), Set.of()));

    /** The beehive's own type: it keeps the bees inside. */
    public static final BlockEntityType<BeehiveBlockEntity> BEEHIVE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("beehive"),
            new BlockEntityType<>((pos, state) -> new BeehiveBlockEntity(BlockEntityType.BEEHIVE, pos, state), Set.of()));

    /** The furnace's type: a furnace stands with a block entity, which holds nothing in the stand-in. */
    public static final BlockEntityType<BlockEntity> FURNACE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("furnace"),
            new BlockEntityType<>((pos, state) -> new BlockEntity(BlockEntityType.FURNACE, pos, state) { }, Set.of()));

    /** More vanilla types that the mod names; their blocks hold no data in the stand-in. */
    public static final BlockEntityType<BlockEntity> SKULL = new BlockEntityType<>((pos, state) -> null, Set.of());
    /**
     * These factories give null, so create makes no block entity for these types, where the game's
     * types build one; nor are they registered here.
     */
    public static final BlockEntityType<BlockEntity> BANNER = new BlockEntityType<>((pos, state) -> null, Set.of());
    public static final BlockEntityType<BlockEntity> BED = new BlockEntityType<>((pos, state) -> null, Set.of());
    public static final BlockEntityType<BlockEntity> BELL = new BlockEntityType<>((pos, state) -> null, Set.of());

    /** Adds blocks this type is valid for. */
    public void addValidBlocks(Block... blocks) {
        validBlocks.addAll(java.util.List.of(blocks));
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }

    public Set<Block> getValidBlocks() { return java.util.Collections.unmodifiableSet(validBlocks); }

    @SuppressWarnings("unchecked")
    public T getBlockEntity(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.getType() == this ? (T) be : null;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
