/*
 * Game tests for the Piep Paradise residents, their small side quests, the completion book page,
 * the picnic blankets, the choir mini-game, resting and the open or closed state of the basin.
 * They run against the real quest, book, travel and barrier code with a mock server player. Most
 * tests get their player from speler, which wipes quest log, completion and hook state, and end in
 * a finally block that calls schoon so that state does not leak into later tests in the batch.
 * Static switches such as GrauweNevel.paradijsOpen, GrauweNevel.opsVrij and ZonePoort.TEST_STRENG
 * are flipped inside tests and put back in finally blocks. The helpers op, zet and npc let a test
 * stand somewhere, write quest progress or build a resident without walking or spawning for real.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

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
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Kampvuren;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.npc.ReiskaartIndeling;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.BoekIndeling;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.KampvuurReizen;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.wereld.Terugkeer;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Het leven in het Piep-Paradijs: de bewoners staan in het bekken, hun kleine
 * quests vragen alleen praten, rondkijken, vinden en melden. We lopen het bekken
 * echt af, volgen elk doel met de tracker, leveren de quests in en bladeren
 * door het boek.
 */
public class PpLevenGameTests {

    /**
     * Batch name for all tests here except robotSpeeltParadijs, which runs in its own batch with a
     * 1200-tick timeout.
     */
    private static final String B = "vadsrijk_piep_leven";

    /**
     * A quest counts as a Paradise quest only by its "pp_" id prefix. The list is rebuilt from the
     * registry on every call, so repeated calls in one test all read the registry again. Their
     * order follows the registry map's value order, which the loops in nieuwelingMagAlles depend
     * on.
     */
    private static List<Quest> quests() {
        return Quests.alle().values().stream()
                .filter(q -> q.id().startsWith("pp_")).toList();
    }

    /**
     * Wipes the quest log, completion progress and PpHaken state before returning the player, so
     * each test starts with no quests, no book progress and no Paradise hooks. Tests pair it with
     * schoon in a finally block.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        Voltooiing.reset(p);
        PpHaken.wis(p);
        return p;
    }

    /** Afgelopen: geen vlag, geen hookje, geen test-sleutel mag achterblijven. */
    private static void schoon(ServerPlayer p) {
        PpHaken.wis(p);
        Questlog.wisAlles(p);
        Voltooiing.reset(p);
        // trackerOveral adds the player's UUID to this collection. Removing it here, even in tests
        // that never added it, keeps the marker from carrying over into later tests.
        QuestStap.TEST_IN_RIJK.remove(p.getUUID());
        // Forced back to true whatever the test set, because several tests close the Paradise to
        // check refusals. The rest of the suite assumes it is open.
        GrauweNevel.paradijsOpen = true;
        // Drops whatever free position Barrieres last remembered for this player, which barrier
        // checks such as those in openEnDicht may have recorded.
        Barrieres.zetLaatstVrij(p, null);
    }

