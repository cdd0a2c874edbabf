/*
 * Checks that the zone-7 finds are fully set up and that each one can be picked up. The first test
 * reads the Dutch and English language files, cross-checks them against the quests, looks,
 * registered items and story spots, and reports every problem in one assertion. The second test
 * moves a mock player through each story find's spots in turn. At each spot it checks clicking,
 * counting and the tracker, and a finally block resets the player's find, talk and quest state and
 * position.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.verhaal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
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
 * Game tests for the zone 7 finds: each find has a look, a tip and spot texts in Dutch and
 * English, and each spot can be clicked beside its object while the tracker points at the
 * ones still missing.
 */
public class VindbaarZ7GameTests {
    /**
     * Batch name shared by both tests below.
     */
    private static final String B = "vadsrijk_z7_vindbaar";

    /**
     * Loads a language file from the classpath as one JSON object; try-with-resources closes the
     * stream even when parsing throws.
     */
    private static JsonObject taal(String t) throws IOException {
        try (InputStream in = VindbaarZ7GameTests.class
                .getResourceAsStream("/assets/guhs/lang/" + t + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    /** Elke vindbare z7-vondst heeft een look, een item en Nederlandse + Engelse tekst. */
    @GuhTest(template = "empty", batch = B)
    public static void allesHeeftEenLookEnTekst(GameTestHelper helper) {
        // Failures are collected rather than asserted one by one, so a single run lists every
        // broken find.
        List<String> fout = new ArrayList<>();
        try {
            var nl = taal("nl_nl");
            var en = taal("en_us");
            // Elk look-doel moet het doel van een z7-quest zijn.
            var doelen = new ArrayList<String>();
            for (Quest q : Quests.alle().values()) {
                if (q.id().startsWith("z7_")) q.doelen().forEach(d -> doelen.add(d.doel()));
            }
            // Alle z7-looks: doel, tip en items.
            for (var e : VondstLook.alle().entrySet()) {
                String d = e.getKey();
                // Only looks whose objective has one of these three prefixes are treated as zone-7
                // finds; all others are skipped.
                if (!(d.startsWith("teller:z7_") || d.startsWith("poi:z7_") || d.startsWith("z7:"))) continue;
                if (!doelen.contains(d)) fout.add(d + ": no zone-7 quest has this objective");
                if (!nl.has(VondstLook.tipKey(d)) || !en.has(VondstLook.tipKey(d))) fout.add(d + ": tip");
                // Copied into a mutable list because List.of is immutable and the per-spot items
                // are appended next.
                var items = new ArrayList<String>(List.of(e.getValue().item()));
                // Per-plek items tellen ook mee.
                e.getValue().plek().values().forEach(o -> {
                    if (o.has("item")) items.add(o.get("item").getAsString());
                });
                for (String i : items) {
                    // An empty item string is allowed; any other must parse as an identifier
                    // present in the item registry.
                    if (!i.isEmpty() && !BuiltInRegistries.ITEM.containsKey(Identifier.parse(i)))
                        fout.add(d + ": item " + i);
                }
            }
            // Verhaalvondsten: klikbaar, en elke plek heeft een tekst.
            for (Map.Entry<String, Map<String, BlockPos>> e : Z7VerhaalPlekken.VONDST.entrySet()) {
                // Story-spot keys become objectives by adding the "teller:" prefix, matching the
                // look keys checked above.
                String d = "teller:" + e.getKey();
                // A find counts as clickable only if it has a look and Vondsten.neemtOver accepts
                // its key.
                if (VondstLook.van(d) == null || !Vondsten.neemtOver(e.getKey()))
                    fout.add(d + ": not clickable");
                for (String id : e.getValue().keySet()) {
                    String k = VondstLook.plekKey(d, id);
                    if (!nl.has(k) || !en.has(k)) fout.add(k);
                }
            }
            // De puzzelblokken en de tramrit.
            for (String d : List.of("z7:puzzel_ambacht", "z7:puzzel_haven", "z7:puzzel_uitvinder",
                    "z7:puzzel_station", "z7:puzzel_platteland", "z7:tramrit")) {
                // Puzzle blocks and the tram ride each have a single spot, keyed "blok".
                String k = VondstLook.plekKey(d, "blok");
                if (!Vondsten.alle().containsKey(d) || VondstLook.van(d) == null
                        || !nl.has(k) || !en.has(k)) fout.add(k);
            }
        } catch (IOException x) {
            // A missing or unreadable language file becomes a reported failure instead of an
            // error.
            fout.add(x.toString());
        }
        helper.assertTrue(fout.isEmpty(), "zone 7 finds: " + fout);
        helper.succeed();
    }

    /** Elke verhaalvondst is bij zijn object aan te klikken en telt één keer. */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 400)
    public static void elkeVondstIsTePakken(GameTestHelper helper) {
        // The starting position is saved so the finally block can put the player back.
        ServerPlayer p = GuhMockPlayer.of(helper);
        Vec3 was = p.position();
        try {
            for (Map.Entry<String, Map<String, BlockPos>> e : Z7VerhaalPlekken.VONDST.entrySet()) {
                // Clears story state before each find so counts from the previous find cannot leak
                // in.
                Z7VerhaalRegistry.vergeet(p);
                String soort = e.getKey();
                String doel = "teller:" + soort;
                Quest q = Quests.van(Z7VerhaalPlekken.VONDST_QUEST.get(soort));
                // Index van het tellerdoel in de quest.
                int ix = -1;
                for (int i = 0; i < q.doelen().size(); i++) {
                    // Keeps the last matching index; ix stays -1 when no objective matches, which
                    // fails the next assertion.
                    ix = q.doelen().get(i).doel().equals(doel) ? i : ix;
                }
                helper.assertTrue(ix >= 0 && q.doelen().get(ix).n() == e.getValue().size(),
                        q.id() + ": as many spots as it asks");
                String eerste = e.getValue().keySet().iterator().next();
                p.setPos(Vec3.atBottomCenterOf(e.getValue().get(eerste)));
                // Before the quest is accepted, clicking even a correct spot must return false.
                helper.assertTrue(!Vondsten.pak(p, doel, eerste), soort
                        + ": without the quest nothing is picked up");
                Questlog.neemAan(p, q);
                // De doelen vóór het tellerdoel alvast afronden.
                for (int i = 0; i < ix; i++) {
                    // Each objective before the counter is filled up to its full count n.
                    Quest.Doel d = q.doelen().get(i);
                    Questlog.tel(p, d.type(), x -> x == d, d.n());
                }
                // Runs the hooks once with the player standing on the first spot; the find's map
                // must stay empty, so walking onto a spot never counts it.
                Z7Haken.stap(p, helper.getLevel());
                helper.assertTrue(Questlog.map(p, soort).isEmpty(),
                        soort + ": not found by walking");
                int n = 0;
                for (var v : e.getValue().entrySet()) {
                    // Offset van het object: per plek, anders uit de look.
                    JsonObject o = VondstLook.van(doel).plek()
                            .getOrDefault(v.getKey(), new JsonObject());
                    // A per-spot dx or dz overrides the look's default offset.
                    double dx = o.has("dx") ? o.get("dx").getAsDouble() : VondstLook.van(doel).dx();
                    double dz = o.has("dz") ? o.get("dz").getAsDouble() : VondstLook.van(doel).dz();
                    // Binnen 7 blokken, ook 1.2 naast het object, met een vast hoogteverschil van 1.62.
                    for (double[] k : new double[][]{{0, 0}, {1.2, 0}, {-1.2, 0}, {0, 1.2}, {0, -1.2}}) {
                        double ex = dx + k[0], ez = dz + k[1];
                        // Horizontal distance plus a fixed 1.62 vertical gap must stay within 7.
                        // Example: dx=5, dz=3 with k=(1.2,0) gives √(6.2²+3²+1.62²) ≈ 7.08, so
                        // that layout fails.
                        helper.assertTrue(Math.sqrt(ex * ex + ez * ez + 1.62 * 1.62) <= 7.0,
                                soort + " " + v.getKey() + ": clickable beside its object");
                    }
                    var s = QuestStap.van(p, q);
                    // Before each click the tracker must point at a position belonging to this
                    // find.
                    helper.assertTrue(s.doel() != null && e.getValue().containsValue(s.doel()),
                            soort + ": the tracker points at a missing one");
                    // Bij het object gaan staan en aanklikken.
                    p.setPos(v.getValue().getX() + 0.5 + dx, v.getValue().getY(),
                            v.getValue().getZ() + 0.5 + dz);
                    helper.assertTrue(Vondsten.pak(p, doel, v.getKey()),
                            soort + " " + v.getKey() + ": clicked");
                    Praat.vergeet(p);
                    // The counted map must grow by exactly one per successful click.
                    helper.assertTrue(Questlog.map(p, soort).size() == ++n, soort + ": counted " + n);
                    // Clicking the same spot again must be refused.
                    helper.assertTrue(!Vondsten.pak(p, doel, v.getKey()), soort + ": only once");
                    // Daarna wijst de tracker naar een nog niet gevonden plek.
                    var na = QuestStap.van(p, q);
                    // && binds tighter than ||: after the last spot anything passes, otherwise the
                    // tracker must move to a different spot of this find.
                    helper.assertTrue(n == e.getValue().size()
                                    || !v.getValue().equals(na.doel())
                                    && e.getValue().containsValue(na.doel()),
                            soort + ": then the tracker points at another one");
                }
                // With every spot found, the counter objective at ix must be complete.
                helper.assertTrue(Questlog.doelKlaar(p, q, ix), q.id() + ": all found");
            }
        } finally {
            // Cleanup runs even when an assertion throws, so later tests start from a clean
            // player.
            Z7VerhaalRegistry.vergeet(p);
            Praat.vergeet(p);
            Vondsten.vergeet(p.getUUID());
            p.setPos(was);
        }
        helper.succeed();
    }
}
