/*
 * Game tests for Reparaties. Each test builds a single-piece copy of a structure from its
 * template, overwrites the spots in a repair list, runs herstel and checks which spots were
 * mended. herstelTest is the shared path: it checks the list, maps each local spot to the world,
 * punches the holes, clears the done mark and repairs. It then checks the count, the resulting
 * states and that a second run does nothing. In every case it resets the spots to air and clears
 * the mark again. The two list tests add checks on their own list. A third test checks the foam's
 * vrijOmhoog against the sign of an entity's vertical velocity.
 */
package nl.qualero.guhs.feature.wereld;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.knuffelbad.KnuffelbadBlocks;
import nl.qualero.guhs.feature.knuffelbad.KnuffelbadFeature;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Bouwt een kopie van een structuur, prikt gaten, en kijkt of {@link Reparaties}
 * alles terugzet -- en wat het daarbij laat staan.
 */
public class ReparatiesGameTests {

    /** Een kopie met één stuk, op {@code hoek} en met {@code draai}. */
    private static StructureStart kopie(ServerLevel level, String structuur,
            BlockPos hoek, Rotation draai) {
        // Looks up the structure by its name so the start belongs to the same structure herstel
        // works on.
        Structure s = Kopieen.structuur(level, structuur);
        // A rigid single element from the template "guhs:" + structuur, so the piece matches the
        // template with no terrain fitting.
        StructurePoolElement element = StructurePoolElement.single("guhs:" + structuur)
                .apply(StructureTemplatePool.Projection.RIGID);
        // The box depends on both the corner and the rotation, so the piece covers the rotated
        // template.
        BoundingBox box = element.getBoundingBox(level.getStructureManager(), hoek, draai);
        StructurePiece piece = new PoolElementStructurePiece(level.getStructureManager(),
                element, hoek, 0, draai, box, LiquidSettings.IGNORE_WATERLOGGING);
        // The chunk containing the corner becomes the start's chunk position, which herstel uses
        // in its done key.
        return new StructureStart(s, ChunkPos.containing(hoek), 0, new PiecesContainer(List.of(piece)));
    }

    /** Wat we als "oud" plaatsen: lucht als dat mag, anders het eerste blok op naam. */
    private static BlockState oud(Reparaties.Blok b) {
        // Air is used when the list allows it. Otherwise the old blocks are sorted by toString so
        // the same one is picked every run, whatever order the Set holds them in.
        return b.oud().contains(Blocks.AIR)
                ? Blocks.AIR.defaultBlockState()
                : b.oud().stream()
                .sorted(Comparator.comparing(Object::toString))
                .findFirst().orElseThrow()
                .defaultBlockState();
    }