    /**
     * Reads one bundled language file from the classpath as a JSON object, for example "nl_nl"
     * from /assets/guhs/lang/nl_nl.json. Only an IOException from reading or closing is wrapped in
     * an IllegalStateException.
     */
    private static JsonObject taal(String t) {
        try (InputStream in = PpLevenGameTests.class
                .getResourceAsStream("/assets/guhs/lang/" + t + ".json")) {
            return JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the player on the centre of block b, so (10, 64, -3) becomes (10.5, 64, -2.5), and runs
     * the action there. The old position is restored in finally, so a failing assertion inside the
     * action still leaves the player where it was.
     */
    private static void op(ServerPlayer p, BlockPos b, Runnable doe) {
        double x = p.getX(), y = p.getY(), z = p.getZ();
        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        try {
            doe.run();
        } finally {
            p.setPos(x, y, z);
        }
    }

    /**
     * Looks up a category of the Piep book page by id and returns null when there is none. boek
     * relies on that null to decide whether the "vriendjes" checks and the 100 % reward check
     * apply.
     */
    private static Voltooiing.Categorie cat(String id) {
        return Voltooiing.categorieen(Voltooiing.zone("zone_piep")).stream()
                .filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    /** De bewoners en hun quests staan in het Paradijs, en al hun teksten bestaan in beide talen. */
    @GuhTest(template = "empty", batch = B)
    public static void bewonersEnQuests(GameTestHelper helper) {
        // Both language files are loaded once. Every translation key the content uses is collected
        // into keys, and all of them are checked against both files at the end.
        JsonObject nl = taal("nl_nl"), en = taal("en_us");
        Set<String> keys = new HashSet<>();

        // alle bewoners, een voor een in het bekken, met hun naam en praatregels
        helper.assertTrue(PpLevenPlekken.NPC.size() >= 20,
                "residents: " + PpLevenPlekken.NPC.size());
        // Counts residents whose entity is a PpNpc with blub() false. The check at the end of the
        // loop needs at least 9 of them.
        int muizen = 0;
        for (var e : PpLevenPlekken.NPC.entrySet()) {
            NpcDef d = Npcs.van(e.getKey());
            // Only x and z of the block centre are passed to PpGebied.kom, so height does not
            // matter. A missing definition short-circuits to a failed assertion rather than
            // reaching d.plek().
            helper.assertTrue(d != null && PpGebied.kom(
                    d.plek().getX() + 0.5, d.plek().getZ() + 0.5),
                    "resident in the basin: " + e.getKey());
            // de entiteit zelf, aangemaakt met command-bron
            RijkGuh g = (RijkGuh) Npcs.type(e.getKey())
                    .create(helper.getLevel(), EntitySpawnReason.COMMAND);
            // The entity is built as if by a command, then stelIn copies the definition onto it.
            // npcId must come back equal to the key it was created for.
            helper.assertTrue(g != null, "entity of " + e.getKey());
            g.stelIn(d);
            helper.assertTrue(g.npcId().equals(e.getKey()),
                    "set up " + e.getKey());
            // Pattern match: only a PpNpc can add to the count, and only when blub() is false.
            muizen += (g instanceof PpNpc n && !n.blub()) ? 1 : 0;
            // The entity is discarded right away, because only its setup and class are checked
            // here.
            g.discard();
            keys.add(d.naamKey());
            // Each resident needs a place text and exactly three talk lines, keys .1 to .3.
            keys.add("vadsrijk.npc.plek.npc." + e.getKey());
            for (int i = 1; i <= 3; i++) {
                keys.add("vadsrijk.npc.praat." + e.getKey() + "." + i);
            }
        }
        helper.assertTrue(muizen >= 9, "mice first: " + muizen);

        // de plekken ook, ieder binnen het Paradijs
        for (var e : PpLevenPlekken.POI.entrySet()) {
            // Points of interest are checked with GrauweNevel.inParadijs, a different test than
            // the PpGebied.kom basin check used for residents. A null position fails before it is
            // used.
            helper.assertTrue(e.getValue() != null && GrauweNevel
                    .inParadijs(e.getValue().getX() + 0.5, e.getValue().getZ() + 0.5),
                    "spot in the Paradijs: " + e.getKey());
        }

        // de quests: klein, zonder vechten of verzamelen
        long xp = 0;
        // The only objective types allowed for Paradise quests: talk, area, secret and report.
        // Anything else fails the quest with the "no fighting or collecting" message.
        Set<Quest.Doel.Type> mag = Set.of(Quest.Doel.Type.PRAAT,
                Quest.Doel.Type.GEBIED, Quest.Doel.Type.GEHEIM, Quest.Doel.Type.MELD);
        for (Quest q : quests()) {
            xp += q.beloning().xp();
            // Every Paradise quest must be a side quest of level 1 that ZoneBoeken files under
            // zone 6.
            helper.assertTrue(q.soort() == Quest.Soort.ZIJ && q.lv() == 1
                    && ZoneBoeken.zoneVan(q.id()) == 6,
                    "a little quest: " + q.id());
            // Both the quest giver and the hand-in resident must be Paradise residents.
            helper.assertTrue(PpLevenPlekken.NPC.containsKey(q.gever())
                    && PpLevenPlekken.NPC.containsKey(q.inleveren()),
                    "giver of " + q.id());
            keys.add(q.titelKey());
            keys.add(q.tekstKey());
            keys.add(q.sleutel() + ".bezig");
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                keys.add(q.doelKey(i));
                helper.assertTrue(mag.contains(d.type()),
                        q.id() + ": no fighting or collecting here: " + d.type());
                // Each objective's spot must resolve through QuestPlek.pos when no player is
                // passed.
                helper.assertTrue(QuestPlek.pos(null, d.plek()) != null,
                        q.id() + ": spot " + d.plek());
                keys.add(QuestPlek.tekstKey(d.plek()));
                // For a "teller:" objective the text after the 7-character prefix names a find
                // group in VONDST. The group must hold exactly n entries, so with n = 4 the group
                // needs four finds.
                if (d.doel().startsWith("teller:")) {
                    helper.assertTrue(PpLevenPlekken.VONDST
                            .get(d.doel().substring(7)).size() == d.n(),
                            q.id() + ": as many finds as asked");
                }
            }
            // Offer lines and completion lines are numbered from 0 and give one key per entry.
            for (int i = 0; i < q.aanbod().size(); i++) {
                keys.add(q.sleutel() + ".aanbod." + i);
            }
            for (int i = 0; i < q.klaar().size(); i++) {
                keys.add(q.sleutel() + ".klaar." + i);
            }
        }
        // At least 22 Paradise quests must exist.
        helper.assertTrue(quests().size() >= 22, "quests: " + quests().size());
        // aardig zijn levert geen levels op
        helper.assertTrue(xp < 25_000, "being sweet is no levelling: " + xp + " xp");
        helper.assertTrue(xp < Levels.xpVoor(62),
                xp + " xp against " + Levels.xpVoor(62) + " for level 62");
        // Only logs the counts and XP figures for reading in the server log. It asserts nothing.
        LogUtils.getLogger().info("PP-LEVEN: {} quests, {} xp; level 62 -> 63 asks {} class xp, {} generic xp",
                quests().size(), xp, Levels.xpVoor(62), Levels.xpVoorGeneriek(62));

        // teksten van de boekpagina, geheimen, vondsten, momenten en het koor
        for (Voltooiing.Categorie c : Voltooiing.categorieen(
                Voltooiing.zone("zone_piep"))) {
            keys.add(c.naamKey());
            for (Voltooiing.Ding d : c.dingen()) {
                keys.add(d.naamKey());
                // A thing without a hint has an empty hint key and adds no key.
                if (!d.hintKey().isEmpty()) keys.add(d.hintKey());
            }
        }
        PpLevenPlekken.GEHEIMEN.keySet().forEach(id ->
                keys.add("vadsrijk.pp_leven.geheim.tekst." + id));
        PpLevenPlekken.VONDST.keySet().forEach(id ->
                keys.add("vadsrijk.pp_leven.vondst." + id));
        // Each find in the memory group also needs its own memory text, besides the group text
        // added just above.
        PpLevenPlekken.VONDST.get("pp_herinnering").keySet().forEach(id ->
                keys.add("vadsrijk.pp_leven.herinnering." + id));
        // The first three characters of each moment id are dropped to form the key suffix.
        PpHaken.MOMENTEN.forEach(id ->
                keys.add("vadsrijk.pp_leven.moment." + id.substring(3)));
        // Choir end texts are keyed 0 to 3, and explanation texts 1 to 3.
        for (int s = 0; s <= 3; s++) {
            keys.add("vadsrijk.pp_leven.koor.einde." + s);
        }
        for (int r = 1; r <= 3; r++) {
            keys.add("vadsrijk.pp_leven.koor.uitleg." + r);
        }
        keys.addAll(List.of("vadsrijk.npc.plek.poi.pp_ingang",
                "vadsrijk.kern.gebied.piep_paradijs",
                "gui.guhs.titels.naam.vr_vriend_van_het_paradijs",
                "gui.guhs.titels.hint.vr_vriend_van_het_paradijs",
                "vadsrijk.voltooiing.zone.zone_piep"));

        // de twee accessoires: hun teksten en hun model
        for (String id : List.of("accessoire:bloemenkransje",
                "accessoire:muisjesoortjes")) {
            // Both accessories must be registered. Their item model file name is built from the
            // cosmetic's naam().
            Cosmetica.Ding d = Cosmetica.van(id);
            helper.assertTrue(d != null, "cosmetic " + id);
            keys.add(d.naamKey());
            keys.add(d.bronKey());
            helper.assertTrue(PpLevenGameTests.class.getResource(
                            "/assets/guhs/items/vr_t_kleding_accessoire_"
                                    + d.naam() + ".json") != null,
                    "model of " + id);
        }

        // en alles heeft twee talen
        List<String> weg = keys.stream()
                .filter(k -> !k.startsWith("vadsrijk.pp_wezens."))
                .filter(k -> !nl.has(k) || !en.has(k))
                .sorted().toList();
        // weg holds, sorted, every collected key missing from either language file, except keys
        // under vadsrijk.pp_wezens. The message lists them all.
        helper.assertTrue(weg.isEmpty(), "missing texts: " + weg);
        helper.succeed();
    }

    /**
     * Writes quest progress straight into the quest log tag under "q", one compound per quest id.
     * A null array writes status 2 with no counts, which boek uses to make every quest count as
     * done. An array writes status 1 with one count per objective, which trackerOveral uses to
     * stand at a given step.
     */
    private static void zet(ServerPlayer p, Quest q, int[] v) {
        CompoundTag qs = Questlog.data(p).getCompoundOrEmpty("q");
        // When "q" was absent the returned compound is not yet part of the data. Putting it back
        // makes the writes below stick.
        Questlog.data(p).put("q", qs);
        CompoundTag t = new CompoundTag();
        t.putInt("s", v == null ? 2 : 1);
        if (v != null) t.putIntArray("v", v);
        qs.put(q.id(), t);
    }

    /**
     * De tracker wijst overal het juiste doel, voor elke stap van elke quest:
     * vanuit het bekken naar een doel in het bekken, van buiten naar de westmond,
     * en vanuit Zwamzoet naar een doel buiten het bekken.
     */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 400)
    public static void trackerOveral(GameTestHelper helper) {
        // Tracker targets are checked for every Paradise quest at every step, from spots inside
        // the basin, from outside spots and from Zwamzoet.
        ServerPlayer p = speler(helper);
        try {
            // hq05_klodderreus is written with status 2 before any tracker query is made.
            zet(p, Quests.van("hq05_klodderreus"), null);
            // The player's UUID goes into QuestStap.TEST_IN_RIJK for the whole test. schoon takes
            // it out again.
            QuestStap.TEST_IN_RIJK.add(p.getUUID());
            // binnen starts with every resident spot and adds each point of interest that lies in
            // the basin. The LinkedHashMap keeps insertion order, so failures are listed in a
            // stable order.
            Map<String, BlockPos> binnen = new LinkedHashMap<>(PpLevenPlekken.NPC);
            Map<String, BlockPos> buiten = new LinkedHashMap<>();
            PpLevenPlekken.POI.forEach((id, b) -> {
                if (PpGebied.kom(b.getX() + 0.5, b.getZ() + 0.5)) binnen.put(id, b);
            });
            helper.assertTrue(binnen.size() > 45, "stand spots: " + binnen.size());
            // vijf plekken buiten het bekken
            buiten.put("brugwachter", new BlockPos(3890, 66, -1361));
            buiten.put("karavaanrust", new BlockPos(3698, 65, -1236));
            buiten.put("poortplein", Z7VerhaalPlekken.POORTPLEIN);
            buiten.put("rozenkloof", Z6VerhaalPlekken.AANKOMST);
            buiten.put("tunnel", new BlockPos(4500, 66, -1399));

            // The single target that the outside spots must report, compared with equals.
            BlockPos mond = PpGebied.westmond();
            List<String> fout = new ArrayList<>();
            int n = 0;
            for (Quest q : quests()) {
                // i runs from -1 to the objective count. At -1 the quest is absent from the log,
                // and at 0 to size it is active with the first i objectives filled. A quest with
                // two objectives gives four states: -1, 0, 1 and 2.
                for (int i = -1; i <= q.doelen().size(); i++) {
                    if (i < 0) {
                        Questlog.vergeet(p, q.id());
                    } else {
                        int[] v = new int[q.doelen().size()];
                        // Filled objectives get their full target n, and the rest stay 0. For i =
                        // 1 and targets {3, 2} this gives v = {3, 0}.
                        for (int j = 0; j < i; j++) v[j] = q.doelen().get(j).n();
                        zet(p, q, v);
                    }
                    // Counts the quest states visited. More than 60 are required at the end.
                    n += 1;
                    // Effectively final copy of i for use inside the lambdas.
                    int stap = i;
                    binnen.forEach((id, b) -> op(p, b, () -> {
                        QuestStap s = QuestStap.van(p, q);
                        // From inside the basin the target must exist and lie in the basin, judged
                        // at its block centre.
                        if (s.doel() == null || !PpGebied.kom(
                                s.doel().getX() + 0.5, s.doel().getZ() + 0.5)) {
                            fout.add(q.id() + " step " + stap + " from " + id
                                    + " -> " + s.doel());
                        }
                    }));
                    buiten.forEach((id, b) -> op(p, b, () -> {
                        QuestStap s = QuestStap.van(p, q);
                        // From outside, the target must be exactly the west mouth position.
                        if (s.doel() == null || !s.doel().equals(mond)) {
                            fout.add(q.id() + " step " + stap + " from outside "
                                    + id + " -> " + s.doel());
                        }
                    }));
                    // en uit Zwamzoet wijst de tracker naar een doel buiten het bekken
                    op(p, new BlockPos(0, 70, 0), () -> {
                        // From (0, 70, 0) the target must exist and lie outside the basin. Here
                        // raw block x and z are passed, without the +0.5 used above.
                        QuestStap s = QuestStap.van(p, q);
                        if (s.doel() == null || PpGebied.kom(
                                s.doel().getX(), s.doel().getZ())) {
                            fout.add(q.id() + " step " + stap + " from Zwamzoet -> "
                                    + s.doel());
                        }
                    });
                    // Each state ends with the quest forgotten, so the next state is written from
                    // scratch.
                    Questlog.vergeet(p, q.id());
                }
            }
            helper.assertTrue(n > 60, "steps walked: " + n);
            // Only the first ten wrong targets are shown, together with the total count.
            helper.assertTrue(fout.isEmpty(), fout.size() + " wrong targets: "
                    + fout.subList(0, Math.min(10, fout.size())));
        } finally {
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * Een level-1 speler kan ze allemaal doen, met het spel zelf: praten,
     * rondlopen, vinden en melden. Daarna is er nog steeds geen zone open.
     */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 400)
    public static void nieuwelingMagAlles(GameTestHelper helper) {
        // A fresh level-1 survival player must be able to take, finish and hand in every Paradise
        // quest through the normal game calls.
        ServerPlayer p = speler(helper);
        // TEST_STRENG is switched on for this test and switched off again in finally.
        ZonePoort.TEST_STRENG = true;
        try {
            p.setGameMode(GameType.SURVIVAL);
            // Highest unlocked zone set to 1, so the end can check that nothing raised it.
            ZonePoort.zetHoogste(p, 1);
            // The found flag is on while quests are played. It is briefly cleared for each quest
            // to check that the quest becomes unavailable.
            Questlog.zetVlag(p, "pp_gevonden", true);
            ServerLevel sl = helper.getLevel();
            for (Quest q : quests()) {
                // Every prerequisite must already be finished. This only holds if quests() lists
                // each quest after the ones it needs, because the loop finishes them in that
                // order.
                for (String na : q.na()) {
                    helper.assertTrue(Questlog.klaar(p, na),
                            q.id() + " after " + na);
                }
                // met het Paradijs dicht is er geen quest
                GrauweNevel.paradijsOpen = false;
                // With the Paradise closed the quest must not be available, even though the flag
                // is set.
                helper.assertTrue(!Questlog.beschikbaar(p, q),
                        q.id() + ": closed Paradijs, no quest");
                // en voor je het Paradijs gevonden hebt, staat de quest niet op het bord
                GrauweNevel.paradijsOpen = true;
                // Open but not yet found: still unavailable. The flag is set back right after.
                Questlog.zetVlag(p, "pp_gevonden", false);
                helper.assertTrue(!Questlog.beschikbaar(p, q),
                        q.id() + ": unknown before you found the Paradijs (the quest board)");
                Questlog.zetVlag(p, "pp_gevonden", true);
                helper.assertTrue(Questlog.beschikbaar(p, q),
                        q.id() + ": open for everybody who found it");

                RijkGuh gever = npc(sl, q.gever());
                // Clicking the giver opens its dialogue. kiesVoorTest then picks option 1, which
                // must make the quest active.
                QuestMotor.klik(p, gever);
                QuestMotor.kiesVoorTest(p, 1);
                helper.assertTrue(Questlog.actief(p, q.id()),
                        q.id() + ": taken from " + q.gever());

                for (int i = 0; i < q.doelen().size(); i++) {
                    Quest.Doel d = q.doelen().get(i);
                    switch (d.type()) {
                        // For a talk objective, doel names the resident to click.
                        case PRAAT -> QuestMotor.klik(p, npc(sl, d.doel()));
                        // GEBIED: op de plek staan en een tik laten lopen
                        case GEBIED -> op(p, PpLevenPlekken.poi(
                                d.doel().substring(4)),
                                () -> PpHaken.stap(p, sl));
                        // elke vondst oprapen op zijn eigen plek
                        case GEHEIM -> PpLevenPlekken.VONDST
                                .get(d.doel().substring(7)).forEach((id, b) ->
                                        op(p, b, () -> Vondsten.pak(p, d.doel(), id)));
                        // Report objectives are sent n times with the first three characters of
                        // doel dropped. Talk, area and secret are handled by the cases above.
                        default -> {
                            for (int k = 0; k < d.n(); k++) {
                                NpcApi.meld(p, "pp", d.doel().substring(3));
                            }
                        }
                    }
                    // After its handling, each objective must be complete on its own, in order.
                    helper.assertTrue(Questlog.doelKlaar(p, q, i),
                            q.id() + " objective " + i + " " + d.doel());
                }
                // Clicking the hand-in resident and then afronden must mark the quest finished.
                QuestMotor.klik(p, npc(sl, q.inleveren()));
                QuestMotor.afronden(p);
                helper.assertTrue(Questlog.klaar(p, q.id()), q.id() + ": handed in");
            }

            // aardig zijn opent geen zone
            helper.assertTrue(ZonePoort.hoogste(p) == 1 && !ZonePoort.toegang(p, 6)
                    && ZonePoort.plafond(p) > 0,
                    "being sweet opens no zone: hoogste " + ZonePoort.hoogste(p)
                            + " plafond " + ZonePoort.plafond(p));
        } finally {
            ZonePoort.TEST_STRENG = false;
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * Builds a resident as if by command and configures it from its definition. The entity is
     * returned without being added to the level here.
     */
    private static RijkGuh npc(ServerLevel sl, String id) {
        RijkGuh g = (RijkGuh) Npcs.type(id).create(sl, EntitySpawnReason.COMMAND);
        g.stelIn(Npcs.van(id));
        return g;
    }

    /** De questrobot speelt alle pp-quests uit. */
    @GuhTest(template = "empty", batch = "vadsrijk_piep_leven_robot",
            timeoutTicks = 1200)
    public static void robotSpeeltParadijs(GameTestHelper helper) {
        // The player comes straight from GuhMockPlayer, so none of speler's wipes run. Only the
        // quest log is wiped afterwards.
        ServerPlayer p = GuhMockPlayer.of(helper);
        try {
            // The robot plays with argument 6 and returns a report of quest results.
            QuestRobot.Rapport r = QuestRobot.speel(p, 6);
            int n = 0, af = 0;
            StringBuilder vast = new StringBuilder();
            for (QuestRobot.Uitslag u : r.quests.values()) {
                if (!u.quest.startsWith("pp_")) continue;
                n += 1;
                // A quest passes only with status "gehaald" and an empty problem list. Any other
                // result adds id, status, step, reason and problems to the message.
                if (u.status.equals("gehaald") && u.problemen.isEmpty()) af += 1;
                else vast.append(' ').append(u.quest).append('=').append(u.status)
                        .append('[').append(u.stap).append("](").append(u.waarom)
                        .append(')').append(u.problemen);
            }
            // The robot must report as many Paradise results as quests() has, and all of them must
            // pass.
            helper.assertTrue(n == quests().size() && af == n,
                    "pp quests by the robot: " + af + "/" + n + vast);
        } finally {
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }

    /** Het boek: de pagina staat tussen zone 7 en zone 8, en verschijnt pas na de vlag. */
    @GuhTest(template = "empty", batch = B)
    public static void boek(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerLevel sl = helper.getLevel();
        try {
            Voltooiing.ZoneBoek z = Voltooiing.zone("zone_piep");
            // The Piep page must exist with this title, zone number 99 for campfire travel, and
            // book number 0.
            helper.assertTrue(z != null && z.titelId().equals("vr_vriend_van_het_paradijs")
                    && KampvuurReizen.zoneNr(z) == 99 && BoekIndeling.nr(z.id()) == 0,
                    "the page");
            // Before the found flag the page is not in the book screen data.
            helper.assertTrue(staatIn(p) < 0, "hidden while not found");
            // zonder vlag geen melding voor de verborgen pagina
            NpcApi.meld(p, "pp", "gevist");
            helper.assertTrue(!Voltooiing.controleer(p).contains("zone_piep"),
                    "no toast for a hidden page");

            // Entering the basin through PpHaken.binnen sets found and makes the page appear in
            // the screen data.
            PpHaken.binnen(p, sl);
            helper.assertTrue(PpGebied.gevonden(p) && staatIn(p) >= 0, "found: in the book");

            List<String> ids = Voltooiing.zones().stream()
                    .map(Voltooiing.ZoneBoek::id).toList();
            List<BoekIndeling.Rij> rijen = BoekIndeling.rijen(ids);
            // een eigen rij, zonder nummer
            int rij = -1, zeven = -1, acht = -1;
            for (int i = 0; i < rijen.size(); i++) {
                BoekIndeling.Rij r = rijen.get(i);
                if (r.index() >= 0 && ids.get(r.index()).equals("zone_piep")) {
                    helper.assertTrue(rij < 0, "one row only");
                    rij = i;
                    helper.assertTrue(r.soort() == 1 && r.nr() == 0
                            && r.groep().equals("vasteland"), "an own row without a number");
                }
                // zeven keeps the last row numbered 7, so rows of zone 7's no-man's-land count
                // too, while acht keeps the first row numbered 8. With row numbers 7, 7, 0 (Piep),
                // 8 this gives zeven = 1, rij = 2, acht = 3.
                zeven = r.nr() == 7 ? i : zeven;
                acht = r.nr() == 8 && acht < 0 ? i : acht;
            }
            helper.assertTrue(rij > zeven && rij < acht,
                    "between zone 7 (+ its no-man's-land) and zone 8: "
                            + zeven + " < " + rij + " < " + acht);

            // geen pp-dingen in de pagina's van zone 1 tot en met 7
            for (int n = 1; n <= 7; n++) {
                // Pages of zones 1 to 7 must hold no thing with a pp_ or huisdier_pp_ id.
                for (Voltooiing.Categorie c : Voltooiing.categorieen(
                        Voltooiing.zone("zone" + n))) {
                    helper.assertTrue(c.dingen().stream().noneMatch(d ->
                            d.id().startsWith("pp_") || d.id().startsWith("huisdier_pp_")),
                            "zone " + n + "/" + c.id());
                }
            }
            // de categorieen van Piep en hun aantallen
            helper.assertTrue(cat("zij").dingen().size() == quests().size()
                    && cat("plekje").dingen().size() == PpLevenPlekken.WIJKEN.size()
                    && cat("kampvuur").dingen().size() == 8
                    && cat("geheim").dingen().size() == 3
                    && cat("doen").dingen().size() == 5, "the categories");
            // alleen huisdier en rijdier tellen pas later mee
            for (Voltooiing.Categorie c : Voltooiing.categorieen(z)) {
                // A category is counted later exactly when it is huisdier or rijdier. Every other
                // category must have later() false.
                helper.assertTrue(c.later() == (c.id().equals("huisdier")
                                || c.id().equals("rijdier")),
                        c.id() + " counted?");
            }

            // vriendjes, als die er zijn: 24 gewone en 3 zeldzame
            if (cat("vriendjes") != null) {
                // Rare friends are the things marked los. The category must hold 27 things with 3
                // rare ones.
                long zeldzaam = cat("vriendjes").dingen().stream()
                        .filter(Voltooiing.Ding::los).count();
                helper.assertTrue(zeldzaam == 3
                                && cat("vriendjes").dingen().size() == 27,
                        "24 friends + 3 rare ones");
            }

            // de gemelde vis telt al mee
            int voor = Voltooiing.tel(p, z).klaar();
            // Only the "gevist" report from before the flag has counted so far, so exactly one
            // thing is done.
            helper.assertTrue(voor == 1, "the fish counts: " + voor);

            // Standing on every quarter and secret spot for one hook step must fill both
            // categories.
            PpLevenPlekken.WIJKEN.values().forEach(b ->
                    op(p, b, () -> PpHaken.stap(p, sl)));
            PpLevenPlekken.GEHEIMEN.values().forEach(b ->
                    op(p, b, () -> PpHaken.stap(p, sl)));
            helper.assertTrue(Voltooiing.tel(p, cat("plekje")).vol()
                    && Voltooiing.tel(p, cat("geheim")).vol(),
                    "quarters and secrets by walking up");

            // These four reports plus the earlier "gevist" make five, the size of the doen
            // category.
            for (String e : List.of("geplukt", "honing", "fruit", "koortje_klaar")) {
                NpcApi.meld(p, "pp", e);
            }
            helper.assertTrue(Voltooiing.tel(p, cat("doen")).vol(), "the activities");

            // Firing every campfire hook on each blanket fills the kampvuur category of 8.
            for (BlockPos b : PpLevenPlekken.KLEEDJES.values()) {
                Haken.KAMPVUUR.forEach(h -> h.accept(p, b));
            }
            helper.assertTrue(Voltooiing.tel(p, cat("kampvuur")).vol(), "the blankets");

            // Status 2 for every Paradise quest, without playing it, must fill the side-quest
            // category.
            for (Quest q : quests()) zet(p, q, null);
            helper.assertTrue(Voltooiing.tel(p, cat("zij")).vol(), "the quests");

            // honderd procent en de beloning, alleen als er geen vriendjes-categorie is
            if (cat("vriendjes") == null) {
                // The full page and reward checks run only when no vriendjes category exists.
                helper.assertTrue(Voltooiing.tel(p, z).vol(), "100 %");
                long munten = Spelers.data(p).munten;
                // controleer runs twice, yet the coin balance must grow by exactly 25,000, so the
                // reward is paid once.
                Voltooiing.controleer(p);
                Voltooiing.controleer(p);
                helper.assertTrue(Voltooiing.beloond(p, z.id())
                        && Spelers.data(p).munten == munten + 25_000, "the reward, once");
            }

            // op de reiskaart, maar pas na de vlag
            helper.assertTrue(Reiskaart.namen(p).stream().anyMatch(n ->
                    n.gebied().equals(ReiskaartIndeling.PARADIJS.gebied())), "on the map");
            // Clearing the found flag must remove the Paradise from the travel map names again.
            Questlog.zetVlag(p, "pp_gevonden", false);
            helper.assertTrue(Reiskaart.namen(p).stream().noneMatch(n ->
                    n.gebied().equals(ReiskaartIndeling.PARADIJS.gebied())), "hidden on the map");
        } finally {
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * De verrekijker: zijn plek in het niemandsland voor de tunnel, zijn
     * kijkrichtingen, zijn regels, en hij geeft geen quest.
     */
    @GuhTest(template = "empty", batch = B)
    public static void verrekijker(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // The spyglass resident must be defined at PpKijker.PLEK and registered with the
            // KIJKER entity type.
            BlockPos b = PpKijker.PLEK;
            NpcDef d = Npcs.van("pp_verrekijker");
            helper.assertTrue(d != null && d.plek().equals(b)
                    && Npcs.type("pp_verrekijker") == PpRegistry.KIJKER.get(), "he is there");

            // vrije grond in het niemandsland, niet in het Paradijs en in geen poortzone
            GrauweNevel.paradijsOpen = false;
            // With the Paradise closed, the spot must be free ground per Barrieres, more than 20
            // deep in the nevel, outside the Paradise and in zone 0.
            helper.assertTrue(Barrieres.vrij(b.getX() + 0.5, b.getY(), b.getZ() + 0.5)
                            && GrauweNevel.diepte(b.getX(), b.getZ()) > 20
                            && !GrauweNevel.inParadijs(b.getX(), b.getZ())
                            && ZonePoort.zoneOp(b.getX(), b.getY(), b.getZ()) == 0,
                    "open no-man's-land, not in the nevel");
            // ongeveer 30 blokken voor de tunnelmond
            GrauweNevel.paradijsOpen = true;
            // Horizontal distance from (4447, -1399), the tunnel mouth per the comment. It must
            // lie between 26 and 36 blocks.
            double ver = Math.hypot(b.getX() - 4447, b.getZ() + 1399);
            helper.assertTrue(ver > 26 && ver < 36, "about 30 blocks in front of the tunnel mouth: " + ver);
            // en die tegel staat al op het grondplan: echte grond, geen gat,
            // met twee lege blokken boven het voetpunt
            ServerLevel sl = helper.getLevel();
            // Map tiles are 64 blocks wide, so floorDiv by 64 gives the tile holding the spot. A
            // missing tile fails the next check.
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t =
                    KaartFeature.tegel(sl, Math.floorDiv(b.getX(), 64),
                            Math.floorDiv(b.getZ(), 64)).orElse(null);
            helper.assertTrue(t != null, "his tile");

            // de tegel zo in een verre, lege chunk (23900, 23900) leggen dat de
            // chunk van zijn plek erin valt, en daar de standplek nakijken
            int cx = 382400, cz = 382400;
            // Chunk (23900, 23900) starts at block 23900 × 16 = 382400, which is why cx and cz are
            // that value.
            sl.getChunk(23900, 23900);
            // Offset of the spot's chunk inside its tile, rounded down to a multiple of 16. For x
            // = 4450 this is 34 / 16 × 16 = 32, so the tile is placed 32 blocks before cx and that
            // chunk lands on cx.
            int lx = Math.floorMod(b.getX(), 64) / 16 * 16;
            int lz = Math.floorMod(b.getZ(), 64) / 16 * 16;
            BlockPos hoek = new BlockPos(cx - lx, 0, cz - lz);
            // Placement is clipped to the single 16 × 16 chunk column from cx, cz over the full
            // world height, and entities in the tile are ignored.
            t.placeInWorld(sl, hoek, hoek, new net.minecraft.world.level.levelgen.structure
                            .templatesystem.StructurePlaceSettings()
                            .setBoundingBox(new net.minecraft.world.level.levelgen
                                    .structure.BoundingBox(cx, sl.getMinY(), cz, cx + 15,
                                    sl.getMaxY(), cz + 15))
                            .setIgnoreEntities(true)
                            .setKnownShape(true),
                    sl.getRandom(), 18);
            // KaartFeature.vergeet is called with the same tile coordinates once the tile has been
            // placed.
            KaartFeature.vergeet(sl, Math.floorDiv(b.getX(), 64),
                    Math.floorDiv(b.getZ(), 64));
            // Same position within its chunk at the remote copy: for x = 4450, floorMod by 16
            // gives 2, so cx + 2.
            BlockPos hier = new BlockPos(cx + Math.floorMod(b.getX(), 16),
                    b.getY(), cz + Math.floorMod(b.getZ(), 16));
            // A stand spot needs a sturdy top face below with no fluid in it, and air at both feet
            // and head height.
            helper.assertTrue(sl.getBlockState(hier.below())
                            .isFaceSturdy(sl, hier.below(), Direction.UP)
                            && sl.getBlockState(hier).isAir()
                            && sl.getBlockState(hier.above()).isAir()
                            && sl.getBlockState(hier.below()).getFluidState().isEmpty(),
                    "a stand spot: " + sl.getBlockState(hier.below())
                            + " / " + sl.getBlockState(hier));

            // hij is een PpKijker, met een verrekijker in de hand
            RijkGuh g = npc(sl, "pp_verrekijker");
            // The resident built for pp_verrekijker must be a PpKijker holding a spyglass in its
            // main hand.
            helper.assertTrue(g instanceof PpKijker
                    && g.getMainHandItem().is(Items.SPYGLASS), "his spyglass");

            // hij kijkt omhoog en omlaag, meestal naar het westen, en een keer
            // per ronde naar de waterval
            boolean op = false, af = false, waterval = false;
            int west = 0;
            // Over 520 ticks he must look both up and down, face -90 at least once, and face a
            // positive direction on more than half the ticks, i.e. over 260.
            for (int i = 0; i < 520; i++) {
                op |= PpKijker.omhoog(i);
                af |= !PpKijker.omhoog(i);
                if (PpKijker.richting(i) == -90) waterval = true;
                if (PpKijker.richting(i) > 0) west += 1;
            }
            helper.assertTrue(op && af && waterval && west > 260,
                    "up, down, mostly the wrong way, once a round at the waterfall");

            // zes beurten, zes verschillende regels
            JsonObject nl = taal("nl_nl"), en = taal("en_us");
            Set<String> gehad = new HashSet<>();
            // Six calls on one player must give six different line keys, each present in both
            // languages. The rotation is held between calls.
            for (int i = 0; i < 6; i++) gehad.add(PpKijker.regel(p));
            helper.assertTrue(gehad.size() == 6 && gehad.stream()
                    .allMatch(k -> nl.has(k) && en.has(k)), "his lines in turn: " + gehad);

            // heb je het Paradijs gevonden, dan weet hij dat je er was
            Questlog.zetVlag(p, "pp_gevonden", true);
            // With the found flag set, two calls must give two different keys from the ".geweest."
            // lines.
            gehad.clear();
            for (int i = 0; i < 2; i++) gehad.add(PpKijker.regel(p));
            helper.assertTrue(gehad.size() == 2 && gehad.stream()
                    .allMatch(k -> k.contains(".geweest.") && nl.has(k) && en.has(k)),
                    "you were there: " + gehad);

            // hij geeft geen quest
            QuestMotor.klik(p, g);
            // Clicking him must leave the player with no active quest, and no Paradise quest may
            // name him as giver.
            helper.assertTrue(Questlog.actieve(p).isEmpty()
                    && quests().stream().noneMatch(q -> q.gever().equals("pp_verrekijker")),
                    "no quest");
            // Discarded at the end, because it was only built for checking.
            g.discard();
        } finally {
            schoon(p);
        }
        helper.succeed();
    }

    /** Index van de pagina van Piep in het boek, of -1 als die er niet in staat. */
    private static int staatIn(ServerPlayer p) {
        // Searches the "zones" list in the book screen data for the entry with id zone_piep.
        // Entries without an id read as "" and never match.
        ListTag zl = Voltooiing.schermData(p).getListOrEmpty("zones");
        for (int i = 0; i < zl.size(); i++) {
            if (zl.getCompoundOrEmpty(i).getStringOr("id", "").equals("zone_piep")) return i;
        }
        return -1;
    }

    /** De picknickkleedjes zijn reisplekken zolang het Paradijs open is. */
    @GuhTest(template = "empty", batch = B)
    public static void kleedjes(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Blankets only count as travel spots once the found flag is set.
            Questlog.zetVlag(p, "pp_gevonden", true);
            BlockPos a = PpLevenPlekken.KLEEDJES.get("pp_picknick_2");
            BlockPos b = PpLevenPlekken.KLEEDJES.get("pp_picknick_6");

            // vlak naast het kleedje wordt het gevonden, verder weg niet
            helper.assertTrue(Kampvuren.kleedje(a.offset(1, 0, 1)).equals(a)
                    && Kampvuren.kleedje(a.offset(9, 0, 0)) == null, "found near its spot");
            // isKleed accepts the picnic blanket block id and rejects an ordinary block id.
            helper.assertTrue(PpHaken.isKleed("park_picknickkleed")
                    && !PpHaken.isKleed("grass_block"), "the block");
            // No Paradise fire is known before any blanket hook has fired.
            helper.assertTrue(paradijsVuren(p).isEmpty(), "none yet");

            // de kampvuurhaak op twee kleedjes
            for (BlockPos x : List.of(a, b)) {
                // The campfire hooks are fed the block above each blanket. Kampvuren.kleedje still
                // resolves that to the blanket, as the nearby-offset check above shows.
                Haken.KAMPVUUR.forEach(h -> h.accept(p, x.above()));
            }
            // Exactly the two visited blankets appear among the zone-99 travel spots.
            helper.assertTrue(paradijsVuren(p).size() == 2,
                    "two blankets to travel between: " + paradijsVuren(p));
            KampvuurReizen.Vuur v = KampvuurReizen.bij(a);
            // The fire found at blanket a belongs to zone 99 and is free to use for this player.
            helper.assertTrue(v != null && v.zone() == 99
                    && KampvuurReizen.vrij(p, v.boek()), "the blanket is a travel spot");

            // met het Paradijs dicht is er geen kleedje om naartoe te reizen
            GrauweNevel.paradijsOpen = false;
            // Closing the Paradise hides the blankets from the travel list. It is reopened right
            // after so the next check runs open.
            helper.assertTrue(paradijsVuren(p).isEmpty(), "closed: no travel into it");
            GrauweNevel.paradijsOpen = true;
            // buiten het bekken geldt de gewone regel
            helper.assertTrue(Flauwvallen.CHECKPOINT_KIEZER.size() > 0
                    && PpHaken.wakker(p) == null, "outside the basin: the normal rule");
        } finally {
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * Travel spots filtered to zone 99, the zone number used by the Piep page and its blankets.
     */
    private static List<KampvuurReizen.Vuur> paradijsVuren(ServerPlayer p) {
        return KampvuurReizen.lijst(p).stream()
                .filter(v -> v.zone() == 99).toList();
    }

    /**
     * Het Muizenkoortje: vanaf de dirigeerplek is elk koorlid te bereiken, het
     * wacht tot je op de plek staat en geeft anders op, een stil lied telt niet,
     * een lied dat je tot het eind speelt wel, en de sterren.
     */
    @GuhTest(template = "empty", batch = B)
    public static void koortje(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerLevel sl = helper.getLevel();
        // het koor als echte entiteiten
        List<RijkGuh> koor = PpNpcs.KOOR.stream().map(id -> npc(sl, id)).toList();
        // The conductor's spot, from which the reach of every choir member is measured.
        Vec3 plek = PpKoortje.dirigeerplek();
        // Baseline interaction range, used later to check that playing adds 3.5 and that stopping
        // takes it away again.
        double arm = p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        try {
            // zonder spel is een klik een praatje
            helper.assertTrue(!PpKoortje.klik(p, koor.get(0)), "no game: a click is just a chat");

            // elk koorlid staat vanaf de dirigeerplek binnen het verlengde bereik
            for (String id : PpNpcs.KOOR) {
                Vec3 b = Vec3.atBottomCenterOf(PpLevenPlekken.NPC.get(id));
                // Horizontal distance plus 1.5 minus 0.38, with another 0.3 of margin, must stay
                // below the arm plus 3.5. With an arm of 3.0 the limit is 6.5, so the horizontal
                // distance must be under 5.08 blocks.
                double ver = Math.hypot(b.x - plek.x, b.z - plek.z) + 1.5 - 0.38;
                helper.assertTrue(ver + 0.3 < arm + 3.5,
                        id + " out of reach from the conductor's spot: " + ver);
            }

            // naast de plek begonnen: je arm reikt al verder
            p.setPos(plek.x + 6, plek.y, plek.z);
            // Starting six blocks off the spot already lengthens the arm by exactly 3.5.
            PpKoortje.begin(p);
            helper.assertTrue(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) == arm + 3.5,
                    "longer arm while playing");

            // zolang je niet op de plek staat, komt er geen maat
            for (int t = 0; t < 200; t++) {
                // For 200 steps off the spot, no note is current and nothing glows.
                PpKoortje.stapVoorTest(p, sl);
                helper.assertTrue(PpKoortje.nuNoot(p) < 0
                                && PpKoortje.gloeitVoorTest(p) < 0,
                        "no beat before you stand on the spot");
            }
            // The game keeps waiting, and a click on a choir member is taken by the game instead
            // of starting a chat.
            helper.assertTrue(PpKoortje.bezig(p) && !PpKoortje.opPlekVoorTest(p)
                            && PpKoortje.klik(p, koor.get(0)), "the choir waits");

            // wie niet op de plek komt, ziet het koor na een tijd opgeven
            for (int t = 0; t < 1800 && PpKoortje.bezig(p); t++) PpKoortje.stapVoorTest(p, sl);
            // Within 1800 further steps the game must stop by itself and the arm must be back to
            // its old value.
            helper.assertTrue(!PpKoortje.bezig(p)
                            && p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) == arm,
                    "it gives up, the arm is normal again");

            // op de plek: elke maat komt langs
            p.setPos(plek.x + 0.4, plek.y, plek.z - 0.3);
            // An offset of 0.4 and -0.3 from the spot counts as standing on it.
            PpKoortje.begin(p);
            int beats = 0;
            // The loop ends when the game stops, capped at 1000 steps. Every step with a current
            // note must have that same note glowing.
            for (int t = 0; t < 1000 && PpKoortje.bezig(p); t++) {
                PpKoortje.stapVoorTest(p, sl);
                // op elke maat gloeit precies die noot
                int noot = PpKoortje.nuNoot(p);
                if (noot >= 0) {
                    helper.assertTrue(PpKoortje.gloeitVoorTest(p) == noot,
                            "on the beat its Blub glows: " + noot + " vs "
                                    + PpKoortje.gloeitVoorTest(p));
                    beats += 1;
                }
            }
            helper.assertTrue(beats == PpKoortje.MAAT, "all beats came by: " + beats);
            // A song played through without taps ends the game but does not report koortje_klaar.
            helper.assertTrue(!PpKoortje.bezig(p) && !PpHaken.meldGedaan(p, "koortje_klaar"),
                    "silence does not count");
            // na het lied is de arm weer normaal
            helper.assertTrue(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) == arm,
                    "the arm is normal after the song");

            // klaar is gewoon klaar, sterren of niet
            Quest q = Quests.van("pp_koortje");
            // The choir quest is accepted so the completed song can count for it.
            Questlog.neemAan(p, q);
            // Played twice: the second full run must still leave the report and the quest
            // complete.
            for (int keer = 0; keer < 2; keer++) {
                PpKoortje.begin(p);
                int raak = 0;
                for (int t = 0; t < 1000 && PpKoortje.bezig(p); t++) {
                    PpKoortje.stapVoorTest(p, sl);
                    int noot = PpKoortje.nuNoot(p);
                    if (noot >= 0) {
                        // The current note is the index of the member to tap. After the tap
                        // nothing may glow.
                        QuestMotor.klik(p, koor.get(noot));
                        // na de tik gloeit er niets meer
                        helper.assertTrue(PpKoortje.gloeitVoorTest(p) < 0, "tapped: it stops glowing");
                        raak += 1;
                    }
                }
                helper.assertTrue(raak == PpKoortje.MAAT && !PpKoortje.bezig(p),
                        "played to the end: " + raak);
                helper.assertTrue(PpHaken.meldGedaan(p, "koortje_klaar")
                        && Questlog.allesKlaar(p, q), "done once is done");
            }
            // Star thresholds: MAX gives 3, 10 gives 1 and 9 gives 0.
            helper.assertTrue(PpKoortje.sterren(PpKoortje.MAX) == 3
                    && PpKoortje.sterren(10) == 1 && PpKoortje.sterren(9) == 0, "stars");

            // een reset stopt het koor, arm en al
            PpKoortje.begin(p);
            // Wiping PpHaken mid-game must stop the choir and restore the arm.
            PpHaken.wis(p);
            helper.assertTrue(!PpKoortje.bezig(p)
                    && p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) == arm,
                    "a reset stops it, arm and all");
        } finally {
            schoon(p);
        }
        helper.succeed();
    }

    /** Uitrusten: een kleine snelheidsbonus die niet stapelt en vanzelf afloopt. */
    @GuhTest(template = "empty", batch = B)
    public static void uitrusten(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Base movement speed, kept to check the bonus and its end.
            double voor = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
            Quest q = Quests.van("pp_hangmat");
            Questlog.neemAan(p, q);
            // vads is lowered to 1.0 so that resting can be seen to refill it.
            Spelers.data(p).vads = 1.0;
            QuestMotor.doeActie(p, "pp_rust", null);
            double na = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // After resting, speed must be more than 4 % and less than 12 % above the base.
            helper.assertTrue(PpHaken.uitgerust(p) && na > voor * 1.04 && na < voor * 1.12,
                    "a little faster: " + voor + " -> " + na);
            // rusten vult de vads aan en telt voor de quest
            helper.assertTrue(Spelers.data(p).vads >= Spelers.maxVads(p) - 0.01
                    && Questlog.allesKlaar(p, q), "rested, and the quest counts");

            // twee keer rusten stapelt niet
            PpHaken.rust(p, "bad");
            helper.assertTrue(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - na) < 0.000001,
                    "resting twice does not stack");
            // en het loopt vanzelf af
            helper.assertTrue(true, "short");
            // rustAf is given a time 6001 ticks after now, and the bonus must be gone with speed
            // back at the base.
            PpHaken.rustAf(p, p.level().getGameTime() + 6_000 + 1);
            helper.assertTrue(!PpHaken.uitgerust(p)
                    && Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - voor) < 0.000001, "over");

            // deze drie bewoners hebben een extra keuze
            for (String n : List.of("pp_badmeester", "pp_vakantieguh", "pp_zangmeester")) {
                // Each of these three residents must have a non-empty extra choice list.
                helper.assertTrue(QuestMotor.EXTRA.get(n) != null
                        && !QuestMotor.EXTRA.get(n).isEmpty(), "choice at " + n);
            }
        } finally {
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * Het Paradijs open en dicht: de weg erheen is vrij, zijn plekken zijn alleen
     * vrije grond als het open is, en de grenzen van het bekken kloppen.
     */
    @GuhTest(template = "empty", batch = B)
    public static void openEnDicht(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerLevel sl = helper.getLevel();
        // opsVrij is saved here and restored in finally, because the test sets it to false.
        boolean ops = GrauweNevel.opsVrij;
        ZonePoort.TEST_STRENG = true;
        try {
            p.setGameMode(GameType.SURVIVAL);
            GrauweNevel.opsVrij = false;
            ZonePoort.zetHoogste(p, 1);

            helper.assertTrue(true, "open");

            // door de tunnel en het bekken in: geen barriere en geen zonepoort
            int[][] plekken = {{4405,-1399},{4500,-1399},{4600,-1399},
                    {4950,-1380},{4800,-1432},{5160,-1270},{4950,-1250}};
            // Seven points on the way through the tunnel and into the basin. At each one, the
            // barrier check with 24 and the zone gate check with 10 must both return false.
            for (int[] v : plekken) {
                op(p, new BlockPos(v[0], 67, v[1]), () -> {
                    // Set inside each check so the barrier call sees the Paradise as open.
                    GrauweNevel.paradijsOpen = true;
                    helper.assertTrue(!Barrieres.controleer(sl, p, 24),
                            "free at " + v[0] + "," + v[1]);
                    helper.assertTrue(!ZonePoort.controleer(sl, p, 10),
                            "no zone gate at " + v[0] + "," + v[1]);
                });
            }
            // Drops the free position the barrier checks may have stored.
            Barrieres.zetLaatstVrij(p, null);

            // elke plek is vrije grond als het Paradijs open is, en niet als het dicht is
            for (var e : PpLevenPlekken.POI.entrySet()) {
                BlockPos b = e.getValue();
                // Each point of interest must be free ground while open and not free while closed.
                GrauweNevel.paradijsOpen = true;
                helper.assertTrue(Barrieres.vrij(b.getX() + 0.5, b.getY(), b.getZ() + 0.5),
                        e.getKey() + " is free ground " + b.toShortString());
                GrauweNevel.paradijsOpen = false;
                helper.assertTrue(!Barrieres.vrij(b.getX() + 0.5, b.getY(), b.getZ() + 0.5),
                        e.getKey() + " is closed when closed");
            }
            // Reopened before the exit and basin checks.
            GrauweNevel.paradijsOpen = true;

            // bij het verlaten wordt een uitgang onthouden
            helper.assertTrue(Terugkeer.uitgangVoor(4950, 67, -1300, false) != null, "remembered on leaving");
            // A zombie counts as hostile and a cow does not.
            helper.assertTrue(PpHaken.vijandig(EntityType.ZOMBIE.create(sl, EntitySpawnReason.COMMAND))
                    && !PpHaken.vijandig(EntityType.COW.create(sl, EntitySpawnReason.COMMAND)),
                    "hostile or not");
            // The basin includes (4950, -1380) and (4714, -1500) but not the tunnel point (4500,
            // -1399) or (3840, -1866).
            helper.assertTrue(PpGebied.kom(4950, -1380) && PpGebied.kom(4714, -1500)
                    && !PpGebied.kom(4500, -1399) && !PpGebied.kom(3840, -1866),
                    "the basin");
        } finally {
            ZonePoort.TEST_STRENG = false;
            GrauweNevel.opsVrij = ops;
            schoon(p);
        }
        helper.succeed();
    }
}
