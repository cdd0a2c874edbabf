package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * De beloningsmotor van quests − xp en munten, een WAPEN, een stuk uit de lootpool van de
 * questzone en losse beloningsitems, volgens [Quest.Beloning].
 */
public final class Beloningen {
    /**
     * xpFactor repeats these values as literals, so a change here alone does not change the
     * factor. HOOFD_XP_LAAT matches zones 3 and 6.
     */
    public static final double HOOFD_XP_ZONE2 = 0.75;
    public static final double HOOFD_XP_LAAT = 0.5;
    public static final double HOOFD_XP_ZONE4 = 1.1;
    public static final double HOOFD_XP_ZONE5 = 0.65;
    public static final double HOOFD_XP_ZONE7 = 1.35;
    public static final double HOOFD_XP_ZONE8 = 1.35;

    private Beloningen() {}

    /**
     * First payout: nothing has been paid yet.
     */
    static void geef(ServerPlayer p, Quest q) {
        geef(p, q, 0L, 0L, false);
    }

    /**
     * Geef de beloning, minus wat al uitgekeerd is: xp en munten alleen voor het deel dat
     * nog openstaat, en het lootstuk alleen als dat nog niet gegeven is.
     */
    static void geef(ServerPlayer p, Quest q, long alXp, long alMunten, boolean alLoot) {
        Quest.Beloning b = q.beloning();
        double f = Beloningen.xpFactor(q);
        // Clamped so an earlier payout larger than the reward gives 0, not a negative amount.
        // Example: xp 500 with alXp 200 leaves 300.
        long xp = Math.max(0, b.xp() - alXp);   // al-betaald?
        long munten = Math.max(0, b.munten() - alMunten);
        // The remainder is scaled, rounded and kept at least 1. Example: 300 xp on a zone 7 main
        // quest gives 405.
        if (xp > 0) Spelers.geefXpDoel(p, Math.max(1, Math.round(xp * f)), q.hoofd() ? "hoofdquest" : "quest", remLevel(q));
        List<ItemStack> buit = new ArrayList<>();
        // The weapon is rolled at the player's level (minimum 1) as ONGEWOON. If the registry has
        // no WAPEN type, no weapon is added.
        if (b.wapen()) {   // het wapen voor de klasse van de speler
            BasisType t = wapenVoor(p);
            if (t != null) buit.add(Rollen.stack(Rollen.rol(t, Math.max(1, Spelers.level(p)),
                Zeldzaamheid.ONGEWOON, p.getRandom())));
        }
        if (!b.loot().isEmpty() && !alLoot) {   // lootstuk − alleen als het nog niet gegeven is
            BasisType t = stukVoor(p, ZoneBoeken.zoneVan(q.id()));
            if (t != null) buit.add(Rollen.stack(Rollen.rol(t, Math.max(1, Spelers.level(p)),
                Zeldzaamheid.van(b.loot()), p.getRandom())));
        }
        // The horizontal look is scaled by 1.5 with y zeroed, then lifted by 1. Looking along +x
        // drops 1.5 ahead and 1 up. Looking straight down drops just above the player.
        if (!buit.isEmpty() || munten > 0) {
            // buit en munten vallen vlak voor de speler neer
            LootBundel.laatVallen(p,
                p.position().add(p.getLookAngle().multiply(1.5, 0, 1.5)).add(0, 1, 0),
                new LootTabel.Resultaat(buit, munten), 1);
            // The tip only shows when there are items; coins alone give no tip.
            if (!buit.isEmpty()) Tips.toon(p, "vadsrijk.npc.tip.loot");
        }
        // losse beloningsitems gaan via de questlog naar de speler
        for (Quest.Beloning.Ding d : b.items())
            Questlog.geef(p, new ItemStack(Questlog.item(d.item()), d.n()));
    }

    /** De xp-factor van een hoofdquest, per zone; gewone quests krijgen 1.0. */
    public static double xpFactor(Quest q) {
        if (!q.hoofd()) return 1.0;
        // Zones not listed, including unknown ones, keep 1.0.
        int z = ZoneBoeken.zoneVan(q.id());
        return switch (z) {
            case 2 -> 0.75;
            case 4 -> 1.1;
            case 3, 6 -> 0.5;
            case 5 -> 0.65;
            case 7, 8 -> 1.35;
            default -> 1.0;
        };
    }
    /** Het rem-level voor de xp van deze quest: de top van de questzone, 0 voor klasse-quests. */
    public static int remLevel(Quest q) {
        if (q.soort() == Quest.Soort.KLASSE) return 0;
        return ZonePoort.zoneTop(ZoneBoeken.zoneVan(q.id()));
    }

    /** Het wapen voor de klasse van de speler, anders het eerste wapen uit de registry. */
    @Nullable
    static BasisType wapenVoor(ServerPlayer p) {
        // k.equals throws if the player's klasse is null.
        String k = Spelers.data(p).klasse;
        for (BasisType t : BasisTypes.alle())
            if (t.slot() == Slot.WAPEN && k.equals(t.klasse())) return t;
        // Fallback is the first WAPEN in BasisTypes.alle() order.
        for (BasisType t : BasisTypes.alle()) if (t.slot() == Slot.WAPEN) return t;
        return null;
    }

    /** Een stuk uit de lootpool van de questzone, voor de klasse van de speler. */
    @Nullable
    static BasisType stukVoor(ServerPlayer p, int zone) {
        // May return null, in which case no loot piece is added.
        return ZonePools.stuk(zone, Spelers.data(p).klasse, p.getRandom());
    }
}
