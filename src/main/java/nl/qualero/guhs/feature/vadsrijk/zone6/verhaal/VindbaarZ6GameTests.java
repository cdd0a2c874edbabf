/*
 * Checks that every zone 6 find is complete: registered, given a look, given items that exist and
 * given texts in both languages. It also checks that each find sits near its spot and behaves in
 * play as it should. `doelen` builds the shared list of objectives, each with the spot ids the
 * tracker expects. The two static tests walk that list. The two player tests drive a mock player
 * through accepting quests, standing at spots and clicking finds. Each player test starts and ends
 * by clearing the player's zone 6 state with `Z6VerhaalRegistry.vergeet`, so no test depends on
 * what another left behind.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Alles wat op zone 6 vindbaar is, elk voor zich, en dan zoals de speler ze aanraakt:
 * klik, en hij wordt geboekt, de wip springt over naar de volgende en NL/EN klaar.
 */
public class VindbaarZ6GameTests {

    /**
     * Puts all four tests in one batch, so they can be run together.
     */
    private static final String BATCH = "vadsrijk_vindbaar_z6";

    /**
     * Reads a language file from the classpath into a flat key-to-text map. A missing file (a null
     * stream) or malformed JSON is rethrown as IllegalStateException carrying the language code,
     * such as "nl_nl".
     */
    private static Map<String, String> taal(String l) {
        try (InputStream in = VindbaarZ6GameTests.class.getResourceAsStream("/assets/guhs/lang/" + l + ".json")) {
            Map<String, String> m = new HashMap<>();
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
            return m;
        } catch (Exception e) {
            throw new IllegalStateException(l, e);
        }
    }

    /** Elk doel dat de zone vindbaar heeft, met welke ids de wip de plekken wil. */
    private static Map<String, List<String>> doelen() {
        // A LinkedHashMap keeps insertion order, so failures and iteration follow the order in
        // which the sources below are read.
        Map<String, List<String>> m = new LinkedHashMap<>();
        // Adds one "teller:<kind>" objective per kind in `VONDST`. Its ids are the spot names of
        // that kind, copied into a new list.
        Z6VerhaalPlekken.VONDST.forEach((s, p) -> m.put("teller:" + s, new ArrayList<>(p.keySet())));
        // These objectives have a single spot, which is always called "plek".
        Z6Vindbaar.PLEKKEN.keySet().forEach(d -> m.put(d, List.of("plek")));
        // Vluchtelingen delen de kom: de wip blijft op de nog wachtende.
        m.put("z6_soep:kom", List.of("z6_vluchteling_1", "z6_vluchteling_2", "z6_vluchteling_3"));
        // Each call builds a fresh map, so the repeated calls inside the tests all see the same
        // content.
        return m;
    }

