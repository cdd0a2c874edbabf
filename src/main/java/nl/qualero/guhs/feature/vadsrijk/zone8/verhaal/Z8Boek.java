/*
 * Registers zone 8's completion book with Voltooiing and adds zone-8 quests, a campfire and two
 * spots to NiemandslandBoek. Until the zone gate reaches 8, open() makes each of these additions
 * yield nothing or null. bouw assembles the book's categories in a fixed order. Every entry works
 * out its state per player from Questlog maps, quest flags or the player's seen set.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.NiemandslandBoek;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

final class Z8Boek {
    static final String ID = "zone8";
    static final String TITEL = "vr_kenner_van_het_ridderrijk";
    static final long BELONING = 180000L;
    private static final String Z = "vadsrijk.z8verhaal.";

    private Z8Boek() {}

    static void registreer() {
        // bouw is passed as a method reference, so the categories are built when Voltooiing calls
        // it, not here.
        Voltooiing.registreer(new Voltooiing.ZoneBoek(ID,
                "vadsrijk.voltooiing.zone.zone8", TITEL, BELONING, Z8Boek::bouw));

        // Covers quests whose id starts with "z8_nl_". The mapping returns the entry for the quest
        // giver from Z8VerhaalPlekken.NPC, or null while the gate is closed.
        NiemandslandBoek.quests(id -> id.startsWith("z8_nl_"),
                q -> open() ? Z8VerhaalPlekken.NPC.get(q.gever()) : null);

        // The supplier re-checks on each call. It gives an empty list while the gate is closed or
        // when poi "z8_nl_vuur" returns null.
        NiemandslandBoek.bron("kampvuur", "vadsrijk.voltooiing.cat.kampvuur", "minecraft:campfire",
                () -> { BlockPos b = Z8VerhaalPlekken.poi("z8_nl_vuur"); return open() && b != null
                        ? List.of(ZoneBoeken.kampvuur(b, Z + "nl.vuur")) : List.of(); });
        NiemandslandBoek.bron("plekje", "vadsrijk.voltooiing.cat.plekje", "minecraft:oak_sign", () -> {
            List<Voltooiing.Ding> l = new ArrayList<>();
            // With the gate closed the loop runs over an empty list, so the supplier returns an
            // empty list. Otherwise it yields the two spots, each marked done once bezocht finds
            // its id.
            for (String id : open() ? List.of("z8_nl_tapijtrust", "z8_nl_schildknaap") : List.<String>of())
                l.add(new Voltooiing.Ding(id, Z + "nl." + id, "",
                        "vadsrijk.voltooiing.hint.plekje", "", false, p -> bezocht(p, id),
                        Z8WereldPlekken.plek(id)));
            return l;
        });
    }

    /** Het niemandsland van zone 8 telt pas mee zodra de zonepoort tot 8 open is. */
    private static boolean open() {
        // Example: a gate value of 7 gives false, and 8 or higher gives true.
        return ZonePoort.open() >= 8;
    }

    /**
     * A key missing from the player's "z8_posten" map counts as false and gives NIETS. The
     * no-man's-land spots and the posts category share this map.
     */
    private static Voltooiing.Staat bezocht(ServerPlayer p, String id) {
        return Questlog.map(p, "z8_posten").getBooleanOr(id, false)
                ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS;
    }

    static List<Voltooiing.Categorie> bouw() {
        final String T = "vadsrijk.voltooiing.";
        List<String> geb = Z8VerhaalPlekken.GEBIEDEN;
        List<Voltooiing.Categorie> l = new ArrayList<>();

        l.add(new Voltooiing.Categorie("hoofd", T + "cat.hoofd", "minecraft:writable_book",
                ZoneBoeken.quests(8, Quest.Soort.HOOFD)));
        // Side quests with ids starting "z8_mol" are left out here, because the mol trail is
        // counted once as a single secret below.
        l.add(new Voltooiing.Categorie("zij", T + "cat.zij", "minecraft:paper",
                ZoneBoeken.quests(8, Quest.Soort.ZIJ).stream()
                        .filter(d -> !d.id().startsWith("z8_mol")).toList()));

        // Geheimen: schatten, brieven en het mol-spoor.
        List<Voltooiing.Ding> geheim = new ArrayList<>(ZoneBoeken.geheimen("z8_schatten",
                Z8VerhaalPlekken.SCHAT, Z + "schat.naam.", geb));
        // Each letter id, say "duim", becomes entry "z8_brieven_duim", which is done when the
        // player's "z8_brieven" map holds "duim" as true.
        for (String id : List.of("hobby", "verslag", "bestelling", "duim", "bluf", "goed")) {
            geheim.add(new Voltooiing.Ding("z8_brieven_" + id, Z + "brief.naam." + id, "",
                    T + "hint.ergens", "", true, p -> Questlog.map(p, "z8_brieven")
                    .getBooleanOr(id, false) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS,
                    Z8VerhaalPlekken.BRIEF.get(id)));
        }
        // KLAAR is checked first, so finishing "z8_mol3_boven" wins even when the "z8_mol" flag is
        // also set. The flag alone gives BEZIG.
        geheim.add(new Voltooiing.Ding("z8_mol", Z + "geheim.mol", "",
                Z + "geheim.mol.hint", "", true, p -> Questlog.klaar(p, "z8_mol3_boven")
                ? Voltooiing.Staat.KLAAR : (Questlog.vlag(p, "z8_mol")
                ? Voltooiing.Staat.BEZIG : Voltooiing.Staat.NIETS), null));
        l.add(new Voltooiing.Categorie("geheim", T + "cat.geheim", "minecraft:chest", geheim));

        l.add(new Voltooiing.Categorie("knuffel", T + "cat.knuffel", "minecraft:pink_wool",
                ZoneBoeken.geheimen("z8_knuffels", Z8VerhaalPlekken.KNUFFEL,
                        Z + "knuffel.", geb)));

        // One entry per key of POSTEN, each marked done through the same "z8_posten" map as the
        // no-man's-land spots.
        l.add(new Voltooiing.Categorie("posten", Z + "cat.posten", "minecraft:oak_sign",
                Z8VerhaalPlekken.POSTEN.keySet().stream().map(id -> new Voltooiing.Ding(id,
                        Z + "post." + id, "", Z + "post.hint", "", false, p -> bezocht(p, id),
                        Z8WereldPlekken.plek(id))).toList()));

        // Bazen: reus, draak, harnas en de raid-baas.
        l.add(new Voltooiing.Categorie("baas", T + "cat.baas", "guhs:vr_kussenzwaard", List.of(
                ZoneBoeken.baas("z8_reus", Z + "baas.reus", "z8_rijk", false, "z8_s04_reus", "guhs:vr_z8_baas_reus"),
                ZoneBoeken.baas("z8_draak", Z + "baas.draak", "z8_rijk", false, "z8_s03_heimwee", "guhs:vr_z8_baas_draak"),
                ZoneBoeken.baas("z8_harnas", Z + "baas.harnas", "z8_kroonheuvel", false, "z8_hq05_ronde_tafel", "guhs:vr_z8kerker_baas_harnas"),
                new Voltooiing.Ding("baas_z8_raid", Z + "onthuld.baas", "", T + "hint.baas",
                        "vadsrijk.kern.gebied.z8_dassenland", true, Z8Boek::raid, null))));

        List<WereldPlekken.Uitkijk> uit = new ArrayList<>();
        for (String id : Z8VerhaalPlekken.UITKIJK_IDS)
            uit.add(new WereldPlekken.Uitkijk(id, Z8VerhaalPlekken.poi(id)));
        l.add(new Voltooiing.Categorie("uitkijk", T + "cat.uitkijk", "minecraft:spyglass", ZoneBoeken.uitkijken(uit, geb)));
        l.add(new Voltooiing.Categorie("kampvuur", T + "cat.kampvuur", "minecraft:campfire", ZoneBoeken.kampvuren(Z8VerhaalPlekken.KAMPVUREN, geb)));
        // ZoneBoeken.dieren gets the category list itself and the mount kinds from rijdieren,
        // rather than returning a category for l.add.
        ZoneBoeken.dieren(l, 8, rijdieren());
        l.add(new Voltooiing.Categorie("gebieden", T + "cat.gebieden", "minecraft:map", ZoneBoeken.gebieden(geb)));
        return l;
    }

    /**
     * Either signal is enough: the "z8_brie_om" flag or the seen-set key for the raid boss kill
     * gives KLAAR.
     */
    private static Voltooiing.Staat raid(ServerPlayer p) {
        return Questlog.vlag(p, "z8_brie_om")
                || Spelers.data(p).gezien.contains("baaskill:guhs:vr_z8raid_baas_brie")
                ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS;
    }

    /** De rijdiersoorten die bij zone 8 horen. */
    static RijdierSoort[] rijdieren() {
        // Keeps the enum constants whose name is one of the three. The result follows enum
        // declaration order, and any name the enum lacks is simply never matched.
        List<RijdierSoort> l = new ArrayList<>();
        for (RijdierSoort s : RijdierSoort.values())
            if (List.of("RIDDERPAARD", "REUZENZWAAN", "ZEEPKIST").contains(s.name())) l.add(s);
        return l.toArray(RijdierSoort[]::new);
    }
}
