package nl.qualero.guhs.feature.safari.bus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.wereld.Bescherming;
import nl.qualero.guhs.feature.wereld.Kopieen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.GuhCompassItem;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Het busstation: de plattegrond klopt, een kopie is beschermd en kent zijn bus, een rit gaat heen
 * en terug, en bekende stations worden gevonden.
 *
 * <p>De geometrie-test leest de template zónder hem te plaatsen; de kopie-test plaatst een gedraaide
 * test-kopie en ruimt die daarna weer op.
 */
public class BusstationGameTests {

    private static final String BATCH = "busstation";

    /** De template van het busstation, zonder hem te plaatsen. */
    private static StructureTemplate template(GameTestHelper helper) {
        // assertTrue throws when the template is missing, so null is never returned.
        StructureTemplate t = helper.getLevel().getStructureManager().get(Guhs.id("safari_busstation")).orElse(null);
        helper.assertTrue(t != null, "the template guhs:safari_busstation is in the jar");
        return t;
    }

    /** Alle blokken van de template, op hun plek in de template. */
    private static Map<BlockPos, BlockState> blokken(StructureTemplate t) {
        // filterBlocks selects by block type, so walking the whole registry collects every block.
        // Default settings apply no rotation, so the keys are template-local positions.
        Map<BlockPos, BlockState> m = new HashMap<>();
        StructurePlaceSettings s = new StructurePlaceSettings();
        for (Block b : BuiltInRegistries.BLOCK) {
            for (StructureTemplate.StructureBlockInfo info : t.filterBlocks(BlockPos.ZERO, s, b)) {
                m.put(info.pos(), info.state());
            }
        }
        return m;
    }

    /** Leeg = geen blok of lucht. */
    private static boolean leeg(Map<BlockPos, BlockState> m, BlockPos p) {
        BlockState s = m.get(p);
        // A position with no entry counts as air.
        return s == null || s.isAir();
    }

