/*
 * Game tests for the Kriebelhuis zone of the safari, all in one batch on the same floor template.
 * Some tests only read park and enclosure data and assert counts, groupings and day/night flags;
 * others place blocks or spawn entities and check where they end up, either after a fixed delay or
 * by retrying until a condition holds. Positions are written relative to the template and turned
 * into world positions with absolutePos before any level lookup, so the tests do not depend on
 * where the structure is placed.
 */
package nl.qualero.guhs.feature.safari;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.safari.quests.Beloningen;
import nl.qualero.guhs.feature.safari.verblijf.ThuisDier;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfData;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordBlockEntity;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * The Kriebelhuis checks: the dex chapter, the starfish group, the anemone, the pelican, the
 * colour variants, the terrarium family, the nachtzaal day/night swap, the full dex total, the
 * floor search indoors and a critter returning home.
 */
public class KriebelhuisGameTests {
    private static final String BATCH = "safari_kriebelhuis";
    /**
     * Every test uses this template; the fixed positions below, up to (11,1,11) and a roof at y=7,
     * have to lie inside it.
     */
    private static final String VLOER = "px_test_16";

    // ---- Data logic ------------------------------------------------------------

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 20)
    public static void dexHoofdstuk(GameTestHelper helper) {
        ParkData d = ParkData.get();
        // The zone filter also picks up species that do not count in the dex, so this list is
        // larger than the dex chapter.
        List<ParkData.Soort> kriebel = d.soorten.values().stream().filter(s -> "kriebelhuis".equals(s.zone())).toList();
        // 35 here against 33 at the inDex check means two Kriebelhuis species are rejected by
        // SafariSpeler.telt, one of them the anemone.
        helper.assertTrue(kriebel.size() == 35, "35 Kriebelhuis species incl. the anemone (" + kriebel.size() + ")");
        for (var s : kriebel) {
            helper.assertTrue(ParkData.KRIEBEL_SECTIES.contains(s.sectie()), s.naam() + " has a section (" + s.sectie() + ")");
        }
        // A group counts through its dex species, decoration does not count at all.
        helper.assertTrue(SafariSpeler.telt("zeester") && !SafariSpeler.telt("zee_egel"), "the sea urchins count with the starfish");
        // dexSoort maps a group member to the species it counts under (zee_egel to zeester) and a
        // standalone species to itself (kwal to kwal).
        helper.assertTrue(d.dexSoort("zee_egel").equals("zeester") && d.dexSoort("kwal").equals("kwal"), "a group's dex species");
        helper.assertTrue(!SafariSpeler.telt("anemoon"), "the anemone is decoration");
        helper.assertTrue(SafariSpeler.telt("pelikaan") && "delta".equals(d.soort("pelikaan").zone()), "the pelican counts in the delta");
        long inDex = kriebel.stream().filter(s -> SafariSpeler.telt(s.naam())).count();
        helper.assertTrue(inDex == 33, "33 Kriebelhuis dex species (" + inDex + ")");
        int totaal = Beloningen.totaal();
        // A range rather than an exact number, so the total can move between 75 and 85 without
        // failing this test.
        helper.assertTrue(totaal >= 75 && totaal <= 85, "the full dex is about 79 (" + totaal + ")");
        List<String> h = d.dexHoofdstukken();
        // On an empty chapter list h.get(-1) throws, so the test fails with an exception instead
        // of this message.
        helper.assertTrue(h.get(h.size() - 1).equals("kriebelhuis"), "the Kriebelhuis is the last chapter");
        helper.assertTrue(d.soort("kameleon").kleuren().size() == 4 && d.soort("gifkikker").kleuren().size() == 3, "colour variants");
        helper.succeed();
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 20)
    public static void terrariumbordFamilie(GameTestHelper helper) {
        // Small animals and sea creatures get the terrarium variant of the board.
        for (String s : List.of("mier", "springspin", "gifkikker", "kwal", "zeepaardje", "lantaarnvisje")) {
            helper.assertTrue(VerblijfData.dier(s) != null && VerblijfData.dier(s).terrarium(), s + ": a terrariumbord");
        }
        for (String s : List.of("fennek", "galago", "reuzenschildpad", "pelikaan", "zeeschildpad")) {
            helper.assertTrue(VerblijfData.dier(s) != null && !VerblijfData.dier(s).terrarium(), s + ": a normal board");
        }
        // Neither the anemone nor a group member gets a board.
        helper.assertTrue(VerblijfData.dier("anemoon") == null && VerblijfData.dier("zee_egel") == null, "no board for the anemone or a group member");
        helper.assertTrue(VerblijfData.dier("zeeschildpad").waterNodig() > 0, "the sea turtle needs water at home");
        helper.succeed();
    }

    /** The ThuisDieren that belong to the board at plek. */
    private static List<ThuisDier> inTank(GameTestHelper helper, BlockPos plek) {
        // The board position is made absolute first because bord() is compared with the world
        // position below.
        BlockPos m = helper.absolutePos(plek);
        // The box reaches 20 blocks each way, enough to include the other tank; matching bord()
        // against the exact position keeps each tank's animals apart.
        return helper.getLevel().getEntitiesOfClass(ThuisDier.class, new AABB(m).inflate(20),
                d -> !d.isRemoved() && d.bord().equals(m));
    }

    /** Place two terrariums and check their animals appear and stay inside the tank. */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void terrariumBlijftStaan(GameTestHelper helper) {
        BlockPos a = new BlockPos(4, 1, 4), b = new BlockPos(11, 1, 11);
        // Each row pairs a relative tank position with a species; the casts at the next lines
        // depend on that order.
        for (var t : new Object[][]{{a, "springspin"}, {b, "mier"}}) {
            BlockPos p = (BlockPos) t[0];
            helper.setBlock(p, VerblijfFeature.TERRARIUM.get().defaultBlockState());
            // The block entity is looked up at the absolute position; the null check runs after
            // the cast, so a block entity of another type fails with an exception.
            var be = (VerblijfsbordBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(p));
            helper.assertTrue(be != null && be.terrarium(), "the terrarium has its block entity");
            be.plaats(helper.getLevel(), null, (String) t[1]);
        }
        // 60 ticks gives the spawned animals time to settle, well inside the 100-tick timeout.
        helper.runAfterDelay(60, () -> {
            List<ThuisDier> spin = inTank(helper, a), mier = inTank(helper, b);
            helper.assertTrue(spin.size() == 2, "a jumping spider and a little one (" + spin.size() + ")");
            helper.assertTrue(mier.size() == 4, "the ant colony: all four (" + mier.size() + ")");
            for (ThuisDier d : spin) {
                Vec3 m = Vec3.atBottomCenterOf(helper.absolutePos(a));
                // With the tank at relative (4,1,4), m is its bottom centre, (x+0.5, y, z+0.5); a
                // spider passes only within 0.5 of that horizontally and with y in [m.y, m.y+1),
                // which is the tank block itself.
                helper.assertTrue(d.vast() != null && Math.abs(d.getX() - m.x) < 0.5 && Math.abs(d.getZ() - m.z) < 0.5
                        && d.getY() >= m.y && d.getY() < m.y + 1, "it stays inside its tank");
            }
            helper.succeed();
        });
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 20)
    public static void nachtzaalOmgedraaid(GameTestHelper helper) {
        ParkData d = ParkData.get();
        for (String s : List.of("kiwi", "schubdier", "spookdiertje", "plompe_lori", "fruitvleermuis", "galago", "suikereekhoorn", "fennek")) {
            var info = d.soort(s);
            helper.assertTrue(info != null && info.heeft("nachtzaal"), s + " lives in the Nachtzaal");
            // The second argument is true for the park and false for home; Nachtzaal species flip
            // between the two.
            helper.assertTrue(!SafariDier.nachtdier(info, true), s + " is awake by day in the park");
            helper.assertTrue(SafariDier.nachtdier(info, false), s + " is nocturnal at home");
        }
        // Control cases: a non-Nachtzaal night animal and a day animal keep their usual rhythm.
        helper.assertTrue(SafariDier.nachtdier(d.soort("glimworm"), true), "an ordinary night animal stays nocturnal in the park");
        helper.assertTrue(!SafariDier.nachtdier(d.soort("leeuw"), false), "a day animal stays a day animal");
        helper.succeed();
    }

    // ---- Binnen-logica -----------------------------------------------------------

    /**
     * Indoors an animal belongs on the floor under a roof, and a bottom dweller on the bottom of
     * the water.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 20)
    public static void binnenOpDeVloer(GameTestHelper helper) {
        // A stone roof at y=6..7 above the column.
        BlockPos kolom = new BlockPos(5, 1, 5);
        // A two-block stone roof at y=6 and 7 above the column, which starts at y=1.
        for (int y = 6; y <= 7; y++) helper.setBlock(kolom.atY(y), Blocks.STONE.defaultBlockState());
        BlockPos abs = helper.absolutePos(kolom);
        BlockPos dak = helper.absolutePos(kolom.atY(6));
        // Searching from the column's own y, the result must lie below the roof, be air and stand
        // on a solid block, the floor and not the roof top.
        BlockPos land = SafariDier.binnenGrond(helper.getLevel(), abs.getX(), abs.getZ(), abs.getY(), false, false);
        helper.assertTrue(land != null && land.getY() < dak.getY() && helper.getLevel().getBlockState(land).isAir()
                        && !helper.getLevel().getBlockState(land.below()).isAir(),
                "on the floor, not on the roof (" + land + ", roof " + dak + ")");

        // A bottom dweller goes to the bottom of the water.
        BlockPos nat = new BlockPos(10, 1, 10);
        helper.setBlock(nat, Blocks.WATER.defaultBlockState());
        helper.setBlock(nat.above(), Blocks.WATER.defaultBlockState());
        // Two water blocks at y=1 and 2 under a stone cap at y=7, leaving air between the water
        // and the cap.
        helper.setBlock(nat.atY(7), Blocks.STONE.defaultBlockState());
        BlockPos a = helper.absolutePos(nat);
        // With both flags set, the expected spot is water with no fluid beneath it, the lowest
        // water block.
        BlockPos zwem = SafariDier.binnenGrond(helper.getLevel(), a.getX(), a.getZ(), a.getY(), true, true);
        helper.assertTrue(zwem != null && !helper.getLevel().getFluidState(zwem).isEmpty()
                        && helper.getLevel().getFluidState(zwem.below()).isEmpty(),
                "a bottom dweller on the bottom of the water (" + zwem + ")");
        helper.succeed();
    }

    // ---- The critters ------------------------------------------------------------

    /**
     * A park critter is spawned, is invulnerable, and after being moved away from home it comes
     * back.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 120)
    public static void critterBlijftThuis(GameTestHelper helper) {
        BlockPos thuis = helper.absolutePos(new BlockPos(3, 1, 3));
        // The current generation from the stored safari state is passed on to the spawn.
        int gen = SafariOpslag.get(helper.getLevel().getServer()).generatie();
        // Spawned directly as the species the test checks.
        helper.assertTrue(Populatie.spawnCritter(helper.getLevel(),
                        "guhs:kikkerguh", "kikkerguh_mint", Vec3.atBottomCenterOf(thuis),
                        thuis.getX(), thuis.getY(), thuis.getZ(), 2, gen, 0f),
                "the kikkerguh is spawned");
        // Critters are recognised by their persistent data key, searched within 2 blocks of home.
        List<Entity> e = helper.getLevel().getEntities((Entity) null, new AABB(thuis).inflate(2),
                x -> x.getPersistentData().contains("guhs_safari_critter"));
        helper.assertTrue(e.size() == 1, "one critter (" + e.size() + ")");
        Entity kikker = e.get(0);
        // Checked straight after spawning, before the critter is moved.
        helper.assertTrue(kikker.isInvulnerable(), "a park critter is never hurt");

        // Moved away from home: it has to find its way back.
        kikker.teleportTo(thuis.getX() + 11.5, thuis.getY(), thuis.getZ() + 10.5);
        // succeedWhen retries this every tick until it holds or the 120-tick timeout ends; after
        // the teleport about 11 and 10 blocks away, weg must become false with the same 2 the
        // critter was spawned with.
        helper.succeedWhen(() -> helper.assertTrue(!kikker.isRemoved()
                        && !Populatie.weg(kikker.getX(), kikker.getY(), kikker.getZ(),
                        thuis.getX(), thuis.getY(), thuis.getZ(), 2),
                "the kikkerguh is back home"));
    }
}
