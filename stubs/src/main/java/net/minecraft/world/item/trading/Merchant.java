// Stand-in for Minecraft's Merchant: only the members that the mod calls.
package net.minecraft.world.item.trading;

/** Something that trades with a player. */
public interface Merchant {
    void setTradingPlayer(net.minecraft.world.entity.player.Player player);

    net.minecraft.world.entity.player.Player getTradingPlayer();

    MerchantOffers getOffers();

    void overrideOffers(MerchantOffers offers);

    void notifyTrade(MerchantOffer offer);

    void notifyTradeUpdated(net.minecraft.world.item.ItemStack stack);

    int getVillagerXp();

    void overrideXp(int xp);

    boolean showProgressBar();

    net.minecraft.sounds.SoundEvent getNotifyTradeSound();

    boolean isClientSide();

    boolean stillValid(net.minecraft.world.entity.player.Player player);

    /** Opens the trade screen: the stand-in lists the offers to the player instead. */
    default void openTradingScreen(net.minecraft.world.entity.player.Player player, net.minecraft.network.chat.Component name, int level) {
        setTradingPlayer(player);
        player.sendSystemMessage(name);
        int i = 1;
        for (MerchantOffer o : getOffers()) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(i++ + ". " + o.getCostA().getCount() + "x "
                    + o.getCostA().getHoverName().getString() + " -> " + o.getResult().getCount() + "x "
                    + o.getResult().getHoverName().getString()));
        }
    }
}
