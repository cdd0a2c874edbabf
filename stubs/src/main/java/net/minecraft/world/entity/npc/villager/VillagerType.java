// Stand-in for Minecraft's VillagerType: only the members that the mod calls.
package net.minecraft.world.entity.npc.villager;

public class VillagerType {
    public static final net.minecraft.resources.ResourceKey<VillagerType> PLAINS = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.VILLAGER_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("plains"));

    static {
        // Only plains is registered; the game also has desert, jungle, savanna, snow, swamp and
        // taiga.
        net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE.register(PLAINS, new VillagerType());
    }
}
