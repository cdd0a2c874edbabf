// Stand-in for Minecraft's Bees: only the members that the mod calls.
package net.minecraft.world.item.component;

/** The bees that a hive item carries, as their saved entity data. */
public record Bees(java.util.List<net.minecraft.nbt.CompoundTag> bees) {
    public static final Bees EMPTY = new Bees(java.util.List.of());
}
