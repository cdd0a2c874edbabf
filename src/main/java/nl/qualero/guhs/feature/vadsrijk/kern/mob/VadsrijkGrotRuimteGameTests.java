package nl.qualero.guhs.feature.vadsrijk.kern.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Game-tests voor de grot-ruimte van spawners (GrotRuimte).
 */
public class VadsrijkGrotRuimteGameTests {

    private static final String B = "vadsrijk_grotruimte";

    /**
     * Grotmobs spawnen alleen in de gang van hun spawner, niet in een
     * holte erboven of onder een schacht naar open hemel.
     */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 200, skyAccess = true)
    public static void grotMobsAlleenInDeGrot(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // 1) steenblok 15x14x15, gang (x 1..13, y 2..4, z 6..8) +
        //    holte in de rots (x 3..11, y 7..8, z 5..9)
        BlockPos origin = helper.absolutePos(new BlockPos(1, 1, 1));
        for (int x = 0; x <= 14; x++) {
            for (int y = 0; y <= 13; y++) {
                for (int z = 0; z <= 14; z++) {
                    // Flag 2 only sends the change to clients and skips neighbour updates, so the
                    // stone block is built without triggering physics on each placement.
                    level.setBlock(origin.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }
        for (int x = 1; x <= 13; x++) {           // gang
            for (int y = 2; y <= 4; y++) {
                for (int z = 6; z <= 8; z++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        for (int x = 3; x <= 11; x++) {           // holte in de rots
            for (int y = 7; y <= 8; y++) {
                for (int z = 5; z <= 9; z++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        // 2) spawner midden in de gang, vak reikt tot in de holte
        BlockPos center = origin.offset(7, 3, 7);
        Spawners.Spawner spawner = new Spawners.Spawner("test:grotruimte#proef", center, 4,
            KernRegistry.PROEFKLODDER, 3, 20, 1, 2, Element.GEEN, 0.0)
            .grot(origin.getY() + 1, origin.getY() + 9);

        // het oude vloer-zoeken kiest hier de holte (reproductie van de bug)
        GrotRuimte.vergeet();
        int oud = Spawners.vloer(level, center.getX(), center.getZ(), spawner.minY(), spawner.maxY());
        // This guard keeps the test meaningful: the window (origin+1..origin+9) reaches the
        // pocket, whose floor stands at dy 7, above the tunnel floor at dy 2. If the plain column
        // search stopped finding the pocket, the checks below would prove nothing.
        helper.assertTrue(oud == origin.getY() + 7,
            "the test cave reproduces the bug (old column search finds the pocket): " + (oud - origin.getY()));

        // 3) de ruimte = de gang, niet de holte
        GrotRuimte.Ruimte r = GrotRuimte.van(level, spawner);
        // The point (1, 2, 7) is the far west end of the tunnel floor, so the whole tunnel length
        // must belong to the space, not just the area around the centre.
        helper.assertTrue(r != null && r.bevat(center) && r.bevat(origin.offset(1, 2, 7)),
            "the tunnel is the spawner's space");
        // The point (7, 14, 7) is one block above the stone's top layer (dy 13), so it stands on
        // the hill surface.
        helper.assertTrue(!r.bevat(origin.offset(7, 7, 7)) && !r.bevat(origin.offset(7, 14, 7)),
            "the pocket and the hill top are not");

        // 4) spawnen: mobs staan in de gang, geen enkele in de holte
        List<VadsrijkMob> klodders = new ArrayList<>();
        // The spawn call may return null, so 30 attempts must give at least 10 mobs instead of
        // expecting every attempt to succeed.
        for (int i = 0; i < 30; i++) {
            VadsrijkMob k = Spawners.spawn(level, spawner);
            if (k != null) klodders.add(k);
        }
        helper.assertTrue(klodders.size() >= 10, "the cave spawner still spawns: " + klodders.size());
        for (VadsrijkMob k : klodders) {
            BlockPos p = k.blockPosition();
            int dy = p.getY() - origin.getY();
            int dz = p.getZ() - origin.getZ();
            // The mob's block position is the lowest air layer (dy 2), directly on the stone at dy
            // 1. The tunnel spans dz 6..8.
            helper.assertTrue((dy == 2 && dz >= 6 && dz <= 8)
                    , "every mob stands on the tunnel floor, not in the rock: dy " + dy + " dz " + dz);
            helper.assertTrue(!GrotRuimte.verdwaald(spawner, r, p), "a tunnel mob is not 'verdwaald'");
            // The mob is discarded so it does not stay in the level while the later checks run.
            k.discard();
        }

        // 5) een mob in de holte is wel 'verdwaald'
        helper.assertTrue(GrotRuimte.verdwaald(spawner, r, origin.offset(7, 7, 7)),
            "a mob in the pocket is 'verdwaald' (the spawner removes it)");

        // 6) onderdak-spawner: onder een schacht naar open hemel mag niets staan
        GrotRuimte.ONDERDAK.add("test:grotruimte_dak");
        // This spawner has the same centre and window as the first one. Only the id differs, and
        // it starts with the entry just added to ONDERDAK.
        Spawners.Spawner schacht = new Spawners.Spawner("test:grotruimte_dak#proef", center, 4,
            KernRegistry.PROEFKLODDER, 3, 20, 1, 2, Element.GEEN, 0.0)
            .grot(origin.getY() + 1, origin.getY() + 9);
        BlockPos gat = origin.offset(7, 2, 7); // tunnelvloer onder de schacht
        // The shaft starts at dy 5, just above the tunnel ceiling. It runs through the pocket and
        // the top stone layer, so the column at x 7, z 7 opens to the sky.
        for (int y = 5; y <= 13; y++) {        // schacht tot aan de hemel
            level.setBlock(origin.offset(7, y, 7), Blocks.AIR.defaultBlockState(), 2);
        }
        // The blocks changed since the first space was computed, so it is reset again before the
        // shaft spawner's space is computed.
        GrotRuimte.vergeet();
        GrotRuimte.Ruimte rs = GrotRuimte.van(level, schacht);
        helper.assertTrue(rs != null, "the roofed spawner has a space");
        helper.assertTrue(GrotRuimte.magStaan(level, schacht, rs, origin.offset(2, 2, 7)),
            "elsewhere in the tunnel yes");
        helper.assertTrue(GrotRuimte.openHemel(level, gat) && !GrotRuimte.magStaan(level, schacht, rs, gat),
            "under the shaft (open sky) no");
        // ONDERDAK is static, so the test id is taken out again to keep it from marking spawners
        // in other tests.
        GrotRuimte.ONDERDAK.remove("test:grotruimte_dak");

        GrotRuimte.vergeet();
        helper.succeed();
    }
    // ── de druipgrotten-tunnel-spawners ──

    /** De gang- en knoop-spawners van de druipgrotten hebben een smal
     *  hoogtevenster en onderdak, en elke gang eindigt op een knoop. */

    @GuhTest(template = "empty", batch = B)
    public static void druipgrottenSpawnersInDeGang(GameTestHelper helper) {
        int n = 0;
        for (Spawners.Spawner s : Spawners.alle()) {
            if (!s.id().startsWith("wezens:druipgrotten_gang_")
                    && !s.id().startsWith("wezens:druipgrotten_knoop_")) continue;
            n++;
            helper.assertTrue(s.grot() && s.maxY() - s.minY() <= 5,
                s.id() + ": a narrow height window around the floor (" + s.minY() + ".." + s.maxY() + ")");
            helper.assertTrue(GrotRuimte.onderdak(s.id()),
                s.id() + ": marked as a real (roofed) cave");
            helper.assertTrue(s.centrum().getY() >= s.minY() && s.centrum().getY() <= s.maxY(),
                s.id() + ": its centre is inside its window");
        }
        helper.assertTrue(n >= 20, "the druipgrotten tunnel and knot spawners exist: " + n);
        // elke gang eindigt bij een knoop, op de knoopvloer + 2
        for (WezensPlekken.Gang g : WezensPlekken.gangen()) {
            int[] eind = g.punt(1.0);
            boolean opKnoop = false;
            for (int[] k : WezensPlekken.KNOPEN) {
                // The knot match allows one block of tolerance on x and z. If several knots match,
                // the last one in KNOPEN decides.
                if (Math.abs(eind[0] - k[0]) <= 1 && Math.abs(eind[2] - k[2]) <= 1) {
                    opKnoop = eind[1] == WezensPlekken.knoopVoet(k) + 2;
                }
            }
            helper.assertTrue(opKnoop,
                "a tunnel ends at a knot's floor + 2: " + eind[0] + "," + eind[1] + "," + eind[2]);
        }
        helper.succeed();
    }

    // ── dwalers buiten het spawnervak ──

    private static final Set<String> NIETS = Set.of();

    /**
     * Een dwaler buiten het vak van zijn spawner (niet aan het vechten)
     * verdwijnt; mobs in het vak, vechtende dwalers en mobs zonder
     * spawner blijven.
     */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 100)
    public static void dwalersBuitenHetVakWeg(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos voet = helper.absolutePos(new BlockPos(2, 1, 2));
        String id = "test:dwaler#proef";
        Spawners.Spawner s = new Spawners.Spawner(id, voet, 4, KernRegistry.PROEFKLODDER, 3, 20, 1, 2,
            Element.GEEN, 0.0).grot(voet.getY() - 2, voet.getY() + 6);
        // The spawner is registered so that buitenBereikWeg can look up each mob's box by its
        // spawner id.
        Spawners.registreer(s);
        List<ProefKlodder> k = new ArrayList<>();
        try {
            ProefKlodder thuis = helper.spawn(KernRegistry.PROEFKLODDER.get(), 2, 2, 2);
            ProefKlodder dwaler = helper.spawn(KernRegistry.PROEFKLODDER.get(), 2, 2, 2);
            ProefKlodder vechter = helper.spawn(KernRegistry.PROEFKLODDER.get(), 2, 2, 2);
            ProefKlodder vreemd = helper.spawn(KernRegistry.PROEFKLODDER.get(), 2, 2, 2);
            k.addAll(List.of(thuis, dwaler, vechter, vreemd));
            thuis.spawner = id;
            dwaler.spawner = id;
            vechter.spawner = id;
            // An empty spawner id marks a mob that has no spawner.
            vreemd.spawner = "";
            // dwaler, vechter en vreemd ver boven het vak (maxY + 40)
            double hoog = s.gebied().maxY + 40;
            for (ProefKlodder stray : List.of(dwaler, vechter, vreemd)) {
                stray.setPos(stray.getX(), hoog, stray.getZ());
            }
            // de vechter zit in een gevecht (doel = een speler in survival)
            ServerPlayer speler = GuhMockPlayer.of(helper);
            speler.setGameMode(GameType.SURVIVAL);
            vechter.setTarget(speler);
            helper.assertTrue(vechter.getTarget() == speler, "the test setup: the fighter has a target");
            helper.assertTrue(s.gebied().contains(thuis.position())
                && !s.gebied().contains(dwaler.position()),
                "the test setup: one inside, one far above the box");

            Spawners.buitenBereikWeg(level);

            helper.assertTrue(dwaler.isRemoved(), "the stray above its spawner's box is removed");
            helper.assertTrue(!thuis.isRemoved(), "the mob inside its box stays");
            helper.assertTrue(!vechter.isRemoved(), "a stray that is fighting stays (until the fight ends)");
            helper.assertTrue(!vreemd.isRemoved(), "a mob without a spawner is never touched");
            helper.succeed();
        } finally {
            // The cleanup runs even when an assertion fails, so neither the mobs nor the
            // registered spawner are left behind for other tests.
            k.forEach(Entity::discard);
            Spawners.afmelden(id);
        }
    }

}
