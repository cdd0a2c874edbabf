// Stand-in for Minecraft's BeehiveBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class BeehiveBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    /** The bees inside, as their saved entity data. */
    private final java.util.List<net.minecraft.nbt.CompoundTag> occupants = new java.util.ArrayList<>();

    public BeehiveBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    /** Takes the bee in: its data is kept and the entity leaves the level. */
    public void addOccupant(net.minecraft.world.entity.Entity bee) {
        // No limit of three bees is kept, and no sound or game event follows, unlike the game's
        // hive.
        net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                net.minecraft.util.ProblemReporter.DISCARDING, level != null ? level.registryAccess() : null);
        bee.saveWithoutId(out);
        occupants.add(out.buildResult());
        bee.discard();
        setChanged();
    }

    public int getOccupantCount() { return occupants.size(); }

    @Override
    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) {
        components.set(net.minecraft.core.component.DataComponents.BEES, new net.minecraft.world.item.component.Bees(java.util.List.copyOf(occupants)));
    }

    @Override
    protected void applyImplicitComponents(net.minecraft.core.component.DataComponentGetter components) {
        occupants.clear();
        occupants.addAll(components.getOrDefault(net.minecraft.core.component.DataComponents.BEES, net.minecraft.world.item.component.Bees.EMPTY).bees());
    }
}
