/*
 * Builds the zone-9 chapter of the completion book. registreer hands Voltooiing a ZoneBoek with
 * the id, name key, title, reward and bouw, passing bouw as a method reference rather than its
 * result. bouw assembles the categories in the order they are added, from the zone's story data.
 * Most entries come from ding, which turns a yes/no check on the player into KLAAR or NIETS.
 * Entries tied to the doorn tale get the shared secret hint, and the quest, boss, treasure,
 * lookout, campfire and mount entries are made by ZoneBoeken.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;

/**
 * Zone 9 in het voltooiingsboek.
 */
final class Z9Boek {

    /**
     * The id also forms the book's name key, giving vadsrijk.voltooiing.zone.zone9.
     */
    static final String ID = "zone9";
    static final String TITEL = "vr_kenner_van_het_boek";
    static final long BELONING = 120_000L;

    private static final String VERHAAL_PREFIX = "vadsrijk.z9verhaal.";
    private static final String VOLTOOIING_PREFIX = "vadsrijk.voltooiing.";

    private Z9Boek() {
    }

    static void registreer() {
        Voltooiing.registreer(new Voltooiing.ZoneBoek(
                ID, VOLTOOIING_PREFIX + "zone." + ID, TITEL, BELONING, Z9Boek::bouw));
    }

    /**
     * The Ding gets an empty name argument, an empty fifth field and a null last field. The check
     * maps true to KLAAR and false to NIETS, so these entries have no in-between state.
     */
    private static Voltooiing.Ding ding(String id, String naam, String hint, boolean geheim,
                                        Predicate<ServerPlayer> af) {
        return new Voltooiing.Ding(id, naam, "", hint, "", geheim,
                p -> af.test(p) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, null);
    }

