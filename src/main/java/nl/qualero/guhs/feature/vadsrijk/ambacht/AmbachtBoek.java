/*
 * Builds the crafts completion book and the per-craft titles. registreer hands BOOK to Voltooiing
 * and registers a leerling and gezel title for each Ambacht. bouw, passed to ZoneBoek as a method
 * reference, assembles the categories in a fixed order: places per zone, then fish, honey and
 * recipes. Each entry carries a lambda that reads the player's AmbachtData or PlekGids state, so
 * progress is worked out per player rather than stored in the book.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;

/**
 * Het Ambachtenboek: plekken per zone, vissen, honing en recepten, plus de leerling- en gezeltitels per ambacht.
 */
public final class AmbachtBoek {

    public static final String T = "vadsrijk.ambacht.boek.";
    public static final Voltooiing.ZoneBoek BOEK = new Voltooiing.ZoneBoek(
            "zone_ambachten", T + "titel", "vr_ambachtskenner", 20000L, AmbachtBoek::bouw);

    /** Niveaus voor de leerling- en gezeltitel per ambacht. */
    public static final int LEERLING = 15;
    /**
     * Besides being the gezel level, GEZEL sets the title colour: any title whose level is at
     * least 32 is gold, lower ones yellow.
     */
    public static final int GEZEL = 32;

    private AmbachtBoek() {
    }

    static void registreer() {
        Voltooiing.registreer(BOEK);
        for (Ambacht a : Ambacht.values()) {
            // With titelId the ids come out as, for example, VISSEN with "leerling" giving
            // "vr_amb_vissen_leerling".
            titel(a, "leerling", LEERLING);
            titel(a, "gezel", GEZEL);
        }
        // Meesterschap registers after the book and the titles.
        Meesterschap.registreer();
    }

    public static String titelId(Ambacht a, String soort) {
        return "vr_amb_" + a.id + "_" + soort;
    }

    private static void titel(Ambacht a, String soort, int level) {
        String id = titelId(a, soort);
        // An id that Titels already knows is skipped, so calling registreer again adds no
        // duplicate titles.
        if (Titels.van(id) != null) return;
        // The unlock test runs per player against the current craft level; for a leerling title, a
        // level of 15 or higher qualifies.
        Titels.registreer(new Titels.Titel(id, "gui.guhs.titels.naam." + id,
                level >= GEZEL ? ChatFormatting.GOLD : ChatFormatting.YELLOW, a.icoon,
                p -> AmbachtData.level(p, a) >= level));
    }

    // ------------------------------------------------------------------ inhoud

    static List<Voltooiing.Categorie> bouw() {
        List<Voltooiing.Categorie> l = new ArrayList<>();

        // De plekken, per zone.
        for (int zone : AmbachtPlekken.zones()) {
            List<Voltooiing.Ding> d = new ArrayList<>();
            for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
                // Every group is checked against every zone, so each group appears only under the
                // zone it reports.
                if (g.zone() != zone) continue;
                String id = g.id();
                // The sixth argument is true for ids containing "druipmeer" or "ijsgrot" and for
                // groups that PiepHaken.is accepts.
                d.add(new Voltooiing.Ding(id, "vadsrijk.ambacht.groep." + id, "",
                        "vadsrijk.ambacht.boek.hint.plek", g.soort().naamKey(),
                        id.contains("druipmeer") || id.contains("ijsgrot") || PiepHaken.is(g),
                        p -> switch (PlekGids.staat(p, g)) {
                            case 1 -> Voltooiing.Staat.BEZIG;
                            case 2 -> Voltooiing.Staat.KLAAR;
                            default -> Voltooiing.Staat.NIETS;
                        }, null));
            }
            // Zones without their own case, such as 6 or 7, fall back to the string icon.
            String icoon = switch (zone) {
                case 1 -> "minecraft:iron_pickaxe";
                case 2 -> "minecraft:amethyst_shard";
                case 3 -> "minecraft:honeycomb";
                case 4 -> "minecraft:brain_coral";
                case 5 -> "minecraft:feather";
                case 8 -> "minecraft:shield";
                case 9 -> "minecraft:book";
                case 99 -> "minecraft:pink_petals";
                default -> "minecraft:string";
            };
            // Only zone 99 passes true as the last argument.
            l.add(new Voltooiing.Categorie("plekken_" + zone,
                    "vadsrijk.ambacht.boek.cat.plekken." + zone, icoon, d, zone == 99));
        }

        // Vissen.
        List<Voltooiing.Ding> vissen = new ArrayList<>();
        for (Materialen.Materiaal m : Materialen.ALLE.values()) {
            // Only materials flagged as fish enter this category.
            if (!m.vis()) continue;
            String id = m.id();
            // An empty wanneer gives the hint key "vadsrijk.ambacht.boek.hint.vis.altijd";
            // otherwise the wanneer value itself ends the key.
            vissen.add(new Voltooiing.Ding(id, m.naamKey(), "",
                    "vadsrijk.ambacht.boek.hint.vis." + (m.wanneer().isEmpty() ? "altijd" : m.wanneer()),
                    "vadsrijk.ambacht.tier." + m.tier(), m.paradijs(),
                    p -> AmbachtData.heeft(p, "vissen", id) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS,
                    null, m.paradijs()));
        }
        l.add(new Voltooiing.Categorie("vissen", "vadsrijk.ambacht.boek.cat.vissen", "minecraft:cod", vissen));

        // Honing.
        List<Voltooiing.Ding> honing = new ArrayList<>();
        for (String h : AmbachtPlekken.honingSoorten()) {
            // The material's paradijs flag is passed both as the sixth argument and as the last
            // one.
            boolean pp = Materialen.ALLE.get(h).paradijs();
            honing.add(new Voltooiing.Ding(h, "item.guhs.vr_amb_" + h, "",
                    "vadsrijk.ambacht.boek.hint.honing", "", pp,
                    p -> AmbachtData.heeft(p, "honing", h) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS,
                    null, pp));
        }
        l.add(new Voltooiing.Categorie("honing", "vadsrijk.ambacht.boek.cat.honing", "minecraft:honey_bottle", honing));

        // Recepten: klaar zodra gemaakt, bezig zodra het niveau het toelaat.
        List<Voltooiing.Ding> recepten = new ArrayList<>();
        for (Recepten.Recept r : Recepten.ALLE.values()) {
            String id = r.id();
            // Checks run in order: a recipe already made is KLAAR; a PiepHaken recipe the player
            // does not know is NIETS; otherwise reaching the recipe's level gives BEZIG. For a
            // level-10 recipe that has not been made, a player at level 12 sees BEZIG and one at
            // level 8 sees NIETS.
            recepten.add(new Voltooiing.Ding(id, r.naamKey(), "", "vadsrijk.ambacht.boek.hint.recept", r.ambacht().naamKey(),
                    PiepHaken.recept(r),
                    p -> AmbachtData.heeft(p, "gemaakt", id) ? Voltooiing.Staat.KLAAR
                            : PiepHaken.recept(r) && !PiepHaken.kent(p) ? Voltooiing.Staat.NIETS
                            : AmbachtData.level(p, r.ambacht()) >= r.level() ? Voltooiing.Staat.BEZIG
                            : Voltooiing.Staat.NIETS,
                    null, PiepHaken.recept(r)));
        }
        l.add(new Voltooiing.Categorie("recepten", "vadsrijk.ambacht.boek.cat.recepten", "minecraft:writable_book", recepten));

        return l;
    }

    private static boolean binnen(ServerPlayer p) {
        return true;
    }
}
