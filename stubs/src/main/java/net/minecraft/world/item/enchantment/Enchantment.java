// Stand-in for Minecraft's Enchantment: only the members that the mod calls.
package net.minecraft.world.item.enchantment;

/** An enchantment: its highest level, its anvil cost per level, and which it cannot go with. */
public record Enchantment(net.minecraft.network.chat.Component description, int maxLevel, int anvilCost,
        java.util.Set<net.minecraft.resources.ResourceKey<Enchantment>> exclusiveSet) {
    public int getMaxLevel() { return maxLevel; }

    public int getAnvilCost() { return anvilCost; }

    /** Two enchantments go together unless one names the other as exclusive. */
    public static boolean areCompatible(net.minecraft.core.Holder<Enchantment> a, net.minecraft.core.Holder<Enchantment> b) {
        if (a.equals(b)) return false;
        // A holder without a key is never exclusive here; the game's exclusive set holds holders.
        return a.unwrapKey().map(k -> !b.value().exclusiveSet().contains(k)).orElse(true)
                && b.unwrapKey().map(k -> !a.value().exclusiveSet().contains(k)).orElse(true);
    }
}
