/*
 * Game tests that check the zone 1 and 2 findables against their data and their live click flow.
 * The first test reads both language files and the z1 and z2 vondsten JSON, and checks every look
 * for translations, registered items, puzzle areas, known spots and quest use. The second test
 * drives a mock player through each objective in VIND: without the quest a click is refused, and
 * with the quest each picked spot is counted and the tracker moves on until the objective is done.
 * VIND supplies the spots, and QUEST must hold a quest id for every key in VIND.
 */
package nl.qualero.guhs.feature.vadsrijk.vondst;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.zone2.npc.Z2NpcPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Vondsten en tellers van zone 1 en 2: elke look is compleet, en een klik vindt een plek en laat de
 * tracker naar de volgende springen.
 */
public class VindbaarZ12GameTests {

    /**
     * Both tests share this batch name.
     */
    private static final String BATCH = "vadsrijk_vindbaar_z12";

    /** Doel → (plek-id → positie) voor zone 1 en 2. */
    private static final Map<String, Map<String, BlockPos>> VIND = Map.of(
            "knuffel", NpcPlekken.KNUFFEL,
            "aanwijzing", NpcPlekken.AANWIJZING,
            "teller:z2_knuffels", Z2NpcPlekken.KNUFFEL,
            "teller:z2_aanwijzingen", Z2NpcPlekken.AANWIJZING);

