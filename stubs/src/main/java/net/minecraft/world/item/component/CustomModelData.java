// Stand-in for Minecraft's CustomModelData: only the members that the mod calls.
package net.minecraft.world.item.component;

/** Values an item model can read: floats, flags, strings and colours. */
public record CustomModelData(java.util.List<Float> floats, java.util.List<Boolean> flags,
        java.util.List<String> strings, java.util.List<Integer> colors) {
    public static final CustomModelData EMPTY = new CustomModelData(java.util.List.of(), java.util.List.of(),
            java.util.List.of(), java.util.List.of());
}
