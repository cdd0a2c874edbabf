/*
 * Runs game tests for the village rhythm: the night schedule of shopkeepers, the per-town hug
 * counter and its coin thresholds, the newspaper with its daily chores, and the town, zone and
 * weather lookups. Each test makes its own mock player and spawns any guh it needs, removing it
 * again in a finally block. Two pieces of state outlive a single call and are reset by hand: the
 * player's Knuffelmeter data, cleared before and after use, and the static
 * Pluizenblaadje.dagVerschuiving, set back to 0 after the test moves the day forward. The
 * language-file check reads the nl_nl and en_us JSON from the classpath through taal.
 */
package nl.qualero.guhs.feature.vadsrijk.ritme;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.economie.VadsrijkOpruimenGameTests;
import nl.qualero.guhs.feature.vadsrijk.hud.Emote;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.taal.Tekst;

/**
 * Gametests voor het ritme van de dorpen: het slaaprooster blokkeert geen
 * quests, de Knuffelmeter telt per dag en per stad, de krant en klusjes
 * zijn deterministisch, en steden en weer kloppen op de kaart.
 */
public class VadsrijkURitmeGameTests {

    /**
     * The four rhythm tests share this batch; the translatable-towns test at the end runs in its
     * own batch.
     */
    private static final String BATCH = "vadsrijk_u_ritme";