    /** De plattegrond klopt: 64x64, anker in het midden, de bus, de bel, vrije plekken en dichte pennen. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void busstationTemplateKlopt(GameTestHelper helper) {
        StructureTemplate t = template(helper);
        Vec3i maat = t.getSize();
        helper.assertTrue(maat.getX() == 64 && maat.getZ() == 64 && maat.getY() >= 30,
                "64 x 64 and high enough: " + maat);

        Map<BlockPos, BlockState> m = blokken(t);
        // Defaulting to air turns a missing anchor into a failed assertion rather than a
        // NullPointerException.
        helper.assertTrue(m.getOrDefault(new BlockPos(32, 0, 32), Blocks.AIR.defaultBlockState()).is(Blocks.JIGSAW),
                "the anchor jigsaw in the middle");

        // de bus: gele terracotta, en alleen daar
        int bus = 0;
        for (var e : m.entrySet()) {
            if (e.getValue().is(Blocks.YELLOW_TERRACOTTA)) {
                BlockPos p = e.getKey();
                // Only x and z are checked against the box between BUS_MIN and BUS_MAX. Terracotta
                // at any height inside that footprint passes.
                helper.assertTrue(p.getX() >= Busstation.BUS_MIN.getX() && p.getX() <= Busstation.BUS_MAX.getX()
                        && p.getZ() >= Busstation.BUS_MIN.getZ() && p.getZ() <= Busstation.BUS_MAX.getZ(),
                        "yellow terracotta only in the bus: " + p);
                bus++;
            }
        }
        helper.assertTrue(bus > 200, "the bus is there: " + bus + " blocks");
        helper.assertTrue(m.getOrDefault(Busstation.BEL, Blocks.AIR.defaultBlockState()).is(Blocks.BELL),
                "the bell at the stop");

        // de chauffeur en de verkoper staan allebei op een vloer, met vrije ruimte erboven
        for (BlockPos p : List.of(Busstation.CHAUFFEUR, Busstation.VERKOPER)) {
            // An NPC needs a solid block below and two free blocks, for feet and head.
            helper.assertTrue(!leeg(m, p.below()) && leeg(m, p) && leeg(m, p.above()),
                    "a free spot on a floor at " + p);
        }

        // de pennen: het hek overal minstens 4 hoog, en geen verhoging vlak naast het hek
        // die bijna zo hoog is als het hek
        int[][] pennen = {
                {2, 28, 13, 38},   // stokstaartjes
                {2, 40, 13, 52},   // flamingo's
                {2, 54, 13, 62}};  // pinguins
        String[] soorten = {"stokstaartje", "flamingo", "pinguin"};
        // Assumed ground level inside the template; all heights below are measured from it.
        final int g = 6;
        for (int k = 0; k < pennen.length; k++) {
            // Each pen is given as inclusive corners x1,z1 to x2,z2, and its border ring is the
            // fence.
            int x1 = pennen[k][0], z1 = pennen[k][1], x2 = pennen[k][2], z2 = pennen[k][3];
            int hekTop = Integer.MAX_VALUE;
            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    // Interior columns are skipped, so only the fence ring is measured.
                    if (x != x1 && x != x2 && z != z1 && z != z2) continue;
                    int top = g;
                    // The top is the highest non-empty block above ground. A column with nothing
                    // in it keeps top == g.
                    for (int y = g + 1; y < maat.getY(); y++) if (!leeg(m, new BlockPos(x, y, z))) top = y;
                    // The minimum over the ring gives the lowest point of the fence.
                    hekTop = Math.min(hekTop, top);
                }
            }
            helper.assertTrue(hekTop >= g + 4, soorten[k] + ": the fence stands 4 high everywhere"
                    + " (lowest top " + (hekTop - g) + ")");
            // binnen het hek; suikerriet en water tellen niet mee.
            for (int x = x1 + 1; x < x2; x++) {
                for (int z = z1 + 1; z < z2; z++) {
                    int top = g;
                    for (int y = g + 1; y < maat.getY(); y++) {
                        BlockState s = m.get(new BlockPos(x, y, z));
                        // Sugar cane and water are not counted as a raise.
                        if (s != null && !s.isAir() && !s.is(Blocks.SUGAR_CANE) && !s.is(Blocks.WATER)) top = y;
                    }
                    // een verhoging binnen 2 blokken van het hek moet minstens 2 lager zijn dan het hek.
                    boolean bijHek = Math.min(Math.min(x - x1, x2 - x), Math.min(z - z1, z2 - z)) <= 2;
                    // With the fence top at g + 4 = 10, a raise topping out at 9 fails and one at
                    // 8 passes.
                    helper.assertTrue(top == g || !bijHek || hekTop >= top + 2,
                            soorten[k] + ": a raise at " + x + "," + z + " (" + (top - g)
                                    + " high) right beside the fence");
                }
            }
            // de dieren van die soort wonen binnen hun hek
            for (Busstation.Dier d : Busstation.DIEREN) {
                // The names in soorten must equal Dier.soort() exactly, and their order must
                // follow pennen.
                if (!d.soort().equals(soorten[k])) continue;
                // The bounds are strict, so an animal on the fence line itself fails.
                helper.assertTrue(d.x() > x1 && d.x() < x2 && d.z() > z1 && d.z() < z2,
                        d.soort() + " lives inside its pen");
            }
        }

        helper.succeed();
    }

    /** Plaatst een gedraaide test-kopie van het busstation. */
    private static StructureStart kopie(GameTestHelper helper, BlockPos hoek, Rotation draai) {
        ServerLevel level = helper.getLevel();
        Structure structure = Kopieen.structuur(level, "safari_busstation");
        helper.assertTrue(structure != null, "the structure guhs:safari_busstation exists");
        BlockPos pos = helper.absolutePos(hoek);
        StructurePoolElement element = StructurePoolElement.single("guhs:safari_busstation")
                .apply(StructureTemplatePool.Projection.RIGID);
        BoundingBox box = element.getBoundingBox(level.getStructureManager(), pos, draai);
        StructurePiece piece = new PoolElementStructurePiece(level.getStructureManager(), element,
                pos, 0, draai, box, LiquidSettings.IGNORE_WATERLOGGING);
        // The copy's start chunk is the chunk holding its corner, with zero references.
        StructureStart start = new StructureStart(structure, ChunkPos.containing(pos), 0,
                new PiecesContainer(List.of(piece)));
        Kopieen.test(level, start);
        return start;
    }

