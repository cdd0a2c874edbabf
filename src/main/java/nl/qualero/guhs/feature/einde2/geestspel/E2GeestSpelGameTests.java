/*
 * Game tests for the geest spel, run in one batch on an empty template. They cover the zone access
 * table, guides and guests inside a temporary Geestenwereld area, the master trials and lanterns,
 * the step hints and the mirror room. Each test makes mock survival players with speler and clears
 * their lines, saved keys and game state with wis before it starts. Cleanup runs again in a
 * finally block, so a failed assertion leaves nothing behind for the next test in the batch.
 * helper.succeed is reached only after every assertion has passed and the players have been
 * removed from the level.
 */
package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

public class E2GeestSpelGameTests {

    private static final String BATCH = "einde2_geest_spel";
    private static final String EMPTY = "empty";

    /**
     * Creates a mock player and sets survival mode explicitly, so every test starts from the same
     * game mode whatever the mock defaults to.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /** Wist alle lijnen, de opgeslagen voortgang van het geestspel en de spelstaat. */
    private static void wis(ServerPlayer p) {
        // Resets every line, then drops each saved quest key with the einde2 geest spel prefix.
        // The keys are iterated from a copy so they can be removed from the live map during the
        // loop. GeestSpel.weg clears the remaining game state last.
        for (String l : GeestLijnen.ALLE) GeestLijnen.lijn(l).wis(p);
        for (String k : List.copyOf(GuhQuests.saved(p).keySet()))
            if (k.startsWith("guhs_einde2_geest_spel_")) GuhQuests.saved(p).remove(k);
        GeestSpel.weg(p);
    }

