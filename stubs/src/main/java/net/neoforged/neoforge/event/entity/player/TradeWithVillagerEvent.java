// Stand-in for NeoForge's TradeWithVillagerEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.player;

/** A player took the result of a trade with a villager or trader. */
public class TradeWithVillagerEvent extends PlayerEvent {
    private final net.minecraft.world.item.trading.MerchantOffer offer;
    private final net.minecraft.world.entity.npc.villager.AbstractVillager villager;

    public TradeWithVillagerEvent(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.trading.MerchantOffer offer,
            net.minecraft.world.entity.npc.villager.AbstractVillager villager) {
        super(player);
        this.offer = offer;
        this.villager = villager;
    }

    public net.minecraft.world.item.trading.MerchantOffer getMerchantOffer() { return offer; }

    public net.minecraft.world.entity.npc.villager.AbstractVillager getAbstractVillager() { return villager; }
}
