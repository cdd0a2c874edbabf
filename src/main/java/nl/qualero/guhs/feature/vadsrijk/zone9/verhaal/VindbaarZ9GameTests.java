/*
 * Game tests that check the zone-9 finds end to end. The first test cross-checks static data:
 * looks, quest objectives, language keys, item ids and place counts. It collects every mismatch
 * into one list and asserts on it at the end. The other two tests drive a mock player through each
 * find's quest: reset zone-9 story state with Z9VerhaalRegistry.vergeet, complete the objectives
 * before the find's objective via totAan, move the player, then call Vondsten.pak or Z9Haken.stap.
 * They check Questlog counts and the place QuestStap points at, and restore the player in a
 * finally block so the next test starts clean.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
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
 * Gametests voor de vondsten van zone 9: elke vondst heeft een look en tekst in beide talen,
 * is alleen met de quest te pakken, telt één keer en stuurt de tracker naar de volgende plek.
 */
public class VindbaarZ9GameTests {

    /**
     * All three tests use this batch name, so they are grouped in the same game-test batch.
     */
    private static final String BATCH = "vadsrijk_z9_vindbaar";

    /**
     * Parses a language file from the classpath into a JSON object, so the tests can check whether
     * a key exists with has; try-with-resources closes the stream after parsing.
     */
    private static JsonObject taal(String taal) throws IOException {
        try (InputStream in = VindbaarZ9GameTests.class
                .getResourceAsStream("/assets/guhs/lang/" + taal + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    /**
     * Decides by prefix whether a look key belongs to zone 9. Five prefix forms are accepted here,
     * while the reverse check requires a look for only four of them; the guhs:vr_z9_ form is not
     * among those four.
     */
    private static boolean vanZone9(String doel) {
        return doel.startsWith("teller:z9_")
                || doel.startsWith("poi:z9_")
                || doel.startsWith("z9:")
                || doel.startsWith("z9spel:")
                || doel.startsWith("guhs:vr_z9_");
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void allesHeeftEenLookEnTekst(GameTestHelper helper) {
        // Failures are gathered instead of asserted one by one, so a single run reports every gap.
        List<String> fout = new ArrayList<>();
        // A player is needed later because each find's mist function is evaluated per player.
        ServerPlayer p = GuhMockPlayer.of(helper);
        try {
            JsonObject nl = taal("nl_nl");
            JsonObject en = taal("en_us");

            // Alle doelen van de zone-9-quests.
            List<String> doelen = new ArrayList<>();
            // Only quests whose id starts with z9_ contribute objectives; the list is only queried
            // with contains, so duplicates do no harm.
            for (Quest q : Quests.alle().values()) {
                if (q.id().startsWith("z9_")) {
                    q.doelen().forEach(d -> doelen.add(d.doel()));
                }
            }

            // Elke zone-9-look hoort bij een quest-doel, heeft een tip in beide talen en bestaande items.
            int n = 0;
            for (var e : VondstLook.alle().entrySet()) {
                String doel = e.getKey();
                if (!vanZone9(doel)) {
                    continue;
                }
                n++;
                if (!doelen.contains(doel)) {
                    fout.add(doel + ": no zone-9 quest has this objective");
                }
                if (!nl.has(VondstLook.tipKey(doel)) || !en.has(VondstLook.tipKey(doel))) {
                    fout.add(doel + ": tip");
                }
                // The look's main item is checked together with any per-place item override in its
                // plek objects; an empty id is not looked up in the registry.
                var items = new ArrayList<String>(List.of(e.getValue().item()));
                e.getValue().plek().values().forEach(o -> {
                    if (o.has("item")) {
                        items.add(o.get("item").getAsString());
                    }
                });
                for (String i : items) {
                    if (!i.isEmpty() && !BuiltInRegistries.ITEM.containsKey(Identifier.parse(i))) {
                        fout.add(doel + ": item " + i);
                    }
                }
            }
            // A low count means the look data likely never loaded. With 0 looks the loop above
            // would add no failures at all, so the floor of 50 makes that case fail.
            if (n < 50) {
                fout.add("only " + n + " zone-9 looks (z9.json not loaded?)");
            }
            // Elk zone-9-doel heeft een look.
            for (String doel : doelen) {
                // This is the reverse direction: a zone-9 objective with one of these four
                // prefixes must have a look.
                if ((doel.startsWith("z9:") || doel.startsWith("z9spel:")
                        || doel.startsWith("poi:z9_") || doel.startsWith("teller:z9_"))
                        && VondstLook.van(doel) == null) {
                    fout.add(doel + ": no look");
                }
            }

            // Elke vindbare soort staat in Vondsten, en elke plek heeft een tekst in beide talen.
            Map<String, Map<String, BlockPos>> soorten = new LinkedHashMap<>();
            // VONDST is keyed by find kind; Z9Vindbaar.doel turns each kind into the objective
            // string that VondstLook and Vondsten use as keys.
            Z9VerhaalPlekken.VONDST.forEach((s, m) -> soorten.put(Z9Vindbaar.doel(s), m));
            for (var e : soorten.entrySet()) {
                String doel = e.getKey();
                VondstLook l = VondstLook.van(doel);
                // A kind counts as registered only if it has a look and a Vondsten entry. Unless
                // the look is found automatically (vanzelf), the entry also needs a vind handler
                // for clicks.
                if (l == null || !Vondsten.alle().containsKey(doel)
                        || (!l.vanzelf() && Vondsten.alle().get(doel).vind() == null)) {
                    fout.add(doel + ": not registered");
                }
                for (String id : e.getValue().keySet()) {
                    String key = VondstLook.plekKey(doel, id);
                    if (!nl.has(key) || !en.has(key)) {
                        fout.add(key);
                    }
                }
            }

            // Vondst-teksten van zone 9 verklappen geen geheim.
            for (String key : nl.keySet()) {
                // Only zone-9 find texts are scanned: a key needs the vadsrijk.vondst. prefix and
                // must also contain .z9.
                if (!key.startsWith("vadsrijk.vondst.") || !key.contains(".z9")) {
                    continue;
                }
                // Dutch and English are joined so that one search covers both; a missing English
                // key adds nothing.
                String tekst = nl.get(key).getAsString()
                        + " " + (en.has(key) ? en.get(key).getAsString() : "");
                // Lowercasing with Locale.ROOT keeps the match independent of the server's default
                // locale.
                if (tekst.toLowerCase(Locale.ROOT).contains("doornguhs")
                        || tekst.toLowerCase(Locale.ROOT).contains("ezelsoor")
                        || tekst.toLowerCase(Locale.ROOT).contains("dog-ear")
                        || tekst.toLowerCase(Locale.ROOT).contains("dader")) {
                    fout.add(key + ": names a secret");
                }
            }

            // Vondsten met meerdere plekken: minstens drie, elk met een tekst in beide talen.
            Z9VerhaalRegistry.vergeet(p);
            for (String doel : List.of("z9:heg", "z9:huis_wolf", "z9:mandje", "z9:handdoek", "z9:voorlezen")) {
                Vondsten.Soort s = Vondsten.alle().get(doel);
                if (s == null) {
                    fout.add(doel + ": not registered");
                    continue;
                }
                // The map is copied so it can be changed, because the handdoek case adds entries
                // to it.
                Map<String, BlockPos> m = new LinkedHashMap<>(s.mist().apply(p));
                // Bij de handdoek tellen de blubs ook als plekken.
                (doel.equals("z9:handdoek") ? Z9Haken.BLUBS : List.<String>of())
                        .forEach(id -> m.put(id, BlockPos.ZERO));
                // Multi-place finds need at least three places; for example, two places from mist
                // plus no blubs fails.
                if (m.size() < 3) {
                    fout.add(doel + ": only " + m.size() + " places");
                }
                for (String id : m.keySet()) {
                    String key = VondstLook.plekKey(doel, id);
                    if (!nl.has(key) || !en.has(key)) {
                        fout.add(key);
                    }
                }
            }
        } catch (IOException x) {
            // An unreadable language file becomes a failure message, so the test fails with that
            // message.
            fout.add(x.toString());
        } finally {
            // The reset also runs after a failure, so this test leaves no zone-9 state on the
            // player.
            Z9VerhaalRegistry.vergeet(p);
        }
        helper.assertTrue(fout.isEmpty(), "zone 9 finds: " + fout);
        helper.succeed();
    }

    /** Neem de quest aan en voltooi alle doelen vóór doel {@code ix}. */
    private static void totAan(ServerPlayer p, Quest q, int ix) {
        // Each earlier objective is counted up to its required amount n, so the quest stands at
        // objective ix. With ix equal to 0, the quest is only accepted.
        Questlog.neemAan(p, q);
        for (int i = 0; i < ix; i++) {
            Quest.Doel d = q.doelen().get(i);
            // x -> x == d matches by reference, so only this exact objective is counted.
            Questlog.tel(p, d.type(), x -> x == d, d.n());
        }
    }

    /**
     * Returns the index of the first objective whose doel equals the string, or -1 when the quest
     * lacks it.
     */
    private static int index(Quest q, String doel) {
        for (int i = 0; i < q.doelen().size(); i++) {
            if (q.doelen().get(i).doel().equals(doel)) {
                return i;
            }
        }
        return -1;
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void elkeVondstIsTePakken(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The starting position is saved because the test moves the player around; the finally
        // block puts it back.
        Vec3 was = p.position();
        try {
            Map<String, String> quest = new LinkedHashMap<>(Z9VerhaalPlekken.VONDST_QUEST);
            Map<String, Map<String, BlockPos>> plekken = new LinkedHashMap<>(Z9VerhaalPlekken.VONDST);
            for (var e : plekken.entrySet()) {
                // The story state and inventory are reset for each find kind, so kinds do not
                // affect each other's counts.
                Z9VerhaalRegistry.vergeet(p);
                p.getInventory().clearContent();

                String soort = e.getKey();
                String doel = Z9Vindbaar.doel(soort);
                VondstLook look = VondstLook.van(doel);
                Quest q = Quests.van(quest.get(soort));

                int ix = index(q, doel);
                // The objective's required count must equal the number of places. For example, an
                // objective asking for 4 with 3 places could never complete.
                helper.assertTrue(ix >= 0 && q.doelen().get(ix).n() == e.getValue().size(),
                        q.id() + ": as many spots as it asks");

                // Zonder de quest valt er niets te pakken.
                String eerste = e.getValue().keySet().iterator().next();
                p.setPos(Vec3.atBottomCenterOf(e.getValue().get(eerste)));
                helper.assertTrue(!Vondsten.pak(p, doel, eerste),
                        soort + ": without the quest nothing is picked up");

                // The quest is accepted only after the refusal check above, so pak is first tested
                // while the player has no quest.
                totAan(p, q, ix);

                // Vanzelf-vondsten: niet met een klik, wel door er langs te komen.
                if (look.vanzelf()) {
                    int n = 0;
                    for (var v : e.getValue().entrySet()) {
                        p.setPos(Vec3.atBottomCenterOf(v.getValue()));
                        helper.assertTrue(!Vondsten.pak(p, doel, v.getKey()),
                                soort + ": not by a click");
                        Z9Haken.stap(p, helper.getLevel());
                        Z9Haken.vergeetBij(p);
                        Praat.vergeet(p);
                        helper.assertTrue(Questlog.map(p, soort).size() == ++n,
                                soort + ": found by sailing past " + n);
                    }
                    helper.assertTrue(Questlog.doelKlaar(p, q, ix), q.id() + ": all found");
                    // Automatic finds skip the walking and clicking checks below.
                    continue;
                }

                // Andere vondsten worden niet gevonden door er langs te lopen.
                Z9Haken.stap(p, helper.getLevel());
                Z9Haken.vergeetBij(p);
                Praat.vergeet(p);
                helper.assertTrue(Questlog.map(p, soort).isEmpty(),
                        soort + ": not found by walking");

                // Klikken: elke plek telt één keer; buiten een puzzel wijst de tracker steeds
                // een plek aan die nog ontbreekt.
                int n = 0;
                for (var v : e.getValue().entrySet()) {
                    QuestStap s = QuestStap.van(p, q);
                    // Except in puzzles, before each click the tracker target must be one of this
                    // find's places.
                    helper.assertTrue(look.puzzel() || (s.doel() != null && e.getValue().containsValue(s.doel())),
                            soort + ": the tracker points at a missing one");

                    // Naast de plek staan, niet erop.
                    p.setPos(Vec3.atBottomCenterOf(v.getValue()).add(1.5, 0, 0));
                    helper.assertTrue(Vondsten.pak(p, doel, v.getKey()),
                            soort + " " + v.getKey() + ": clicked");
                    Praat.vergeet(p);
                    helper.assertTrue(Questlog.map(p, soort).size() == ++n,
                            soort + ": counted " + n);

                    // A second click on the same place must fail, so each place counts at most
                    // once.
                    helper.assertTrue(!Vondsten.pak(p, doel, v.getKey()),
                            soort + ": only once");
                    QuestStap na = QuestStap.van(p, q);
                    // After a click, the tracker must move to another listed place. Puzzles are
                    // exempt, as is the last place, where n equals the place count.
                    helper.assertTrue(look.puzzel() || n == e.getValue().size()
                            || (!v.getValue().equals(na.doel())
                            && e.getValue().containsValue(na.doel())),
                            soort + ": then the tracker points at another one");
                }
                helper.assertTrue(Questlog.doelKlaar(p, q, ix), q.id() + ": all found");

            }
        } finally {
            // The cleanup runs whether assertions pass or throw, and it also drops the player's
            // Vondsten data by UUID.
            Z9VerhaalRegistry.vergeet(p);
            Praat.vergeet(p);
            Vondsten.vergeet(p.getUUID());
            p.getInventory().clearContent();
            p.setPos(was);
        }
        helper.succeed();
    }

    /**
     * Bij vondsten met meerdere plekken wijst de tracker de dichtstbijzijnde aan, valt een
     * afgemaakte plek af en gaat de tracker daarna naar een andere plek.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void meerderePlekkenVallenAf(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Vec3 was = p.position();
        try {
            for (var e : GEHAD.entrySet()) {
                Z9VerhaalRegistry.vergeet(p);
                String doel = e.getKey();
                // The quest is the first zone-9 quest that has this objective; orElseThrow makes
                // the test error if there is none.
                Quest q = Quests.alle().values().stream()
                        .filter(x -> x.id().startsWith("z9_") && index(x, doel) >= 0)
                        .findFirst().orElseThrow();
                int ix = index(q, doel);
                totAan(p, q, ix);

                // mist returns the places still open for this player, which is the full list right
                // after the reset.
                Map<String, BlockPos> m = Vondsten.alle().get(doel).mist().apply(p);
                helper.assertTrue(!m.isEmpty(), doel + ": places");

                // Sta bij de eerste plek.
                String een = m.keySet().iterator().next();
                p.setPos(Vec3.atBottomCenterOf(m.get(een)));

                // Standing exactly on the first place, the nearest place, and so the tracker
                // target, must be that place.
                QuestStap s = QuestStap.van(p, q);
                helper.assertTrue(m.get(een).equals(s.doel()),
                        doel + ": the tracker points at the nearest one (" + s.doel() + ")");

                // De markeringen van deze vondst worden verstuurd.
                helper.assertTrue(Vondsten.lijst(p, helper.getLevel()).stream()
                                .anyMatch(t -> doel.equals(((CompoundTag) t).getStringOr("doel", ""))),
                        doel + ": the marks are sent");

                // Markeer de eerste plek als gedaan.
                Z9Haken.eenmalig(p, e.getValue() + een);
                Map<String, BlockPos> na = Vondsten.alle().get(doel).mist().apply(p);
                // Exactly that place must drop out: with 3 places before, mist must now return 2,
                // and none of them the marked id.
                helper.assertTrue(na.size() == m.size() - 1 && !na.containsKey(een),
                        doel + ": a done place drops out");
                // If places remain, the tracker must leave the finished spot for one that is still
                // open.
                helper.assertTrue(na.isEmpty() || (!m.get(een).equals(QuestStap.van(p, q).doel())
                                && na.containsValue(QuestStap.van(p, q).doel())),
                        doel + ": then the tracker goes to another one");
            }
        } finally {
            Z9VerhaalRegistry.vergeet(p);
            Vondsten.vergeet(p.getUUID());
            p.setPos(was);
        }
        helper.succeed();
    }

    // doel → prefix van de eenmalig-sleutel per plek
    private static final Map<String, String> GEHAD = Map.of(
            "z9:heg", "heg_",
            "z9:huis_wolf", "bouw_",
            "z9:mandje", "mandje_",
            "z9:handdoek", "handdoek_",
            "z9:voorlezen", "voorlees_");
}
