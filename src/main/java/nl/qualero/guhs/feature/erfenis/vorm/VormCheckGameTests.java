/*
 * Game tests that stamp building shapes into an empty test area and check what ends up in the
 * world. The main test runs one building level per tick, stamps it in palette tiers 1 to 5 and
 * compares each stamp with the expected blocks through controleer. Hard mismatches and soft
 * findings are gathered in two sorted maps and reported once, after every job has run. The flood
 * fill in opgesloten is shared with the Akker test. The remaining tests check the fenced Akker's
 * gate, the Marktplein T3 pebble path, and which baker NPCs get a scoreboard.
 */
package nl.qualero.guhs.feature.erfenis.vorm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

import org.slf4j.LoggerFactory;

/**
 * Every building shape, every level and every palette tier, stamped into empty space: checks that
 * every intended block landed, that the ground layer carries, and that no walkable cell is enclosed.
 */
public class VormCheckGameTests {
    /**
     * All four tests share this batch name, so the framework groups them into one batch.
     */
    private static final String BATCH = "erfenis_vormcheck";

    /**
     * Only one building level is handled per tick, so the total number of building levels has to
     * fit inside these 2400 ticks before the test times out.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 2400)
    public static void erfenisVormenPlaatsenAlles(GameTestHelper helper) {
        ServerLevel lvl = helper.getLevel();
        // Corner used by every job; each check runs from min(-1, ymin) below this corner up to
        // ymax.
        BlockPos o = helper.absolutePos(new BlockPos(2, 60, 2));
        // Every (id, level) pair is flattened into a list up front, so the tick hook only has to
        // take the next entry by index.
        List<String[]> klussen = new ArrayList<>();
        for (String id : GebouwVormen.gebouwen()) {
            for (int l = 1; l <= GebouwVormen.levels(id); l++) {
                klussen.add(new String[]{id, Integer.toString(l)});
            }
        }
        // Map<naam, fout>: alle fouten verzamelen i.p.v. te stoppen bij de eerste
        Map<String, String> fouten = new TreeMap<>();
        // Soft findings are blocks that cannot stay put and enclosed cells. They are reported but
        // never fail the test. TreeMap keeps the keys sorted, so the report order stays stable.
        Map<String, String> zacht = new TreeMap<>();
        // Single-element arrays let the lambdas change these values; stap is the index of the next
        // job.
        int[] stap = {0};
        boolean[] gelogd = {false, false}; // hard, zacht - één keer loggen
        helper.onEachTick(() -> {
            // Once the list is used up the tick hook does nothing more, but it keeps being called.
            if (stap[0] >= klussen.size()) return;
            String[] k = klussen.get(stap[0]++);
            String id = k[0];
            int level = Integer.parseInt(k[1]);
            // The shape is looked up once and reused for all five tiers and for the size of the
            // final clear.
            VormBestand v = GebouwVormen.vorm(id, level);
            // The tiers are stamped over one another on the same spot with no clear in between.
            // Cells where the expected block is null are skipped by the check, so leftovers from
            // an earlier tier there go unreported.
            for (int p = 1; p <= 5; p++) {
                GebouwVormen.stempel(lvl, id, level, p, o, 0);
                GebouwVormen.klaarNu();
                // Keys start with the building, level and tier, for example "akker L2 T3" for id
                // akker, level 2, tier 3.
                controleer(lvl, v, p, o, id + " L" + level + " T" + p, fouten, zacht);
            }
            // Clears the w by d footprint after the fifth tier, so the next building starts on a
            // cleared plot.
            GebouwVormen.wis(lvl, o, v.w, v.d);
            GebouwVormen.klaarNu();
        });
        // succeedWhen re-evaluates this condition until it passes or the test times out. The first
        // assert keeps it failing until stap has passed the last job.
        helper.succeedWhen(() -> {
            helper.assertTrue(stap[0] >= klussen.size(), "checking " + stap[0] + "/" + klussen.size());
            // The soft report is built and written on the first evaluation after all jobs are
            // done, and never again.
            if (!gelogd[1]) {
                gelogd[1] = true;
                StringBuilder z = new StringBuilder(zacht.size() + " soft findings:");
                zacht.forEach((k, v) -> z.append("\n  ").append(k).append(": ").append(v));
                try {
                    // Written relative to the server's working directory; if the write fails, the
                    // same text goes to the log.
                    Files.writeString(Path.of("erfenis-vormcheck-zacht.txt"), z.toString());
                } catch (IOException e) {
                    LoggerFactory.getLogger("guhs").warn("Erfenis-vormcheck: {}", z);
                }
                // ...en altijd een samenvatting in het log
                LoggerFactory.getLogger("guhs").info("Erfenis-vormcheck: {} hard problems, {} soft findings",
                        fouten.size(), zacht.size());
            }
            // Onbekende blokstaten kan de check niet vergelijken: die moeten eerst weg.
            Map<String, String> onbekend = new TreeMap<>(VormBestand.ONBEKEND);
            helper.assertTrue(onbekend.isEmpty(), "unknown block states: " + onbekend);
            // No hard problems means the condition returns normally and the test passes.
            if (fouten.isEmpty()) return;
            StringBuilder sb = new StringBuilder(fouten.size() + " problems:");
            fouten.forEach((k, v) -> sb.append("\n  ").append(k).append(": ").append(v));
            // The condition may be evaluated again after the failure below, so this flag keeps the
            // file from being rewritten.
            if (!gelogd[0]) {
                gelogd[0] = true;
                try {
                    Files.writeString(Path.of("erfenis-vormcheck.txt"), sb.toString());
                } catch (IOException e) {
                    LoggerFactory.getLogger("guhs").error("Erfenis-vormcheck: {}", sb);
                }
            }
            // The failure message is cut to 3000 characters; the complete list is in the file or
            // the log.
            helper.fail(sb.substring(0, Math.min(sb.length(), 3000)));
        });
    }

    /** Klopt een neergezette vorm, en zit er geen begaanbare cel opgesloten? */
    static void controleer(ServerLevel lvl, VormBestand v, int palet, BlockPos o, String naam,
                           Map<String, String> fouten, Map<String, String> zacht) {
        // blok on this Klus returns the intended state per cell, or null where the shape promises
        // nothing.
        GebouwVormen.Klus klus = GebouwVormen.Klus.vorm(lvl, v, palet, o, 0, true);
        for (int x = 0; x < v.w; x++)
            for (int z = 0; z < v.d; z++)
                for (int y = Math.min(-1, v.ymin); y <= v.ymax; y++) {
                    BlockPos p = o.offset(x, y, z);
                    BlockState wil = klus.blok(x, y, z), is = lvl.getBlockState(p);
                    String waar = naam + " @" + x + "," + y + "," + z;
                    if (wil == null) continue; // leeg is geen belofte
                    // The checks run in order and record at most one finding per cell. Expected
                    // stone with air in the world hits the first branch. Dirt instead of stone
                    // hits the second, and so does any block where air was expected. The right
                    // block at y 0 without half-height collision hits the third. Only when all of
                    // these pass is canSurvive checked, as a soft finding.
                    if (!wil.isAir() && is.isAir()) fouten.put(waar, "placed as air instead of " + wil);
                    else if (is.getBlock() != wil.getBlock()) fouten.put(waar, "placed " + is + " instead of " + wil);
                    else if (y == 0 && !grond(lvl, p, is)) fouten.put(waar, "no ground in the ground layer: " + is);
                    else if (!is.isAir() && !is.canSurvive(lvl, p))
                        zacht.put(waar, "cannot stay there (pops off at a block update): " + is);
                }
        // Opsluiting telt alleen binnen het perceel.
        String op = opgesloten(lvl, o, v.w, v.d);
        if (op != null) zacht.put(naam + " enclosure", op);
    }

