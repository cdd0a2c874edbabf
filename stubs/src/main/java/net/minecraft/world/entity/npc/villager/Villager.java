// Stand-in for Minecraft's Villager: only the members that the mod calls.
package net.minecraft.world.entity.npc.villager;

public class Villager extends net.minecraft.world.entity.npc.villager.AbstractVillager {
    public Villager(net.minecraft.world.entity.EntityType<? extends Villager> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
    private VillagerData villagerData = new VillagerData(net.minecraft.core.Holder.direct(new VillagerType()),
            net.minecraft.core.Holder.direct(null), 1);

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData data) { this.villagerData = data; }

    private final net.minecraft.world.item.trading.MerchantOffers offers = new net.minecraft.world.item.trading.MerchantOffers();

    public net.minecraft.world.item.trading.MerchantOffers getOffers() { return offers; }

    /** Gives up the place it holds in this memory; the stand-in keeps no points of interest, so only the memory tells of it. */
    public void releasePoi(net.minecraft.world.entity.ai.memory.MemoryModuleType<net.minecraft.core.GlobalPos> type) {
    }
}
