/*
 * GameTests for the city zone, run in one batch. They check ward lookup by spot position, that
 * actions, spots and translation keys exist, that actions change player state and the client
 * snapshot, that every puzzle can be solved, and the tram ride maths plus the cabin entity. Tests
 * that need a player make a mock one through speler, which clears stored city data. They remove it
 * again with weg, so puzzle and dialogue state does not leak into later tests.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Tests for the Zone 7 city: wards by position, actions that set the city,
 * puzzles solvable (also after a mistake) and the cabin round trip.
 */
public class Z7StadGameTests {

    /**
     * All four tests share this batch, so they run together.
     */
    private static final String BATCH = "vw_z7stad";

    /**
     * Places a mock player at the centre of relative block (1,1,1). Removing the "z7stad" extra
     * entry gives each test an empty city.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        BlockPos at = helper.absolutePos(new BlockPos(1, 1, 1));
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        Spelers.data(p).extra.remove("z7stad");
        return p;
    }

    /**
     * Puzzle and dialogue state are forgotten before the player leaves the level.
     */
    private static void weg(GameTestHelper helper, ServerPlayer p) {
        StadPuzzels.vergeet(p);
        Praat.vergeet(p);
        helper.getLevel().removePlayerImmediately(p,
                Entity.RemovalReason.DISCARDED);
    }

