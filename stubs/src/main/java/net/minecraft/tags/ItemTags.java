// Stand-in for Minecraft's ItemTags: only the members that the mod calls.
package net.minecraft.tags;

public class ItemTags {
    public static final TagKey<net.minecraft.world.item.Item> FLOWERS = bind("flowers");
    public static final TagKey<net.minecraft.world.item.Item> LOGS = bind("logs");
    public static final TagKey<net.minecraft.world.item.Item> PLANKS = bind("planks");
    public static final TagKey<net.minecraft.world.item.Item> WOOL = bind("wool");
    public static final TagKey<net.minecraft.world.item.Item> WOOL_CARPETS = bind("wool_carpets");

    private ItemTags() {
    }

    private static TagKey<net.minecraft.world.item.Item> bind(String name) {
        return TagKey.create(net.minecraft.core.registries.Registries.ITEM, net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }

    /** A tag of the mod's own (a NeoForge extension). */
    public static TagKey<net.minecraft.world.item.Item> create(net.minecraft.resources.Identifier id) {
        return TagKey.create(net.minecraft.core.registries.Registries.ITEM, id);
    }
}
