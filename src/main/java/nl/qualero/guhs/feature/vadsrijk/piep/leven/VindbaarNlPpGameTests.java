/*
 * Game tests for findable items in Niemandsland and Piep Paradijs, which share one map of hiding
 * places built from NlPlekken.VONDST and PpLevenPlekken.VONDST. lookEnTeksten checks resources
 * only: JSON data and language files read from the classpath against VondstLook, the item registry
 * and the quest goals, and it gathers every problem into one list so a single failure reports all
 * of them. klikkenEnVolgen drives a mock player through each counter quest, the chest and the
 * three doors, calling the NlHaken and PpHaken step methods directly to show that walking alone
 * picks nothing up while Vondsten.pak does. All player state it changes is undone in its finally
 * block.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.niemandsland.NlHaken;
import nl.qualero.guhs.feature.vadsrijk.niemandsland.NlPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor de vindbare vondsten van Niemandsland en Piep Paradijs: look, teksten, tracker en oppakken door te klikken. */
public class VindbaarNlPpGameTests {
    private static final String BATCH_NAME = "vindbaar_nlpp";

    /**
     * Returns null when the resource does not exist, which callers use as an existence check for
     * model files; a read error is turned into an IllegalStateException so the test fails.
     */
    private static JsonObject json(String pad) {
        try (InputStream in = VindbaarNlPpGameTests.class.getResourceAsStream(pad)) {
            return in == null ? null : JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * Limits checks to quests of these two zones by id prefix: "pp_" for Piep Paradijs and
     * "z7_nl_" for Niemandsland.
     */
    private static List<Quest> quests() {
        return Quests.alle().values().stream()
                .filter(q -> q.id().startsWith("pp_") || q.id().startsWith("z7_nl_")).toList();
    }

    /** Alles wat in een plekje verstopt zit: Niemandsland en Piep Paradijs, gewoon samen. */
    private static Map<String, Map<String, BlockPos>> vondsten() {
        // The LinkedHashMap keeps Niemandsland counters first and Piep Paradijs counters after
        // them in iteration order; a counter key present in both maps would keep the first
        // position but take the Piep Paradijs places.
        var m = new LinkedHashMap<String, Map<String, BlockPos>>(NlPlekken.VONDST);
        m.putAll(PpLevenPlekken.VONDST);
        return m;
    }

    /** Zet de speler net naast het plekje. */
    private static void bij(ServerPlayer p, BlockPos b) {
        // Puts the player at the centre of the block east of the spot, e.g. b=(10,64,-3) gives
        // (11.5, 64, -2.5), near enough to click but not standing on it.
        p.setPos(b.getX() + 1.5, b.getY(), b.getZ() + 0.5);
    }

    /** Elke vondst heeft een look en een quest, eigen items bestaan en hebben een model, alle teksten staan in
     *  beide talen, tips zijn niet gelijk aan het Engels en geen doeltekst spreekt nog van glinsters. */
    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void lookEnTeksten(GameTestHelper helper) {
        var nl = json("/assets/guhs/lang/nl_nl.json");
        var en = json("/assets/guhs/lang/en_us.json");
        Set<String> doelen = new HashSet<>();
        Set<String> keys = new HashSet<>();
        // Every goal string of every relevant quest, used to check that each data entry is covered
        // by some quest.
        quests().forEach(q -> q.doelen().forEach(d -> doelen.add(d.doel())));
        List<String> fout = new ArrayList<>();

        for (String f : List.of("nl", "pp")) {
            for (String doel : json("/data/guhs/vadsrijk/vondsten/" + f + ".json").keySet()) {
                var look = VondstLook.van(doel);
                // A goal without a look or without a quest is recorded and skipped, so its item
                // and text checks do not run.
                if (look == null || !doelen.contains(doel)) { fout.add("no look/quest: " + doel); continue; }
                keys.add(VondstLook.tipKey(doel));
                // An empty item string means no item is required; any other string must parse as
                // an identifier and exist in the item registry.
                if (!look.item().isEmpty() && !BuiltInRegistries.ITEM.containsKey(Identifier.parse(look.item())))
                    fout.add("no item " + look.item());
                if (look.item().startsWith("guhs:")) {                 // eigen ding = eigen model
                    // Strips the five-character "guhs:" prefix, e.g. "guhs:vr_pp_kopje" becomes
                    // "vr_pp_kopje", which then names the item definition, the model file and the
                    // translation key.
                    String id = look.item().substring(5);
                    keys.add("item.guhs." + id);
                    if (json("/assets/guhs/items/" + id + ".json") == null
                            || json("/assets/guhs/models/item/" + id + ".json") == null)
                        fout.add("no model of " + id);
                }
            }
        }
        // tellers moeten aanklikbaar zijn
        for (var e : vondsten().entrySet()) {
            String doel = "teller:" + e.getKey();
            var look = VondstLook.van(doel);
            // A counter is clickable only if it has a look with an item, Vondsten takes it over,
            // and Vondsten knows its goal string.
            if (look == null || look.item().isEmpty() || !Vondsten.neemtOver(e.getKey())
                    || !Vondsten.alle().containsKey(doel))
                fout.add("not clickable: " + doel);
            e.getValue().keySet().forEach(id -> keys.add(VondstLook.plekKey(doel, id)));
        }
        // vaste plekken: de kist, de banen, de deurtjes en de geaaide dieren
        keys.add(VondstLook.plekKey("poi:z7_nl_kist", "kist"));
        for (int i = 1; i <= 4; i++) keys.add(VondstLook.plekKey("poi:z7_nl_baan_" + i, "z7_nl_baan_" + i));
        for (int i = 1; i <= 3; i++) keys.add(VondstLook.plekKey("poi:pp_deurtje_" + i, "pp_deurtje_" + i));
        for (String s : List.of("wolkenschaapje", "pluiseenhoorntje", "bellendraakje", "glimfeetje"))
            keys.add(VondstLook.plekKey("pp:geaaid_" + s, s));
        // de hangmatten en de bel
        keys.addAll(List.of(
                VondstLook.plekKey("pp:rust_hangmat", "hangmat_1"),
                VondstLook.plekKey("pp:rust_hangmat", "hangmat_2"),
                VondstLook.plekKey("pp:bel_geplopt", "bel"),
                VondstLook.plekKey("pp:bel_geplopt", "bellendraakje")));

        // Because && binds before ||, a key fails when it is missing in either language, or when
        // it is a ".tip." key whose Dutch text equals the English.
        keys.stream().filter(k -> !nl.has(k) || !en.has(k)
                || nl.get(k).equals(en.get(k)) && k.contains(".tip.")).forEach(k -> fout.add("text " + k));
        for (Quest q : quests())
            for (int i = 0; i < q.doelen().size(); i++) {
                // Uses the Dutch text of every goal of every relevant quest to reject leftover
                // wording about glitters.
                String t = nl.get(q.doelKey(i)).getAsString();
                if (t.contains("glinsters") || t.contains("glinster)"))
                    fout.add("still glitters: " + t);
            }
        // The message starts with the number of problems and then lists them all, so one run shows
        // every missing text or model.
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout);
        helper.succeed();
    }

    /** Vondsten pak je op door te klikken, niet door erheen te lopen; de tracker wijst telkens een ontbrekende aan. */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 200)
    public static void klikkenEnVolgen(GameTestHelper helper) {
        var p = GuhMockPlayer.of(helper);
        // Starts from an empty quest log so earlier tests cannot mark places as found.
        Questlog.wisAlles(p);
        double ox = p.getX(), oy = p.getY(), oz = p.getZ();
        // The player's UUID stays in TEST_IN_RIJK only for this test; the finally block removes it
        // again.
        QuestStap.TEST_IN_RIJK.add(p.getUUID());
        try {
            for (var e : vondsten().entrySet()) {
                String teller = e.getKey();
                String doel = "teller:" + teller;
                // Takes the first quest with a goal on this counter; orElseThrow fails the test if
                // no quest covers it.
                var q = quests().stream().filter(x -> x.doelen().stream().anyMatch(d -> d.doel().equals(doel)))
                        .findFirst().orElseThrow();
                Questlog.neemAan(p, q);
                // A copy of the place ids in map order; each loop pass removes the head, which is
                // the first still-missing place.
                var over = new ArrayList<>(e.getValue().keySet());
                while (!over.isEmpty()) {
                    String id = over.remove(0);
                    var b = e.getValue().get(id);
                    bij(p, b);
                    // een stap van beide haken: lopen alleen pakt niets op
                    NlHaken.stap(p, helper.getLevel());
                    PpHaken.stap(p, helper.getLevel());
                    // After a step of both hooks next to the place, its flag in the counter's
                    // quest data must still be unset, with false as default for a missing entry.
                    helper.assertFalse(Questlog.map(p, teller).getBooleanOr(id, false),
                            doel + " " + id + ": walking there is not picking up");
                    // de tracker wijst de eerste die nog ontbreekt
                    var s = QuestStap.van(p, q);
                    // The tracker must point exactly at the place about to be picked up, i.e. the
                    // first one still missing in map order.
                    helper.assertTrue(b.equals(s.doel()), doel + ": the tracker points at " + id + ": " + s.doel());

                    // The first pick must succeed and set the flag; the second must return false,
                    // so a place counts only once.
                    helper.assertTrue(Vondsten.pak(p, doel, id)
                            && Questlog.map(p, teller).getBooleanOr(id, false),
                            doel + " " + id + ": picked up");
                    helper.assertFalse(Vondsten.pak(p, doel, id), doel + " " + id + ": only once");
                    if (!over.isEmpty()) {
                        // Only checked while places remain: the tracker must then point at one of
                        // them, in any order.
                        var na = QuestStap.van(p, q).doel();
                        helper.assertTrue(over.stream().anyMatch(o -> e.getValue().get(o).equals(na)),
                                doel + ": then another missing one: " + na);
                    }
                }
                helper.assertTrue(Questlog.allesKlaar(p, q), q.id() + ": done");
                // klaar: quest en teller vergeten
                Questlog.vergeet(p, q.id());
                Questlog.data(p).remove(teller);
            }

            // de kist klik je open
            var kist = Quests.van("z7_nl_kist");
            Questlog.neemAan(p, kist);
            var b = NlPlekken.poi("z7_nl_kist");
            helper.assertTrue(b.equals(QuestStap.van(p, kist).doel()),
                    "the tracker: the chest");
            // Twenty blocks east of the chest is out of reach, so picking must fail there.
            p.setPos(b.getX() + 20, b.getY(), b.getZ());
            helper.assertFalse(Vondsten.pak(p, "poi:z7_nl_kist", "kist"), "too far");
            bij(p, b);
            // lopen opent de kist niet
            NlHaken.stap(p, helper.getLevel());
            helper.assertFalse(Questlog.doelKlaar(p, kist, 0),
                    "not by walking");
            helper.assertTrue(Vondsten.pak(p, "poi:z7_nl_kist", "kist")
                            && Questlog.doelKlaar(p, kist, 0),
                    "the chest, picked up");

            // de deurtjes van pp_wortel worden wel gelezen door erbij te staan
            var wortel = Quests.van("pp_wortel");
            Questlog.neemAan(p, wortel);
            for (int i = 1; i <= 3; i++) {
                var d = PpLevenPlekken.poi("pp_deurtje_" + i);
                final int nu = i;
                // Either the tracker points at door i, or the player's current position is outside
                // the area tested by PpGebied.kom.
                helper.assertTrue(d.equals(QuestStap.van(p, wortel).doel())
                        || !PpGebied.kom(p.getX(), p.getZ()), "door " + i);
                // For each goal of pp_wortel, Vondsten.mist must report something exactly for the
                // goal of door i and nothing for every other goal.
                wortel.doelen().forEach(x -> helper.assertTrue(
                        Vondsten.mist(p, x).isEmpty() != x.doel().equals("poi:pp_deurtje_" + nu),
                        "marked: " + x.doel()));
                bij(p, d);
                // Unlike the counters and the chest, standing next to a door and running the Piep
                // Paradijs hook completes its goal, at index i-1.
                PpHaken.stap(p, helper.getLevel());
                helper.assertTrue(Questlog.doelKlaar(p, wortel, i - 1),
                        "read door " + i);
            }
        } finally {
            // Restores position, clears PpHaken and quest state, and drops the UUID from
            // TEST_IN_RIJK even when an assertion threw, then removes the mock player.
            p.setPos(ox, oy, oz);
            PpHaken.wis(p);
            Questlog.wisAlles(p);
            QuestStap.TEST_IN_RIJK.remove(p.getUUID());
            p.discard();
        }
        helper.succeed();
    }
}
