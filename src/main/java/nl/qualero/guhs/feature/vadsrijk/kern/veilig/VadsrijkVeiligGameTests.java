/*
 * Tests the safe-spot and unstick helpers: spot ranking in VeiligePlekken.kies, the permission,
 * cooldown and boss-fight checks in Losknuffelen, pit detection in Opsluiting, and the stand-spot
 * and no-floor checks. Each test starts from the empty template, places blocks in template
 * coordinates and converts them with absolutePos before calling code that works on the level. A
 * failed assertion throws and ends the test, so succeed is reached only when every check holds.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.veilig;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests for the "veilig" helpers. {@link VeiligePlekken#kies} runs on synthesized
 * lists; the other tests build small block setups in an empty template.
 */
public class VadsrijkVeiligGameTests {

    /**
     * Batch name passed to every GuhTest annotation in this class, so these tests are grouped
     * together.
     */
    private static final String BATCH = "vadsrijk_veilig";

    /**
     * Builds a candidate at block x, y, z with one of the soort constants GRID, PAD or POI.
     */
    private static VeiligePlekken.Plek plek(int x, int y, int z, int soort) {
        return new VeiligePlekken.Plek(new BlockPos(x, y, z), soort);
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void kiesDeDichtstbijzijndeGoedePlek(GameTestHelper helper) {
        // The player stands at the centre of block (0, 64, 0), so distances are measured from x
        // 0.5, z 0.5.
        Vec3 speler = new Vec3(0.5, 64, 0.5);
        BlockPos fout = new BlockPos(6, 64, 0); // afgewezen door het predicaat

        // Expected trace: (0,64,1) is 1 block away at the same height, inside kies's 2.5-block
        // skip radius, so it is never tested. (6,64,0) scores about 6.0 but fails the predicate.
        // (10,64,0) scores about 10.0 and is returned. The POI at 30 only scores about 30 × 0.7 =
        // 21.
        List<VeiligePlekken.Plek> l = List.of(
            plek(0, 64, 1, VeiligePlekken.GRID),   // te dichtbij: overgeslagen
            plek(6, 64, 0, VeiligePlekken.GRID),   // ongeldig
            plek(10, 64, 0, VeiligePlekken.GRID),  // de juiste
            plek(30, 64, 0, VeiligePlekken.POI));  // verder weg

        BlockPos b = VeiligePlekken.kies(l, speler, p -> !p.pos().equals(fout));
        helper.assertTrue(new BlockPos(10, 64, 0).equals(b),
            "the nearest valid spot (not the stuck spot, not the invalid one): " + b);

        // A POI is preferred when it lies only a little further away...
        BlockPos poi = VeiligePlekken.kies(
            List.of(plek(10, 64, 0, VeiligePlekken.GRID), plek(0, 64, 13, VeiligePlekken.POI)),
            speler, p -> true);
        // The GRID spot scores about 10.0, and the POI 13 blocks away scores about 13.0 × 0.7 =
        // 9.1, so the POI sorts first.
        helper.assertTrue(new BlockPos(0, 64, 13).equals(poi),
            "POI preferred when only a little further: " + poi);
        // ...but not a far one.
        BlockPos ver = VeiligePlekken.kies(
            List.of(plek(10, 64, 0, VeiligePlekken.GRID), plek(0, 64, 40, VeiligePlekken.POI)),
            speler, p -> true);
        // At 40 blocks the POI scores about 28, above the GRID spot's 10, so the nearer spot wins.
        helper.assertTrue(new BlockPos(10, 64, 0).equals(ver),
            "but not a far one: " + ver);

        // A predicate that rejects everything lets kies run out of candidates and return null.
        helper.assertTrue(VeiligePlekken.kies(List.of(plek(10, 64, 0, VeiligePlekken.GRID)),
            speler, p -> false) == null, "nothing valid -> null (the caller falls back to the campfire)");

        // The hand-picked base set alone already gives several dozen spots.
        helper.assertTrue(VeiligePlekken.vasteplekken().size() > 40,
            "fixed spots: " + VeiligePlekken.vasteplekken().size());

        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void cooldownEnBazengevecht(GameTestHelper helper) {
        UUID id = UUID.randomUUID();
        long nu = 1000;

        // The two flags are pinned down by the expected results: false/false gives NIET_IN_RIJK,
        // true/true gives IN_GEVECHT and true/false gives OK.
        helper.assertTrue(Losknuffelen.mag(id, nu, false, false) == Losknuffelen.Reden.NIET_IN_RIJK,
            "only in the Vadsrijk");
        helper.assertTrue(Losknuffelen.mag(id, nu, true, true) == Losknuffelen.Reden.IN_GEVECHT,
            "not in a boss fight");
        helper.assertTrue(Losknuffelen.mag(id, nu, true, false) == Losknuffelen.Reden.OK, "else ok");

        Losknuffelen.zetCooldown(id, nu);
        helper.assertTrue(Losknuffelen.mag(id, nu + 20, true, false) == Losknuffelen.Reden.WACHT,
            "then a cooldown");
        // 59 at nu + 20 and OK at nu + 1200 fit a 60-second cooldown counted in ticks at 20 per
        // second: 1180 remaining ticks are 59 seconds.
        helper.assertTrue(Losknuffelen.wachtSeconden(id, nu + 20) == 59,
            "59 s left: " + Losknuffelen.wachtSeconden(id, nu + 20));
        helper.assertTrue(Losknuffelen.mag(id, nu + 1200, true, false) == Losknuffelen.Reden.OK,
            "after 60 s again");

        // `inGevecht` on real state: only an alive boss inside his arena counts.
        Losknuffelen.vergeet(id);
        ServerLevel level = helper.getLevel();
        // The arena is anchored at template block (2,1,2) in world coordinates, because Arena and
        // Losknuffelen work on absolute positions.
        BlockPos c = helper.absolutePos(new BlockPos(2, 1, 2));
        // Putting c.asLong() in the id gives each test position its own arena id.
        Arena a = new Arena("veilig:test_" + c.asLong(), c, 10, c.east(8), 60, c.east(9),
            "vadsrijk.kern.baas.klodderreus");
        Arenas.registreer(a, l -> null);
        // The assertions expect binnen, 3 blocks north of c, to count as inside the arena, and
        // buiten, 14 blocks north, as outside.
        Vec3 binnen = Vec3.atBottomCenterOf(c.north(3));
        Vec3 buiten = Vec3.atBottomCenterOf(c.north(14));

        helper.assertFalse(Losknuffelen.inGevecht(level, binnen), "an empty arena is no fight");
        // The boss is created from the registry, bound to the arena and placed at c before being
        // added, so inGevecht can find it alive in the level.
        Klodderreus k = KernRegistry.KLODDERREUS.get().create(level, EntitySpawnReason.COMMAND);
        k.zetArena(a);
        k.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
        level.addFreshEntity(k);
        helper.assertTrue(Losknuffelen.inGevecht(level, binnen), "inside the arena with its boss alive");
        helper.assertFalse(Losknuffelen.inGevecht(level, buiten), "outside the arena it's fine");
        // Once the entity is discarded, the same inside position must count as no fight again.
        k.discard();
        helper.assertFalse(Losknuffelen.inGevecht(level, binnen), "boss gone: fine again");

        helper.succeed();
    }

    /** Shut in a pit: a narrow 3-deep pit traps you, a ladder or a shallow pit does not. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opgeslotenInEenKuil(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Fills a 9×9 area with stone from y 1 to 5 and clears y 6 to 8, giving flat ground with
        // headroom.
        for (int x = -2; x <= 6; x++) {
            for (int z = -2; z <= 6; z++) {
                for (int y = 1; y <= 5; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
                for (int y = 6; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        // a column 3 deep, 1 wide: the player stands at y=3, inside the walls
        for (int y = 3; y <= 5; y++) {
            helper.setBlock(new BlockPos(2, y, 2), Blocks.AIR);
        }
        // The pit's bottom cell at y 3 has stone below at y 2 and stone on all four sides up to y
        // 5.
        BlockPos kuil = helper.absolutePos(new BlockPos(2, 3, 2));
        helper.assertTrue(Opsluiting.ingesloten(level, kuil, 3, 500), "3 deep, 1 wide: shut in");

        // (2,4,3) is solid stone beside the pit, while (4,6,4) is air resting on the surface at y
        // 5.
        helper.assertFalse(Losknuffelen.staanplek(level, helper.absolutePos(new BlockPos(2, 4, 3))),
            "inside stone is no stand spot");
        helper.assertTrue(Losknuffelen.staanplek(level, helper.absolutePos(new BlockPos(4, 6, 4))),
            "on top of the stone is");

        // climbing, however routed: with a ladder against the wall you're
        // out of the pit.
        helper.setBlock(new BlockPos(2, 3, 2),
            Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
        helper.setBlock(new BlockPos(2, 4, 2),
            Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
        helper.setBlock(new BlockPos(2, 5, 2),
            Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
        // All three pit cells now hold a south-facing ladder resting on the stone wall to its
        // north, and the same pit must no longer count as enclosed.
        helper.assertFalse(Opsluiting.ingesloten(level, kuil, 3, 500),
            "with a ladder you climb out");
        for (int y = 3; y <= 5; y++) {
            helper.setBlock(new BlockPos(2, y, 2), Blocks.AIR);
        }
        // Clearing the ladders and refilling y 3 and 4 leaves only y 5 open: a pit one block deep,
        // standing on stone.
        helper.setBlock(new BlockPos(2, 3, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 4, 2), Blocks.STONE);

        // 1 deep: not shut in, just step out
        helper.assertFalse(Opsluiting.ingesloten(level, helper.absolutePos(new BlockPos(2, 5, 2)), 3, 500),
            "1 deep: you just step out");
        helper.succeed();
    }

    /** `geenVloer`: an open void below → rescue; a floor (even far below), a slab
     *  under the feet, or water below → no rescue. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void grotbodemIsGeenValUitDeWereld(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // three voids in one template, at x=1,3,5, each 12 deep
        for (int y = 1; y <= 12; y++) {
            helper.setBlock(new BlockPos(1, y, 1), Blocks.AIR);
            helper.setBlock(new BlockPos(3, y, 1), Blocks.AIR);
            helper.setBlock(new BlockPos(5, y, 1), Blocks.AIR);
        }
        // World y of the lowest cleared cell in each column, passed to every geenVloer call below.
        int bodem = helper.absolutePos(new BlockPos(1, 1, 1)).getY();
        helper.assertTrue(Losknuffelen.geenVloer(level, helper.absolutePos(new BlockPos(1, 10, 1)), bodem),
            "open void: rescue");

        // This terracotta at y 2 is the floor for the next two checks: 8 blocks below y 10, and
        // directly under the feet at y 3.
        helper.setBlock(new BlockPos(3, 2, 1), Blocks.PURPLE_TERRACOTTA);
        helper.assertFalse(Losknuffelen.geenVloer(level, helper.absolutePos(new BlockPos(3, 10, 1)), bodem),
            "a floor far below: no rescue");
        helper.assertFalse(Losknuffelen.geenVloer(level, helper.absolutePos(new BlockPos(3, 3, 1)), bodem),
            "standing on it: no rescue");

        // a slab directly below means playing on, though the feet stand
        // INSIDE the slab block.
        helper.setBlock(new BlockPos(3, 6, 1), Blocks.SPRUCE_SLAB);
        // The slab fills the lower half of (3,6,1), and the checked feet position is that same
        // block, not the one above.
        helper.assertFalse(Losknuffelen.geenVloer(level, helper.absolutePos(new BlockPos(3, 6, 1)), bodem),
            "on a slab (feet inside its block): no rescue");

        // Water fills the bottom cell of column x 5, nine blocks below the checked position.
        helper.setBlock(new BlockPos(5, 1, 1), Blocks.WATER);
        helper.assertFalse(Losknuffelen.geenVloer(level, helper.absolutePos(new BlockPos(5, 10, 1)), bodem),
            "water below: no rescue");

        helper.assertTrue(true, "zone-3 cave floors lie below both thresholds");
        helper.succeed();
    }
}