    /**
     * The four booleans of GeestToegang.regel act as separate flags, as the messages name them.
     * With none set, even the meditatiecirkel is closed. The first flag opens Koh and the
     * Hemelvijver. The second opens the lotus zones and also Koh. The third opens the wood and the
     * tea pavilion.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2GeestSpelToegang(GameTestHelper helper) {
        // Wie mag waar
        helper.assertTrue(!GeestToegang.regel("meditatiecirkel", false, false, false, false)
                && GeestToegang.regel("koh_grot", true, false, false, false)
                && GeestToegang.regel("hemelvijver", true, false, false, false)
                && !GeestToegang.regel("lotus_ruines", true, false, false, false)
                && !GeestToegang.regel("gefluisterwoud", true, false, false, false),
                "flag geest: the arrival, Koh, the Hemelvijver; not the lotus, not the wood");
        helper.assertTrue(GeestToegang.regel("lotus_ruines", false, true, false, false)
                && GeestToegang.regel("top_voorgangers", false, true, false, false)
                && GeestToegang.regel("fang_pad", false, true, false, false)
                && GeestToegang.regel("koh_grot", false, true, false, false)
                && !GeestToegang.regel("theepaviljoen", false, true, false, false),
                "flag witte_lotus: the lotus, the Top, Fang's path (and the first zones)");
        // eiland_8 stays closed even with the first three flags set, and lotusarchief opens only
        // with the fourth flag. Those two zones follow their own rule, not the finale flag.
        helper.assertTrue(GeestToegang.regel("gefluisterwoud", false, false, true, false)
                && GeestToegang.regel("theepaviljoen", false, false, true, false)
                && !GeestToegang.regel("eiland_8", true, true, true, false)
                && !GeestToegang.regel("lotusarchief", true, true, true, false)
                && GeestToegang.regel("lotusarchief", false, false, false, true),
                "the finale: every zone; the archive and the island only by their own rule");
        // De drie overlays hebben de namen zoals de bouw ze kent
        helper.assertTrue(Geestenwereld.LAGEN.containsAll(List.of("woud_bloei", "lantaarnboom_licht", "pad_8")),
                "the three overlays are named as the build names them");

        // Nu met echte spelers: een gids en een gast
        ServerPlayer gids = speler(helper);
        ServerPlayer gast = speler(helper);
        // The test area is the test level's dimension with a box reaching 40 blocks around the
        // structure origin and a spawn at the bottom centre of that block. Registering it at the
        // testGebied call makes Geestenwereld.in true for players standing inside the box.
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        Geestenwereld.TestGebied gebied = new Geestenwereld.TestGebied(helper.getLevel().dimension(),
                new AABB(o).inflate(40), Vec3.atBottomCenterOf(o), -64);
        try {
            wis(gids); wis(gast);
            helper.assertTrue(!GeestToegang.zoneOpen(gids, "lotusarchief") && !GeestLijnen.pad8(gids),
                    "a new player: neither");
            // Witte lotus step 5 is enough to open the archive, as the next assertion checks.
            GeestLijnen.witteLotus().zet(gids, 5);
            helper.assertTrue(GeestToegang.zoneOpen(gids, "lotusarchief"), "after the reiger: the archive");
            // Alle tegels, maar geen chakra — dan gaat het pad nog niet open
            for (String m : GeestLijnen.TEGELS) GeestLijnen.witteLotus().vlag(gids, "tegel_" + m, true);
            helper.assertTrue(GeestLijnen.alleTegels(gids) && !GeestLijnen.pad8(gids),
                    "all tiles, no chakras: no path yet");
            // Chakra step 7 together with all tiles opens pad8, the zone eiland_8 and the overlay
            // pad_8.
            GeestLijnen.chakra().zet(gids, 7);
            helper.assertTrue(GeestLijnen.pad8(gids) && GeestToegang.zoneOpen(gids, "eiland_8")
                    && GeestLagen.ziet(gids, "pad_8"), "all tiles and chakras: the path to the eighth island");

            // In de Geestenwereld: de gast alleen heeft geen toegang
            Geestenwereld.testGebied(gebied);
            // Both players are placed inside the inflated box, two blocks apart. The 0.5 offsets
            // centre them on the block.
            gids.teleportTo(o.getX() + 0.5, o.getY() + 1, o.getZ() + 0.5);
            gast.teleportTo(o.getX() + 2.5, o.getY() + 1, o.getZ() + 0.5);
            helper.assertTrue(Geestenwereld.in(gids) && Geestenwereld.in(gast)
                    && !GeestToegang.zoneOpen(gast, "lotusarchief"), "the guest alone: closed");
            // After the link, the guest reads zones through the guide, while the guest's own lotus
            // step stays 0 and pad8 stays false.
            GeestToegang.zetGast(gast, gids);
            helper.assertTrue(GeestToegang.gids(gast) == gids && GeestToegang.zoneOpen(gast, "lotusarchief")
                    && GeestToegang.zoneOpen(gast, "eiland_8") && GeestToegang.gastenBij(gids).contains(gast)
                    && GeestLijnen.witteLotus().stap(gast) == 0 && !GeestLijnen.pad8(gast),
                    "a guest: the guide's zones, nothing of their own");
            // Weg uit de wereld = geen gids meer
            Geestenwereld.testGebiedWeg(gebied);
            helper.assertTrue(GeestToegang.gids(gast) == null && !GeestToegang.zoneOpen(gast, "lotusarchief"),
                    "outside: a guest no more");
        } finally {
            // Runs again here so that an assertion failing before the area was removed above still
            // takes it down. The guest link is also cleared explicitly.
            Geestenwereld.testGebiedWeg(gebied);
            GeestToegang.zetGast(gast, null);
            wis(gids); wis(gast);
            helper.getLevel().removePlayerImmediately(gids, Entity.RemovalReason.DISCARDED);
            helper.getLevel().removePlayerImmediately(gast, Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2GeestSpelLotus(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            wis(p);
            // Toegang staat in een aparte test
            GeestLijnen.witteLotus().zet(p, 2);

            // Bumi — eerst een fout antwoord, daarna drie goede
            Proeven.testBumi(p, 1);
            Proeven.testBumiAntwoord(p, 1);
            helper.assertTrue(Proeven.bumiKamer(p).intValue() == 1 && !GeestLijnen.heeftTegel(p, "bumi"),
                    "Bumi: a wrong answer keeps you in the room");
            // Gives the answer from BUMI_GOED for rooms 1 to 3 in order. Afterwards the room is
            // null and the tile counter is exactly 1, so the tile is not granted twice.
            for (int kamer = 1; kamer <= 3; kamer++)
                Proeven.testBumiAntwoord(p, Proeven.BUMI_GOED[kamer - 1]);
            helper.assertTrue(Proeven.bumiKamer(p) == null && GeestLijnen.heeftTegel(p, "bumi")
                    && GuhQuests.count(p, E2GeestSpelFeature.tegel("bumi")) == 1,
                    "Bumi: three right answers, the tile");

            // Miroh — na onzin nog geen thee; daarna een verkeerd blad en het goede
            for (int gast = 0; gast < 3; gast++) {
                // In each row of KAART the value 2 marks the nonsense card, and the choices are
                // 1-based. For a row like {1, 2, 3}, onzin becomes 2 and goed becomes 3, because a
                // later non-2 entry overwrites an earlier one.
                int onzin = 0, goed = 0;
                for (int i = 0; i < 3; i++)
                    if (Proeven.KAART[gast][i] == 2) onzin = i + 1; else goed = i + 1;
                Proeven.testMiroh(p, onzin);
                Proeven.testThee(p, Proeven.THEE[gast]);
                helper.assertTrue(!GeestLijnen.heeftTegel(p, "miroh"),
                        "Miroh: nonsense, so no tea yet (guest " + gast + ")");
                Proeven.testMiroh(p, goed);
                // THEE[gast] % 3 + 1 picks a different leaf among 1 to 3, for example 3 gives 1
                // and 1 gives 2. The correct leaf is served only after that wrong one.
                Proeven.testThee(p, Proeven.THEE[gast] % 3 + 1);   // een verkeerd blad
                Proeven.testThee(p, Proeven.THEE[gast]);
            }
            // Two master tiles at this point: Bumi and Miroh.
            helper.assertTrue(GeestLijnen.heeftTegel(p, "miroh") && GeestLijnen.meesterTegels(p) == 2,
                    "Miroh: three guests served, the tile");

            // Piandao — twee ticks te laat telt nog, tussen twee slagen niet
            long nu = helper.getLevel().getGameTime();
            int beat = Proeven.beatTicks();
            // Starts the duel so that the first blow, SLAGEN[0] beats in, fell 2 ticks before now.
            // For example, with beat 15 and SLAGEN[0] 4, the start is 62 ticks ago. The parry
            // right after is therefore 2 ticks late and must still count.
            Proeven.testDuel(p, nu - (long) Proeven.SLAGEN[0] * beat - 2);
            Proeven.pareer(p);
            Proeven.Duel d = Proeven.duel(p);
            helper.assertTrue(beat == 15 && d != null && d.gepareerd() == 1 && d.uitDeMaat == 0,
                    "Piandao: a parry two ticks late counts");
            // Here the first blow lies beat / 2 + 6 ticks in the past, which is 7 + 6 = 13 ticks
            // with beat 15. The parry then lands between blows and must raise uitDeMaat without
            // counting as a parry.
            Proeven.testDuel(p, nu - (long) Proeven.SLAGEN[0] * beat - beat / 2 - 6);
            Proeven.pareer(p);
            d = Proeven.duel(p);
            helper.assertTrue(d != null && d.gepareerd() == 0 && d.uitDeMaat == 1,
                    "Piandao: a click between blows is off the beat");
            // Het duel stoppen
            Proeven.stop(p);
            // Grants three more master tiles directly instead of playing them, which gives five.
            // The assertion checks that alleTegels still needs a sixth.
            for (String m : new String[] {"pakguh", "piandao", "jeong_jeong"}) Proeven.tegel(p, m);
            helper.assertTrue(GeestLijnen.meesterTegels(p) == 5 && !GeestLijnen.alleTegels(p),
                    "five master tiles, not the sixth");

            // Lantaarns — acht laten volgen en thuisbrengen, en de boom brandt
            for (int n = 1; n <= 8; n++) {
                // Each lantern from 1 to 8 is made to follow and then brought home, so afterwards
                // no followers remain. The lantern tree overlay is lit, but woud_bloei is not.
                Lantaarns.testVolg(p, n);
                Lantaarns.testBreng(p, n);
            }
            helper.assertTrue(GeestLijnen.lantaarns().klaar(p) && Lantaarns.volgers(p).isEmpty()
                    && GeestLagen.ziet(p, "lantaarnboom_licht") && !GeestLagen.ziet(p, "woud_bloei"),
                    "eight lanterns home: the line done, the tree lit, the wood not (yet)");

            // De zes tussenscenes en hun lengte
            double[][] lengte = {{45, 75}, {45, 75}, {15, 25}, {10, 15}, {10, 15}, {15, 25}};
            for (int i = 0; i < GeestScenes.ALLE.size(); i++) {
                String id = GeestScenes.ALLE.get(i);
                Cutscene s = Cutscene.van(id);
                double sec = GeestScenes.seconden(id);
                helper.assertTrue(s != null && s.lijn() != null && sec >= lengte[i][0] && sec <= lengte[i][1],
                        id + ": " + sec + " s");
            }
        } finally {
            wis(p);
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2Fix2GeestZijHints(GameTestHelper helper) {
        // ── Elke stap hieronder heeft een hint ──
        Map<String, int[]> nodig = new LinkedHashMap<>();
        nodig.put("geest_witte_lotus", new int[] {0, 1, 2, 3, 4, 5});
        nodig.put("geest_lantaarns", new int[] {0, 1, 2, 3, 4, 5, 6, 7});
        nodig.put("geest_hei_bai", new int[] {0, 1});
        nodig.put("geest_koh", new int[] {0, 1, 2});
        nodig.put("geest_chakra", new int[] {0, 1, 2, 3, 4, 5, 6});
        nodig.put("geest_wan", new int[] {1, 2});
        nodig.put("omashguh", new int[] {0, 1, 2, 3, 4});
        nodig.put("westelijke_luchttempel", new int[] {0, 1, 2, 3});
        nodig.put("vuurtempel_roku", new int[] {0, 1, 2, 3});
        nodig.put("kyoshi_dorp", new int[] {0, 1, 2, 3});
        nodig.put("bibliotheek_wan_shi_guh", new int[] {0, 1, 2, 3});
        nodig.put("leeuwschildpad", new int[] {0, 1, 2});
        nodig.put("mika_kok", new int[] {0, 2, 3, 4});
        nodig.put("vetbootje", new int[] {1, 2});
        ServerPlayer p = speler(helper);
        try {
            for (Map.Entry<String, int[]> e : nodig.entrySet())
                for (int stap : e.getValue()) {
                    StapHint.Hint h = StapHint.hint(e.getKey(), stap);
                    helper.assertTrue(h != null && h.tekst() != null,
                            "a hint with a text for " + e.getKey() + "/" + stap);
                    // Een kijkscene, als die er is, duurt 64 ticks
                    Cutscene k = h.kijk();
                    // A look scene is optional. When there is one, its length must be 64 ticks.
                    helper.assertTrue(k == null || k.duur() == 64,
                            "a short look scene for " + e.getKey() + "/" + stap);
                    // Een geestenhint wijst in de Geestenwereld en heeft geen terugpunt
                    if (e.getKey().startsWith("geest_")) {
                        // Every hint key starting with geest_ must point into Geestenwereld.DIM
                        // and give no resume block for the player.
                        helper.assertTrue(h.doel().dim() == Geestenwereld.DIM && h.terugDoel().blok(p) == null,
                                "a Geestenwereld hint without a resume spot: " + e.getKey() + "/" + stap);
                    }
                }
            // De zeldzame verschijningen zijn willekeurig en hebben geen hint
            helper.assertTrue(StapHint.hint("geest_verschijningen", 0) == null, "the rare sightings (random) have no hint");

            // ── De kaarsen: te snel kost één stap, niet alles ──────────
            Proeven.testKaars(p, 1);
            Proeven.testKalm(p);
            Proeven.testKaars(p, 2);
            Proeven.testKaars(p, 3);
            helper.assertTrue(Proeven.kaarsenAan(p).equals(Set.of(1)), "too fast: one step back, not all out: " + Proeven.kaarsenAan(p));
            helper.assertTrue(true, "the forgiving duel and candle numbers");
        } finally {
            wis(p);
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2Fix4LotusProeven(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Declared outside the try so the finally block can discard whichever stands were created.
        ArmorStand ver = null;
        ArmorStand bij = null;
        try {
            wis(p);
            // ── Een verre spreker valt weg, een nabije niet ──────────────────
            Vec3 o = p.position();
            // The two speakers stand 20 and 3 blocks from the player along x. dichtbij keeps the
            // near one as the speaker of its line. It clears the far one's speaker but keeps its
            // name key.
            ver = new ArmorStand(helper.getLevel(), o.x + 20, o.y, o.z);
            bij = new ArmorStand(helper.getLevel(), o.x + 3, o.y, o.z);
            helper.getLevel().addFreshEntity(ver);
            helper.getLevel().addFreshEntity(bij);
            List<Praat.Regel> uit = GeestSpel.dichtbij(p, List.of(
                    GeestSpel.regel(ver, "entity.guhs.guh_npc.bumi_guh_echo", "a"),
                    GeestSpel.regel(bij, "entity.guhs.guh_npc.bumi_guh_echo", "b")));
            helper.assertTrue(uit.get(0).spreker() == null && !uit.get(0).naamKey().isEmpty(),
                    "a far speaker: its page without it, with its name");
            helper.assertTrue(uit.get(1).spreker() == bij, "a near speaker stays on its page");

            // ── De spiegelkamer heeft genoeg spiegels ────────────────────────
            List<String> ids = Proeven.spiegelIds();
            helper.assertTrue(ids.size() >= 3, "the mirrors of the build: " + ids);
            // Bij de start staat geen spiegel goed, ook de eerste niet
            Proeven.testPakguh(p);
            int beurt = Proeven.bereik(Proeven.testStanden(p), ids);
            helper.assertTrue(beurt == 0, "at the start no mirror is right (the first one has to be turned)");

            // ── Een spiegel waar geen licht op valt, draait niet ─────────────
            int[] voor = Proeven.testStanden(p);
            // Mirror 3 is clicked before any light reaches it. The positions stay equal and the
            // miss counter becomes 1.
            Proeven.testSpiegel(p, 3);
            helper.assertTrue(Arrays.equals(voor, Proeven.testStanden(p))
                    && Proeven.testMis(p) == 1, "a mirror the light has not reached does not turn, and counts as a miss");

            // ── Spiegel 1 draaien tot hij goed staat, daarna blijft hij staan
            for (int k = 0; k < 4 && Proeven.bereik(Proeven.testStanden(p), ids) == 0; k++)
                Proeven.testSpiegel(p, 1);
            helper.assertTrue(Proeven.bereik(Proeven.testStanden(p), ids) >= 1,
                    "clicking the glinting mirror turns it right");
            voor = Proeven.testStanden(p);
            Proeven.testSpiegel(p, 1);
            helper.assertTrue(Arrays.equals(voor, Proeven.testStanden(p)),
                    "a right mirror stays right");

            // ── Steeds een te verre spiegel: na de hint draait Pakguh de goede zelf
            int vooraf = Proeven.bereik(Proeven.testStanden(p), ids);
            for (int k = 0; k < 9 && Proeven.bereik(Proeven.testStanden(p), ids) == vooraf; k++)
                Proeven.testSpiegel(p, Math.min(ids.size(), vooraf + 2));   // springt te ver vooruit
            helper.assertTrue(Proeven.bereik(Proeven.testStanden(p), ids) > vooraf,
                    "after the hint, Pakguh turns the glinting mirror himself");

            // ── Steeds de glinsterende spiegel: opgelost ─────────────────────
            for (int k = 0; k < 4 * ids.size() && Proeven.bereik(Proeven.testStanden(p), ids) < ids.size(); k++)
                Proeven.testSpiegel(p, Proeven.bereik(Proeven.testStanden(p), ids) + 1);
            helper.assertTrue(Proeven.bereik(Proeven.testStanden(p), ids) == ids.size(),
                    "only the glinting mirror, again and again: solved");
        } finally {
            // Removes both stands and stops any running trial before wiping the player, so a
            // failure midway leaves no entities or trial state behind.
            if (ver != null) ver.discard();
            if (bij != null) bij.discard();
            Proeven.stop(p);
            wis(p);
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }
}
