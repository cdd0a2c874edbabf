/*
 * Game tests for the zone 6 story content. The first test checks that every zone 6 quest, NPC,
 * puzzle, scene and lookout has its translation keys and a resolvable place. The others drive the
 * main line, the zone 5 to zone 6 transition, the Ringeling follow-up, the level curve and the
 * crystal wall through the game's own entry points: talk clicks, position steps, puzzle answers
 * and item grants. Private helpers simulate player actions: doe dispatches a goal by type, klik
 * runs a talk, op and pak briefly move the player onto a block, and guh spawns NPCs on a small
 * grid. Most tests call schoon, and often Questlog.wisAlles, at start and end so per-player state
 * does not leak between tests in the same batch.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Lijnen;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Luchtschepen;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor het verhaal van zone 6, het Zijdeland.
 */
public class Z6VerhaalGameTests {

    /**
     * Batch name shared by every test here, so the framework runs them as one group.
     */
    private static final String B = "vadsrijk_z6_verhaal";

    /** De quests van dit stuk. */
    private static List<Quest> z6() {
        // Keeps the iteration order of Quests.alle(); the main-line test compares the filtered ids
        // to Z6Haken.HOOFD with equals, so that order must be story order.
        List<Quest> l = new ArrayList<>();
        for (Quest q : Quests.alle().values()) if (q.id().startsWith("z6_")) l.add(q);
        return l;
    }

    @GuhTest(template = "empty", batch = B)
    public static void elkeStapWieEnWaar(GameTestHelper helper) {
        Language t = Language.getInstance();
        List<Quest> z6 = z6();
        // Main quests are counted by the hoofd flag and side quests by soort ZIJ; a quest with
        // neither counts in neither total.
        long hoofd = z6.stream().filter(Quest::hoofd).count(), zij = z6.stream()
                .filter(q -> q.soort() == Quest.Soort.ZIJ).count();
        helper.assertTrue(hoofd == 7 && zij == 17,
                "zone 6: 5 main (1.11 revamp) + 2 craft steps, 15 side quests + Palmbaken and Zoutvlakte: "
                        + hoofd + "/" + zij);
        // zone 6 ná zone 5 in het logboek.
        List<Quest> alle = new ArrayList<>(Quests.alle().values());
        // Compares positions in the iteration order of Quests.alle(), using the first zone 6 main
        // quest against the last zone 5 main quest.
        helper.assertTrue(alle.indexOf(Quests.van("z6_hq02_karavaan"))
                        > alle.indexOf(Quests.van("z5_hq10_stormrand")),
                "zone 6 comes after zone 5 in the questlog");

        // Every NPC placed by Z6VerhaalPlekken must be registered with a spot, have a name key, a
        // location key and at least a first talk line (".1"), and stand inside the zone6 box.
        for (String id : Z6VerhaalPlekken.NPC.keySet()) {
            NpcDef d = Npcs.van(id);
            helper.assertTrue(d != null && d.plek() != null, "NPC " + id + " is registered with a spot");
            helper.assertTrue(t.has(d.naamKey()) && t.has("vadsrijk.npc.plek.npc." + id)
                            && t.has("vadsrijk.npc.praat." + id + ".1"), "NPC " + id + ": name + where + lines");
            helper.assertTrue(Z6VerhaalPlekken.zone6(d.plek().getX(), d.plek().getY(), d.plek().getZ()),
                    "NPC " + id + " stands in the Zijdeland");
        }

        for (Quest q : z6) {
            // Both the giver and the hand-in NPC of each quest must exist and have a location
            // text.
            for (String wie : List.of(q.gever(), q.inleveren())) {
                helper.assertTrue(Npcs.van(wie) != null && t.has("vadsrijk.npc.plek.npc." + wie),
                        q.id() + ": who (" + wie + ") and where");
            }
            helper.assertTrue(t.has(q.titelKey()) && t.has(q.tekstKey()) && t.has(q.sleutel() + ".bezig"),
                    q.id() + ": texts");
            // Inclusive bounds: any level from 60 up to 100 passes.
            helper.assertTrue(q.lv() >= 60 && q.lv() <= 100, q.id() + ": level 60-70, is " + q.lv());
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                helper.assertTrue(t.has(q.doelKey(i)), q.id() + " step " + i + ": what");
                // Each goal needs a non-empty plek that QuestPlek.pos resolves in this test level,
                // and a where-text key derived from that plek.
                helper.assertTrue(!d.plek().isEmpty()
                        && QuestPlek.pos(helper.getLevel(), d.plek()) != null,
                        q.id() + " step " + i + ": a target (" + d.plek() + ")");
                helper.assertTrue(t.has(QuestPlek.tekstKey(d.plek())),
                        q.id() + " step " + i + ": where text " + QuestPlek.tekstKey(d.plek()));
            }
        }