    /**
     * --- Slaaprooster ----------------------------------------------------
     * Geen NPC die in een quest voorkomt—gever, inleveraar of doel—mag
     * 's nachts sluiten; wie wel sluit is een dorpswinkel zonder questrol.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void roosterBlokkeertNooitQuests(GameTestHelper helper) {
        // The size check above 20 makes sure quests are really loaded, so the later "not in any
        // quest" checks cannot pass just because the set is empty.
        Set<String> quest = Rooster.questNpcs();
        helper.assertTrue(!Quests.alle().isEmpty() && quest.size() > 20,
                "the quests are loaded: " + quest.size() + " NPC ids");

        // dicht and winkels only feed the messages and the final winkels > 0 check; fout collects
        // "questId:npcId" for every quest NPC that may close.
        int dicht = 0, winkels = 0;
        List<String> fout = new ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            for (String id : List.of(q.gever(), q.inleveren())) {
                // Ids that Npcs.van does not know return null and are skipped, so only real NPCs
                // are judged.
                NpcDef d = Npcs.van(id);
                if (d != null && Rooster.magSluiten(d)) fout.add(q.id() + ":" + id);
            }
            for (Quest.Doel doel : q.doelen()) {
                NpcDef d = Npcs.van(doel.doel());
                if (d != null && Rooster.magSluiten(d)) fout.add(q.id() + ":" + doel.doel());
            }
        }
        helper.assertTrue(fout.isEmpty(), "no quest NPC ever goes home at night: " + fout);
        // winkels is counted before the continue, so shops that stay open at night count too.
        for (NpcDef d : Npcs.alle()) {
            if (d.rol() != null && Rooster.WINKELROLLEN.contains(d.rol())) winkels++;
            if (!Rooster.magSluiten(d)) continue;
            dicht++;
            // A closed NPC must still have a role that resolves, because the sleeping click falls
            // back to opening that role.
            helper.assertTrue(NpcRollen.gekoppeld(d.rol()) || NpcRollen.bestaat(d.rol()),
                    d.id() + ": the night bell can open " + d.rol());
            helper.assertTrue(!QuestMotor.reisNpc(d.id()) && !QuestMotor.EXTRA.containsKey(d.id()),
                    d.id() + ": no travel/extra choices behind a closed door");
            // A non-null town at the NPC's position means it stands inside a town; closers outside
            // towns fail here.
            helper.assertTrue(Steden.op(d.plek()) != null,
                    d.id() + ": only town shops close");
            helper.assertTrue(!quest.contains(d.id()),
                    d.id() + ": not in any quest");
        }
        helper.assertTrue(winkels > 0,
                "there are shopkeepers: " + winkels + " (closing at night: " + dicht + ")");

        // Slapen verandert alleen de klik: wakker gaat de gewone klik voor,
        // slapend opent de klik nog steeds de rol van de winkel.
        ServerPlayer p = GuhMockPlayer.of(helper);
        NpcDef winkel = null;
        // Takes the first NPC allowed to close; if none exists, the click checks below are skipped
        // entirely.
        for (NpcDef d : Npcs.alle()) if (Rooster.magSluiten(d)) { winkel = d; break; }
        if (winkel != null) {
            RijkGuh g = NpcRegistry.GUH.get().create(helper.getLevel(), EntitySpawnReason.EVENT);
            // Relative block (2,1,2) becomes world coordinates, and the guh is placed on the block
            // centre (+0.5 on X and Z).
            BlockPos at = helper.absolutePos(new BlockPos(2, 1, 2));
            g.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            g.stelIn(winkel);
            helper.getLevel().addFreshEntity(g);
            // The finally switches the sleep override off and discards the guh even when an
            // assertion throws.
            try {
                helper.assertTrue(!Rooster.klikVoor(p, g),
                        "awake: the normal click (quests first)");
                Rooster.testSlaap(winkel.id(), g, true);
                helper.assertTrue(Rooster.slaapt(g) && RijkGuh.STIL.test(g),
                        "asleep: STIL (no waving/strolling)");
                helper.assertTrue(Rooster.klikVoor(p, g),
                        "asleep: the click still opens " + winkel.rol());
            } finally {
                Rooster.testSlaap(winkel.id(), g, false);
                g.discard();
            }
        }

        // 13000 counts as night and 23000 does not, so the checks pin night to the half-open range
        // 13000 up to but not including 23000.
        helper.assertTrue(Rooster.nachtOp(18_000) && Rooster.nachtOp(13_000)
                        && !Rooster.nachtOp(6_000) && !Rooster.nachtOp(23_000),
                "night = 13000..23000");
        helper.succeed();
    }

    /**
     * --- Knuffelmeter ----------------------------------------------------
     * Telt per dag en per stad; elke guh telt één keer per dag, en een
     * drempel betaalt maar één keer.
     */

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void knuffelmeter(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Counts are cleared first, but coins are not, so munten0 is the baseline for the reward
        // checks.
        Knuffelmeter.reset(p);
        long munten0 = Spelers.data(p).munten;
        long dag = 1000;

        helper.assertTrue(Knuffelmeter.tel(p, "zwamzoet", "npc:oma_truus", dag),
                "the first wave at Oma Truus counts");
        helper.assertTrue(!Knuffelmeter.tel(p, "zwamzoet", "npc:oma_truus", dag),
                "the same guh the same day: no second point");
        helper.assertTrue(Knuffelmeter.stand(p, "zwamzoet") == 1, "1 in Zwamzoet");

        // Four more distinct guhs on the same day take Zwamzoet from 1 to 5, which must equal
        // DREMPELS[0]; crossing it must pay DREMPEL_MUNTEN[0] exactly once.
        for (int i = 0; i < 4; i++) Knuffelmeter.tel(p, "zwamzoet", "guh" + i, dag);
        helper.assertTrue(Knuffelmeter.stand(p, "zwamzoet") == Knuffelmeter.DREMPELS[0],
                "5 in Zwamzoet");
        helper.assertTrue(Spelers.data(p).munten == munten0 + Knuffelmeter.DREMPEL_MUNTEN[0],
                "the first threshold pays " + Knuffelmeter.DREMPEL_MUNTEN[0]);

        helper.assertTrue(Knuffelmeter.tel(p, "zwamzoet", "npc:oma_truus", dag + 1),
                "the next day Oma Truus counts again");
        helper.assertTrue(Knuffelmeter.tel(p, "kandijkom", "npc:oma_truus", dag + 1),
                "towns count separately");
        // Total 7 = 5 from day 1000, plus Oma Truus again in Zwamzoet on day 1001, plus Oma Truus
        // in Kandijkom; counts keep accumulating across days, and the two towns give standen size
        // 2.
        helper.assertTrue(Knuffelmeter.totaal(p) == 7 && Knuffelmeter.standen(p).size() == 2,
                "total 7 over 2 towns: " + Knuffelmeter.totaal(p));

        // Nogmaals boven de drempel: geen nieuw loon
        Knuffelmeter.tel(p, "zwamzoet", "x", dag + 1);
        // Zwamzoet is now at 7, past the first threshold, yet the coins must still equal the
        // baseline plus one payment.
        helper.assertTrue(Spelers.data(p).munten == munten0 + Knuffelmeter.DREMPEL_MUNTEN[0],
                "a threshold pays only once");

        CompoundTag t = new CompoundTag();
        Knuffelmeter.karakter(p, t);
        // karakter writes its lines into the tag's "extra" list; two are expected after counting
        // in two towns.
        helper.assertTrue(t.getListOrEmpty("extra").size() == 2, "two lines in the Karakter tab");

        // --- Emotes -------------------------------------------------------
        RijkGuh g = NpcRegistry.GUH.get().create(helper.getLevel(), EntitySpawnReason.EVENT);
        // The guh stands 1.2 blocks from the player, so the KNUFFEL emote has a guh nearby that
        // can hug back.
        g.snapTo(p.getX() + 1.2, p.getY(), p.getZ());
        helper.getLevel().addFreshEntity(g);
        try {
            helper.assertTrue(Knuffelmeter.opEmote(p, Emote.KNUFFEL), "the guh hugs back");
            helper.assertTrue(!Knuffelmeter.opEmote(p, Emote.ZIT),
                    "sitting down: no hug");
        } finally {
            g.discard();
            Knuffelmeter.reset(p);
            // After clearing this player's counts, wis is called as well so the emote run leaves
            // nothing behind for later tests.
            Knuffelmeter.wis();
        }
        helper.succeed();
    }

