/*
 * Serves as the trader and game host for the KEGELGUH NPC kind, to which KegelgrotFeature.register
 * binds the single INSTANCE. Talking, ticking and dialogue answers are all handed to KegelGame.
 * The trade list is rebuilt on each offers call, and every offer costs only kegelknopen.
 */
package nl.qualero.guhs.feature.mijnspellen.kegelgrot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.registry.ModItems;

/** De kegelbaas: handelaar voor kleding, bouwblokken en decoratie, tegen kegelknopen. */
final class KegelRole implements NpcRole {
    /**
     * The constructor is private, so this instance is the only one, and every KEGELGUH NPC shares
     * it.
     */
    static final KegelRole INSTANCE = new KegelRole();

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer speler) {
        KegelGame.talk(npc, speler);
    }

    @Override
    public void tick(GuhNpcEntity npc) {
        // Gets the game object for this NPC through KegelGame.of and passes the tick on to it.
        KegelGame.of(npc).tick(npc);
    }

    @Override
    public void antwoord(GuhNpcEntity npc, ServerPlayer speler, int optie) {
        KegelGame.antwoord(npc, speler, optie);
    }

    @Override
    public MerchantOffers offers(GuhNpcEntity npc) {
        // The order is fixed: headband, shirt, the five BOUWBLOKKEN stacks, pin, neon board and
        // rack, which makes ten offers in all.
        var aanbod = new MerchantOffers();
        aanbod.add(prijs(KegelgrotFeature.PRIJS_ZWEETBANDJE,
                new ItemStack(ModItems.clothingItem(GuhClothes.KEGELGROT_ZWEETBANDJE))));
        aanbod.add(prijs(KegelgrotFeature.PRIJS_SHIRTJE,
                new ItemStack(ModItems.clothingItem(GuhClothes.KEGELGROT_BOWLINGSHIRTJE))));
        // De bouwblokken: een knoop per stapel van vier.
        for (var blok : KegelgrotFeature.BOUWBLOKKEN) {
            // Costs one kegelknoop for four items, so there is one offer for each of the five
            // BOUWBLOKKEN entries.
            aanbod.add(prijs(1, new ItemStack(blok.get(), 4)));
        }
        aanbod.add(prijs(KegelgrotFeature.PRIJS_KEGELTJE,
                new ItemStack(KegelgrotFeature.KEGELTJE_ITEM.get())));
        aanbod.add(prijs(KegelgrotFeature.PRIJS_NEON,
                new ItemStack(KegelgrotFeature.NEON_KEGELBORD_ITEM.get())));
        aanbod.add(prijs(KegelgrotFeature.PRIJS_REK,
                new ItemStack(KegelgrotFeature.WOLBALREK_ITEM.get())));
        return aanbod;
    }

    /**
     * Integer.MAX_VALUE uses means the trade practically never locks, 0 gives no villager XP, and
     * a 0.0f price multiplier keeps demand and reputation from shifting the price.
     */
    private static MerchantOffer prijs(int knopen, ItemStack wat) {
        return new MerchantOffer(
                new ItemCost(KegelgrotFeature.KEGELKNOOP.get(), knopen), wat,
                Integer.MAX_VALUE, 0, 0.0f);
    }

    private KegelRole() {
    }
}
