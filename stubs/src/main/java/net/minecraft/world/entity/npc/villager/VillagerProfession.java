// Stand-in for Minecraft's VillagerProfession: only the members that the mod calls.
package net.minecraft.world.entity.npc.villager;

/** A villager's job: its name, which work sites it takes, and its trades per level. */
public record VillagerProfession(net.minecraft.network.chat.Component name,
        java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType>> heldJobSite,
        java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType>> acquirableJobSite,
        com.google.common.collect.ImmutableSet<net.minecraft.world.item.Item> requestedItems,
        com.google.common.collect.ImmutableSet<net.minecraft.world.level.block.Block> secondaryPoi,
        net.minecraft.sounds.SoundEvent workSound,
        it.unimi.dsi.fastutil.ints.Int2ObjectMap<?> tradeSetsByLevel) {
    public static final net.minecraft.resources.ResourceKey<VillagerProfession> NONE = key("none");
    public static final net.minecraft.resources.ResourceKey<VillagerProfession> FARMER = key("farmer");
    public static final net.minecraft.resources.ResourceKey<VillagerProfession> NITWIT = key("nitwit");

    static {
        // the game's own professions that the mod names; the stand-in gives them no job sites or trades
        for (net.minecraft.resources.ResourceKey<VillagerProfession> k : java.util.List.of(NONE, FARMER, NITWIT)) {
            // Every entry gets empty sets and no work sound; the game's farmer also asks for wheat
            // and seeds and works farmland.
            net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.register(k, new VillagerProfession(
                    net.minecraft.network.chat.Component.translatable("entity.minecraft.villager." + k.identifier().getPath()),
                    h -> false, h -> false, com.google.common.collect.ImmutableSet.of(), com.google.common.collect.ImmutableSet.of(),
                    null, new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>()));
        }
    }

    private static net.minecraft.resources.ResourceKey<VillagerProfession> key(String name) {
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.VILLAGER_PROFESSION,
                net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
}