    /**
     * --- Krant en klusjes ------------------------------------------------
     * Elke kop en regel van de krant staat in beide taalbestanden, de
     * klusjes zijn deterministisch per dag, de burgers ervan hebben geen
     * questrol, en de volgende dag is een genomen klus weer open.
     */

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void krantReset(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Either file may come back null when missing or unreadable; the assert right after stops
        // the test before any has() call.
        JsonObject nl = taal("nl_nl"), en = taal("en_us");
        helper.assertTrue(nl != null && en != null, "lang files readable");

        int metKlusjes = 0;
        for (Steden.Stad s : Steden.ALLE) {
            helper.assertTrue(nl.has(s.naamKey()) && en.has(s.naamKey()), "town name " + s.id());
            // Towns without a board have no newspaper, so their title, news and chores are not
            // checked.
            if (s.bord() == null) continue;
            helper.assertTrue(nl.has(s.krantKey()) && en.has(s.krantKey()),
                    "newspaper title " + s.id());
            // Het krantnieuws van een paar dagen, in beide taalbestanden.
            for (long dag = 0; dag < 6; dag++) {
                // Six consecutive days of news are rendered per town, and every line key must
                // exist in both languages.
                for (Praat.Regel r : Pluizenblaadje.nieuws(sl, s, dag)) {
                    helper.assertTrue(nl.has(r.tekstKey()) && en.has(r.tekstKey()),
                            s.id() + " day " + dag + ": text " + r.tekstKey());
                    // Only arguments that are translatable components with a vadsrijk.uritme. key
                    // are checked, and only against the Dutch file.
                    for (Object a : r.args()) if (a instanceof Component c
                            && c.getContents() instanceof TranslatableContents tc
                            && tc.getKey().startsWith("vadsrijk.uritme.")) {
                        helper.assertTrue(nl.has(tc.getKey()),
                                "arg text " + tc.getKey());
                    }
                }
            }
            // Two calls for the same day (500) must give equal lists; that equality is what makes
            // the chores identical for every player.
            List<Pluizenblaadje.Klus> a = Pluizenblaadje.klusjes(s, 500), b = Pluizenblaadje.klusjes(s, 500);
            helper.assertTrue(a.equals(b), s.id() + ": the same chores for everybody on a day");
            if (a.isEmpty()) continue;
            metKlusjes++;
            helper.assertTrue(a.size() == 2 && a.get(0).soort() != a.get(1).soort(),
                    s.id() + ": two different chores");
            // Eén dag vinden waarop de klusjes anders zijn.
            boolean anders = false;
            // Scans days 501 to 509 and stops at the first whose chores differ from day 500; if
            // all nine match, the test fails.
            for (long d = 501; d < 510 && !anders; d++) {
                anders = !Pluizenblaadje.klusjes(s, d).equals(a);
            }
            helper.assertTrue(anders, s.id() + ": the chores change from day to day");
            for (Pluizenblaadje.Klus k : a) {
                helper.assertTrue(!Rooster.questNpcs().contains(k.vrager())
                        && !Rooster.questNpcs().contains(k.ander()),
                        "chore citizens have no quest role");
                helper.assertTrue(nl.has("vadsrijk.uritme.krant.klus."
                        + k.soort().name().toLowerCase(Locale.ROOT)), "chore text");
            }
        }
        helper.assertTrue(metKlusjes >= 1, "at least one town has chores: " + metKlusjes);

        // Levenscyclus: nemen -> dag om -> de klus is terug op open
        Steden.Stad zz = null; Pluizenblaadje.Klus k = null;
        long vandaag = Pluizenblaadje.dag(sl);
        // Picks the first chore of today, over all towns with a board, whose kind is not ZOEK.
        for (Steden.Stad s : Steden.ALLE) for (Pluizenblaadje.Klus x
                : s.bord() == null ? List.<Pluizenblaadje.Klus>of() : Pluizenblaadje.klusjes(s, vandaag)) {
            if (x.soort() != Pluizenblaadje.Soort.ZOEK && k == null) { zz = s; k = x; }
        }
        if (k != null) try {
            // staat returns 0 for open and 1 for taken.
            helper.assertTrue(Pluizenblaadje.staat(p, k, vandaag) == 0, "open at first");
            helper.assertTrue(Pluizenblaadje.neem(p, sl, k)
                    && Pluizenblaadje.staat(p, k, vandaag) == 1, "taken");
            helper.assertTrue(!Pluizenblaadje.lever(p, sl, k), "not ready yet: no reward");
            // dagVerschuiving is a static day offset; 1 makes the code treat tomorrow as today,
            // and the finally restores 0 so later tests see the real day.
            Pluizenblaadje.dagVerschuiving = 1;
            helper.assertTrue(Pluizenblaadje.staat(p, k, vandaag + 1) == 0,
                    "a new day: progress gone (" + zz.id() + ")");
        } finally {
            Pluizenblaadje.dagVerschuiving = 0;
            Knuffelmeter.reset(p);
            // Removes the chore entry this test left in the player's data, next to clearing the
            // hug counts.
            Knuffelmeter.data(p).remove("klus");
        }
        helper.succeed();
    }

