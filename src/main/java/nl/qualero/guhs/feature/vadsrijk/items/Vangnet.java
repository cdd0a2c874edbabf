package nl.qualero.guhs.feature.vadsrijk.items;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.SterRegels;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * De vangnetten rond de sterpogingen.
 * <p><b>Pity</b>: elke mislukte poging verhoogt de kans op de volgende, zolang
 * het erfstuk onder de ster uit {@code pity_tot_ster} zit.
 * <p><b>Knuffeltalisman</b>: eenmalig gebruik, keurt de ster-kwijt-uitslag af tot
 * een gewone mislukking. Opt-in per speler (standaard uit).
 * Niet opgeslagen: na een herstart is hij weer uit.
 */
public final class Vangnet {

    private Vangnet() {}

    // --- Pity ------------------------------------------------------------------

    /** Extra kans door opgespaarde mislukkingen; 0 vanaf de pity-grens. */
    public static double pityBonus(Uitrusting u) {
        // Negative pity counts as 0. With pity_per_mislukking 0.05, a pity of 3 adds 0.15.
        if (u.sterren() >= (int) ItemsBalans.get("pity_tot_ster")) return 0;
        return Math.max(0, u.erf().pity()) * ItemsBalans.get("pity_per_mislukking");
    }

    /** De werkelijke slagingskans van de volgende poging, mét pity. */
    public static double kans(Uitrusting u) {
        // Stars outside 0..9 give 0, so KANS is only indexed within that range; the sum is capped
        // at 1.0.
        if (u.sterren() >= 10 || u.sterren() < 0) return 0;
        return Math.min(1.0, SterRegels.KANS[u.sterren()] + pityBonus(u));
    }

    /** De uitkomst van een worp, mét pity-verschoven slagingsgrens. */
    public static SterRegels.Uitkomst uitkomst(Uitrusting u, double dSucces, double dKwijt, double dPluis) {
        // The bonus is taken off the success draw, so SterRegels itself needs no pity input.
        return SterRegels.uitkomst(u.sterren(), u.verpluisd(), dSucces - pityBonus(u), dKwijt, dPluis);
    }

    /** Eén beslissing voor de echte worp, mét talisman-vangnet. */
    public static SterRegels.Uitkomst rol(ServerPlayer p, Uitrusting u, RandomSource r) {
        // Three draws are always taken, in this order, even when an earlier one already decides
        // the outcome.
        SterRegels.Uitkomst k = uitkomst(u, r.nextDouble(), r.nextDouble(), r.nextDouble());
        // Only STER_KWIJT is softened, and only when the player has switched the talisman on and
        // carries one; each save uses up one.
        if (k == SterRegels.Uitkomst.STER_KWIJT && talismanAan(p)
                && EcoUtil.tel(p.getInventory(), ItemsRegistry.KNUFFELTALISMAN.get()) > 0) {
            EcoUtil.neem(p.getInventory(), ItemsRegistry.KNUFFELTALISMAN.get(), 1);
            p.sendSystemMessage(Component.translatable("vadsrijk.items.talisman.beschermd")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            EcoUtil.geluid(p, SoundEvents.TOTEM_USE, 0.5f, 1.6f);
            return SterRegels.Uitkomst.MISLUKT; // het erfstuk verliest geen ster
        }
        return k;
    }

    /** Werkt de pity-teller bij na de uitslag van een poging. */
    public static Uitrusting naPoging(Uitrusting na, Uitrusting voor, SterRegels.Uitkomst k) {
        if (k == SterRegels.Uitkomst.KAN_NIET) return na; // geen poging, geen pity
        if (k == SterRegels.Uitkomst.GELUKT) {
            return na.erf().pity() == 0 ? na : na.metErf(na.erf().metPity(0));
        }
        // Niet gelukt: pity één hoger, zolang de pity-grens niet bereikt is.
        if (voor.sterren() >= (int) ItemsBalans.get("pity_tot_ster")) return na;
        // Counts on from the pity before the attempt, and the limit uses the stars before it: pity
        // 2 becomes 3.
        return na.metErf(na.erf().metPity(voor.erf().pity() + 1));
    }

    // --- Talisman --------------------------------------------------------------

    private static final java.util.Map<UUID, Boolean> TALISMAN_AAN = new ConcurrentHashMap<>();

    /**
     * Players without an entry count as off.
     */
    public static boolean talismanAan(ServerPlayer p) {
        return TALISMAN_AAN.getOrDefault(p.getUUID(), false);
    }

    static void zetTalisman(ServerPlayer p, boolean aan) {
        TALISMAN_AAN.put(p.getUUID(), aan);
    }

    static void vergeet(UUID id) {
        TALISMAN_AAN.remove(id);
    }

    public static long talismanPrijs(int level) {
        // Levels below 1 count as 1. With talisman_prijs 100, level 4 costs 160 and level 0 costs
        // 115.
        return (long) ItemsBalans.get("talisman_prijs") + 15L * Math.max(1, level);
    }
}
