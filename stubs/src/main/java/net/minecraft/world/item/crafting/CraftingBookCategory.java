// Stand-in for Minecraft's CraftingBookCategory: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** The tab of the recipe book a crafting recipe is filed under. */
public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    /**
     * An unknown name throws here, while Minecraft's codec reports a decode error.
     */
    public static final com.mojang.serialization.Codec<CraftingBookCategory> CODEC = com.mojang.serialization.Codec.STRING.xmap(
            s -> valueOf(s.toUpperCase(java.util.Locale.ROOT)), c -> c.name().toLowerCase(java.util.Locale.ROOT));
}