    /**
     * --- Steden en weer --------------------------------------------------
     * Het midden van elk kerngebied van een stad ligt in die stad; zones en
     * steden kloppen op positie; de buien en de mist zijn deterministisch
     * en redelijk gespreid.
     */

    @GuhTest(template = "empty", batch = BATCH)
    public static void stedenEnWeer(GameTestHelper helper) {
        for (Steden.Stad s : Steden.ALLE) {
            for (String id : s.gebieden()) {
                Gebieden.Gebied g = Gebieden.van(id);
                // Unknown areas and areas with a laag are skipped; for the rest the XZ midpoint,
                // for example minX 0 and maxX 10 giving 5.0, must fall inside the town.
                if (g == null || g.laag() != null) continue;
                double cx = (g.minX() + g.maxX()) / 2.0, cz = (g.minZ() + g.maxZ()) / 2.0;
                helper.assertTrue(s.bevatXZ(cx, cz),
                        s.id() + " contains the middle of kern area " + id);
            }
        }
        // Fixed world positions must map to zones 1, 6, 5 and 4, and two of them to the towns
        // hoogvads and lampionhaven.
        helper.assertTrue(Steden.zone(0, 64, 0) == 1 && Steden.zone(3392, 69, -714) == 6
                && Steden.zone(2748, 219, -529) == 5 && Steden.zone(1848, 67, -467) == 4,
                "zones by position");
        helper.assertTrue(Steden.op(2748, 219, -529) == Steden.van("hoogvads")
                && Steden.op(1848, 67, -467) == Steden.van("lampionhaven"),
                "towns by position");

        // Buien en mist over 30 dagen: regelmatig, en gespreid.
        int buien = 0, mist = 0;
        for (long d = 0; d < 30; d++) {
            helper.assertTrue(WeerKlok.buiStart(d, 4) == WeerKlok.buiStart(d, 4),
                    "deterministic");
            // buiStart returns -1 for zone 1 on every day, so zone 1 never gets a shower from
            // here.
            helper.assertTrue(WeerKlok.buiStart(d, 1) < 0,
                    "zone 1 keeps fix-sfeer's pink shower");
            if (WeerKlok.buiStart(d, 4) >= 0) {
                buien++;
                long s = WeerKlok.buiStart(d, 4);
                // With BUI_DUUR 1400 and a 160-tick ramp, s+700 is mid-shower; the rainbow window
                // starts at s+1200, so s+1700 is 500 ticks in, past its 200-tick ramp.
                helper.assertTrue(WeerKlok.bui(d, s + 700, 4) > 0.9f
                        && WeerKlok.regenboog(d, s + 1400 + 300, 4) > 0.5f,
                        "a shower, then a rainbow");
            }
            if (WeerKlok.mistDag(d)) mist++;
        }
        // Zone 4 skips days whose hash is divisible by 3, about a third, and mist needs an even
        // hash, about half; the bounds check that spread over 30 days.
        helper.assertTrue(buien > 10 && buien < 30 && mist > 5 && mist < 25,
                "showers " + buien + "/30, mist " + mist + "/30");
        // 12500 lies past GLOED_START 11200 plus the 700-tick ramp and before the end at 15000, so
        // zone 4 glows; every other zone returns 0.
        helper.assertTrue(WeerKlok.gloed(12_500, 4) > 0.5f && WeerKlok.gloed(12_500, 3) == 0,
                "the lampion glow is zone 4's evening");
        helper.succeed();
    }

