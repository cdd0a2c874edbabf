/*
 * Kraamguh is an NPC role that sells food and park building pieces for vads: talking to it greets
 * the player with a random line, grants an advancement, then opens the shop. The shop's list comes
 * from offers, where each trade is built by the offer helper. The price is one to three vads, and
 * the result is an item stack.
 */
package nl.qualero.guhs.feature.park.plek;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.park.ParkFeature;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * De <b>Kraamguh</b>: een kraampje dat eten en parkbouwsels verkoopt voor vads.
 */
public final class Kraamguh implements NpcRole {

    /**
     * Shared role instance; the private constructor keeps code outside this class from making
     * others.
     */
    public static final NpcRole ROL = new Kraamguh();

    /** Aantal begroetingen. */
    public static final int GROETEN = 4;

    private Kraamguh() {}

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer player) {
        // Groeten en meteen de winkel openen.
        GuhQuests.say(player, npc, "quest.guhs.parkplek.kraam.hallo." + player.getRandom().nextInt(GROETEN));
        GuhAdvancements.grant(player, "parkplek_kraampje");
        npc.openShop(player);
    }

    @Override
    public MerchantOffers offers(GuhNpcEntity npc) {
        // A fresh list is built on every call, and the order of adds is the order of trades in the
        // shop.
        MerchantOffers offers = new MerchantOffers();
        // — Eten.
        offers.add(offer(1, ModItems.KAAS_KNABBELS.get(), 12));
        offers.add(offer(1, Items.COOKIE, 6));
        offers.add(offer(1, Items.APPLE, 4));
        offers.add(offer(1, Items.SWEET_BERRIES, 8));
        offers.add(offer(2, Items.CAKE, 1));
        // — Bouwsels voor het park.
        offers.add(offer(1, PlekA.PICKNICKKLEED_ITEM.get(), 4));
        offers.add(offer(2, ParkFeature.BANKJE_ITEM.get(), 2));
        offers.add(offer(3, PlekA.GLIJBAAN_ITEM.get(), 3));
        offers.add(offer(3, PlekA.SCHOMMEL_ITEM.get(), 1));
        offers.add(offer(3, PlekA.WIP_ITEM.get(), 1));
        return offers;
    }

    /** Ruil voor vads: onbeperkt te gebruiken, zonder ervaring. */
    private static MerchantOffer offer(int vads, net.minecraft.world.item.Item item, int count) {
        // With maximum uses set to Integer.MAX_VALUE the trade practically never runs out, and a
        // zero price multiplier keeps the cost fixed at the given vads.
        return new MerchantOffer(
                new ItemCost(ModItems.VAHOEGE_VADS.get(), vads),
                new ItemStack(item, count),
                Integer.MAX_VALUE,
                0,
                0.0F);
    }
}
