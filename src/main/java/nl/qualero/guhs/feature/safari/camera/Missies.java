/*
 * Picks three photo missions for each day and checks a photo against them. `van` seeds a `Random`
 * from the day number, so every call for the same day returns the same missions, provided the
 * park's zone and species lists are unchanged. `Fotograaf.klik` gets today's list from `van(dag)`
 * and calls `klopt` on each photo. It pays `MUNTEN` for each matching mission at most once per
 * day, keyed on the mission's index. `tekst` builds the translated line that shows the mission to
 * the player.
 */
package nl.qualero.guhs.feature.safari.camera;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;

/** Dagelijkse foto-missies. */
public final class Missies {
    /**
     * Ten kinds; `van` removes each drawn kind from its pool, so no day repeats a kind.
     */
    public enum Soort {
        SLAPEND_3, BABY, TWEE_SOORTEN, FAMILIE, ETEND, WATER, VERSTOPPER, ZONE, DIER_2, DRIE_STER
    }

    /**
     * `van` always fills `dier` and `zone`, but only `DIER_2` reads `dier` and only `ZONE` reads
     * `zone`.
     */
    public record Missie(Soort soort, String dier, String zone) {
        public boolean klopt(Foto f) {
            return switch (soort) {
                case SLAPEND_3 -> f.slaapt() && f.sterren() == 3;
                case BABY -> f.baby();
                case TWEE_SOORTEN -> f.soorten() >= 2;
                case FAMILIE -> f.zelfde() >= 3;
                // Written this way round so a null `actie` simply fails the check.
                case ETEND -> "eet".equals(f.actie());
                case WATER -> f.water();
                case VERSTOPPER -> { var s = ParkData.get().soort(f.soort());
                    yield s != null && s.heeft("verstopper"); }
                case ZONE -> zone.equals(f.zone());
                case DIER_2 -> dier.equals(f.soort()) && f.sterren() >= 2;
                case DRIE_STER -> f.sterren() == 3;
            };
        }

        public Component tekst() {
            String k = "gui.guhs.safari.missie." + soort.name().toLowerCase(Locale.ROOT);
            MutableComponent component = switch (soort) {
                case ZONE -> Component.translatable(k, Component.translatable("biome.guhs.safari_" + zone));
                case DIER_2 -> Component.translatable(k, Component.translatable("entity.guhs.safari." + dier));
                default -> Component.translatable(k);
            };
            return component;
        }
    }

    public static final int AANTAL = 3;
    public static final int MUNTEN = 40;

    /** De missies van een dag, vast bepaald door het dagnummer. */
    public static List<Missie> van(long dag) {
        // Fixed seed per day: for example, day 1 gives seed 1 * 7919 + 31 = 7950.
        var r = new Random(dag * 7919L + 31);
        var pool = new ArrayList<>(List.of(Soort.values()));
        var uit = new ArrayList<Missie>();
        // Alle zones behalve de entree.
        List<String> zones = new ArrayList<>(ParkData.get().zones);
        // `remove` takes out the first "entree" and does nothing if there is none.
        zones.remove("entree");
        // Alleen diersoorten die meetellen.
        List<String> dieren = ParkData.get().soorten.keySet().stream()
                .filter(SafariSpeler::telt).sorted().toList();
        // With 3 of 10 kinds, the loop always ends on `AANTAL`.
        while (uit.size() < AANTAL && !pool.isEmpty()) {
            Soort s = pool.remove(r.nextInt(pool.size()));
            // A zone and a species are drawn for every kind, so later draws depend on the list
            // sizes; the fixed names are used only when a list is empty.
            String zone = zones.isEmpty() ? "savanne" : zones.get(r.nextInt(zones.size()));
            String dier = dieren.isEmpty() ? "leeuw" : dieren.get(r.nextInt(dieren.size()));
            uit.add(new Missie(s, dier, zone));
        }
        return uit;
    }

    private Missies() {}
}