    /**
     * Ward index at the centre of a named spot's block. An unknown spot gives -99, which cannot be
     * confused with the -1 that Z7Wijken gives outside the zone.
     */
    private static int wijk(String spot) {
        BlockPos b = Z7WereldPlekken.plek(spot);
        return b == null ? -99 : Z7Wijken.wijk(b.getX() + 0.5, b.getZ() + 0.5);
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void wijkenActiesEnTeksten(GameTestHelper helper) {
        helper.assertTrue(wijk("gieterij") == 0,
                "gieterij in the Ambachtswijk: " + wijk("gieterij"));
        helper.assertTrue(wijk("academie") == 2,
                "academie in the Uitvinderswijk: " + wijk("academie"));
        helper.assertTrue(wijk("raderstation") == 3,
                "raderstation in the Stationswijk: " + wijk("raderstation"));
        helper.assertTrue(wijk("binnenhaven") == 1,
                "binnenhaven in the Havenwijk: " + wijk("binnenhaven"));
        helper.assertTrue(wijk("centrale_plein") == 7,
                "the Centrale plein: " + wijk("centrale_plein"));
        helper.assertTrue(wijk("stadhuis") == 5,
                "stadhuis in the Hoedenkwartier: " + wijk("stadhuis"));
        helper.assertTrue(wijk("knabbelhoeve") == 4,
                "knabbelhoeve on the platteland: " + wijk("knabbelhoeve"));
        helper.assertTrue(wijk("anker_raderkade_2") == 1,
                "the Raderkade lights with the Havenwijk: "
                        + wijk("anker_raderkade_2"));
        helper.assertTrue(wijk("anker_stormvanger") == 2,
                "the Stormvanger lights with the Uitvinderswijk");
        helper.assertTrue(Z7Wijken.wijk(0.0, 0.0) == -1,
                "outside zone 7 nothing changes");

        helper.assertTrue(QuestMotor.ACTIES.containsKey("z7_stad")
                        && QuestMotor.ACTIES.containsKey("z7_licht"),
                "contract actions registered");
        // Every puzzle spot has a position.
        for (String s : StadPlekken.PUZZEL_PLEK.values()) {
            helper.assertTrue(Z7WereldPlekken.plek(s) != null, "puzzle spot " + s);
        }
        for (String s : StadPlekken.HALTE_PLEK.values()) {
            helper.assertTrue(Z7WereldPlekken.plek(s) != null, "tram stop spot " + s);
        }
        // These named spots must also resolve to a position.
        for (String a : List.of("anker_ophaalbrug_deel", "anker_klokspits_parade",
                "anker_tram_perron", "zuidpoort_klok", "centrale_guhrad")) {
            helper.assertTrue(Z7WereldPlekken.plek(a) != null, "spot " + a);
        }
        // Checks the loaded translations, so a key missing from the language file fails here.
        Language t = Language.getInstance();
        String k = "vadsrijk.z7stad.puzzel.";
        for (String w : Z7Wijken.WIJKEN) {
            for (String d : List.of("titel", "intro", "weer", "klaar")) {
                helper.assertTrue(t.has(k + w + "." + d), "text " + k + w + "." + d);
            }
            helper.assertTrue(t.has("vadsrijk.z7stad.licht." + w + ".titel")
                            && t.has("vadsrijk.z7stad.wijk." + w),
                    "ward texts " + w);
        }
        // Each entry in SPOELEN needs three option texts, "uitvinder.spoel.<s>.<i>" for i from 0
        // to 2.
        for (int s = 0; s < StadPuzzels.SPOELEN.length; s++) {
            for (int i = 0; i < 3; i++) {
                helper.assertTrue(t.has(k + "uitvinder.spoel." + s + "." + i),
                        "coil option " + s + "." + i);
            }
        }
        for (String h : StadPlekken.HALTE_PLEK.keySet()) {
            helper.assertTrue(t.has("vadsrijk.z7stad.tram.halte." + h)
                            && t.has("vadsrijk.z7stad.tram.naar." + h),
                    "stop texts " + h);
        }
        helper.assertTrue(t.has("vadsrijk.z7stad.brug.titel")
                        && t.has("vadsrijk.z7stad.ontwaak.titel")
                        && t.has("entity.guhs.vw_tramcabine"),
                "scene texts");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void actiesZettenDeStad(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        helper.assertTrue(StadData.aantalWijken(p) == 0 && !StadData.vol(p),
                "a new player sees a silent city");
        // haven and platteland are wards 1 and 4, so only those read 1, while ward 0 stays at 0.
        var licht = QuestMotor.ACTIES.get("z7_licht");
        licht.accept(p, "haven");
        licht.accept(p, "platteland");
        helper.assertTrue(StadData.licht(p, 1) == 1 && StadData.licht(p, 4) == 1
                        && StadData.licht(p, 0) == 0,
                "two wards half");
        // Staat is the client snapshot: wijk(i) per ward and vlag(bit) per flag. Bit 1 is set by
        // "vol" and is still off here.
        StadPayloads.Staat s = StadData.staat(p);
        helper.assertTrue(s.wijk(1) == 1 && s.wijk(4) == 1 && s.wijk(3) == 0
                        && !s.vlag(1),
                "the client gets the wards: " + s);

        licht.accept(p, "vol");
        helper.assertTrue(StadData.vol(p) && StadData.staat(p).vlag(1),
                "vol after step 4");

        var stad = QuestMotor.ACTIES.get("z7_stad");
        for (String v : List.of("poortwachter", "tram", "klok")) {
            stad.accept(p, v);
            helper.assertTrue(StadData.vlag(p, v), "flag " + v);
        }
        s = StadData.staat(p);
        // The three flags set above appear as bits 4, 8 and 16, and bit 2 stays off because the
        // bridge has not run yet.
        helper.assertTrue(s.vlag(4) && s.vlag(8)
                        && s.vlag(16) && !s.vlag(2),
                "flags reach the client");
        // "brug" only starts the scene. The flag appears after brugKlaar, which also ends the
        // scene.
        stad.accept(p, "brug");
        helper.assertTrue(StadScenes.brugBezig(p) && !StadData.vlag(p, "brug"),
                "the bridge scene plays first");
        StadScenes.brugKlaar(p);
        helper.assertTrue(StadData.vlag(p, "brug") && !StadScenes.brugBezig(p),
                "then the bridge is down (and z7:brug_omlaag is sent)");

        // "uit" wipes all wards and the vol state through StadData.wis.
        licht.accept(p, "uit");
        helper.assertTrue(StadData.aantalWijken(p) == 0 && !StadData.vol(p),
                "dev reset");
        weg(helper, p);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void puzzelsOplosbaar(GameTestHelper helper) {
        ServerPlayer p = speler(helper);

        for (String w : Z7Wijken.WIJKEN) {
            // Opened without a position. open(p) returns the open ward name, and a solved puzzle
            // leaves it null.
            StadPuzzels.open(p, w, null);
            helper.assertTrue(w.equals(StadPuzzels.open(p)), "puzzle " + w + " opens");
            helper.assertTrue(StadPuzzels.losOp(p),
                    "puzzle " + w + " is solvable with its solution");
            helper.assertTrue(StadData.puzzelOpgelost(p, w)
                            && StadPuzzels.open(p) == null,
                    "puzzle " + w + " counted");
        }

        // A wrong valve, then the rhyme.
        StadPuzzels.open(p, "ambacht", null);
        // Choice 1 breaks the sequence, so 10 and 12 after it do not solve. The full run 10, 11,
        // 12, 13 then still does.
        StadPuzzels.kies(p, 1);
        StadPuzzels.kies(p, 10);
        StadPuzzels.kies(p, 12);
        helper.assertTrue("ambacht".equals(StadPuzzels.open(p)),
                "a wrong valve does not solve it");
        for (int k : new int[]{10, 11, 12, 13}) {
            StadPuzzels.kies(p, k);
        }
        helper.assertTrue(StadPuzzels.open(p) == null,
                "after the mistake the rhyme still works");
        // Haven: a closed gate keeps the puzzle open.
        StadPuzzels.open(p, "haven", null);
        // Choices 3 and 4 leave the haven puzzle open. vergeet then clears it before the next
        // check.
        StadPuzzels.kies(p, 3);
        StadPuzzels.kies(p, 4);
        helper.assertTrue("haven".equals(StadPuzzels.open(p)),
                "Ronkie can't leave through a closed gate");
        StadPuzzels.vergeet(p);

        // Addressing in the switch network.
        helper.assertTrue(StadPuzzels.adres(0, 0, 1) == 0
                        && StadPuzzels.adres(1, 0, 1) == 3,
                "switch network");
        weg(helper, p);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void tramRekent(GameTestHelper helper) {
        // A whole round trip: smooth, starts slowly, about a minute.
        float l = 823.0973f; // lengte ring, straal 131
        float v = 14.0f;
        // At full cable speed one lap is 823.1 / 14 ≈ 58.8 seconds. The slower start adds a
        // little, so the result must fall between 50 and 70.
        float duur = TramCabine.duur(l, v);
        helper.assertTrue(duur > 50 && duur < 70,
                "a round trip takes about a minute: " + duur);
        // Distance is 0 at time 0 and within 0.01 of the ring length at duur.
        helper.assertTrue(TramCabine.afstand(l, v, 0) == 0
                        && Math.abs(TramCabine.afstand(l, v, duur) - l) < 0.01f,
                "start and end of the lap");
        float vorige = 0;
        // In steps of 0.25 seconds the distance never falls, apart from 0.001 slack. Each step
        // gains at most 14 × 0.25 = 3.5 blocks plus 0.05.
        for (float t = 0.25f; t <= duur; t += 0.25f) {
            float d = TramCabine.afstand(l, v, t);
            helper.assertTrue(d >= vorige - 0.001f
                            && d - vorige <= v * 0.25f + 0.05f,
                    "smooth and never faster than the cable: t " + t);
            vorige = d;
        }
        // The launch is slower than the cable.
        helper.assertTrue(TramCabine.afstand(l, v, 0.5f) < v * 0.5f,
                "it starts slowly");

        // Each stop's own angle maps back to that stop, and the ring point there lies between
        // heights 104 and 110.
        for (String h : StadPlekken.HALTE_PLEK.keySet()) {
            helper.assertTrue(Tram.dichtste(Tram.hoek(h)).equals(h),
                    "stop " + h + " is the nearest to its own angle");
            double y = Tram.opRing(Tram.hoek(h)).y;
            helper.assertTrue(y < 110.0 && y > 104.0,
                    "the cabin hangs under the cable");
        }
        ServerLevel sl = helper.getLevel();
        // The cabin type must create an entity in the test level for an EVENT spawn.
        helper.assertTrue(Z7Stad.CABINE.get().create(sl,
                        EntitySpawnReason.EVENT) != null,
                "the cabin entity exists");
        // canSerialize must hold even though the type is built with noSummon.
        helper.assertTrue(Z7Stad.CABINE.get().canSerialize(),
                "riding needs a serializable type");
        helper.succeed();
    }

}