    /**
     * Returns null when the resource is missing or on any read or parse exception;
     * try-with-resources closes the stream either way.
     */
    private static JsonObject taal(String taal) {
        try (InputStream in = VadsrijkURitmeGameTests.class.getResourceAsStream(
                "/assets/guhs/lang/" + taal + ".json")) {
            return in == null ? null : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * De stadsnamen in de Karakter-tab gaan als vertaalbare Component mee
     * onder "ac", niet onder "a".
     */
    @GuhTest(template = "empty", batch = "vadsrijk_taallek", timeoutTicks = 100)
    public static void knuffelmeterStedenVertaalbaar(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Knuffelmeter.reset(p);
        Knuffelmeter.tel(p, "zwamzoet", "npc:oma_truus", 1000);
        CompoundTag t = new CompoundTag();
        Knuffelmeter.karakter(p, t);
        // Index 1 is the second of the two Karakter lines, the one holding the towns; Tekst.get
        // reads its "ac" entry back as a Component.
        CompoundTag steden = t.getListOrEmpty("extra").getCompoundOrEmpty(1);
        Component a = Tekst.get(steden, "ac");
        // The towns must appear under "ac" as a translatable Component, and the plain "a" key must
        // be absent.
        helper.assertTrue(!steden.contains("a")
                && VadsrijkOpruimenGameTests.vertaalbaar(a),
                "the towns are sent as a translatable Component: " + steden);
        Knuffelmeter.reset(p);
        helper.succeed();
    }
}
