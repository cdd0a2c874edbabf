package nl.qualero.guhs.feature.vadsrijk.klassen.spec;

import java.util.ArrayList;
import java.util.List;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * Wat levert een vondst op ten opzichte van wat je nu draagt?
 *
 * Het oordeel komt uit één getal: de <em>genormeerde score</em>. Schade telt
 * drievoudig, de hoofdstat van je klasse dubbel, de rest enkel. Elk onderdeel
 * wordt afgewogen tegen zijn eigen schaal.
 */
public final class GearVergelijk {

    /** Een regel uit de rapportage. {@code stat} {@code null} betekent schade. */
    public record Verschil(@javax.annotation.Nullable Stat stat, double verschil) {}

    public record Uitslag(List<Verschil> regels, double score, int oordeel) {}

    /** Scoregrens waarbinnen het oordeel neutraal (0) is. */
    public static final double DREMPEL = 0.03;

    private GearVergelijk() {}

    /**
     * Wat je draagt op het slot van {@code u}, of {@code null} als er niets te
     * vergelijken valt.
     *
     * <p>{@code leeg} meldt dat er op dit slot niets zit.
     *
     * <p>Bij ringen wordt de zwakste van de twee gedragen ringen genomen.
     */
    @javax.annotation.Nullable
    public static Uitrusting gedragen(Uitrusting u, net.minecraft.world.item.ItemStack hand,
                                      java.util.function.Function<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> harnas,
                                      java.util.function.Function<Slot, Uitrusting> sieraad,
                                      @javax.annotation.Nullable String klasse, boolean[] leeg) {
        var bt = u.basisType();
        if (bt == null) return null;
        Uitrusting oud;
        Slot slot = bt.slot();
        if (slot == Slot.WAPEN) {
            oud = Rollen.van(hand);
            // Een ander soort wapen vergelijk je niet.
            if (oud == null || oud.basisType() == null
                || !java.util.Objects.equals(Spelers.wapenKlasse(oud.basisType()), Spelers.wapenKlasse(bt))) return null;
        } else if (slot.vanilla != null) {
            oud = Rollen.van(harnas.apply(slot.vanilla));
        } else if (slot == Slot.RING || slot == Slot.RING2) {
            // Vergelijk met de zwakste van de twee gedragen ringen.
            Uitrusting a = sieraad.apply(Slot.RING), b = sieraad.apply(Slot.RING2);
            // Deze ring wordt al gedragen.
            if (u.equals(a) || u.equals(b)) return null;
            // With both rings worn, a negative score means a is weaker than b, so the new ring is
            // compared against a. If either ring slot is empty, there is no comparison and the
            // empty slot is reported.
            oud = (a != null && b != null) ? (vergelijk(a, b, klasse).score() < 0 ? a : b)
                : null; // een ringslot is nog leeg
        } else {
            oud = sieraad.apply(slot);
        }
        // leeg is only ever set to true, never reset, so the caller must pass it as false.
        // Returning null for a different weapon kind or an already-worn ring leaves it untouched.
        if (oud == null) leeg[0] = true;
        return oud;
    }

    /** De hoofdstat van een klasse, die dubbel telt. */
    public static Stat hoofdstat(@javax.annotation.Nullable String klasse) {
        return "pluisjager".equals(klasse) ? Stat.BEHENDIGHEID
            : "vadsmagier".equals(klasse) ? Stat.WIJSHEID : Stat.KRACHT;
    }

    /** De schaal waartegen een verschil in deze stat wordt afgewogen; {@code null} is schade. */
    private static double ref(@javax.annotation.Nullable Stat stat) {
        // Damage is measured against 1.0, VADS against 60 and every other stat against 8.
        return stat == null ? 1.0 : (stat == Stat.VADS ? 60.0 : 8.0);
    }

    /**
     * Hoeveel beter is {@code nieuw} dan {@code oud}? Eén getal, met de regels erbij.
     * Geen {@code oud} (niets op dit slot) geeft altijd oordeel {@code +1}.
     */
    public static Uitslag vergelijk(Uitrusting nieuw, @javax.annotation.Nullable Uitrusting oud,
                                    @javax.annotation.Nullable String klasse) {
        Stats a = Rollen.stats(nieuw);
        Stats b = oud == null ? new Stats() : Rollen.stats(oud);
        // Alleen wat er werkelijk op zit — anders laat elke regel nullen zien.
        java.util.Set<Stat> alle = java.util.EnumSet.noneOf(Stat.class);
        alle.addAll(a.alles().keySet());
        alle.addAll(b.alles().keySet());

        List<Verschil> l = new ArrayList<>();
        double som = 0, gewicht = 0;

        // Bij wapens telt de klapschade mee, als regel en in de score.
        boolean wapen = nieuw.basisType() != null && nieuw.basisType().slot() == Slot.WAPEN;
        if (wapen) {
            double na = Rollen.klapSchade(nieuw), oa = oud == null ? 0 : Rollen.klapSchade(oud);
            if (Math.abs(na - oa) >= 0.5) l.add(new Verschil(null, na - oa));
            // Each term divides by the larger of the two values, but never by less than the
            // reference. Stat 10 against 6 gives 4 / 10 = 0.4, while 3 against 1 gives 2 / 8 =
            // 0.25.
            som += 3 * (na - oa) / Math.max(Math.max(Math.abs(na), Math.abs(oa)), ref(null));
            gewicht += 3;
        }

        Stat hoofd = hoofdstat(klasse);
        for (Stat s : alle) {
            double n = a.get(s), o = b.get(s), d = n - o;
            // Differences under 0.5 are left out of both the report lines and the weighting.
            if (Math.abs(d) < 0.5) continue; // kleine verschillen tellen niet mee
            l.add(new Verschil(s, d));
            double w = (s == hoofd) ? 2 : 1;
            som += w * d / Math.max(Math.max(Math.abs(n), Math.abs(o)), ref(s));
            gewicht += w;
        }
        // Het zwaarste verschil eerst, naar eigen schaal.
        l.sort((x, y) -> Double.compare(
            Math.abs(y.verschil() / ref(y.stat())), Math.abs(x.verschil() / ref(x.stat()))));
        // The score is a weighted mean of the terms. Each term lies between -2 and 2 times its
        // weight, with the extremes reached only when signs differ.
        double score = gewicht == 0 ? 0 : som / gewicht;
        // Niets op het slot: altijd aanraden.
        int oordeel = oud == null ? +1
            : score > DREMPEL ? +1 : score < -DREMPEL ? -1 : 0;
        return new Uitslag(l, score, oordeel);
    }
}
