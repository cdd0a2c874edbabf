// Stand-in for Minecraft's VillagerData: only the members that the mod calls.
package net.minecraft.world.entity.npc.villager;

/** A villager's kind of village, job and job level. */
public record VillagerData(net.minecraft.core.Holder<VillagerType> type, net.minecraft.core.Holder<VillagerProfession> profession, int level) {
    public VillagerData withType(net.minecraft.core.Holder<VillagerType> type) { return new VillagerData(type, profession, level); }

    public VillagerData withProfession(net.minecraft.core.Holder<VillagerProfession> profession) { return new VillagerData(type, profession, level); }

    /**
     * No lower bound on level here; the game raises levels under 1 to 1.
     */
    public VillagerData withLevel(int level) { return new VillagerData(type, profession, level); }
}