    /**
     * Gathers every problem into one list and asserts only once at the end, so a single run
     * reports all missing items, texts and quests together.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkDoelHeeftEenBeeldEnTeksten(GameTestHelper helper) {
        Map<String, String> nl = taal("nl_nl");
        Map<String, String> en = taal("en_us");
        List<String> fout = new ArrayList<>();

        doelen().forEach((doel, ids) -> {
            VondstLook l = VondstLook.van(doel);
            // Without a look or a registration, the remaining checks would have nothing to read,
            // so this objective is skipped after one failure.
            if (l == null || !Vondsten.alle().containsKey(doel)) {
                fout.add(doel + ": no look or not registered");
                return;
            }
            // De voorwerpen moeten bestaande registry-id's zijn.
            List<String> items = new ArrayList<>(List.of(l.item()));
            // A spot look without its own "item" adds an empty string, which the loop below
            // ignores. Only the ids actually written are checked against the item registry.
            l.plek().values().forEach(o -> items.add(o.has("item") ? o.get("item").getAsString() : ""));
            for (String i : items) {
                if (!i.isEmpty() && !BuiltInRegistries.ITEM
                        .containsKey(Identifier.parse(i))) {
                    fout.add(doel + ": no item " + i);
                }
            }
            // Elk beeld hoort bij een plek die bestaat.
            if (!ids.containsAll(l.plek().keySet())) {
                // The look may only style spots that the tracker knows. For a "plek" objective,
                // any key other than "plek" fails here.
                fout.add(doel + ": a look for a spot that does not exist " + l.plek().keySet());
            }
            // Een teller-vondst is een voorwerp dat je aanklikt.
            if (doel.startsWith("teller:") && (l.item().isEmpty() || l.vanzelf()
                    || !Vondsten.neemtOver(doel.substring(7)))) {
                // Reached when a counted find has no item, appears by itself, or is not handed
                // over by `Vondsten`. `substring(7)` cuts off the seven characters of "teller:",
                // so "teller:x" is checked as "x".
                fout.add(doel + ": a find is an object you click");
            }
            // Every objective needs one tip key plus one spot key per id. Each key must exist in
            // both the Dutch and the English file.
            List<String> keys = new ArrayList<>(List.of(VondstLook.tipKey(doel)));
            ids.forEach(id -> keys.add(VondstLook.plekKey(doel, id)));
            for (String k : keys) {
                if (!nl.containsKey(k) || !en.containsKey(k)) fout.add("no text " + k);
            }
        });

        // Elke vondst in een quest moet er ook een beeld voor hebben.
        for (Quest q : Quests.alle().values()) {
            // Only zone 6 quests are held to this rule.
            if (!q.id().startsWith("z6_")) continue;
            for (Quest.Doel d : q.doelen()) {
                // Only secret objectives are finds. Any other objective type may name things that
                // are not in the list.
                if (d.type() == Quest.Doel.Type.GEHEIM
                        && !doelen().containsKey(d.doel())) {
                    fout.add(q.id() + " " + d.doel() + ": a find without objects");
                }
            }
        }
        // The reverse check searches every quest, not only zone 6 ones. An objective that no quest
        // names would be unreachable.
        doelen().keySet().forEach(doel -> {
            if (Quests.alle().values().stream()
                    .noneMatch(q -> q.doelen().stream().anyMatch(d -> d.doel().equals(doel)))) {
                fout.add(doel + ": no quest has this objective");
            }
        });

        // The message lists every collected problem at once.
        helper.assertTrue(fout.isEmpty(), "zone 6: " + fout);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void voorwerpenStaanBijHunPlek(GameTestHelper helper) {
        // Keeps every object within reach of its spot: at most 2.7 blocks away horizontally and
        // 2.5 blocks up or down.
        doelen().forEach((doel, ids) -> {
            VondstLook l = VondstLook.van(doel);
            // The leading empty object has no overrides, so its pass checks the look's own default
            // offsets. Each spot override is then checked with its own fields, falling back to
            // those defaults.
            List<JsonObject> ls = new ArrayList<>(List.of(new JsonObject()));
            ls.addAll(l.plek().values());
            for (JsonObject o : ls) {
                double dx = o.has("dx") ? o.get("dx").getAsDouble() : l.dx();
                double dz = o.has("dz") ? o.get("dz").getAsDouble() : l.dz();
                double h = o.has("hoog") ? o.get("hoog").getAsDouble() : l.hoog();
                // For example, dx = 2 and dz = 2 give a hypot of about 2.83. That is more than
                // 2.7, so the test fails.
                helper.assertTrue(Math.hypot(dx, dz) <= 2.7 && Math.abs(h) <= 2.5,
                        doel + ": the object stands at its spot: " + dx + " " + h + " " + dz);
            }
        });
        helper.succeed();
    }

    /**
     * Klikkend door alles heen zoals een speler: klik, geboekt, wip op de volgende
     * plek, en op het laatste is het quest-doel klaar.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void klikkenEnDeVolgende(GameTestHelper helper) {
        // Clears and prepares the zone state first, so earlier runs leave no booked spots behind.
        ServerPlayer p = GuhMockPlayer.of(helper);
        Z6VerhaalRegistry.vergeet(p);
        Z6VerhaalRegistry.klaarzetten(p);
        // Marks this player as inside the realm for `QuestStap`. It is removed again at the end.
        QuestStap.TEST_IN_RIJK.add(p.getUUID());
        // Saves the start position so the player can be put back after the teleports.
        Vec3 was = p.position();

        for (String soort : Z6VerhaalPlekken.VONDST.keySet()) {
            Quest q = Quests
                    .van(Z6VerhaalPlekken.VONDST_QUEST.get(soort));
            Questlog.neemAan(p, q);
            helper.assertTrue(Questlog.actief(p, q.id()), q.id() + " runs");
            String doel = "teller:" + soort;
            Map<String, BlockPos> plekken = Z6VerhaalPlekken.VONDST.get(soort);

            int i = 0;
            for (var e : plekken.entrySet()) {
                i++;
                // Clicks only as many spots as the first objective needs. Any spots beyond its
                // count n stay unvisited.
                if (i > q.doelen().get(0).n()) break;
                BlockPos b = e.getValue();
                // Het vorige gesprek vergeten.
                Praat.vergeet(p);
                // Stands on the centre of the spot's block.
                p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);

                // Running the per-step hook here proves that merely standing at a counted find
                // does not book it.
                Z6Haken.stap(p, helper.getLevel());
                // Wandelen voorbij doet niets.
                helper.assertTrue(!Questlog.map(p, soort)
                        .getBooleanOr(e.getKey(), false), doel + " " + e.getKey() + ": walking past finds nothing");
                // Precies vóór het klikken wijst de wip naar de dichtstbijzijnde, en
                // niet naar een vooraf geschreven volgorde.
                QuestStap s = QuestStap
                        .van(p, q);
                // The player stands on b, so the nearest unbooked spot is b itself, whatever order
                // the map returns.
                helper.assertTrue(b.equals(s.doel()), doel + ": the tracker points at the nearest one, "
                        + b + ", not " + s.doel());
                // En een plek waar niets is boekt ook niets.
                helper.assertTrue(!Vondsten.pak(p, doel, "bestaat_niet"), "an unknown spot gives nothing");
                // Vanaf ver weg boekt hij niet.
                p.setPos(b.getX() + 20.5, b.getY(), b.getZ() + 0.5);
                // Moving 20 blocks east must make the click fail, which shows that `pak` checks
                // distance. The player is then moved back before the real click.
                helper.assertTrue(!Vondsten.pak(p, doel, e.getKey()), doel + ": not from 20 blocks away");
                p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                helper.assertTrue(Vondsten.pak(p, doel, e.getKey()), doel + " " + e.getKey() + ": clicked");

                // A booked click is stored under the spot id in the player's quest map for this
                // kind.
                helper.assertTrue(Questlog.map(p, soort)
                        .getBooleanOr(e.getKey(), false), doel + " " + e.getKey() + ": remembered");
                // Zolang het doel niet klaar is, wijst de wip naar een andere plek.
                if (!Questlog.doelKlaar(p, q, 0)) {
                    // Once a spot is booked, the tracker must move on to another spot of the same
                    // kind.
                    BlockPos na = QuestStap
                            .van(p, q).doel();
                    helper.assertTrue(na != null && !na.equals(b) && plekken.containsValue(na),
                            doel + ": then the tracker goes to another one");
                }
            }
            // After n clicks, objective 0 of the quest must be complete.
            helper.assertTrue(Questlog.doelKlaar(p, q, 0),
                    doel + " done after " + q.doelen().get(0).n() + " clicks");
        }
        // Undoes everything the test set up, in reverse: position, realm flag, conversations and
        // zone state.
        p.setPos(was.x, was.y, was.z);
        QuestStap.TEST_IN_RIJK.remove(p.getUUID());
        Praat.vergeet(p);
        Z6VerhaalRegistry.vergeet(p);
        helper.succeed();
    }

    /** Norias krijgen één voor één een merk; vluchtelingen zonder soep allemaal tegelijk. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void merkInVolgorde(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Z6VerhaalRegistry.vergeet(p);
        Z6VerhaalRegistry.klaarzetten(p);

        // Norias are marked in order. Objective 1 shows nothing until objective 0 is done.
        Quest q = Quests.van("z6_s06_norias");
        Questlog.neemAan(p, q);
        helper.assertTrue(Vondsten.mist(p, q.doelen().get(0)).containsValue(Z6VerhaalPlekken.poi("z6_noria_1"))
                && Vondsten.mist(p, q.doelen().get(1)).isEmpty(), "only the first noria has a mark");
        // Unlike counted finds, stepping onto a noria's spot is enough to complete it.
        p.setPos(Vec3.atBottomCenterOf(Z6VerhaalPlekken.poi("z6_noria_1")));
        Z6Haken.stap(p, helper.getLevel());
        helper.assertTrue(Vondsten.mist(p, q.doelen().get(0)).isEmpty()
                && Vondsten.mist(p, q.doelen().get(1)).containsValue(Z6VerhaalPlekken.poi("z6_noria_2")),
                "then the second");

        // The soup objective lists all refugees who still lack soup at the same time.
        Quest soep = Quests.van("z6_s15_oostroute");
        Questlog.neemAan(p, soep);
        helper.assertTrue(Vondsten.mist(p, soep.doelen().get(0)).size() == 3, "three refugees without soup");
        // Setting a refugee's flag directly in the "z6_soep" map removes exactly that refugee from
        // the missing set.
        Questlog.map(p, "z6_soep").putBoolean("z6_vluchteling_1", true);
        helper.assertTrue(Vondsten.mist(p, soep.doelen().get(0)).keySet()
                .equals(Set.of("z6_vluchteling_2", "z6_vluchteling_3")), "two left");
        Praat.vergeet(p);
        Z6VerhaalRegistry.vergeet(p);

        // De tip-teksten bestaan ook.
        helper.assertTrue(Language.getInstance()
                .has("vadsrijk.vondst.tip.z6_soep.kom"), "tip");
        // The tip key is looked up in the loaded language at runtime, not in the raw JSON file.
        helper.succeed();
    }
}
