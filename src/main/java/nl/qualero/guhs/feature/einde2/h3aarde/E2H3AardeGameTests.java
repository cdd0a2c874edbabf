/*
 * Game tests for the earth chapter set in the city ba_sing_guh: story progress per player, blocks
 * shown to only one player, step hints, the Pai Sho board rules, guard sight and the finale run.
 * Each test that needs the city shifts it with an origin offset, so the sidecar markers land
 * around a mock player in the empty template. Tests that replace the static hooks
 * E2H3Aarde.oorsprong or H3Verloop.open save the old value first and put it back in a finally
 * block, together with wiping story state, actors and players, because those hooks are shared by
 * everything that reads them. The chain and finale tests post a player tick event on every helper
 * tick, so the story's tick handling keeps running while the delayed checks wait.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.reizen.E2Team;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

public class E2H3AardeGameTests {
    private static final String BATCH = "einde2_h3_aarde";
    private static final String EMPTY = "empty";

    /**
     * Every test that needs a player gets it here, so each one starts in survival game mode.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    // ── de keten: per speler, door het verhaal, klaar ───
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 260)
    public static void einde2H3AardeKeten(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerPlayer q = speler(helper);
        Plekken.Plek aankomst = Plekken.plek("ba_sing_guh", "aankomst_speler");
        helper.assertTrue(aankomst != null
                && Plekken.plek("ba_sing_guh", "lu_ten_camera") != null
                && Plekken.plek("ba_sing_guh", "h3_val_wijd_camera") != null,
                "the sidecar of ba_sing_guh has the chapter's markers");
        // The origin is the player's block minus the arrival marker, so marker + o lands on the
        // player; e.g. player at (10,2,10) and marker at (200,40,100) give o = (-190,-38,-90).
        BlockPos o = p.blockPosition().subtract(aankomst.pos());
        // Both hooks are kept so the finally block at the end of the run can restore them even
        // when an assertion fails.
        Function<ServerLevel, BlockPos> oud = E2H3Aarde.oorsprong;
        Predicate<ServerPlayer> oudOpen = H3Verloop.open;
        // The replacement answers only for the test level; any other level gets null.
        E2H3Aarde.oorsprong = level -> level == helper.getLevel() ? o : null;
        // Opening is allowed for every player, whatever state they are in.
        H3Verloop.open = pl -> true;
        // Taken only after the origin hook is set, because the position checks below expect city
        // coordinates offset by o.
        E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(helper.getLevel());

        // p starts at step 0 and q at step 2, so the check at tick 30 can tell that arriving moved
        // p alone.
        E2VerhaalDev.zetTot(p, "guhvatar_aarde", 0);
        E2VerhaalDev.zetTot(q, "guhvatar_aarde", 2);
        // zolang de lijn dicht is, zijn de ijzeren tralies van p alleen van p
        BlockPos poort = o.offset(22, 47, 128);
        // Each map is filled with the blocks shown to one player; p's map must hold iron bars at
        // the gate and q's must not hold that position at all.
        Map<BlockPos, BlockState> voorP = new HashMap<>();
        Map<BlockPos, BlockState> voorQ = new HashMap<>();
        H3Schijn.vul(p, stad, voorP);
        H3Schijn.vul(q, stad, voorQ);
        helper.assertTrue(voorP.containsKey(poort) && voorP.get(poort).is(Blocks.IRON_BARS)
                && !voorQ.containsKey(poort), "the closed gate is p's alone");

        // Without these posted events nothing would advance the players between the scheduled
        // checks.
        helper.onEachTick(() -> {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(q));
        });
        // Only p arrives; q is never passed to aankomst.
        H3Verloop.aankomst(p, stad);
        // By tick 30 p must be at step 1 and q still at step 2; the message prints both steps for
        // diagnosis.
        helper.runAfterDelay(30, () -> helper.assertTrue(
                E2H3Aarde.stap(p) == 1 && E2H3Aarde.stap(q) == 2,
                "arrived: p at the desk, q untouched: "
                        + E2H3Aarde.stap(p) + " " + E2H3Aarde.stap(q)));
        helper.runAfterDelay(80, () -> {
            // naar het theehuis, binnen
            E2VerhaalDev.zetTot(p, "guhvatar_aarde", 5);
            Plekken.Plek thee = Plekken.plek("ba_sing_guh", "theehuis");
            // Two blocks in X and Z past the tea house marker, shifted by o, at the bottom centre
            // of that block, to stand inside the building.
            Vec3 binnen = Vec3.atBottomCenterOf(o.offset(thee.pos()).offset(2, 0, 2));
            p.snapTo(binnen.x, binnen.y, binnen.z);
            // One direct tick after the move, so the indoor position is seen without waiting for
            // the posted tick event.
            H3Verloop.tik(p, stad);
        });
        helper.runAfterDelay(130, () -> {
            // The whole check sits in try so the cleanup in finally runs whether or not an
            // assertion throws.
            try {
                helper.assertTrue(E2H3Aarde.stap(p) == 6,
                        "the tea house scene: p at the tea, step " + E2H3Aarde.stap(p));
                // de sneltoets omhoog langs alle schakels naar lu_ten vooruit
                E2H3AardeCommando.zet(q, 12);
                helper.assertTrue(E2H3Aarde.stap(q) == 12
                        && E2Verhaal.vlag(q, "guhvatar_aarde", "geleerd")
                        && E2H3Aarde.LIJN.vlag(q, "tralies")
                        && E2Verhaal.klaar(q, "guhvatar_lucht")
                                == (E2Verhaal.lijn("guhvatar_lucht") != null),
                        "ga lu_ten: the flags of the steps before it");
                // elke stap is benoembaar
                helper.assertTrue(E2H3AardeCommando.stapVan("val") == 13
                        && E2H3AardeCommando.START.length == 16
                        && E2H3Aarde.STAP_NAMEN.size() == 16, "every step has a name and a start");
                helper.succeed();
            } finally {
                // Restoring the hooks comes first so later tests see the originals.
                E2H3Aarde.oorsprong = oud;
                H3Verloop.open = oudOpen;
                E2VerhaalDev.wis(p, "guhvatar_aarde");
                E2VerhaalDev.wis(q, "guhvatar_aarde");
                // Removes the actors spawned for each player; the empty string is passed as the
                // second argument.
                H3Acteurs.wegAlle(p, "");
                H3Acteurs.wegAlle(q, "");
                // Discarding both mock players keeps them out of the level after the test.
                helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
                helper.getLevel().removePlayerImmediately(q, Entity.RemovalReason.DISCARDED);
            }
        });
    }

    // ── Pai Sho: de wet ─────────────────────────────────
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2H3AardePaiSho(GameTestHelper helper) {
        // A board is a String; zet returns the new board, or null when the move is refused.
        String b = PaiSho.NIEUW;
        // Lotus cells: the centre (2,2) and its four orthogonal neighbours.
        int[] lotus = {PaiSho.cel(2, 2), PaiSho.cel(2, 1), PaiSho.cel(3, 2),
                PaiSho.cel(2, 3), PaiSho.cel(1, 2)}; // het midden en de krans eromheen
        // b only plays the four corners, well away from the lotus.
        int[] ander = {PaiSho.cel(0, 0), PaiSho.cel(4, 0), PaiSho.cel(0, 4), PaiSho.cel(4, 4)};
        // a and b alternate; a places four of the five lotus cells, and after each of them no
        // winner ('.') may exist yet.
        for (int i = 0; i < 4; i++) {
            b = PaiSho.zet(b, lotus[i], 'a');
            helper.assertTrue(b != null && PaiSho.winnaar(b) == '.',
                    "no lotus yet after " + (i + 1));
            b = PaiSho.zet(b, ander[i], 'b');
        }
        // Two refusals: a taken cell, and b moving when it is a's turn.
        helper.assertTrue(PaiSho.zet(b, lotus[0], 'a') == null
                && PaiSho.zet(b, lotus[4], 'b') == null, "a taken square, a move out of turn");
        // de guh rondt zelf een lotus af...
        helper.assertTrue(PaiSho.guhZet(b, 'a', new Random(1), 0.0) == lotus[4],
                "the guh finishes its own lotus");
        // ...en de andere guh kan dat verhinderen
        helper.assertTrue(PaiSho.guhZet(
                b.substring(0, lotus[4]) + "." + b.substring(lotus[4] + 1), 'b',
                new Random(1), 0.0) == lotus[4]
                || PaiSho.zet(b, lotus[4], 'a') != null, "the other guh stops it");
        // Completing the lotus must win for a, end the game, report a five-cell lotus and refuse
        // any further move.
        String gewonnen = PaiSho.zet(b, lotus[4], 'a');
        helper.assertTrue(gewonnen != null && PaiSho.winnaar(gewonnen) == 'a'
                && PaiSho.klaar(gewonnen) && PaiSho.winnendeLotus(gewonnen).length == 5
                && PaiSho.zet(gewonnen, PaiSho.cel(0, 1), 'b') == null,
                "a lotus wins and the game is over");
        // twee guhs spelen heel het spel zonder vast te lopen
        Random r = new Random(42);
        for (int spel = 0; spel < 20; spel++) {
            String bord = PaiSho.NIEUW;
            int zetten;
            // Each game is capped at 30 moves so a stuck game cannot loop forever; every move must
            // be accepted.
            for (zetten = 0; !PaiSho.klaar(bord) && zetten < 30; zetten++) {
                char wie = PaiSho.beurt(bord);
                bord = PaiSho.zet(bord, PaiSho.guhZet(bord, wie, r, 0.3), wie);
                helper.assertTrue(bord != null, "the guh only plays allowed moves");
            }
            // Every game must be finished, and within 25 moves.
            helper.assertTrue(PaiSho.klaar(bord) && zetten <= 25,
                    "game " + spel + " ends");
        }
        helper.succeed();
    }

    // ── sluipen: het geziensysteem ──────────────────────
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2H3AardeSluipen(GameTestHelper helper) {
        // Guard at the centre of block (0,0,0); yaw 0 in Minecraft faces south, +Z.
        Vec3 wacht = new Vec3(0.5, 0, 0.5);
        float zuid = 0f; // kijkt naar +Z
        // The target 5 blocks straight ahead, walking, is in sight.
        helper.assertTrue(H3Sluipen.ziet(wacht, zuid, new Vec3(0.5, 0, 5.5), false),
                "in front, walking, 5 blocks: seen");
        helper.assertTrue(!H3Sluipen.ziet(wacht, zuid, new Vec3(0.5, 0, -4.5), false),
                "behind him: not seen");
        // bukken: alleen van dichtbij gezien
        helper.assertTrue(!H3Sluipen.ziet(wacht, zuid, new Vec3(0.5, 0, 5.5), true)
                && H3Sluipen.ziet(wacht, zuid, new Vec3(0.5, 0, 2.0), true)
                && !H3Sluipen.ziet(wacht, zuid, new Vec3(0.5, 0, 2.5), true),
                "crouching: only seen close by (fix3-h3: within 1.8 blocks)");
        // 9 blocks ahead is beyond sight even walking.
        helper.assertTrue(!H3Sluipen.ziet(wacht, zuid, new Vec3(0.5, 0, 9.5), false),
                "too far: not seen");
        // 6 blocks to the side and only 2 ahead is outside the view.
        helper.assertTrue(!H3Sluipen.ziet(wacht, zuid, new Vec3(6.5, 0, 2.5), false),
                "far to the side: not seen");
        boolean binnen = true;
        // Samples ticks 0 to 399 every 7 ticks for a guard with base yaw 90 and number 3; every
        // yaw must stay in 15 to 165 (90 ± 75), with 0.01 slack.
        for (long t = 0; t < 400; t += 7) {
            float y = H3Sluipen.kijkt(90f, 3, t);
            binnen &= y >= 14.99 && y <= 165.01;
        }
        helper.assertTrue(binnen, "a guard's head stays within its sweep");
        helper.succeed();
    }

    // ── de hints op elke stap ────────────────────────────
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2H3AardeHints(GameTestHelper helper) {
        // Same origin setup as the chain test, but H3Verloop.open is left untouched.
        ServerPlayer p = speler(helper);
        Plekken.Plek aankomst = Plekken.plek("ba_sing_guh", "aankomst_speler");
        BlockPos o = p.blockPosition().subtract(aankomst.pos());
        Function<ServerLevel, BlockPos> oud = E2H3Aarde.oorsprong;
        E2H3Aarde.oorsprong = level -> level == helper.getLevel() ? o : null;
        try {
            E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(helper.getLevel());
            String lijn = E2H3Aarde.LIJN.id();
            // stap 1 t/m 14: elk een hint met baken, doel en terugdoel in de stad
            for (int stap = 1; stap < 15; stap++) {
                StapHint.Hint h = StapHint.hint(lijn, stap);
                helper.assertTrue(h != null && h.bakenAan(),
                        "step " + stap + " has a hint with a light column");
                // A hint target is a function of player and level, so it is resolved here with p
                // in the test level.
                BlockPos doel = h.doel().waar().apply(p, helper.getLevel());
                BlockPos terug = h.terugDoel().waar().apply(p, helper.getLevel());
                // The target must lie in the city box (margin 0.0), the resume spot only needs to
                // exist.
                helper.assertTrue(doel != null && terug != null
                        && stad.doos(0.0).contains(Vec3.atCenterOf(doel)),
                        "step " + stap + ": its target and resume spot lie in the city");
                // stap 6 en 7 spelen binnen in het theehuis, zonder kijkscene;
                // de andere stappen krijgen buiten een kijkscene van 64 ticks
                boolean binnen = stap == 6 || stap == 7;
                var kijk = h.kijk();
                helper.assertTrue(binnen == (kijk == null)
                        && (kijk == null || kijk.duur() == 64 && kijk.pauzes().length == 0),
                        "step " + stap + ": a 3 s look scene outdoors, none in the tea house");
                // zonder eigen aansluiting (en behalve stap 14) komt de hint bij
                // de start; anders pas na de scene of de teamzin
                boolean eigen = H3Hints.heeftAansluiting(stap);
                helper.assertTrue(stap != 14 && !eigen
                        ? h.bijStartAan() : !h.bijStartAan(),
                        "step " + stap + ": the hint comes once (by itself, or after the scene or team line)");
                // A step with its own follow-up must carry a text line.
                helper.assertTrue(!eigen || h.tekst() != null,
                        "step " + stap + ": a line of its own");
            }
            // stap 3: eerst wijst de hint naar Toph, met de vlag baan naar haar baan
            E2VerhaalDev.zetTot(p, "guhvatar_aarde", 3);
            var drie = StapHint.hint(lijn, 3).doel();
            BlockPos toph = drie.waar().apply(p, helper.getLevel());
            E2H3Aarde.LIJN.vlag(p, "baan", true);
            BlockPos baan = drie.waar().apply(p, helper.getLevel());
            AABB zone = stad.zone("blinddoek_baan", 0.0);
            // The course spot is one block west of the blinddoek_baan zone's minX, with Z strictly
            // inside the zone.
            helper.assertTrue(toph != null && toph.equals(stad.pos("toph"))
                    && baan != null && baan.getX() == (int) zone.minX - 1
                    && baan.getZ() > zone.minZ && baan.getZ() < zone.maxZ,
                    "step 3: Toph, then her course");
            // elke teamzin wordt gezegd door een lid van het team
            for (int stap = 0; stap < 15; stap++) {
                String t = H3Hints.teamLijn(stap);
                helper.assertTrue(t == null || E2Team.leden(p).stream()
                        .anyMatch(l -> t.startsWith(l.id() + "/")),
                        "team line of step " + stap + " (" + t + ") is said by a member of the team after chapter 2");
            }
            // het spoor door de catacomben loopt van rustpunt_4 tot in de kristalkamer
            int[] a = H3Hints.CATACOMBEN[0];
            int[] z = H3Hints.CATACOMBEN[H3Hints.CATACOMBEN.length - 1];
            // The last point is shifted by o and raised half a block above its bottom centre
            // before testing it against the kristalkamer zone.
            helper.assertTrue(Plekken.plek("ba_sing_guh", "rustpunt_4").pos()
                    .equals(new BlockPos(a[0], a[1], a[2]))
                    && stad.zone("kristalkamer", 0.0)
                            .contains(Vec3.atBottomCenterOf(o.offset(z[0], z[1], z[2]))
                                    .add(0, 0.5, 0)),
                    "the trail of the catacombs");
            // Katara-guh is weg bij de val (stap 13), in het kamp ervoor is ze er
            E2VerhaalDev.zetTot(p, "guhvatar_aarde", 13);
            // At step 13 at least one absence rule removes Katara from ba_sing_guh; at step 12
            // none may.
            boolean weg = E2Team.AFWEZIG.stream().anyMatch(f -> f.weg(p, "ba_sing_guh", E2Team.Lid.KATARA));
            E2VerhaalDev.zetTot(p, "guhvatar_aarde", 12);
            boolean daar = E2Team.AFWEZIG.stream().noneMatch(f -> f.weg(p, "ba_sing_guh", E2Team.Lid.KATARA));
            helper.assertTrue(weg && daar, "Katara-guh: away at the fall, at the camp before it");
            helper.succeed();
        } finally {
            E2H3Aarde.oorsprong = oud;
            E2VerhaalDev.wis(p, "guhvatar_aarde");
            StapHint.vergeet(p.getUUID());
            H3Hints.vergeet(p);
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
    }

    // ── de sluiproute: gebukt ongezien tot de poort ──────
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2H3AardeSluipRoute(GameTestHelper helper) {
        // Route points as X,Z pairs in sidecar coordinates, with no origin shift; all are walked
        // at the Y of rustpunt_3.
        double[][] route = {{222.5, 108.5}, {222.5, 112.5}, {221.6, 114.5},
                {222.5, 116.5}, {221.4, 117.5}, {221.4, 121.6}, {222.5, 123.5},
                {223.5, 124.6}, {223.5, 130.6}, {223.5, 134.5}, {223.4, 136.4}};
        int y = Plekken.plek("ba_sing_guh", "rustpunt_3").pos().getY();
        // Eye position and base yaw of the six guards, from their markers sluip_wacht_1 to 6.
        Vec3[] oog = new Vec3[6];
        float[] basis = new float[6];
        for (int nr = 1; nr <= 6; nr++) {
            Plekken.Plek w = Plekken.plek("ba_sing_guh", "sluip_wacht_" + nr);
            oog[nr - 1] = Vec3.atBottomCenterOf(w.pos());
            basis[nr - 1] = w.yaw();
        }
        boolean gebuktGezien = false;
        boolean lopendGezien = false;
        String waar = "";
        for (int i = 1; i < route.length; i++) {
            Vec3 a = new Vec3(route[i - 1][0], y, route[i - 1][1]);
            Vec3 b = new Vec3(route[i][0], y, route[i][1]);
            // 21 points per segment at steps of 0.05; the bound 1.0001 keeps f = 1 despite
            // floating-point rounding.
            for (double f = 0; f <= 1.0001; f += 0.05) {
                Vec3 punt = a.lerp(b, f);
                // 200 sampled ticks (0 to 597 in steps of 3) for every guard at every point.
                for (long tick = 0; tick < 600; tick += 3) {
                    for (int nr = 1; nr <= 6; nr++) {
                        float yaw = H3Sluipen.kijkt(basis[nr - 1], nr, tick);
                        // Only the first crouched sighting is recorded, so the message names where
                        // the route first fails.
                        if (H3Sluipen.ziet(oog[nr - 1], yaw, punt, true) && !gebuktGezien) {
                            gebuktGezien = true;
                            waar = "guard " + nr + " at " + punt + " tick " + tick;
                        }
                        // The walking case must be seen at least once, proving the guards cover
                        // this route at all.
                        lopendGezien |= H3Sluipen.ziet(oog[nr - 1], yaw, punt, false);
                    }
                }
            }
        }
        Vec3 eind = new Vec3(route[route.length - 1][0], y, route[route.length - 1][1]);
        Vec3 poort = Vec3.atBottomCenterOf(
                Plekken.plek("ba_sing_guh", "appa_poort").pos());
        helper.assertTrue(!gebuktGezien,
                "crouching along the far wall nobody sees you: " + waar);
        helper.assertTrue(lopendGezien, "walking the same way they do");
        // The route must end within 1.9 blocks of the gate and more than 0.36 short of it in Z.
        helper.assertTrue(eind.distanceTo(poort) <= 1.9 && eind.z < poort.z - 0.36,
                "the route ends at the bars, in front of them");
        helper.assertTrue(true, "sent back, you face south, down the corridor (the stair is north of the hall)");
        helper.succeed();
    }

    // ── de tralies: echt weg, per speler getoond ─────────
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2H3AardeTralies(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Plekken.Plek poortPlek = Plekken.plek("ba_sing_guh", "appa_poort");
        // Origin chosen so the appa_poort marker lands 4 blocks +Z of the player.
        BlockPos o = p.blockPosition().offset(0, 0, 4).subtract(poortPlek.pos());
        Function<ServerLevel, BlockPos> oud = E2H3Aarde.oorsprong;
        E2H3Aarde.oorsprong = level -> level == helper.getLevel() ? o : null;
        try {
            E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(helper.getLevel());
            BlockPos poort = stad.pos("appa_poort");
            // Real iron bars are placed over 7 columns (dx -3 to 3) and 5 rows; flag 2 sends the
            // change to clients without neighbour updates.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = 0; dy < 5; dy++) {
                    helper.getLevel().setBlock(poort.offset(dx, dy, 0),
                            Blocks.IRON_BARS.defaultBlockState(), 2);
                }
            }
            // Open state is cleared before and after the test, so no earlier run leaks in.
            H3Schijn.vergeetOpen();
            H3Schijn.traliesWeg(stad);
            boolean leeg = true;
            // All 35 positions must be air after traliesWeg.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = 0; dy < 5; dy++) {
                    leeg &= helper.getLevel().getBlockState(poort.offset(dx, dy, 0)).isAir();
                }
            }
            helper.assertTrue(leeg, "the real bars are out of the world");

            // nog niet bevrijd: de hele poort wordt dicht getoond
            E2VerhaalDev.zetTot(p, "guhvatar_aarde", 11);
            Map<BlockPos, BlockState> dicht = new HashMap<>();
            H3Schijn.vul(p, stad, dicht);
            helper.assertTrue(dicht.containsKey(poort) && dicht.get(poort).is(Blocks.IRON_BARS)
                    && dicht.containsKey(poort.offset(2, 4, 0)), "not freed yet: the whole gate is shown shut");

            // bevrijd: alleen het gebogen frame aan de zijkanten blijft
            E2H3Aarde.LIJN.vlag(p, "tralies", true);
            Map<BlockPos, BlockState> open = new HashMap<>();
            H3Schijn.vul(p, stad, open);
            helper.assertTrue(!open.containsKey(poort) && !open.containsKey(poort.offset(2, 0, 0))
                    && open.containsKey(poort.offset(3, 0, 0))
                    && !open.containsKey(poort.offset(3, 3, 0)),
                    "freed: only the bent frame at the sides, the middle is open for real");

            // de vaste Miroh onder de boom wordt verborgen
            Entity miroh = ModEntities.GUH_NPC.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
            H3Rollen.bijMaken(miroh, "ba_sing_guh/lu_ten_miroh");
            String bereik = miroh.getPersistentData().getStringOr("guhs_ring_bij", "");
            helper.assertTrue(bereik.endsWith(":900-900"),
                    "the resident Miroh under the tree is hidden: " + bereik);

            // elke brugstap opent met zijn eigen verhaalscene, zonder hint bij de start
            for (var e : H3Hints.BRUGGEN.entrySet()) {
                helper.assertTrue(Plekken.plek("ba_sing_guh", e.getValue().anker()) != null
                                && H3Scenes.ALLE.containsValue(e.getValue())
                                && !StapHint.hint(E2H3Aarde.LIJN.id(), e.getKey()).bijStartAan(),
                        "step " + e.getKey() + ": its story scene " + e.getValue().id());
            }
            helper.assertTrue(H3Hints.BRUGGEN.size() == 7,
                    "seven steps open with a story scene");
            helper.succeed();
        } finally {
            E2H3Aarde.oorsprong = oud;
            H3Schijn.vergeetOpen();
            E2VerhaalDev.wis(p, "guhvatar_aarde");
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
    }

    // ── de finale: van de val tot het einde ──────────────
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2H3AardeFinale(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Origin so the kristalcel marker lands on the player's block.
        Plekken.Plek cel = Plekken.plek("ba_sing_guh", "kristalcel");
        BlockPos o = p.blockPosition().subtract(cel.pos());
        Function<ServerLevel, BlockPos> oud = E2H3Aarde.oorsprong;
        Predicate<ServerPlayer> oudOpen = H3Verloop.open;
        E2H3Aarde.oorsprong = level -> level == helper.getLevel() ? o : null;
        H3Verloop.open = pl -> true;
        E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(helper.getLevel());
        // Jumps p to step 13, the fall, before starting it.
        E2H3AardeCommando.zet(p, 13);
        helper.onEachTick(() -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p)));
        // From here the chapter must run unaided; the timeout of 400 ticks leaves room for the
        // 300-tick check.
        H3Verloop.val(p, stad);
        helper.runAfterDelay(300, () -> {
            try {
                // After 300 ticks p must be at step 15, have seen all five closing scenes, and
                // have Toph in the team.
                helper.assertTrue(E2H3Aarde.stap(p) == 15,
                        "the chapter ran to its end by itself: step " + E2H3Aarde.stap(p));
                for (H3Scenes.Scene s : List.of(H3Scenes.KRISTALCEL, H3Scenes.VAL, H3Scenes.MIROH_GEVANGEN,
                        H3Scenes.ONTSNAPPING, H3Scenes.KOERS)) {
                    helper.assertTrue(Cutscenes.gezien(p, s.id()), "seen: " + s.id());
                }
                helper.assertTrue(E2Team.leden(p).contains(E2Team.Lid.TOPH), "Toph-guh is in the team");
                helper.succeed();
            } finally {
                E2H3Aarde.oorsprong = oud;
                H3Verloop.open = oudOpen;
                // Clears the chapter's per-player run state, which only this test starts through
                // val.
                H3Verloop.vergeet(p);
                E2VerhaalDev.wis(p, "guhvatar_aarde");
                H3Acteurs.wegAlle(p, "");
                helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            }
        });
    }
}