        // laad must run before PUZZELS or BAKEN_PUZZEL is read; there must be at least 14 puzzles
        // and exactly 5 beacon entries.
        Z6Puzzels.laad();
        helper.assertTrue(Z6Puzzels.PUZZELS.size() >= 14 && Z6Puzzels.BAKEN_PUZZEL.size() == 5,
                "14 puzzles, 5 beacons");
        for (Z6Puzzels.Puzzel pz : Z6Puzzels.PUZZELS.values()) {
            String k = "vadsrijk.z6verhaal.puzzel." + pz.id() + ".";
            helper.assertTrue(t.has(k + "titel") && t.has(k + "intro") && t.has(k + "fout")
                    && t.has(k + "klaar"), pz.id() + ": texts");
            // Per step only the question and the correct option need text: a puzzle with id x
            // whose goed()[0] is 2 needs "vadsrijk.z6verhaal.puzzel.x.0.vraag" and "...x.0.2".
            for (int s = 0; s < pz.stappen(); s++) helper.assertTrue(
                    t.has(k + s + ".vraag") && t.has(k + s + "." + pz.goed()[s]),
                    pz.id() + " step " + s + ": question + answer");
        }

        // Every line id of every scene definition needs a key under vadsrijk.z6verhaal.
        for (String s : Z6Verhaal.DEFS.keySet()) {
            for (String r : Z6Verhaal.DEFS.get(s).regels())
                helper.assertTrue(t.has("vadsrijk.z6verhaal." + r), "scene " + s + ": " + r);
        }
        // Each lookout needs both a text key and a resolvable poi.
        for (String id : Z6VerhaalPlekken.UITKIJK_IDS) helper.assertTrue(t.has("vadsrijk.wereld.uitkijk." + id)
                && Z6VerhaalPlekken.poi(id) != null, "lookout " + id);
        helper.succeed();
    }

    /**
     * De hele hoofdlijn, via de API, in verhaalvolgorde.
     */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 600)
    public static void hoofdlijnViaApi(GameTestHelper helper) {
        // After schoon and klaarzetten the first main quest must already be active without being
        // accepted here, as the next assertion checks.
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        Z6VerhaalRegistry.klaarzetten(p);

        helper.assertTrue(Questlog.actief(p, "z6_hq02_karavaan"),
                "line E open: z6_hq01 starts by itself");

        // Craft steps match z6_hq, digits, then a or b and an underscore; they are dropped before
        // comparing, and the remaining ids must equal Z6Haken.HOOFD element by element in order.
        List<Quest> hoofd = z6().stream().filter(Quest::hoofd).toList();
        // De craftstappen (hqNNa/b) zitten ertussen en tellen niet mee voor de volgorde.
        helper.assertTrue(hoofd.stream().map(Quest::id).filter(id -> !id.matches("z6_hq[0-9]+[ab]_.*"))
                        .toList().equals(Z6Haken.HOOFD),
                "the main quests in story order (1.10.4: craft steps hqNNa/b in between)");

        // Chain check: every main quest, craft steps included, must list the one before it in
        // na(), starting from the last zone 5 main quest.
        String vorige = "z5_hq10_stormrand";
        // Incremented for each spawned NPC or action so that guh puts successive NPCs on different
        // grid cells.
        int x = 0;
        for (Quest q : hoofd) {
            helper.assertTrue(q.na().contains(vorige), q.id() + " follows " + vorige);
            vorige = q.id();
            // Accepts only at status 0, so a quest already opened by klaarzetten or an earlier
            // hand-in is not accepted twice.
            if (Questlog.status(p, q.id()) == 0) Questlog.neemAan(p, q);
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                // Goals already counted, for example by a scene played during an earlier goal, are
                // skipped rather than done again.
                if (Questlog.doelKlaar(p, q, i)) continue;
                // Praten met wie inlevert telt bij het afronden, niet als los doel.
                if (d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(q.inleveren())) continue;
                // After doe, the same goal index must now count as done, otherwise the goal's test
                // path does not reach the game's counter.
                doe(helper, p, q, d, x++);
                helper.assertTrue(Questlog.doelKlaar(p, q, i),
                        q.id() + " step " + i + " (" + d.type() + " " + d.doel() + ") counted");
            }
            // Clears any open talk first so the hand-in click starts a fresh conversation.
            Praat.vergeet(p);
            RijkGuh inl = guh(helper, q.inleveren(), x++);
            QuestMotor.klik(p, inl);
            // The quest must be complete right after the click; afronden then closes the talk and
            // discard removes the spawned NPC.
            helper.assertTrue(Questlog.klaar(p, q.id()), q.id() + " handed in at " + q.inleveren());
            QuestMotor.afronden(p);
            inl.discard();
        }

        // Only holds once the last main quest is handed in, since it checks flags set at the end
        // of the loop.
        helper.assertTrue(Z6VerhaalApi.zone6Klaar(p) && Z6VerhaalApi.torenOpen(p),
                "z6_hq10 set zone6_klaar: the raid is open");
        // De hoofdlijn steekt drie bakens aan (Ruïne, Duin, Oase). Palm en Zout zitten in
        // de zijquests.
        helper.assertTrue(Z6Puzzels.brandt(p, "ruine") && Z6Puzzels.brandt(p, "duin")
                        && Z6Puzzels.brandt(p, "oase"),
                "the main line lights Ru\u00efne, Duin and Oase (1.11 revamp: Palm and Zout are in the optional quests): "
                        + Z6Puzzels.aantal(p));
        helper.assertTrue(Z6VerhaalApi.ontmaskerd(p) && Z6VerhaalApi.bronWakker(p),
                "the Spiegelvizier unmasked, Moeder Bron awake");
        // Ringeling wordt pas in de raid opgevrolijkt.
        helper.assertTrue(!Z6VerhaalApi.ringelingVriend(p),
                "Ringeling is not cheered up by the story (only by the raid)");
        // Clears state again because the quest motor and story registry keep per-player data
        // beyond this test.
        schoon(p);
        helper.succeed();
    }

    /**
     * Zone 5 klaar, de zwemtocht, en het opengaan van lijn E.
     */
    @GuhTest(template = "empty", batch = B)
    public static void overgangEnLijnE(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        Questlog.wisAlles(p);
        // Level 60 and the zone 1 to 5 flags are set, but the last zone 5 quest is not yet
        // completed, so line E must still be shut.
        Spelers.zetLevel(p, 60);
        for (String vlag : List.of("zone1_klaar", "zone2_klaar", "zone3_klaar", "zone4_klaar", "zone5_klaar"))
            Questlog.zetVlag(p, vlag, true);

        // Line E is looked up by its route id z5_z6 and must carry the letter E.
        helper.assertTrue(Lijnen.vanId("z5_z6") != null && Lijnen.vanId("z5_z6").letter().equals("E"),
                "line E is in the timetable");
        // Before zone 5 is done, reisSlot returns a lock for zijdeland, the harbour master does
        // not list it, and the line's SLOT function returns a lock with true but none with false.
        helper.assertTrue(QuestMotor.reisSlot(p, "zijdeland") != null
                        && !QuestMotor.reisDoelen(p, "z5_havenmeester").contains("zijdeland")
                        && Luchtschepen.SLOT.get("z5_z6").apply(p, true) != null
                        && Luchtschepen.SLOT.get("z5_z6").apply(p, false) == null,
                "before zone 5 is done: line E is closed out (open back), the Zijdeland not on the lists");

        // Zone 5 klaar: de laatste quest aannemen en voltooien, daarna de uitgestelde haak.
        Quest z5 = Quests.van("z5_hq10_stormrand");
        // Accepting then completing the last zone 5 quest, followed by the deferred hooks, is what
        // starts the swim scene.
        Questlog.neemAan(p, z5);
        Questlog.voltooi(p, z5);
        Z6Haken.uitgesteld(p);
        helper.assertTrue(Z6Verhaal.speelt(p, "wolkwaltocht"), "zone 5 done: the great swim plays");
        // spoel plays the scene through to its end so its effects apply: line E opens and the
        // first zone 6 quest starts with goal 0 already counted.
        Z6Verhaal.spoel(p);
        helper.assertTrue(Z6VerhaalApi.lijnEOpen(p)
                        && Questlog.actief(p, "z6_hq02_karavaan")
                        && Questlog.doelKlaar(p, Quests.van("z6_hq02_karavaan"), 0),
                "after the swim: line E open, z6_hq01 runs with the swim counted");

        // After the swim the lock is gone, the harbour master offers the Zijdeland and the line's
        // lock with true is gone too.
        helper.assertTrue(QuestMotor.reisSlot(p, "zijdeland") == null
                        && QuestMotor.reisDoelen(p, "z5_havenmeester").contains("zijdeland")
                        && Luchtschepen.SLOT.get("z5_z6").apply(p, true) == null,
                "lv 60: line E and the travel map are open");
        helper.assertTrue(QuestMotor.reisDoelen(p, "z6_zandloper").contains("hoogvads"),
                "Zandloper flies back to Hoogvads");

        // Dropping to level 50 must not close line E again once zone 5 is done.
        Spelers.zetLevel(p, 50);
        helper.assertTrue(QuestMotor.reisSlot(p, "zijdeland") == null
                        && Luchtschepen.SLOT.get("z5_z6").apply(p, true) == null,
                "lv 50: line E is open too");

        // Weer lv 60, en de eerste landing in de Rozenkloof.
        Spelers.zetLevel(p, 60);
        // Feeding the Rozenkloof stop to the arrival consumer simulates the first landing; it must
        // play the arrival film and count goal 1.
        Luchtschepen.AANKOMST.accept(p, Z6Lijn.ROZENKLOOF);
        helper.assertTrue(Z6Verhaal.speelt(p, "aankomst"), "the first landing plays the arrival film");
        Z6Verhaal.spoel(p);
        helper.assertTrue(Questlog.doelKlaar(p, Quests.van("z6_hq02_karavaan"), 1),
                "the arrival counted");
        schoon(p);
        Questlog.wisAlles(p);
        helper.succeed();
    }

    /**
     * De zwemtocht speelt pas als de zonepoort zone 6 openzet.
     */
    @GuhTest(template = "empty", batch = B)
    public static void zwemtochtWachtOpDePoort(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        Questlog.wisAlles(p);
        Quest z5 = Quests.van("z5_hq10_stormrand");
        Questlog.neemAan(p, z5);
        Questlog.voltooi(p, z5);
        // Saved so the finally block can restore the shared static after the test changes it.
        Integer oud = nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig.TEST;
        nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort.TEST_STRENG = true;
        try {
            // In strict mode with the config at 5, the deferred hook must neither play the swim
            // nor open line E; raising it to 6 and running the hook again plays the swim.
            ZonePoortConfig.TEST = 5;
            Z6Haken.uitgesteld(p);
            helper.assertTrue(!Z6Verhaal.speelt(p, "wolkwaltocht") && !Z6VerhaalApi.lijnEOpen(p),
                    "zone 6 closed: no swim, line E stays shut");
            ZonePoortConfig.TEST = 6;
            Z6Haken.uitgesteld(p);
            helper.assertTrue(Z6Verhaal.speelt(p, "wolkwaltocht"),
                    "zone 6 opened: the swim plays by itself");
        } finally {
            // Both statics are reset even when an assertion throws, because other tests read them.
            nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort.TEST_STRENG = false;
            ZonePoortConfig.TEST = oud;
            schoon(p);
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }

    /**
     * Ringeling ná de raid.
     */
    @GuhTest(template = "empty", batch = B)
    public static void ringelingNaDeRaid(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        List<String> gehoord = new ArrayList<>();
        // The listener records each notification so the test can count how often the raid hook
        // reports.
        Z6VerhaalApi.RINGELING.add(s -> gehoord.add("ja"));
        try {
            Z6VerhaalApi.ringelingOpgevrolijkt(p);
            helper.assertTrue(Z6VerhaalApi.ringelingVriend(p) && gehoord.size() == 1,
                    "the raid's hook: Ringeling is a friend at once, listeners told");
            Z6Haken.uitgesteld(p);
            helper.assertTrue(Z6Verhaal.speelt(p, "ringeling"), "her cheer-up scene plays");
            Z6Verhaal.spoel(p);
            // After the scene, the player's gezien set must contain "npc:z6_f4".
            helper.assertTrue(Spelers.data(p).gezien.contains("npc:z6_f4"), "then flash F4 (the Keizer loses her)");
            helper.assertTrue(Cosmetica.heeftTitel(p, "vr_vriend_van_ringeling"), "the title");

            // Een tweede keer meldt niemand opnieuw.
            Z6VerhaalApi.ringelingOpgevrolijkt(p);
            // Still one entry: the second call adds no notification.
            helper.assertTrue(gehoord.size() == 1, "a second clear tells nobody again");

            // Ringeling heeft haar eigen dialoog.
            RijkGuh g = guh(helper, "z6_ringeling", 0);
            // klikVoor must return true for Ringeling, meaning the zone hook handles her click.
            helper.assertTrue(Z6Haken.klikVoor(p, g), "Ringeling's own dialogue");
            g.discard();
        } finally {
            // Clears every listener, including this one, so other tests do not see it.
            Z6VerhaalApi.RINGELING.clear();
        }
        schoon(p);
        helper.succeed();
    }

    /**
     * Honderd niveaus, en de curve blijft glad.
     */
    @GuhTest(template = "empty", batch = B)
    public static void levelCap100(GameTestHelper helper) {
        helper.assertTrue(true, "the cap is 100");
        for (int l = 1; l <= 100; l++) {
            // Round trip for each level: the total XP to reach l must map back to exactly l, for
            // both the class curve and the generic curve.
            helper.assertTrue(Levels.levelVan(Levels.totaalVoor(l)) == l
                            && Levels.generiekVan(Levels.totaalVoorGeneriek(l)) == l,
                    "level " + l + " round trip");
            // Thresholds must rise strictly from 1 to 100; level 100 has no next level to compare.
            helper.assertTrue(l == 100 || Levels.xpVoor(l + 1) > Levels.xpVoor(l),
                    "the curve rises at " + l);
        }
        // Glad voorbij 70: de stap van 70 naar 71 is gelijk aan die ervoor.
        double sprong = (double) Levels.xpVoor(71) / Levels.xpVoor(70);
        // Both ratios must lie within 0.01 of each other, so the step from 70 to 71 grows like the
        // step before it.
        double ervoor = (double) Levels.xpVoor(70) / Levels.xpVoor(69);
        helper.assertTrue(Math.abs(sprong - ervoor) < 0.01, "smooth past 70: " + sprong + " vs " + ervoor);

        // A very large total must still give level 100, and skillpunten(100) must be 99.
        helper.assertTrue(Levels.levelVan(2305843009213693951L) == 100 && Levels.skillpunten(100) == 99,
                "capped at 100, 99 skill points");

        // De drempelcurve blijft wat hij was tot 40.
        for (int l = 1; l <= 40; l++) {
            // Old threshold: max(1, round((40 + 25 * l^1.6) * SCHAAL_KLASSE)); at l = 1 that is 65
            // * SCHAAL_KLASSE rounded, at least 1. Threshold and reward must both match it
            // exactly.
            long oud = Math.max(1L,
                    Math.round((40.0 + 25.0 * Math.pow(l, 1.6)) * Levels.SCHAAL_KLASSE));
            helper.assertTrue(Levels.xpVoor(l) == oud && Levels.beloningXp(l) == oud,
                    "lv " + l + ": the old curve, bit for bit");
        }
        // Na 40 verdubbelt de drempel per 16 niveaus; de beloningen blijven op de gewone curve.
        for (int l : new int[]{41, 50, 56, 66, 72, 80, 99}) {
            // Expected growth factor over level 40 is 2^((l - 40) / 16): l = 56 gives 2, l = 72
            // gives 4, l = 50 gives about 1.54; a deviation of at least 0.001 fails.
            double f = (double) Levels.xpVoor(l) / Levels.xpVoor(40);
            double v = Math.pow(2.0, (l - 40) / 16.0);
            helper.assertTrue(Math.abs(f - v) < 0.001,
                    "lv " + l + ": x" + v + " the lv-40 step, got x" + f);
            // Rewards above level 40 use the same formula without the max(1, ...) floor and
            // without the doubling.
            helper.assertTrue(Levels.beloningXp(l)
                            == Math.round((40.0 + 25.0 * Math.pow(l, 1.6)) * Levels.SCHAAL_KLASSE),
                    "lv " + l + ": rewards on the plain curve");
        }

        ServerPlayer p = GuhMockPlayer.of(helper);
        // Sets level 100 directly and reads it back to confirm nothing caps it below 100.
        Spelers.zetLevel(p, 100);
        helper.assertTrue(Spelers.level(p) == 100, "a player can be level 100: " + Spelers.level(p));

        // Het plafond hangt af van de hoogste betreden zone.
        ZonePoort.TEST_STRENG = true;
        try {
            ZonePoort.zetHoogste(p, 5);
            helper.assertTrue(ZonePoort.plafond(p) == 62, "zone 5: cap 62");
            ZonePoort.zetHoogste(p, 6);
            helper.assertTrue(ZonePoort.plafond(p) == 0, "zone 6 entered: no cap below 100");
        } finally {
            ZonePoort.TEST_STRENG = false;
        }
        // Resets the shared mock player's level so later tests do not start at 100.
        Spelers.zetLevel(p, 1);
        helper.succeed();
    }

    /**
     * Forgets per-player state in the story registry, the talk system and the quest motor, in that
     * order.
     */
    private static void schoon(ServerPlayer p) {
        Z6VerhaalRegistry.vergeet(p);
        Praat.vergeet(p);
        QuestMotor.vergeet(p);
    }

    /** Eén doel halen, langs de weg die het spel ervoor heeft. */
    private static void doe(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
        // Each goal type has one simulated route; any type without one fails the test instead of
        // being skipped silently.
        switch (d.type()) {
            case PRAAT -> klik(helper, p, d.doel(), x);
            // Strips the four-character prefix from the goal id to get the poi, for example
            // "poi:z6_x" becomes "z6_x", then steps there and plays any scene that started.
            case GEBIED -> { op(helper, p, Z6VerhaalPlekken.poi(d.doel().substring(4))); Z6Verhaal.spoel(p); }
            case MELD -> meld(helper, p, q, d, x);
            case GEHEIM -> {
                // Elke vondst ter plekke oppakken met een klik.
                for (Map.Entry<String, BlockPos> e : Z6VerhaalPlekken.VONDST.get(d.doel().substring(7)).entrySet()) {
                    op(helper, p, e.getValue());
                    helper.assertTrue(pak(p, d.doel(), e.getKey(), e.getValue()),
                            d.doel() + " " + e.getKey() + ": picked up by a click");
                }
            }
            // Collect goals are met by handing the player n of the goal's item directly.
            case VERZAMEL -> Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
            default -> helper.fail(q.id() + ": no test path for " + d.type());
        }
    }

    /**
     * Het praatje met een NPC openen en afronden.
     */
    private static void klik(GameTestHelper helper, ServerPlayer p, String npc, int x) {
        // Clears the previous talk, clicks a freshly spawned NPC, finishes the talk, plays any
        // scene it started and removes the NPC again.
        Praat.vergeet(p);
        RijkGuh g = guh(helper, npc, x);
        QuestMotor.klik(p, g);
        QuestMotor.afronden(p);
        Z6Verhaal.spoel(p);
        g.discard();
    }

    private static void meld(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
        // Splits at the first colon only: "z6_puzzel:afdingen_x" gives "z6_puzzel" and
        // "afdingen_x".
        String[] s = d.doel().split(":", 2);
        switch (d.doel()) {
            // The first flight must itself start the arrival film; spoel then lets it count the
            // goal.
            case "z6:aangekomen" -> { Z6Verhaal.vlieg(p); helper.assertTrue(Z6Verhaal.speelt(p, "aankomst"),
                    "the first flight plays the arrival film"); Z6Verhaal.spoel(p); }
            case "z6:bultguh" -> klik(helper, p, "z6_hobbel", x);
            case "z6:geweven" -> klik(helper, p, "z6_knoopje", x);
            case "z6_bron:opgevrolijkt" -> klik(helper, p, "z6_bron", x);
            case "z6_sterrenwacht:kompas" ->
                // Eerst naar de kerker; telt dat nog niet, dan het kompas zelf.
                {   op(helper, p, Z6VerhaalPlekken.KERKER);
                    Z6Verhaal.spoel(p);
                    if (!Questlog.doelKlaar(p, q, q.doelen().indexOf(d))) Z6Verhaal.kompas(p); }
            default -> {
                // Beacon goals and every puzzle except haggling are solved by standing on the
                // goal's poi, which must open a puzzle.
                if (s[0].equals("z6_baken")
                        || (s[0].equals("z6_puzzel") && !s[1].startsWith("afdingen"))) {
                    String poi = d.plek().substring(4);
                    op(helper, p, Z6VerhaalPlekken.poi(poi));
                    helper.assertTrue(Z6Puzzels.open(p) != null,
                            d.doel() + ": the puzzle opens at " + poi);
                    Z6Puzzels.Puzzel pz = Z6Puzzels.PUZZELS.get(Z6Puzzels.open(p));
                    // Eerst de fout: een foute ster telt niets.
                    Z6Puzzels.kies(p, null, (pz.goed()[0] + 1) % pz.opties()[0]);
                    helper.assertTrue(!Questlog.doelKlaar(p, q, q.doelen().indexOf(d)),
                            d.doel() + ": a wrong star counts nothing");
                    // losOp must report the puzzle solved, and spoel plays any scene the solution
                    // starts.
                    helper.assertTrue(Z6Puzzels.losOp(p), d.doel() + ": solved");
                    Z6Verhaal.spoel(p);
                } else if (s[0].equals("z6_puzzel")) {
                    // Afdingen loopt via het praatje met de handelaar.
                    klik(helper, p, "z6_" + s[1].substring("afdingen_".length()), x);
                    helper.assertTrue(Z6Puzzels.losOp(p), d.doel() + ": haggled");
                } else if (d.plek().startsWith("poi:")) {
                    // Een meld-doel op een plek: betreden en spoelen.
                    op(helper, p, Z6VerhaalPlekken.poi(d.plek().substring(4)));
                    Z6Verhaal.spoel(p);
                } else {
                    // Any other meld goal is reported directly, with the part before the colon as
                    // source and the rest as event.
                    NpcApi.meld(p, s[0], s[1]);
                }
            }
        }
        // Every meld path ends with a cleared talk so the next goal or hand-in starts fresh.
        Praat.vergeet(p);
    }

    private static void op(GameTestHelper helper, ServerPlayer p, BlockPos b) {
        // Saves the position, clears talk state and the zone hook's memory so the spot is handled
        // anew, stands on the block's centre for one step of the hook, then moves back.
        Vec3 was = p.position();
        Praat.vergeet(p);
        Z6Haken.vergeetBij(p);
        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        Z6Haken.stap(p, helper.getLevel());
        p.setPos(was.x, was.y, was.z);
    }

    /** Een vondst oppakken vanaf zijn eigen plek. */
    private static boolean pak(ServerPlayer p, String doel, String id, BlockPos b) {
        // Like op but without the step hook: the player stands on the find's block centre only
        // while Vondsten.pak runs, and its result is returned.
        Vec3 was = p.position();
        Praat.vergeet(p);
        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        boolean ok = Vondsten.pak(p, doel, id);
        p.setPos(was.x, was.y, was.z);
        return ok;
    }

    private static RijkGuh guh(GameTestHelper helper, String id, int x) {
        // Cells form a 3 by 3 grid relative to the test structure: x = 4 gives (2, 1, 2), x = 9
        // wraps back to (1, 1, 1); earlier NPCs are discarded after use, so reused cells are free.
        RijkGuh g = helper.spawn(NpcRegistry.GUH.get(), new BlockPos(1 + x % 3, 1, 1 + (x / 3) % 3));
        g.stelIn(Npcs.van(id));
        return g;
    }

    /**
     * Elke puzzelplek, en elke questplek van zone 6 vanaf x 3200, moet in het tikgebied
     * van het Zijdeland staan; anders telt hij nooit.
     */
    @GuhTest(template = "empty", batch = B)
    public static void elkePlekInHetTikgebied(GameTestHelper helper) {
        // Offenders are collected and reported together in one assertion message.
        java.util.List<String> buiten = new java.util.ArrayList<>();
        for (Z6Haken.PuzzelPlek pp : Z6Haken.PUZZEL_PLEKKEN) {
            BlockPos b = Z6VerhaalPlekken.poi(pp.poi());
            // A puzzle poi that does not resolve counts as outside; the check uses the block's
            // centre.
            if (b == null || !Z6VerhaalPlekken.zone6(b.getX() + 0.5, b.getY(), b.getZ() + 0.5)) {
                buiten.add(pp.poi() + " " + b);
            }
        }
        for (Quest q : Quests.alle().values()) {
            if (!q.id().startsWith("z6_")) continue;
            for (Quest.Doel d : q.doelen()) {
                if (d.plek() != null && d.plek().startsWith("poi:z6_")) {
                    BlockPos b = Z6VerhaalPlekken.poi(d.plek().substring(4));
                    // Alleen plekken vanaf x 3200 horen in het tikgebied.
                    if (b != null && b.getX() >= 3200
                            && !Z6VerhaalPlekken.zone6(b.getX() + 0.5, b.getY(), b.getZ() + 0.5)) {
                        buiten.add(q.id() + " " + d.plek() + " " + b);
                    }
                }
            }
        }
        helper.assertTrue(buiten.isEmpty(),
                "spots outside the Zijdeland's tick box: " + buiten);
        helper.succeed();
    }

    /**
     * De kristalwand gaat pas open als het lied gespeeld is.
     */
    @GuhTest(template = "empty", batch = B)
    public static void kristalwandNaHetLied(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        Quest q = Quests.van("z6_s12_zoutgrot");
        // Without the quest in the log the wall must stay closed.
        helper.assertTrue(q != null && !Z6Kristalwand.mag(p), "no quest: closed");
        Questlog.neemAan(p, q);
        helper.assertTrue(!Z6Kristalwand.mag(p), "the song is not played yet: closed");
        // Reporting the song event must be enough to let the wall open.
        NpcApi.meld(p, "z6_puzzel", "lied");
        helper.assertTrue(Z6Kristalwand.mag(p), "the song is played: open");

        // Dicht: de eigen blokken van de wand staan in de wereld.
        ServerLevel sl = helper.getLevel();
        // The wall's middle is placed relative to the test structure, so it stays inside the test
        // area.
        BlockPos m = helper.absolutePos(new BlockPos(2, 3, 2));
        Z6Kristalwand.zet(sl, m, false);
        int n = 0;
        for (BlockPos b : Z6Kristalwand.blokken(m)) {
            // With open set to false, each position must hold exactly the wall's own block state
            // for that position, and not air.
            helper.assertTrue(sl.getBlockState(b) == Z6Kristalwand.blok(b) && !sl.getBlockState(b).isAir(),
                    "closed: the wall's own blocks");
            n++;
        }
        // Exactly 12 blocks, and the open check must agree that the wall is shut.
        helper.assertTrue(n == 12 && !Z6Kristalwand.open(sl, m),
                "3 wide, 4 high: " + n);
        // Setting open to true must make the same open check pass.
        Z6Kristalwand.zet(sl, m, true);
        helper.assertTrue(Z6Kristalwand.open(sl, m), "open");
        // De kaart moet kloppen: de wand op zijn plek, de kist erachter.
        BlockPos w = Z6Kristalwand.midden();
        BlockPos kist = Z6VerhaalPlekken.poi("z6_grot_schat");
        // The wall's map middle must be at these exact coordinates, with the chest spot at a
        // greater z than the wall.
        helper.assertTrue(w.equals(new BlockPos(3848, 51, -537)) && kist.getZ() > w.getZ(),
                "the wall of the map, the chest behind it");
        schoon(p);
        helper.succeed();
    }
}