    /** Draagt dit blok in de grondlaag: vloeistof, of een botsvorm tot minstens halve hoogte? */
    private static boolean grond(ServerLevel lvl, BlockPos p, BlockState s) {
        if (!s.getFluidState().isEmpty()) return true; // vloeistof telt als grond
        VoxelShape vorm = s.getCollisionShape(lvl, p);
        // A bottom slab (top 0.5) carries, while a carpet, whose collision top is well below 0.5,
        // does not.
        return !vorm.isEmpty() && vorm.max(Direction.Axis.Y) >= 0.5;
    }

    /** Bovenkant van de botsvorm van een blok, 0 als het geen botsvorm heeft. */
    private static double top(ServerLevel lvl, BlockPos p) {
        VoxelShape vorm = lvl.getBlockState(p).getCollisionShape(lvl, p);
        // Gives 1.0 for a full block, 1.5 for a fence and 0.5 for a bottom slab; air gives 0.
        return vorm.isEmpty() ? 0 : vorm.max(Direction.Axis.Y);
    }

    /**
     * Flood fill over het perceel: elke vrije cel moet de rand kunnen bereiken.
     * Geeft een beschrijving van de eerste opgesloten cel, of null als alles eruit kan.
     */
    static String opgesloten(ServerLevel lvl, BlockPos o, int w, int d) {
        // 0 dicht, 1 vrije cel (of een deur die open mag), 2 opstapje tot één blok hoog,
        // 3 opstapje tot anderhalf blok hoog (alleen bereikbaar vanaf 2 of 3).
        int[][] soort = new int[w][d];
        // Only layers 1 to 3 above the corner are looked at. A carpet at layer 1 with air above
        // gives kind 1. A full block at layer 1 with air at layers 2 and 3 gives kind 2. A fence
        // (1.5) at layer 1 with air above gives kind 3. Anything else stays 0.
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
            BlockPos p1 = o.offset(x, 1, z), p2 = o.offset(x, 2, z), p3 = o.offset(x, 3, z);
            double t1 = top(lvl, p1), t2 = top(lvl, p2), t3 = top(lvl, p3);
            // A door that may be opened counts as free whatever its collision shape.
            if (Erfenis.magOpen(lvl.getBlockState(p1))) soort[x][z] = 1;
            else if (t1 <= 0.6 && t2 == 0) soort[x][z] = 1;
            else if (t1 <= 1.0 && t2 == 0 && t3 == 0) soort[x][z] = 2;
            else if (t1 > 1.0 && t1 <= 1.5 && t2 <= 0.5 && t3 == 0) soort[x][z] = 3;
        }
        int[][] buren = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Every kind-1 cell starts its own breadth-first search. Kinds 2 and 3 are never starting
        // points, but the search can pass through them.
        for (int sx = 0; sx < w; sx++) for (int sz = 0; sz < d; sz++) {
            if (soort[sx][sz] != 1) continue;
            // A fresh visited grid for each start, so a w by d plot can cost up to (w·d)² cell
            // visits.
            boolean[][] gezien = new boolean[w][d];
            Deque<int[]> rij = new ArrayDeque<>();
            rij.add(new int[]{sx, sz});
            gezien[sx][sz] = true;
            boolean uit = false;
            while (!rij.isEmpty() && !uit) {
                int[] c = rij.poll();
                // Reaching the outer ring counts as getting out, and a start cell on the edge gets
                // out at once. Because only interior cells expand their neighbours, nx and nz
                // always stay inside the grid.
                if (c[0] == 0 || c[1] == 0 || c[0] == w - 1 || c[1] == d - 1) { uit = true; break; }
                int van = soort[c[0]][c[1]];
                for (int[] b : buren) {
                    int nx = c[0] + b[0], nz = c[1] + b[1], naar = soort[nx][nz];
                    // een hoog opstapje (3) haal je alleen vanaf een opstapje (2 of 3)
                    if (!gezien[nx][nz] && naar != 0 && !(naar == 3 && van != 2 && van != 3)) {
                        gezien[nx][nz] = true;
                        rij.add(new int[]{nx, nz});
                    }
                }
            }
            // Reports only the first enclosed start cell, in x-then-z order.
            if (!uit) return "walkable cell " + sx + "," + sz + " can't get out ("
                    + lvl.getBlockState(o.offset(sx, 1, sz)) + ")";
        }
        return null;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void erfenisAkkerUitgang(GameTestHelper helper) {
        ServerLevel lvl = helper.getLevel();
        BlockPos o = helper.absolutePos(new BlockPos(2, 30, 2));
        // geen enkele Akker mag een begaanbare cel opsluiten
        for (int l = 1; l <= GebouwVormen.levels("akker"); l++)
            for (int p = 1; p <= 5; p++) {
                // Tiers are stamped over one another here too; the flood fill uses a fixed 8 by 8
                // footprint for every level.
                GebouwVormen.stempel(lvl, "akker", l, p, o, 0);
                GebouwVormen.klaarNu();
                String op = opgesloten(lvl, o, 8, 8);
                helper.assertTrue(op == null, "akker L" + l + " T" + p + ": " + op);
            }

        // de omheinde Akker (L4) heeft in elk palet een poort die open mag
        VormBestand v = GebouwVormen.vorm("akker", 4);
        // Every fence gate in each tier of level 4 has to be openable, and each tier needs at
        // least one gate.
        for (int p = 1; p <= 5; p++) {
            boolean poort = false;
            for (BlockState s : v.states(p))
                if (s.getBlock() instanceof FenceGateBlock) {
                    poort = true;
                    helper.assertTrue(Erfenis.magOpen(s), "T" + p + ": the gate opens: " + s);
                }
            helper.assertTrue(poort, "T" + p + ": the fenced Akker has a gate");
        }
        // Checks magOpen on default states: a spruce door opens, while an iron door, an oak
        // trapdoor and a chest do not.
        helper.assertTrue(Erfenis.magOpen(Blocks.SPRUCE_DOOR.defaultBlockState())
                        && !Erfenis.magOpen(Blocks.IRON_DOOR.defaultBlockState())
                        && !Erfenis.magOpen(Blocks.OAK_TRAPDOOR.defaultBlockState())
                        && !Erfenis.magOpen(Blocks.CHEST.defaultBlockState()),
                "doors open, iron doors, trapdoors and chests don't");
        GebouwVormen.wis(lvl, o, 8, 8);
        GebouwVormen.klaarNu();
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void erfenisT3PadGeenGat(GameTestHelper helper) {
        // Het dunne pad van het T3-Marktplein ligt in de grondlaag: eronder moet ONDER_DUN komen,
        // het pad zelf een laag hoger.
        ServerLevel lvl = helper.getLevel();
        BlockPos o = helper.absolutePos(new BlockPos(2, 30, 2));
        VormBestand v = GebouwVormen.vorm("marktplein", 10);
        BlockState[] t3 = v.states(3);
        int px = -1, pz = -1;
        // Scans x, then z, for the first ground-layer cell whose T3 state is dun and whose value
        // one layer up is 0. The px < 0 test stops the outer loop after the inner break.
        for (int x = 0; x < v.w && px < 0; x++)
            for (int z = 0; z < v.d; z++)
                if (GebouwVormen.dun(t3[v.at(x, 0, z)]) && v.at(x, 1, z) == 0) {
                    px = x;
                    pz = z;
                    break;
                }
        helper.assertTrue(px >= 0, "the Marktplein T3 has its pebble path in the ground layer");
        GebouwVormen.stempel(lvl, "marktplein", 10, 3, o, 0);
        GebouwVormen.klaarNu();
        // Identity comparison works because each block state is a single shared instance.
        helper.assertTrue(lvl.getBlockState(o.offset(px, 0, pz)) == GebouwVormen.ONDER_DUN, "ground under the path");
        helper.assertTrue(GebouwVormen.dun(lvl.getBlockState(o.offset(px, 1, pz))), "the path on top of it");
        GebouwVormen.wis(lvl, o, v.w, v.d);
        GebouwVormen.klaarNu();
        helper.succeed();
    }

    /**
     * The 400-tick timeout leaves room for the 150-tick wait below.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void erfenisBakkerZonderScorebord(GameTestHelper helper) {
        // Bakkers met een deco- of sherlock-tag krijgen geen scorebord; de echte Bakker wel.
        ServerLevel lvl = helper.getLevel();
        // Index 2 carries no tag and is the one NPC that should get a board.
        String[] tags = {"guhs_erfenis_deco", "guhs_sherlock", null};
        GuhNpcEntity[] npcs = new GuhNpcEntity[3];
        for (int i = 0; i < 3; i++) {
            npcs[i] = ModEntities.GUH_NPC.get()
                    .create(lvl, EntitySpawnReason.COMMAND);
            npcs[i].setKind(GuhNpcEntity.Kind.BAKKERGUH);
            if (tags[i] != null) npcs[i].addTag(tags[i]);
            npcs[i].setNoAi(true);
            // The NPCs stand 8 blocks apart in x, so the boxes grown by 3 around each one do not
            // reach a neighbour.
            BlockPos p = helper.absolutePos(new BlockPos(2 + i * 8, 2, 2));
            npcs[i].snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
            lvl.addFreshEntity(npcs[i]);
        }
        // alleenDecor is checked right after spawning, before any tick has run.
        helper.assertTrue(npcs[0].alleenDecor() && npcs[1].alleenDecor() && !npcs[2].alleenDecor(),
                "decor or not");
        // After 150 ticks, counts the text displays tagged guhs_scorebord within 3 blocks of each
        // NPC: exactly one for the untagged baker, none for the others.
        helper.runAfterDelay(150, () -> {
            for (int i = 0; i < 3; i++) {
                GuhNpcEntity n = npcs[i];
                int borden = lvl.getEntitiesOfClass(Display.TextDisplay.class,
                        n.getBoundingBox().inflate(3),
                        e -> e.entityTags().contains("guhs_scorebord")).size();
                helper.assertTrue(i == 2 ? borden == 1 : borden == 0,
                        (tags[i] == null ? "the real Korstje" : tags[i]) + ": " + borden + " boards");
            }
            // Clean-up removes every text display within 5 blocks of the untagged baker, then all
            // three NPCs.
            for (var e : lvl.getEntitiesOfClass(Display.TextDisplay.class, npcs[2].getBoundingBox().inflate(5)))
                e.discard();
            for (var n : npcs) n.discard();
            helper.succeed();
        });
    }
}
