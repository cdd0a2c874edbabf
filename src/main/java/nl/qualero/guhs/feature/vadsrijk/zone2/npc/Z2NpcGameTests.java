/*
 * Checks zone 2's quests and NPCs in two ways: static checks on the data and live runs on a mock
 * player. The static test walks every quest whose id starts with "z2_" and asserts that each one
 * has registered NPCs, translation keys, resolvable targets and real items. The live tests drive
 * quests through QuestMotor, Questlog and the zone's hooks the way play would. doe turns one quest
 * step into the matching hook or log call, and guh spawns a configured NPC on a small grid. Each
 * live test wipes the player's questlog at start and end so no state leaks between tests.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Zone 2's NPCs and quests in the static + live harness: every step has a who, a
 * what and a where, the main line runs to the cliffhanger, and the
 * collectathons, the secret quest and the crystal statues do their job.
 */
public class Z2NpcGameTests {

    /**
     * Shared batch name, so the three tests below run together.
     */
    private static final String BATCH = "vadsrijk_z2_npc";

    /**
     * Keeps the iteration order of Quests.alle(); the main-line test depends on that order when it
     * checks each quest's predecessor.
     */
    private static List<Quest> z2() {
        List<Quest> l = new ArrayList<>();
        for (Quest q : Quests.alle().values()) if (q.id().startsWith("z2_")) l.add(q);
        return l;
    }

