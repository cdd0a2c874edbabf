/*
 * Runs a per-player quest in which an NPC asks for VILT viltsteen plus one guhklei and one
 * vahoegiet, and hands out a mijnhuisje in return. The stand is an int kept under KEY in the
 * player's GuhQuests.saved data; stand reads it and zet writes it. On the first talk, praat moves
 * it from NIET to GEVRAAGD. Once heeftAlles holds, neem removes the items through haal, the
 * rewards are given and the stand becomes KLAAR. After that, the same items with vahoegiet in the
 * main hand buy another mijnhuisje.
 */
package nl.qualero.guhs.feature.mijnhuisje;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.onderwol.OnderWolFeature;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Quest waarin een NPC om de spullen voor een mijnhuisje vraagt: viltsteen, guhklei en vahoegiet.
 *
 * De stand staat bewaard in [GuhQuests.saved].
 */
public final class MijnHulpje {

    public static final String KEY = "guhs_mijnhuisje_hulpje";

    public static final int NIET = 0;
    public static final int GEVRAAGD = 1;
    public static final int KLAAR = 2;

    /** Aantal viltsteen dat nodig is. */
    public static final int VILT = 16;

    private MijnHulpje() {}

    public static int stand(ServerPlayer p) {
        // A player with nothing stored under KEY counts as NIET, so the quest starts at the first
        // talk.
        return GuhQuests.saved(p).getIntOr(KEY, NIET);
    }

    static void zet(ServerPlayer p, int stand) {
        GuhQuests.saved(p).putInt(KEY, stand);
    }

    /**
     * Het gesprek met de NPC, afhankelijk van de stand.
     *
     * @return true als de NPC iets zei.
     */
    public static boolean praat(GuhNpcEntity npc, ServerPlayer p) {
        // Any stored value other than NIET or GEVRAAGD falls through to the default branch, so it
        // behaves as a finished quest.
        switch (stand(p)) {
            case NIET -> {
                GuhQuests.say(p, npc, "quest.guhs.mijnhulpje.vraag");
                GuhQuests.say(p, npc, "quest.guhs.mijnhulpje.vraag.2", VILT);
                zet(p, GEVRAAGD);
                return true;
            }
            case GEVRAAGD -> {
                if (!heeftAlles(p)) {
                    // The counts shown are the current inventory totals, for example 5 of 16
                    // viltsteen, followed by the guhklei and vahoegiet counts.
                    GuhQuests.say(p, npc, "quest.guhs.mijnhulpje.nog_niet",
                            tel(p, OnderWolFeature.VILTSTEEN.get().asItem()), VILT,
                            tel(p, OnderWolFeature.GUHKLEI.get().asItem()),
                            tel(p, OnderWolFeature.VAHOEGIET.get()));
                    //  En de winkel openen.
                    npc.openShop(p);
                    return true;
                }
                // The items are taken before the rewards are given and before the stand is set to
                // KLAAR; heeftAlles has just passed, so haal finds enough of each.
                neem(p);
                //  Beloning: een mijnhuisje en een mijnlampje.
                Minigames.give(p, new ItemStack(MijnhuisjeFeature.ITEM.get()));
                Minigames.give(p, new ItemStack(ModItems.clothingItem(GuhClothes.MIJNLAMPJE)));
                zet(p, KLAAR);
                GuhQuests.say(p, npc, "quest.guhs.mijnhulpje.klaar");
                GuhQuests.say(p, npc, "quest.guhs.mijnhulpje.klaar.2");
                npc.level().playSound(null, npc, SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.6f, 1.4f);
                return true;
            }
            default -> {
                //  Met vahoegiet in de hand en alle spullen: nog een mijnhuisje.
                if (p.getMainHandItem().is(OnderWolFeature.VAHOEGIET.get()) && heeftAlles(p)) {
                    neem(p);
                    Minigames.give(p, new ItemStack(MijnhuisjeFeature.ITEM.get()));
                    GuhQuests.say(p, npc, "quest.guhs.mijnhulpje.nog_een");
                    return true;
                }
                return false;
            }
        }
    }

    /** Genoeg viltsteen, guhklei en vahoegiet bij zich. */
    public static boolean heeftAlles(ServerPlayer p) {
        // countItem sums the whole inventory, so items spread over several slots add up.
        return tel(p, OnderWolFeature.VILTSTEEN.get().asItem()) >= VILT
                && tel(p, OnderWolFeature.GUHKLEI.get().asItem()) >= 1
                && tel(p, OnderWolFeature.VAHOEGIET.get()) >= 1;
    }

    private static int tel(ServerPlayer p, Item item) {
        return p.getInventory().countItem(item);
    }

    private static void neem(ServerPlayer p) {
        haal(p.getInventory(), s -> s.is(OnderWolFeature.VILTSTEEN.get().asItem()), VILT);
        haal(p.getInventory(), s -> s.is(OnderWolFeature.GUHKLEI.get().asItem()), 1);
        haal(p.getInventory(), s -> s.is(OnderWolFeature.VAHOEGIET.get()), 1);
    }

    private static void haal(Inventory inv, Predicate<ItemStack> wat, int n) {
        // Walks the slots from the first and stops as soon as n reaches zero; if the items run
        // short, the loop simply ends with n still above zero.
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!wat.test(s)) continue;
            // Takes no more than the slot holds: with n=16 and a slot of 10, it removes 10 and
            // leaves 6 for later slots.
            int weg = Math.min(n, s.getCount());
            s.shrink(weg);
            n -= weg;
        }
        inv.setChanged();
    }
}
