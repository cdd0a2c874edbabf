// Stand-in for Minecraft's ItemAttributeModifiers: only the members that the mod calls.
package net.minecraft.world.item.component;

/** The attribute modifiers an item gives when held or worn; the mod only ever sets none. */
public final class ItemAttributeModifiers {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers();

    private ItemAttributeModifiers() {
    }
}