    /**
     * Elke look in z1/z2 heeft een tip en plaatsnamen in elke taal, geldige items, een gebied als het een
     * puzzel is, alleen bestaande plekken, en wordt door een quest gebruikt.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkeLookCompleet(GameTestHelper helper) {
        // Every look is checked once per language, so a key missing from only one language file
        // still fails.
        for (String taal : List.of("nl_nl", "en_us")) {
            JsonObject t = json("/assets/guhs/lang/" + taal + ".json");
            for (String f : List.of("z1", "z2")) {
                JsonObject looks = json("/data/guhs/vadsrijk/vondsten/" + f + ".json");
                for (String doel : looks.keySet()) {
                    VondstLook look = VondstLook.van(doel);
                    // The tip key turns ':' into '.', so "teller:z2_knuffels" needs
                    // "vadsrijk.vondst.tip.teller.z2_knuffels".
                    helper.assertTrue(look != null && t.has(VondstLook.tipKey(doel)), taal + ": tip of " + doel);
                    helper.assertTrue(look.item().isEmpty()
                            || BuiltInRegistries.ITEM.containsKey(Identifier.tryParse(look.item())), "item of " + doel);
                    // This is null for objectives outside VIND, and then only the reverse-spot and
                    // quest-use checks apply.
                    Map<String, BlockPos> plekken = VIND.get(doel);
                    if (plekken != null) {
                        for (String id : plekken.keySet()) {
                            helper.assertTrue(t.has(VondstLook.plekKey(doel, id)), taal + ": place name of " + doel + " " + id);
                            JsonObject o = look.plek().get(id);
                            // An item set on the spot wins over the look's item, as
                            // VondstLook.schrijf does when it writes the tag.
                            String item = o != null && o.has("item") ? o.get("item").getAsString() : look.item();
                            // An empty item is accepted only for "knuffel"; every other objective
                            // must name a registered item.
                            helper.assertTrue(item.isEmpty() ? doel.equals("knuffel")
                                            : BuiltInRegistries.ITEM.containsKey(Identifier.tryParse(item)), doel + " " + id + ": " + item);
                            // Puzzle looks need each spot's area to resolve to a position without
                            // a player and to have a translated text.
                            helper.assertTrue(!look.puzzel() || QuestPlek.pos(null, look.gebied(id)) != null
                                    && t.has(QuestPlek.tekstKey(look.gebied(id))), doel + " " + id + ": area");
                        }
                    }
                    // In the other direction, each spot override in the look must name a real
                    // spot, so a look outside VIND may have no overrides at all.
                    for (String id : look.plek().keySet()) {
                        helper.assertTrue(plekken != null && plekken.containsKey(id), doel + ": a look for a spot that exists: " + id);
                    }
                    // A quest objective counts as a use if it has a spot map, or if its own plek
                    // resolves to a position.
                    boolean gebruikt = Quests.alle().values().stream().flatMap(q -> q.doelen().stream())
                            .anyMatch(d -> d.doel().equals(doel) && (plekken != null
                                    || d.plek() != null && QuestPlek.pos(null, d.plek()) != null));
                    helper.assertTrue(gebruikt, doel + ": a quest objective with a target uses it");
                }
            }
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void klikVindtEnTrackerSpringtDoor(GameTestHelper helper) {
        // Each objective gets a fresh mock player and a wiped quest log, so counts from one
        // objective never carry into the next.
        for (String doel : VIND.keySet()) {
            ServerPlayer p = GuhMockPlayer.of(helper);
            Questlog.wisAlles(p);
            Quest q = Quests.van(QUEST.get(doel));
            Map<String, BlockPos> plekken = VIND.get(doel);
            // Map.of gives no fixed order, so "eerste" is whichever spot comes first; the player
            // stands at its block centre, so it is the nearest spot.
            String eerste = plekken.keySet().iterator().next();
            BlockPos b = plekken.get(eerste);
            p.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);

            // Zonder quest neemt de klik het niet over.
            helper.assertTrue(!Vondsten.neemtOver(p, doel) && !Vondsten.pak(p, doel, eerste),
                    doel + ": without the quest the old finder works, no click");

            Questlog.neemAan(p, q);
            helper.assertTrue(Vondsten.neemtOver(p, doel), doel + ": with the quest the click takes over");
            Quest.Doel d = q.doelen().get(0);
            // The missing-spot map is keyed by spot id, so before any pick its size equals the
            // spot count.
            helper.assertTrue(Vondsten.mist(p, d).size() == plekken.size(), doel + ": all spots still missing");

            // De tracker wijst de dichtstbijzijnde ongevonden plek aan (bij een puzzel alleen: een doel).
            boolean puzzel = VondstLook.van(doel).puzzel();
            // For a puzzle the tracker may point at an area instead of a spot, so only a non-null
            // target is required.
            BlockPos naar = QuestStap.van(p, q).doel();
            helper.assertTrue(naar != null && (puzzel || naar.equals(b)),
                    doel + ": the tracker points at the nearest: " + naar);

            // An unknown spot id is rejected, even while the quest is active.
            helper.assertTrue(!Vondsten.pak(p, doel, "bestaat_niet"), doel + ": only real spots");
            helper.assertTrue(Vondsten.pak(p, doel, eerste), doel + ": the click finds it");
            // One pick sets objective 0 to 1 and removes the spot from the missing map.
            helper.assertTrue(Questlog.waarde(p, q, 0) == 1 && !Vondsten.mist(p, d).containsKey(eerste), doel + ": counted");

            // Daarna wijst de tracker een andere plek aan.
            naar = QuestStap.van(p, q).doel();
            helper.assertTrue(naar != null && (puzzel || !naar.equals(b) && plekken.containsValue(naar)),
                    doel + ": then the tracker points at another: " + naar);

            // The first spot was already picked and is skipped by the short-circuit; each other
            // spot is reached by moving there and closing talk first.
            for (Map.Entry<String, BlockPos> e : plekken.entrySet()) {
                BlockPos x = e.getValue();
                p.snapTo(x.getX() + 0.5, x.getY(), x.getZ() + 0.5);
                Praat.sluit(p);
                helper.assertTrue(e.getKey().equals(eerste) || Vondsten.pak(p, doel, e.getKey()),
                        doel + ": " + e.getKey() + " can be picked up");
            }
            // When all spots are found, objective 0 is done and the click no longer takes over.
            helper.assertTrue(Questlog.doelKlaar(p, q, 0) && !Vondsten.neemtOver(p, doel), doel + ": done, and the finder is free again");

            Questlog.wisAlles(p);
            // This clears the per-player finder state by UUID, next to the quest log wipe above.
            Vondsten.vergeet(p.getUUID());
        }
        helper.succeed();
    }

    /**
     * Reads a classpath JSON object as UTF-8. Any failure, including a missing resource, becomes
     * an IllegalStateException that carries the path.
     */
    private static JsonObject json(String pad) {
        try (var in = new InputStreamReader(VindbaarZ12GameTests.class.getResourceAsStream(pad), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(pad, e);
        }
    }

    /** Doel → id van de quest die het gebruikt. */
    private static final Map<String, String> QUEST = Map.of(
            "knuffel", "z03_knuffels",
            "aanwijzing", "geheim_spion",
            "teller:z2_knuffels", "z2_s03_knuffels",
            "teller:z2_aanwijzingen", "z2_geheim_boormeester");
}
