/*
 * Builds the paradise zone's completion book and registers it with Voltooiing. registreer hides
 * the book until PpGebied.gevonden holds for the player, then registers a zone book with bouw as
 * its builder. bouw assembles the categories in a fixed order: quests, album creatures, spots,
 * picnic cloths, secrets, activities, pets and the mount. Each item is a lambda that reads the
 * player's progress from Questlog, the album bridge, campfire state or PpHaken. The creature and
 * pet categories appear only when their lists are non-empty.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;

/**
 * Het voltooiingsboek van het paradijs: quests, vriendjes, plekjes, kleedjes, geheimen, activiteiten,
 * huisdieren en het rijdier.
 */
public final class PpBoek {
    /**
     * Used both as the key in VERBORGEN and as the book id; it also forms the zone title key
     * "vadsrijk.voltooiing.zone.zone_piep".
     */
    public static final String ID = "zone_piep";
    public static final String TITEL = "vr_vriend_van_het_paradijs";
    static final long BELONING = 25_000;
    /**
     * T prefixes the shared completion keys and Z the paradise-specific ones.
     */
    private static final String T = "vadsrijk.voltooiing.";
    private static final String Z = "vadsrijk.pp_leven.";

    private PpBoek() {}

    /** De activiteiten, elk met de gebeurtenissen die tellen als gedaan. */
    static final Map<String, String[]> ACTIVITEITEN = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps this insertion order for the activity items; the whole event
        // array is passed to PpHaken.meldGedaan.
        ACTIVITEITEN.put("koortje", new String[] {"koortje_klaar"});
        ACTIVITEITEN.put("plukken", new String[] {"geplukt", "bloemen"});
        ACTIVITEITEN.put("vissen", new String[] {"gevist"});
        ACTIVITEITEN.put("honing", new String[] {"honing"});
        ACTIVITEITEN.put("fruit", new String[] {"fruit"});
    }

    static void registreer() {
        // Het boek blijft verborgen tot de speler het paradijs gevonden heeft.
        Voltooiing.VERBORGEN.put(ID, (Predicate<ServerPlayer>) PpGebied::gevonden);
        Voltooiing.registreer(new Voltooiing.ZoneBoek(ID,
            T + "zone." + ID, TITEL, BELONING, PpBoek::bouw));
    }

    static List<Voltooiing.Categorie> bouw() {
        List<Voltooiing.Categorie> l = new ArrayList<>();
        // De quests van het paradijs.
        List<Voltooiing.Ding> quests = new ArrayList<>();
        // Only quests whose id ZoneBoeken.paradijs accepts end up in this book.
        for (Quest q : Quests.alle().values()) {
            if (!ZoneBoeken.paradijs(q.id())) continue;
            quests.add(new Voltooiing.Ding(q.id(), q.titelKey(), "", "vadsrijk.voltooiing.hint.quest",
                "vadsrijk.npc.naam." + q.gever(), true, p -> {
                // Status 2 maps to KLAAR and 1 to BEZIG; any other value, including 0, maps to
                // NIETS.
                int st = Questlog.status(p, q.id());
                return st == 2 ? Voltooiing.Staat.KLAAR : st == 1 ? Voltooiing.Staat.BEZIG : Voltooiing.Staat.NIETS;
            }, null));
        }
        // Unlike the creature and pet categories, this one is added even when no quest matched.
        l.add(new Voltooiing.Categorie("zij", T + "cat.zij", "minecraft:paper", quests));
        // De PP-wezens uit het album; de categorie valt weg als het album leeg is.
        List<Voltooiing.Ding> vriendjes = PpAlbumBrug.vriendjes();
        // PpAlbumBrug.vriendjes is empty whenever the album class cannot be read through
        // reflection, so the category then disappears.
        if (!vriendjes.isEmpty())
            l.add(new Voltooiing.Categorie("vriendjes", Z + "cat.vriendjes", "guhs:pieppiepmuisje", vriendjes));
        List<Voltooiing.Ding> plekjes = new ArrayList<>();
        PpLevenPlekken.WIJKEN.forEach((id, b) ->
            plekjes.add(plek("pp_plekjes", id, b, Z + "hint.plekje", false)));
        l.add(new Voltooiing.Categorie("plekje", T + "cat.plekje", "minecraft:oak_sign", plekjes));
        // De picknickkleden gebruiken de staat van het kampvuur op die plek.
        List<Voltooiing.Ding> kleedjes = new ArrayList<>();
        // The id, name key and state come from ZoneBoeken.kampvuur for that position, not from a
        // Questlog list as with plek.
        PpLevenPlekken.KLEEDJES.forEach((id, b) -> {
            var d = ZoneBoeken.kampvuur(b, Z + "plek." + id);
            kleedjes.add(new Voltooiing.Ding(d.id(), d.naamKey(), "", Z + "hint.kleedje", "", false,
                d.staat(), b));
        });
        l.add(new Voltooiing.Categorie("kampvuur", Z + "cat.kleedje", "guhs:park_picknickkleed", kleedjes));
        List<Voltooiing.Ding> geheim = new ArrayList<>();
        // Secrets get a hint key per id and are marked hidden, unlike the spots above.
        PpLevenPlekken.GEHEIMEN.forEach((id, b) ->
            geheim.add(plek("pp_geheimen", id, b, Z + "hint." + id, true)));
        l.add(new Voltooiing.Categorie("geheim", T + "cat.geheim", "minecraft:chest", geheim));
        // Het dagelijks vermaak.
        List<Voltooiing.Ding> doen = new ArrayList<>();
        // Item ids get the prefix "doen_", e.g. "doen_vissen".
        ACTIVITEITEN.forEach((id, events) -> doen.add(new Voltooiing.Ding(
            "doen_" + id, Z + "doen." + id, "", Z + "doen." + id + ".hint", "", false,
            p -> PpHaken.meldGedaan(p, events)
                ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, null)));
        l.add(new Voltooiing.Categorie("doen", Z + "cat.doen", "minecraft:note_block", doen));
        List<Voltooiing.Ding> dieren = ZoneBoeken.paradijsHuisdieren();
        if (!dieren.isEmpty())
            l.add(new Voltooiing.Categorie("huisdier", T + "cat.huisdier", "minecraft:lead", dieren, true));
        // The mount is looked up by constant name; if no PLUISEENHOORN exists, the category is
        // left out.
        for (var s : RijdierSoort.values())
            if (s.name().equals("PLUISEENHOORN"))
                l.add(new Voltooiing.Categorie("rijdier", T + "cat.rijdier", "minecraft:saddle",
                    ZoneBoeken.rijdieren(s), true));
        return l;
    }

    /** Een plek als ding: klaar zodra de vlag in de Questlog-lijst staat. */
    private static Voltooiing.Ding plek(String lijst, String id, BlockPos b, String hint, boolean geheim) {
        // The item id is the list name, an underscore and the spot id, e.g. "pp_plekjes_" plus id;
        // a missing flag reads as false, so the item stays NIETS.
        return new Voltooiing.Ding(lijst + "_" + id, Z + "plek." + id, "", hint, "", geheim,
            p -> Questlog.map(p, lijst).getBooleanOr(id, false)
                ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, b);
    }

}
