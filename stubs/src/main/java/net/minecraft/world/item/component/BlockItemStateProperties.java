// Stand-in for Minecraft's BlockItemStateProperties: only the members that the mod calls.
package net.minecraft.world.item.component;

/** Block state values that an item puts on the block it places, by property name. */
public record BlockItemStateProperties(java.util.Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(java.util.Map.of());

    /** The value of this property, or null when the item sets none (or one the property can't read). */
    public <T extends Comparable<T>> T get(net.minecraft.world.level.block.state.properties.Property<T> property) {
        String value = properties.get(property.getName());
        return value == null ? null : property.getValue(value).orElse(null);
    }
}
