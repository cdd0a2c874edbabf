/*
 * Turns the clothing pieces whose source is kleermaker into villager trades. is checks the
 * villager's profession, and zorgVoorAanbod adds an emerald trade for each such piece not yet
 * offered. smaragden reads the emerald count back out of the piece's price component. Pieces
 * without a price, or whose price is not in emeralds, are never sold.
 */
package nl.qualero.guhs.feature.kleding;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModVillagers;

/**
 * De kleermaker: een dorpeling met het guh-kleermakersberoep. Hij verkoopt elk stuk met bron
 * {@code "kleermaker"} waarvan de prijs in smaragden staat.
 */
public final class KledingKleermaker {

    public static final String BRON = "kleermaker";
    /**
     * A piece is sold only when its price uses exactly this translation key with an Integer as the
     * first argument.
     */
    static final String SMARAGDEN = "gui.guhs.kleding.prijs.munt.smaragden";

    private KledingKleermaker() {}

    /** Is deze dorpeling een kleermaker? */
    public static boolean is(Villager villager) {
        return villager.getVillagerData().profession().is(ModVillagers.GUH_KLEERMAKER.getKey());
    }

    /** Zet elk te koop staand stuk in het aanbod dat er nog niet in staat. */
    public static void zorgVoorAanbod(Villager kleermaker) {
        MerchantOffers aanbod = kleermaker.getOffers();
        for (GuhClothes c : KledingBronnen.van(BRON)) {
            int prijs = smaragden(KledingBronnen.prijs(c));
            // A count of zero or less also covers a missing price or a non-emerald price, since
            // smaragden returns 0 for both.
            if (prijs <= 0) continue;
            Item item = ModItems.clothingItem(c);
            // A piece counts as offered when any existing offer has that item as its result, so
            // repeated calls never add duplicate trades.
            boolean al = aanbod.stream().anyMatch(o -> o.getResult().is(item));
            // Each new trade has 12 uses, gives 5 experience and uses a 0.05 price multiplier; for
            // example a prijs of 6 makes the trade cost six emeralds.
            if (!al) aanbod.add(new MerchantOffer(new ItemCost(Items.EMERALD, prijs), new ItemStack(item), 12, 5, 0.05F));
        }
    }

    /** Het aantal smaragden van een prijs, of 0 als de prijs geen smaragden is. */
    private static int smaragden(Component prijs) {
        if (prijs != null && prijs.getContents() instanceof TranslatableContents t && t.getKey().equals(SMARAGDEN)
                && t.getArgs().length > 0 && t.getArgs()[0] instanceof Integer n) {
            return n;
        }
        return 0;
    }
}