    /** Static: every zone-2 NPC has a spot and text, and every step can be aimed. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkeStapWieEnWaar(GameTestHelper helper) {
        Language t = Language.getInstance();
        List<Quest> z2 = z2();

        // Main quests are counted by the hoofd flag and side quests by kind ZIJ, so one quest can
        // fall into neither count.
        long hoofd = z2.stream().filter(Quest::hoofd).count();
        long zij = z2.stream().filter(q -> q.soort() == Quest.Soort.ZIJ).count();
        helper.assertTrue(hoofd >= 12 && zij >= 5,
                "zone 2: ~12 main and ~5 side quests: " + hoofd + "/" + zij);
        // Zone 1's first quest must still resolve, which shows that loading zone 2 did not replace
        // zone 1's quests.
        helper.assertTrue(Quests.van("hq01_welkom") != null, "zone 1 still loads next to zone 2");

        for (String id : Z2NpcPlekken.NPC.keySet()) {
            NpcDef d = Npcs.van(id);
            helper.assertTrue(d != null && d.plek() != null, "NPC " + id + " is registered with a spot");
            helper.assertTrue(t.has(d.naamKey()) && t.has("vadsrijk.npc.plek.npc." + id),
                    "NPC " + id + ": name + where text");
            helper.assertTrue(!d.kleren().isEmpty(), "NPC " + id + " wears something warm");
        }

        for (Quest q : z2) {
            // Giver and hand-in NPC must both exist, but only NPCs with a "z2_" id need a where
            // text, since zone-1 NPCs may serve zone-2 quests.
            for (String wie : List.of(q.gever(), q.inleveren())) {
                helper.assertTrue(Npcs.van(wie) != null
                                && (t.has("vadsrijk.npc.plek.npc." + wie) || !wie.startsWith("z2_")),
                        q.id() + ": who (" + wie + ") and where");
            }
            helper.assertTrue(t.has(q.titelKey()) && t.has(q.tekstKey()) && t.has(q.sleutel() + ".bezig"),
                    q.id() + ": texts");
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                String wat = q.doelKey(i);
                helper.assertTrue(t.has(wat), q.id() + " step " + i + ": what");
                // The target must both be non-empty and resolve to a position in the test level;
                // an unknown spot name gives null and fails here.
                helper.assertTrue(!d.plek().isEmpty() && QuestPlek.pos(helper.getLevel(), d.plek()) != null,
                        q.id() + " step " + i + ": a target (" + d.plek() + ")");
                // a spot has a where text, except the markers of zone-1 NPCs
                boolean zone1Npc = d.plek().startsWith("npc:") && !d.plek().startsWith("npc:z2_");
                helper.assertTrue(zone1Npc || t.has(QuestPlek.tekstKey(d.plek())),
                        q.id() + " step " + i + ": where text " + QuestPlek.tekstKey(d.plek()));
                // A collect step whose item name maps to AIR could never be completed, so it is
                // rejected.
                if (d.type() == Quest.Doel.Type.VERZAMEL) {
                    helper.assertTrue(Questlog.item(d.doel()) != Items.AIR,
                            q.id() + ": item " + d.doel());
                }
                // Strips the four characters of "poi:"; for example "poi:toren" looks up "toren"
                // in the zone's POI table.
                if (d.doel().startsWith("poi:")) {
                    helper.assertTrue(Z2NpcPlekken.poi(d.doel().substring(4)) != null,
                            q.id() + ": poi " + d.doel());
                }
            }
        }
        helper.succeed();
    }

    /** Live: the whole main line runs through the API to the cliffhanger. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void hoofdlijnViaApi(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        Z2NpcRegistry.gebieden();

        // The Kandijkom travel target is gated by the zone1_klaar flag; the flag is set, checked,
        // then reset so the main line below starts from a clean state.
        helper.assertTrue(!QuestMotor.reisDoelen(p, "luchtschipper").contains("kandijkom"),
                "no Kandijkom line before zone 1");
        Questlog.zetVlag(p, "zone1_klaar", true);
        helper.assertTrue(QuestMotor.reisDoelen(p, "luchtschipper").contains("kandijkom"),
                "the Kandijkom line after zone 1");
        Questlog.zetVlag(p, "zone1_klaar", false);

        // the main line, every step as it really happens
        List<Quest> hoofd = z2().stream().filter(Quest::hoofd).toList();
        // The first zone-2 main quest must list the last zone-1 main quest in na(); after that
        // each quest must name the one before it.
        String vorige = "hq12_schaduw";
        // Running spawn counter shared by doe and the hand-in, so each spawned NPC gets its own
        // grid cell.
        int x = 0;
        for (Quest q : hoofd) {
            helper.assertTrue(q.na().contains(vorige), q.id() + " follows " + vorige);
            vorige = q.id();
            // Accepts only when the status is 0, and leaves a quest the log already tracks as it
            // is.
            if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                // A talk step aimed at the hand-in NPC is skipped here because the hand-in click
                // after the loop covers it.
                if (d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(q.inleveren())) continue;
                doe(helper, p, q, d, x++);
                helper.assertTrue(Questlog.doelKlaar(p, q, i),
                        q.id() + " step " + i + " (" + d.type() + " " + d.doel() + ") counted");
            }
            RijkGuh inl = guh(helper, q.inleveren(), x++);
            // Clicking the hand-in NPC must complete the quest; afronden then ends the dialogue
            // before the next quest starts.
            QuestMotor.klik(p, inl);
            helper.assertTrue(Questlog.klaar(p, q.id()), q.id() + " handed in at " + q.inleveren());
            QuestMotor.afronden(p);
            inl.discard();
        }
        // The last main quest must have set zone2_klaar; the story and questlog are then cleared
        // for later tests.
        helper.assertTrue(Z2NpcApi.zone2Klaar(p), "the cliffhanger set zone2_klaar");
        Z2Verhaal.vergeet(p);
        Questlog.wisAlles(p);
        helper.succeed();
    }

    /** Does one step of a quest the way play would. */
    private static void doe(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
        // Area name taken from a "gebied:" target, otherwise empty; it is used only to match mobs
        // in the fight cases.
        String gebied = d.doel().startsWith("gebied:") ? d.doel().substring("gebied:".length()) : "";
        switch (d.type()) {
            case PRAAT -> {
                RijkGuh g = guh(helper, d.doel(), x);
                QuestMotor.klik(p, g);
                QuestMotor.afronden(p);
                g.discard();
            }
            case GEBIED -> {
                // POI steps teleport the player to the block centre, run the high-place check
                // there, then restore the old position so later steps are not affected.
                if (d.doel().startsWith("poi:")) {
                    BlockPos b = Z2NpcPlekken.poi(d.doel().substring(4));
                    Vec3 was = p.position();
                    p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                    Z2Haken.hogePlekken(p);
                    p.setPos(was.x, was.y, was.z);
                } else {
                    // Only the part before the first '|' is the area name given to each
                    // area-entered hook.
                    String g = d.doel().split("\\|")[0];
                    Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, g));
                }
            }
            case KAMPVUUR -> {
                // The campfire position comes from the zone's table by target name and goes to
                // every campfire hook.
                BlockPos b = Z2NpcPlekken.KAMPVUUR.get(d.doel());
                Haken.KAMPVUUR.forEach(h -> h.accept(p, b));
            }
            // Records d.n() kills of the given type, accepted only if the matcher sees mob
            // "guhs:vr_z2_proef" fitting the target and area.
            case OPVROLIJK, ELITE, BAAS -> Questlog.tel(p, d.type(),
                    y -> NpcHaken.pastMob(y.doel(), "guhs:vr_z2_proef", gebied), d.n());
            // Collect steps are met by putting the full count of the item straight into the
            // player's inventory.
            case VERZAMEL -> Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
            case MELD -> {
                // Splits at the first colon only, so "z2_boormeester:verslagen" becomes NPC
                // "z2_boormeester" and event "verslagen".
                String[] s = d.doel().split(":", 2);
                NpcApi.meld(p, s[0], s[1]);
            }
            // Any step type without a branch fails the test instead of passing silently.
            default -> helper.fail(q.id() + ": no test path for " + d.type());
        }
    }

    private static RijkGuh guh(GameTestHelper helper, String id, int x) {
        // Maps the counter onto a 3×3 grid: x=4 gives (2,1,2), and x=9 wraps back to (1,1,1).
        RijkGuh g = helper.spawn(NpcRegistry.GUH.get(),
                new BlockPos(1 + x % 3, 1, 1 + (x / 3) % 3));
        g.stelIn(Npcs.van(id));
        return g;
    }

    /** The collectathons count the right things, the clues open the secret quest, and
     *  the statues are freed one by one. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geheimenEnBeelden(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);

        // 10 knuffels — the zone-2 pile, not zone 1's
        Quest kn = Quests.van("z2_s03_knuffels");
        // Zone 1's knuffel quest is accepted too, when it exists, to prove that zone-2 finds are
        // not credited to it.
        Quest kiki = Quests.van("z03_knuffels");
        Questlog.neemAan(p, kn);
        if (kiki != null) Questlog.neemAan(p, kiki);
        for (Map.Entry<String, BlockPos> e : Z2NpcPlekken.KNUFFEL.entrySet()) {
            // Each find is reported under the collection key "z2_knuffels" with its own id and
            // position.
            Z2Haken.vind(p, helper.getLevel(), "z2_knuffels", e.getKey(), e.getValue());
        }
        helper.assertTrue(Questlog.allesKlaar(p, kn), "10 knuffels under the ice: Vlokje's quest is done");
        helper.assertTrue(kiki == null || !Questlog.allesKlaar(p, kiki),
                "zone 1's knuffel quest does not count them");

        // the 5 clues open the secret quest
        Quest bm = Quests.van("z2_geheim_boormeester");
        for (Map.Entry<String, BlockPos> e : Z2NpcPlekken.AANWIJZING.entrySet()) {
            // The clues use the same find hook, under the collection key "z2_aanwijzingen".
            Z2Haken.vind(p, helper.getLevel(), "z2_aanwijzingen", e.getKey(), e.getValue());
        }
        // Finding every clue must have started the secret quest, completed its first step and
        // allowed the boormeester.
        helper.assertTrue(Questlog.actief(p, bm.id())
                        && Questlog.doelKlaar(p, bm, 0) && Z2NpcApi.boormeesterMag(p),
                "5 clues: the secret quest runs");
        // Reporting the defeat should complete the secret quest's remaining steps.
        NpcApi.meld(p, "z2_boormeester", "verslagen");
        helper.assertTrue(Questlog.allesKlaar(p, bm),
                "the boormeester beaten: back to Uitvinder Tandwiel");

        // the statues: talk and see it happen
        RijkGuh beeld = guh(helper, "z2_versteend_ijsje", 0);
        // Before the quest the statue is still crystal; talking to it during z2_hq06_versteend
        // frees only that NPC.
        helper.assertTrue(!Z2Haken.bevrijd(p, "z2_versteend_ijsje"), "still crystal");
        Quest v = Quests.van("z2_hq06_versteend");
        Questlog.neemAan(p, v);
        QuestMotor.klik(p, beeld);
        QuestMotor.afronden(p);
        helper.assertTrue(Z2Haken.bevrijd(p, "z2_versteend_ijsje")
                        && Z2NpcApi.nogVersteend(p, "z2_versteend_zwier"),
                "IJsje freed, Zwier not yet");

        // Clears the freed-statue state and the questlog so reruns start with every statue still
        // crystal.
        Z2Haken.vergeet(p);
        Questlog.wisAlles(p);
        helper.succeed();
    }
}