    /**
     * Een gedraaide kopie wordt gevonden vanuit zijn midden, kent zijn anker, zijn bus en bel, is
     * beschermd, en de ritten zijn geregistreerd.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void busstationKopieBeschermdEnBus(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        try {
            StructureStart start = kopie(helper, new BlockPos(1, -6, 1), Rotation.CLOCKWISE_90);

            // het midden van de kopie
            BlockPos midden = Kopieen.wereld(start, null, new BlockPos(32, 7, 32));
            Busstation.Oord o = Busstation.oord(level, midden);
            helper.assertTrue(o != null, "the copy is found from its middle");
            helper.assertTrue(o.anker().equals(Kopieen.wereld(start, null, Busstation.CHAUFFEUR))
                    && o.draai() == Rotation.CLOCKWISE_90, "the anchor is the chauffeur's spot, turned with the copy");

            // het buslijf en de bel horen bij de bus, het anker en het plein niet
            BlockPos lijf = Kopieen.wereld(start, null, new BlockPos(52, 10, 30));
            helper.assertTrue(o.isBus(lijf), "the bus body is the bus");
            helper.assertTrue(o.isBus(Kopieen.wereld(start, null, Busstation.BEL)), "so is its bell");
            helper.assertTrue(!o.isBus(o.anker()) && !o.isBus(midden), "the chauffeur's spot and the square are not");

            // het station is beschermd
            helper.assertTrue(Bescherming.beschermd(level, lijf) && Bescherming.beschermd(level, midden),
                    "the station is protected");

            // de ritten zijn geregistreerd
            helper.assertTrue(Cutscene.van("safari_bus_terug") != null
                    && Cutscene.van("safari_bus_heen_0") != null
                    && Cutscene.van("safari_bus_heen_2") != null, "the rides are registered");
        } finally {
            // Cleanup runs even when an assertion throws, so no test copy is left behind for later
            // tests.
            Kopieen.testWissen(level);
        }
        helper.succeed();
    }

    /**
     * Een rit heen en terug: de speler naar het andere station, zijn guhs mee (met safari-hoedjes), en
     * weer terug met hun eigen hoeden. De ritten zelf zijn hier vervangen door teleports.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void busstationRitHeenEnTerugMetGuhs(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Survival mode, so the ride is tested as for an ordinary player.
        p.setGameMode(GameType.SURVIVAL);
        BlockPos start = helper.absolutePos(new BlockPos(2, 2, 2));
        // het andere station ligt 10 blokken verderop
        BlockPos park = helper.absolutePos(new BlockPos(2, 2, 12));
        p.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5);

        // een kale guh en een guh met een strohoed
        GuhEntity kaal = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
        GuhEntity gehoed = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
        // create can return null, and everything below needs both guhs.
        helper.assertTrue(kaal != null && gehoed != null, "two guhs");
        // vlak naast de speler
        kaal.snapTo(start.getX() + 2.5, start.getY(), start.getZ() + 0.5);
        gehoed.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 2.5);
        gehoed.wear(nl.qualero.guhs.entity.GuhClothes.STRAW_HAT);
        for (GuhEntity g : List.of(kaal, gehoed)) {
            level.addFreshEntity(g);
            // Both guhs are owned by p and left standing. They are the player's own guhs that the
            // ride is expected to bring along.
            g.tame(p);
            g.setOrderedToSit(false);
        }

        // The hooks replace the real rides with plain teleports that report success.
        Busrit.testHeen = q -> { q.teleportTo(park.getX() + 0.5, park.getY(), park.getZ() + 0.5); return true; };
        Busrit.testTerug = q -> { q.teleportTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5); return true; };
        try {
            // een los station, zonder structuur
            Busstation.Oord oord = new Busstation.Oord(null, helper.absolutePos(new BlockPos(5, 2, 5)),
                    Rotation.CLOCKWISE_180);
            helper.assertTrue(Busrit.instappen(p, oord), "the bus goes");
            // distSqr < 4 means within 2 blocks. The guhs below get < 16, which is within 4
            // blocks.
            helper.assertTrue(p.blockPosition().distSqr(park) < 4, "the player is at the other stop");
            // beide eigen guhs mee
            helper.assertTrue(kaal.blockPosition().distSqr(park) < 16 && gehoed.blockPosition().distSqr(park) < 16,
                    "both own guhs came along");
            // de kale krijgt een safari-hoedje voor de reis
            helper.assertTrue(kaal.getClothes(nl.qualero.guhs.entity.GuhClothes.Slot.HEAD)
                    == nl.qualero.guhs.entity.GuhClothes.SAFARI_HOEDJE, "the bare one got a safari hat");
            // de gehoede ook; zijn eigen hoed wordt bewaard
            helper.assertTrue(gehoed.getClothes(nl.qualero.guhs.entity.GuhClothes.Slot.HEAD)
                    == nl.qualero.guhs.entity.GuhClothes.SAFARI_HOEDJE, "the other one too (its own hat is kept for later)");
            // The rotation is remembered as its ordinal.
            helper.assertTrue(Busrit.station(p) != null
                    && Busrit.station(p).getIntOr("Draai", -1) == Rotation.CLOCKWISE_180.ordinal(),
                    "the station is remembered");

            // terug
            helper.assertTrue(Busrit.uitstappen(p), "and back");
            helper.assertTrue(p.blockPosition().distSqr(start) < 4, "the player is back where they got on");
            helper.assertTrue(kaal.blockPosition().distSqr(start) < 16 && gehoed.blockPosition().distSqr(start) < 16,
                    "with both guhs " + kaal.blockPosition() + " " + gehoed.blockPosition()
                    + " start " + start + " p " + p.blockPosition()
                    + " lvl " + kaal.level().dimension() + kaal.isRemoved() + gehoed.isRemoved());
            // het safari-hoedje is af en de strohoed zit terug
            helper.assertTrue(kaal.getClothes(nl.qualero.guhs.entity.GuhClothes.Slot.HEAD) == null,
                    "the safari hat came off");
            helper.assertTrue(gehoed.getClothes(nl.qualero.guhs.entity.GuhClothes.Slot.HEAD)
                    == nl.qualero.guhs.entity.GuhClothes.STRAW_HAT, "the straw hat is back");
            // de rit is gesloten
            helper.assertTrue(Busrit.station(p) == null, "the station is forgotten");
        } finally {
            // The hooks are static and must be cleared, or later tests would also skip the real
            // rides.
            Busrit.testHeen = null;
            Busrit.testTerug = null;
            kaal.discard();
            gehoed.discard();
        }
        helper.succeed();
    }

    /** Bekende stations: het dichtstbijzijnde wordt gevonden, en het Superkompas wijst er ook naar. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void busstationBekendeStationsZonderZoeken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos hier = helper.absolutePos(new BlockPos(1, 1, 1));
        // Far enough away that it can never be the nearest.
        BlockPos ver = hier.offset(5000, 0, 5000);
        BlockPos dichtbij = hier.offset(300, 0, -200);

        BekendeStations.onthoud(level, ver);
        BekendeStations.onthoud(level, dichtbij);
        // een plek vlak naast een bekend station
        BekendeStations.onthoud(level, dichtbij.offset(5, 0, 5));

        helper.assertTrue(dichtbij.equals(Busstation.dichtstbij(level, hier)),
                "the nearest known station");
        // The compass lookup must give the same answer as dichtstbij.
        helper.assertTrue(dichtbij.equals(GuhCompassItem.findCenter(level, Busstation.KEY, hier)),
                "the Superkompas points at it too");
        helper.succeed();
    }
}
