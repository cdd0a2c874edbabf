/*
 * Game tests that check each zone-8 find is fully wired up. The first test checks the static data:
 * each zone-8 look matches a zone-8 quest objective, has tip and place texts in both language
 * files, and names only registered items. The other two tests drive a mock player through the
 * quests. totAan fills every objective before the target, then each find is collected either by a
 * Z8Haken.stap tick (automatic finds) or by Vondsten.pak (click finds). Each case starts by
 * clearing zone-8 progress with Z8VerhaalRegistry.vergeet, and each test restores the player in a
 * finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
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
 * Controleert dat elke vondst van Zone 8 een look, tekst en plekken heeft en
 * daadwerkelijk te vinden is.
 */
public class VindbaarZ8GameTests {
    /**
     * Batch name shared by all three tests.
     */
    private static final String B = "vadsrijk_z8_vindbaar";

    /**
     * An IOException from reading or closing goes to the caller, which records it as a failure
     * message instead of failing at once.
     */
    private static JsonObject taal(String t) throws IOException {
        try (var in = VindbaarZ8GameTests.class.getResourceAsStream("/assets/guhs/lang/" + t + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Of een doel bij Zone 8 hoort, op grond van zijn voorvoegsel. */
    private static boolean vanZone8(String d) {
        // Five prefixes count as zone 8 here. The objective check further down tests only four of
        // them and leaves out guhs:vr_z8_.
        return d.startsWith("teller:z8_") || d.startsWith("poi:z8_")
            || d.startsWith("z8:") || d.startsWith("z8spel:") || d.startsWith("guhs:vr_z8_");
    }

    /** Elke zone-8-look hoort bij een quest-doel, heeft tips en plek-teksten in beide talen en geldige items. */
    @GuhTest(template = "empty", batch = B)
    public static void allesHeeftEenLookEnTekst(GameTestHelper helper) {
        // Collects every problem so the single assertion at the end reports all of them in one
        // run.
        List<String> fout = new ArrayList<>();
        ServerPlayer p = GuhMockPlayer.of(helper);
        try {
            JsonObject nl = taal("nl_nl");
            JsonObject en = taal("en_us");
            // Objective strings from every quest whose id starts with z8_. Duplicates are harmless
            // because the list is only used with contains.
            List<String> doelen = new ArrayList<>();
            for (Quest q : Quests.alle().values()) {
                if (q.id().startsWith("z8_")) q.doelen().forEach(dl -> doelen.add(dl.doel()));
            }
            int n = 0;
            for (var e : VondstLook.alle().entrySet()) {
                String d = e.getKey();
                if (!vanZone8(d)) continue;
                n++;
                if (!doelen.contains(d)) fout.add(d + ": no zone-8 quest has this objective");
                if (!nl.has(VondstLook.tipKey(d)) || !en.has(VondstLook.tipKey(d))) fout.add(d + ": tip");
                // The look's own item comes first, then any per-place item override found under
                // the key item.
                List<String> items = new ArrayList<>(List.of(e.getValue().item()));
                e.getValue().plek().values().forEach(o -> {
                    if (o.has("item")) items.add(o.get("item").getAsString());
                });
                for (String i : items) {
                    // Empty item strings are skipped. Every other string must parse as an
                    // identifier that is present in the item registry.
                    if (!i.isEmpty() && !BuiltInRegistries.ITEM.containsKey(Identifier.parse(i))) {
                        fout.add(d + ": item " + i);
                    }
                }
            }
            // A floor of 60 looks catches the case where no zone-8 looks were loaded, in which
            // every per-look check above would pass without checking anything.
            if (n < 60) fout.add("only " + n + " zone-8 looks (z8.json not loaded?)");
            // The reverse direction: each zone-8 objective with one of these four prefixes must
            // have a look.
            for (String d : doelen) {
                if ((d.startsWith("z8:") || d.startsWith("z8spel:") || d.startsWith("poi:z8_")
                        || d.startsWith("teller:z8_")))
                    if (VondstLook.van(d) == null) fout.add(d + ": no look");
            }
            Map<String, Map<String, BlockPos>> soorten = new LinkedHashMap<>();
            // Re-keys the find places from find kind to objective id through Z8Vondsten.doel,
            // keeping the original order.
            Z8VerhaalPlekken.VONDST.forEach((soort, plek) -> soorten.put(Z8Vondsten.doel(soort), plek));
            for (var e : soorten.entrySet()) {
                String d = e.getKey();
                VondstLook l = VondstLook.van(d);
                // Wat niet vanzelf gevonden wordt, moet een vind-actie hebben.
                if (l == null || !Vondsten.alle().containsKey(d)
                        || (!l.vanzelf() && Vondsten.alle().get(d).vind() == null)) {
                    fout.add(d + ": not registered");
                }
                // Each place id of the kind needs its place text in both languages.
                for (String id : e.getValue().keySet()) {
                    String k = VondstLook.plekKey(d, id);
                    if (!nl.has(k) || !en.has(k)) fout.add(k);
                }
            }
            // Letters are checked separately. Each letter id needs a spot in BRIEF and a place
            // text under the teller:z8_brieven objective.
            for (String id : Z8Vondsten.BRIEVEN) {
                String k = VondstLook.plekKey("teller:z8_brieven", id);
                if (!Z8VerhaalPlekken.BRIEF.containsKey(id) || !nl.has(k) || !en.has(k)) fout.add(k);
            }
            // Clears progress so that mist returns every place, since places already done drop out
            // of it.
            Z8VerhaalRegistry.vergeet(p);
            for (String d : List.of("z8:katrol", "z8:modder", "z8:voer_knecht", "z8:mol_stamp",
                                    "z8spel:wapen:vaandel", "z8:omhelzing", "z8:knabbeltest")) {
                Vondsten.Soort s = Vondsten.alle().get(d);
                if (s == null) { fout.add(d + ": not registered"); continue; }
                // Copied into a mutable map because hook ids are added to it on the next line.
                Map<String, BlockPos> m = new LinkedHashMap<>(s.mist().apply(p));
                // Beren en knabbelridders tellen ook als plekken.
                (d.equals("z8:omhelzing") ? Z8Haken.BEREN
                    : d.equals("z8:knabbeltest") ? Z8Haken.KNABBELRIDDERS : Set.<String>of())
                    .forEach(haak -> m.put(haak, BlockPos.ZERO));
                // Each of these objectives needs at least three places. For example, the bear
                // hooks added at BlockPos.ZERO count toward that total.
                if (m.size() < 3) fout.add(d + ": only " + m.size() + " places");
                for (String id : m.keySet()) {
                    String k = VondstLook.plekKey(d, id);
                    if (!nl.has(k) || !en.has(k)) fout.add(k);
                }
            }
        } catch (IOException ex) {
            fout.add(ex.toString());
        } finally {
            // Runs even after a failure, so no zone-8 progress stays on the mock player.
            Z8VerhaalRegistry.vergeet(p);
        }
        helper.assertTrue(fout.isEmpty(), "zone 8 finds: " + fout);
        helper.succeed();
    }

    /**
     * Accepts the quest and fills each objective before ix to its own count n, so that objective
     * ix is the open one. For example, ix 2 fills objectives 0 and 1. The predicate matches the
     * objective by identity.
     */
    private static void totAan(ServerPlayer p, Quest q, int ix) {
        Questlog.neemAan(p, q);
        for (int i = 0; i < ix; i++) {
            Quest.Doel d = q.doelen().get(i);
            Questlog.tel(p, d.type(), x -> x == d, d.n());
        }
    }

    /**
     * Returns the index of the first objective whose string equals doel, or -1 if there is none.
     */
    private static int index(Quest q, String doel) {
        for (int i = 0; i < q.doelen().size(); i++) {
            if (q.doelen().get(i).doel().equals(doel)) return i;
        }
        return -1;
    }

    /** Elke vondst is pas met de quest te pakken, telt één keer, en de aanwijzer gaat naar een ontbrekende. */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 400)
    public static void elkeVondstIsTePakken(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Saved so that the finally block can put the player back.
        Vec3 was = p.position();
        try {
            // Copies of the shared maps, so that the letters can be added as one more kind.
            // Letters use quest z8_s07_postgeheim and the objective teller:z8_brieven instead of
            // Z8Vondsten.doel.
            Map<String, String> quest = new LinkedHashMap<>(Z8VerhaalPlekken.VONDST_QUEST);
            Map<String, Map<String, BlockPos>> plekken = new LinkedHashMap<>(Z8VerhaalPlekken.VONDST);
            Map<String, BlockPos> brief = new LinkedHashMap<>();
            Z8Vondsten.BRIEVEN.forEach(id -> brief.put(id, Z8VerhaalPlekken.BRIEF.get(id)));
            quest.put("z8_brieven", "z8_s07_postgeheim");
            plekken.put("z8_brieven", brief);
            for (var e : plekken.entrySet()) {
                // Each kind starts with cleared progress, an empty inventory and the z8_onthuld
                // flag set.
                Z8VerhaalRegistry.vergeet(p);
                p.getInventory().clearContent();
                Questlog.zetVlag(p, "z8_onthuld", true);
                String soort = e.getKey();
                String doel = soort.equals("z8_brieven") ? "teller:" + soort : Z8Vondsten.doel(soort);
                VondstLook look = VondstLook.van(doel);
                Quest q = Quests.van(quest.get(soort));
                int ix = index(q, doel);
                // The objective's required count n must equal the number of places for that kind.
                helper.assertTrue(ix >= 0 && q.doelen().get(ix).n() == e.getValue().size(),
                    q.id() + ": as many spots as it asks");
                // Standing on the first place before the quest is accepted, a click must pick
                // nothing up.
                String eerste = e.getValue().keySet().iterator().next();
                p.setPos(Vec3.atBottomCenterOf(e.getValue().get(eerste)));
                helper.assertTrue(!Vondsten.pak(p, doel, eerste),
                    soort + ": without the quest nothing is picked up");

                totAan(p, q, ix);
                // Vanzelf-vondsten worden gevonden door er langs te komen, de rest door te klikken.
                if (look.vanzelf()) {
                    // For automatic finds, a click on the spot must fail, while one hook tick at
                    // that spot must record it. The map grows by exactly one per place.
                    int n = 0;
                    for (var v : e.getValue().entrySet()) {
                        p.setPos(Vec3.atBottomCenterOf(v.getValue()));
                        helper.assertTrue(!Vondsten.pak(p, doel, v.getKey()), soort + ": not by a click");
                        Z8Haken.stap(p, helper.getLevel());
                        Praat.vergeet(p);
                        helper.assertTrue(Questlog.map(p, soort).size() == ++n,
                            soort + ": found by sailing past " + n);
                    }
                    helper.assertTrue(Questlog.doelKlaar(p, q, ix), q.id() + ": all found");
                    continue;
                }
                // For click finds, a hook tick while standing on the first place must find
                // nothing.
                Z8Haken.stap(p, helper.getLevel());
                Praat.vergeet(p);
                helper.assertTrue(Questlog.map(p, soort).isEmpty(), soort + ": not found by walking");

                int n = 0;
                for (var v : e.getValue().entrySet()) {
                    // Unless the find is a puzzle, the tracker must point at one of this kind's
                    // places before each click.
                    QuestStap s = QuestStap.van(p, q);
                    helper.assertTrue(look.puzzel() || (s.doel() != null && e.getValue().containsValue(s.doel())),
                        soort + ": the tracker points at a missing one");
                    // Stands 1.5 blocks off along x, so the click is made from beside the spot
                    // rather than on it.
                    p.setPos(Vec3.atBottomCenterOf(v.getValue()).add(1.5, 0, 0));
                    helper.assertTrue(Vondsten.pak(p, doel, v.getKey()), soort + " " + v.getKey() + ": clicked");
                    Praat.vergeet(p);
                    helper.assertTrue(Questlog.map(p, soort).size() == ++n,
                        soort + ": counted " + n);
                    // A second click on the same place must fail, so each place counts only once.
                    helper.assertTrue(!Vondsten.pak(p, doel, v.getKey()), soort + ": only once");
                    QuestStap na = QuestStap.van(p, q);
                    // After a click the tracker must move to a different place of this kind. This
                    // is waived for puzzles and for the last place, when none remain.
                    helper.assertTrue(look.puzzel() || n == e.getValue().size()
                            || (!v.getValue().equals(na.doel()) && e.getValue().containsValue(na.doel())),
                        soort + ": then the tracker points at another one");
                }
                helper.assertTrue(Questlog.doelKlaar(p, q, ix), q.id() + ": all found");
            }
        } finally {
            // Clears progress, pending talk, find state and inventory, and restores the position,
            // whether the loop passed or failed.
            Z8VerhaalRegistry.vergeet(p);
            Praat.vergeet(p);
            Vondsten.vergeet(p.getUUID());
            p.getInventory().clearContent();
            p.setPos(was);
        }
        helper.succeed();
    }

    /** Doel en het voorvoegsel van de eenmalig-vlag die een gedane plek markeert. */
    private static final Map<String, String> GEHAD = Map.of(
        "z8:modder", "modder_", "z8:voer_knecht", "kom_", "z8:mol_stamp", "stamp_",
        "z8:katrol", "katrol_", "z8:omhelzing", "omhelsd_", "z8:knabbeltest", "knabbel_");

    /** Bij doelen met meerdere plekken valt een gedane plek af en wijst de aanwijzer naar een andere. */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 200)
    public static void meerderePlekkenVallenAf(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Vec3 was = p.position();
        try {
            for (var e : GEHAD.entrySet()) {
                Z8VerhaalRegistry.vergeet(p);
                String doel = e.getKey();
                // Uses the first zone-8 quest that has this objective. orElseThrow aborts the test
                // if no quest has it.
                Quest q = Quests.alle().values().stream()
                    .filter(x -> x.id().startsWith("z8_") && index(x, doel) >= 0).findFirst().orElseThrow();
                int ix = index(q, doel);
                totAan(p, q, ix);
                // The places still missing after the quest has been advanced to this objective.
                Map<String, BlockPos> m = Vondsten.alle().get(doel).mist().apply(p);
                helper.assertTrue(!m.isEmpty(), doel + ": places");

                // Standing exactly on the first place, the tracker must choose that place.
                String een = m.keySet().iterator().next();
                p.setPos(Vec3.atBottomCenterOf(m.get(een)));
                QuestStap s = QuestStap.van(p, q);
                helper.assertTrue(m.get(een).equals(s.doel()),
                    doel + ": the tracker points at the nearest one (" + s.doel() + ")");
                // The list built for the player must contain a tag whose doel string equals this
                // objective.
                helper.assertTrue(Vondsten.lijst(p, helper.getLevel()).stream()
                        .anyMatch(t -> doel.equals(((CompoundTag) t).getStringOr("doel", ""))),
                    doel + ": the marks are sent");

                // Marks one place done through its one-time flag, which is the prefix plus the
                // place id, for example modder_ followed by the id.
                Z8Haken.eenmalig(p, e.getValue() + een);
                Map<String, BlockPos> na = Vondsten.alle().get(doel).mist().apply(p);
                // Exactly that one place must be gone from the missing places, and no other.
                helper.assertTrue(na.size() == m.size() - 1 && !na.containsKey(een),
                    doel + ": a done place drops out");
                // If places remain, the tracker must leave the done place and point at one of the
                // remaining ones.
                helper.assertTrue(na.isEmpty() || !m.get(een).equals(
                        QuestStap.van(p, q).doel())
                        && na.containsValue(QuestStap.van(p, q).doel()),
                    doel + ": then the tracker goes to another one");
            }

            // Het wapen: drie vaandels, en een opgehangen vaandel valt af.
            Z8VerhaalRegistry.vergeet(p);
            // With the geteld count removed, all three banners are missing. With geteld set to 1,
            // the place hert must be absent.
            Spelers.data(p).extra("z8wapen").remove("geteld");
            helper.assertTrue(Vondsten.alle().get("z8spel:wapen:vaandel")
                    .mist().apply(p).size() == 3, "three banners");
            Spelers.data(p).extra("z8wapen").putInt("geteld", 1);
            helper.assertTrue(!Vondsten.alle().get("z8spel:wapen:vaandel")
                    .mist().apply(p).containsKey("hert"), "a hung banner drops out");
        } finally {
            // Removes the banner count as well as the zone-8 progress, so the extra data does not
            // stay on the player.
            Spelers.data(p).extra("z8wapen").remove("geteld");
            Z8VerhaalRegistry.vergeet(p);
            Vondsten.vergeet(p.getUUID());
            p.setPos(was);
        }
        helper.succeed();
    }
}