    static List<Voltooiing.Categorie> bouw() {
        // The area list is shared by the treasure and lookout categories.
        List<String> geb = Z9VerhaalPlekken.GEBIEDEN;
        List<Voltooiing.Categorie> l = new ArrayList<>();

        // Slotregels per sprookje; bij 't Doornguhsje alleen de geheime hint.
        List<Voltooiing.Ding> slot = new ArrayList<>();
        // There is one closing-line entry per tale, and each is secret. The doorn tale shows the
        // secret hint instead of its tale key.
        for (String s : Z9Ids.SPROOKJES) {
            slot.add(ding("z9_slot_" + s, "vadsrijk.z9verhaal.slotregel." + s,
                    s.equals("doorn") ? "vadsrijk.z9verhaal.geheim.doorn.hint" : "vadsrijk.z9verhaal.sprookje." + s,
                    true, p -> Z9Stand.slot(p, s)));
        }
        l.add(new Voltooiing.Categorie("slotregels", "vadsrijk.z9verhaal.cat.slotregels",
                "minecraft:writable_book", slot));

        // 32 strookjes, allemaal geheim.
        List<Voltooiing.Ding> strook = new ArrayList<>();
        for (int k = 1; k <= 32; k++) {
            // The loop counter is copied because the lambda needs an effectively final value.
            // Strip k checks Z9Stand.strook for the numbers 1 to 32.
            int nr = k;
            strook.add(ding("z9_strook_" + k, "vadsrijk.z9verhaal.strook." + k,
                    "vadsrijk.z9verhaal.strook.hint", true, p -> Z9Stand.strook(p, nr)));
        }
        l.add(new Voltooiing.Categorie("strookjes", "vadsrijk.z9verhaal.cat.strookjes",
                "minecraft:paper", strook));

        // Zij- en rijdierquests; die van 't Doornguhsje worden geheim met de geheime hint.
        List<Voltooiing.Ding> zij = new ArrayList<>();
        // ZIJ quests are added first, then RIJDIER quests, into one category.
        for (Quest.Soort soort : List.of(Quest.Soort.ZIJ, Quest.Soort.RIJDIER)) {
            for (Voltooiing.Ding d : ZoneBoeken.quests(9, soort)) {
                // Quests with ids starting z9_do are rebuilt with the same id, name key, argument
                // and state. They get the doorn hint, are made secret and have a null last field;
                // all other quests pass through unchanged.
                boolean haar = d.id().startsWith("z9_do");
                zij.add(haar
                        ? new Voltooiing.Ding(d.id(), d.naamKey(), d.naamArg(),
                        "vadsrijk.z9verhaal.geheim.doorn.hint", "", true, d.staat(), null)
                        : d);
            }
        }
        l.add(new Voltooiing.Categorie("zij",
                VOLTOOIING_PREFIX + "cat.zij", "minecraft:feather", zij));

        // De spellen, één per sprookje; dat van 't Doornguhsje is geheim.
        List<Voltooiing.Ding> altijd = new ArrayList<>();
        // SPELEN and SPROOKJES are read at the same index, so the i-th game belongs to the i-th
        // tale; SPROOKJES must be at least as long as SPELEN.
        for (int i = 0; i < Z9Ids.SPELEN.size(); i++) {
            String s = Z9Ids.SPELEN.get(i);
            String tale = Z9Ids.SPROOKJES.get(i);
            altijd.add(ding("z9_spel_" + s, "vadsrijk.z9verhaal.spel." + s,
                    tale.equals("doorn") ? "vadsrijk.z9verhaal.geheim.doorn.hint"
                            : "vadsrijk.z9verhaal.sprookje." + tale, tale.equals("doorn"),
                    p -> Z9Haken.spel(p).getBooleanOr(s + ":gespeeld", false)));
        }
        l.add(new Voltooiing.Categorie("altijd",
                "vadsrijk.z9verhaal.cat.altijd", "minecraft:cookie", altijd));

        l.add(new Voltooiing.Categorie("baas",
                VOLTOOIING_PREFIX + "cat.baas", "guhs:vr_kussenzwaard",
                List.of(ZoneBoeken.baas("z9_wolf",
                        "vadsrijk.z9verhaal.baas.wolf", "z9_bigguhs", false,
                        "z9_bi2_wolf", "guhs:vr_z9_baas_wolf"))));

        List<Voltooiing.Ding> geheim = new ArrayList<>();
        // The doorn entry is done once the questlog flag z9_doorn_gevonden is set.
        geheim.add(ding("z9_doorn", "vadsrijk.z9verhaal.geheim.doorn",
                "vadsrijk.z9verhaal.geheim.doorn.hint", true,
                p -> Questlog.vlag(p, "z9_doorn_gevonden")));
        geheim.add(ding("z9_ezelsoor", "vadsrijk.z9verhaal.geheim.ezelsoor",
                "vadsrijk.z9verhaal.geheim.ezelsoor.hint", true, Z9Stand::ezelsoor));
        // Each secret is done when the player's z9_geheim questlog map holds true under its id.
        // Its last field is the point from Z9VerhaalPlekken.poi.
        for (String id : Z9Vondsten.GEHEIMEN) {
            geheim.add(new Voltooiing.Ding(id, "vadsrijk.z9verhaal.geheim." + id, "",
                    VOLTOOIING_PREFIX + "hint.ergens", "", true,
                    p -> Questlog.map(p, "z9_geheim")
                            .getBooleanOr(id, false) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS,
                    Z9VerhaalPlekken.poi(id)));
        }
        l.add(new Voltooiing.Categorie("geheim",
                VOLTOOIING_PREFIX + "cat.geheim", "minecraft:chest", geheim));
        l.add(new Voltooiing.Categorie("schat",
                "vadsrijk.z9verhaal.cat.schat", "minecraft:gold_ingot",
                ZoneBoeken.geheimen("z9_schatten", Z9VerhaalPlekken.SCHAT,
                        "vadsrijk.z9verhaal.schat.naam.", geb)));

        List<Voltooiing.Ding> brief = new ArrayList<>();
        // Letters share the generic somewhere hint and are all secret; Z9Verhaal.heeftBrief
        // decides whether each is done.
        for (String id : Z9Ids.BRIEVEN) {
            brief.add(ding("z9_brief_" + id, "vadsrijk.z9verhaal.brief.naam." + id,
                    VOLTOOIING_PREFIX + "hint.ergens", true,
                    p -> Z9Verhaal.heeftBrief(p, id)));
        }
        l.add(new Voltooiing.Categorie("brieven",
                "vadsrijk.z9verhaal.cat.brieven", "minecraft:map", brief));

        List<WereldPlekken.Uitkijk> uit = new ArrayList<>();
        for (String id : Z9VerhaalPlekken.UITKIJK_IDS) {
            uit.add(new WereldPlekken.Uitkijk(id, Z9VerhaalPlekken.poi(id)));
        }
        l.add(new Voltooiing.Categorie("uitkijk",
                VOLTOOIING_PREFIX + "cat.uitkijk", "minecraft:spyglass",
                ZoneBoeken.uitkijken(uit, geb)));

        // De vier kampvuren.
        l.add(new Voltooiing.Categorie("kampvuur",
                VOLTOOIING_PREFIX + "cat.kampvuur", "minecraft:campfire",
                List.of(ZoneBoeken.kampvuur(Z9VerhaalPlekken.KAMPVUREN.get(0), "vadsrijk.z9verhaal.kampvuur.0"),
                        ZoneBoeken.kampvuur(Z9VerhaalPlekken.KAMPVUREN.get(1), "vadsrijk.z9verhaal.kampvuur.1"),
                        ZoneBoeken.kampvuur(Z9VerhaalPlekken.KAMPVUREN.get(2), "vadsrijk.z9verhaal.kampvuur.2"),
                        ZoneBoeken.kampvuur(Z9VerhaalPlekken.KAMPVUREN.get(3), "vadsrijk.z9verhaal.kampvuur.3"))));

        // Rijdieren van zone 9.
        ZoneBoeken.dieren(l, 9, rijdieren());
        return l;
    }

    /**
     * De rijdiersoorten van zone 9: POMPOENKOETS en VOORLEESBOEK.
     */
    static RijdierSoort[] rijdieren() {
        // Enum values are filtered by name, so the result follows the enum's declaration order. A
        // name that does not exist just leaves the array shorter.
        List<RijdierSoort> l = new ArrayList<>();
        for (RijdierSoort s : RijdierSoort.values()) {
            if (List.of("POMPOENKOETS", "VOORLEESBOEK").contains(s.name())) {
                l.add(s);
            }
        }
        return l.toArray(new RijdierSoort[0]);
    }
}