    /** Eén lijst, één kopie: we prikken de gaten zelf, en dan herstellen. */
    private static void herstelTest(GameTestHelper helper, String id, String structuur,
            Rotation draai) {
        ServerLevel level = helper.getLevel();
        Reparaties.Reparatie r = Reparaties.lees(id);
        // The list must belong to this structure and hold at least one spot.
        helper.assertTrue(r.structuur().equals(structuur) && !r.blokken().isEmpty(),
                id + ": the repair list of " + structuur + ": " + r.blokken().size());

        // De hoek van de kopie ligt 40 blokken boven de testplek.
        BlockPos hoek = helper.absolutePos(new BlockPos(0, 40, 0));
        StructureStart start = kopie(level, structuur, hoek, draai);

        List<BlockPos> plekken = new ArrayList<>();
        for (Reparaties.Blok b : r.blokken()) {
            BlockPos w = Kopieen.wereld(start, r.stuk(), b.lokaal());
            // The spot must equal the corner plus the template transform of the local position.
            // With NONE, local (1, 2, 3) lands at hoek + (1, 2, 3).
            helper.assertTrue(w != null && w.equals(hoek.offset(
                            StructureTemplate.transform(b.lokaal(), Mirror.NONE, draai, BlockPos.ZERO))),
                    "the spot " + b.lokaal() + " in the world: " + w);
            // Loading the chunk makes isLoaded true inside herstel. For an unloaded spot, herstel
            // returns -1 instead.
            level.getChunk(w); // laad de chunk
            plekken.add(w);
        }

        try {
            // Prik de gaten: steen op de eerste plek, een oud blok op de rest.
            for (int i = 0; i < plekken.size(); i++) {
                // Flag 2 sends the change to clients without neighbour updates. Stone stands for a
                // spot changed by someone else, so herstel must leave it.
                level.setBlock(plekken.get(i),
                        i == 0 ? Blocks.STONE.defaultBlockState() : oud(r.blokken().get(i)), 2);
            }

            // The done mark is saved data in the level and outlives a test run, so it is cleared
            // before repairing.
            Reparaties.vergeet(level, r, start);
            int n = Reparaties.herstel(level, r, start);
            // Every spot except the stone one should count. With two spots, that is 1 mended.
            helper.assertTrue(n == plekken.size() - 1,
                    id + ": every old spot mended: " + n + " of " + (plekken.size() - 1));

            // Wat iemand anders heeft veranderd, blijft staan.
            helper.assertTrue(level.getBlockState(plekken.get(0)).is(Blocks.STONE),
                    "a spot somebody changed is left alone");

            // Elke andere plek is nu precies wat de kopie had moeten zijn.
            for (int i = 1; i < plekken.size(); i++) {
                BlockState nu = level.getBlockState(plekken.get(i));
                // Identity comparison works because block states are shared instances. The
                // expected state is rotated the same way herstel rotates it.
                helper.assertTrue(nu == r.blokken().get(i).nieuw().rotate(draai),
                        id + ": " + r.blokken().get(i).lokaal() + " is " + nu);
            }

            // Punches spot 1 again. herstel must still return 0, because the copy's key is already
            // marked done.
            level.setBlock(plekken.get(1), oud(r.blokken().get(1)), 2);
            helper.assertTrue(Reparaties.herstel(level, r, start) == 0, "a copy is mended only once");
        } finally {
            // Runs even after a failed assertion, so no blocks or done mark are left behind for
            // the next test.
            for (BlockPos w : plekken) {
                level.setBlock(w, Blocks.AIR.defaultBlockState(), 2);
            }
            Reparaties.vergeet(level, r, start);
        }
    }

    @GuhTest(template = "empty", batch = "reparaties", timeoutTicks = 200)
    public static void reparatiesNomguhBoot(GameTestHelper helper) {
        // De lijst zelf: elk stukje gat wordt een halve plank.
        Reparaties.Reparatie r = Reparaties.lees("nomguh_142");
        for (Reparaties.Blok b : r.blokken()) {
            // Every spot in this list must accept air as old and become a bottom slab.
            helper.assertTrue(b.oud().contains(Blocks.AIR)
                            && b.nieuw().getBlock() instanceof SlabBlock
                            && b.nieuw().getValue(SlabBlock.TYPE) == SlabType.BOTTOM,
                    "the hole becomes a bottom slab: " + b);
        }
        helper.assertTrue(r.blokken().size() == 2, "two planks");
        // Repaired without rotation, so local and world offsets line up directly.
        herstelTest(helper, "nomguh_142", "nomguh", Rotation.NONE);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "reparaties", timeoutTicks = 200)
    public static void reparatiesKnuffelbadRichels(GameTestHelper helper) {
        Reparaties.Reparatie r = Reparaties.lees("knuffelbad_142");
        // Plekken waar nu schuim staat: de richels.
        long richels = r.blokken().stream()
                .filter(b -> b.oud().contains(KnuffelbadFeature.SCHUIM_BLOK.get()))
                .count();
        // Counts the spots whose old set includes the foam block and requires at least 30 of them.
        helper.assertTrue(richels >= 30, "ledges in the foam: " + richels);

        // Rotated a quarter turn so both the spot mapping and the state rotation are exercised.
        herstelTest(helper, "knuffelbad_142", "knuffelbad", Rotation.CLOCKWISE_90);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "reparaties")
    public static void reparatiesSchuimHoudtNietVast(GameTestHelper helper) {
        // Wie in het schuim zakt, wordt afgeremd; een sprong omhoog gaat vrij.
        ArmorStand a = new ArmorStand(EntityType.ARMOR_STAND, helper.getLevel());

        // A downward speed of -0.3 means sinking, which vrijOmhoog must report as not free.
        a.setDeltaMovement(new Vec3(0, -0.3, 0));
        helper.assertTrue(!KnuffelbadBlocks.Schuim.vrijOmhoog(a),
                "sinking into the foam: slowed down");

        // 0.42 upward is the player's normal jump speed, which must pass freely.
        a.setDeltaMovement(new Vec3(0, 0.42, 0));
        helper.assertTrue(KnuffelbadBlocks.Schuim.vrijOmhoog(a), "a jump goes up freely");
        helper.succeed();
    }
}
