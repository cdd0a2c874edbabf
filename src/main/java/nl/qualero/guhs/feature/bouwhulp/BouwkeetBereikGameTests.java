/*
 * Longer tests of a Bouwkeet as builder. The first builds a whole catalogue design through the
 * keet and checks each spot against a copy of the planned order taken before building. The second
 * checks the reach per BouwNiveau with a row of three blocks across the 64-block limit, then shows
 * the reach grows at level 1 only once vadskracht flows. Both use a creative player so the
 * inventory never limits the build. Chunks near the row are forced while it builds outside the
 * test structure and released at the end.
 */
package nl.qualero.guhs.feature.bouwhulp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Blauwdrukken;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Catalogus;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Het bereik van de keet, en de keet als bouwer. */
public class BouwkeetBereikGameTests {

    /**
     * Batch name shared by both tests.
     */
    private static final String BATCH = "bouwkeet_bereik";
    private static final String VLOER = "px_test_16";

    /**
     * A whole design is built over many ticks, hence the long timeout.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 4000)
    public static void bouwkeetBouwtHeelRijtje(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.CREATIVE);    // geen voorraad: dit onderzoekt de keet,
        // niet het inventaris
        ServerLevel level = helper.getLevel();

        BlockPos kern = new BlockPos(7, 2, 15);
        helper.setBlock(kern, BouwhulpFeature.BOUWKEET.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.NORTH));
        BouwkeetBlockEntity keet = (BouwkeetBlockEntity) level.getBlockEntity(helper.absolutePos(kern));

        // het rijtje uit de catalogus als project van de keet
        Blauwdrukken.alsProject(p, level, keet, Catalogus.get("guh_rijtje").ontwerp, "rijtje");
        // alsProject makes the design the keet's project, read back here.
        Spook s = keet.project();
        helper.assertTrue(s != null, "the rijtje is the keet's project");

        // wat er moet komen te staan, vastgelegd voor het bouwen begint
        List<Map.Entry<BlockPos, BlockState>> doel =
                new ArrayList<>(s.volgorde());
        helper.assertTrue(Spookbouw.bouw(p, s, false).begonnen(), "it builds");
        helper.succeedWhen(() -> {
            // While unfinished, the message shows placed and remaining counts.
            helper.assertTrue(keet.project() == null, "done: " + (keet.project() == null
                    ? "" : keet.project().gedaan() + " placed, "
                            + keet.project().nogTeGaan() + " to go"));
            // en elk blok staat ook daadwerkelijk
            List<String> mis = new ArrayList<>();
            for (Map.Entry<BlockPos, BlockState> e : doel) {
                BlockState nu = level.getBlockState(e.getKey());
                // Only the block is compared, not the full state, so a difference in properties
                // such as facing does not count as a miss.
                if (!nu.is(e.getValue().getBlock()))
                    mis.add(helper.relativePos(e.getKey()).toShortString()
                            + " " + e.getValue().getBlock() + " is " + nu.getBlock());
            }
            // The message lists at most eight misses.
            helper.assertTrue(mis.isEmpty(), mis.size() + " of " + doel.size()
                    + " spots differ: " + mis.subList(0, Math.min(8, mis.size())));
        });
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 400)
    public static void bouwkeetBereikGroeitPerNiveau(GameTestHelper helper) {
        // zo groeit het bereik per niveau
        helper.assertTrue(BouwNiveau.HANDWERK.bereik == 64 && BouwNiveau.GUHRAD.bereik == 96
                        && BouwNiveau.ZOUT.bereik == 128 && BouwNiveau.SAUS.bereik == 160
                        && BouwNiveau.GLOEI.bereik == 192,
                "64 / 96 / 128 / 160 / 192");

        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.CREATIVE);
        ServerLevel level = helper.getLevel();

        BlockPos kern = new BlockPos(2, 2, 8);
        helper.setBlock(kern, BouwhulpFeature.BOUWKEET.get().defaultBlockState());
        BouwkeetBlockEntity keet = (BouwkeetBlockEntity) level.getBlockEntity(helper.absolutePos(kern));

        // drie blokken vanaf +63 naast de kern: het laatste valt net buiten het bereik
        BlockPos k = keet.getBlockPos();
        // The row starts 63 east of the keet, so its blocks lie at +63, +64 and +65.
        BlockPos start = new BlockPos(k.getX() + 63, k.getY(), k.getZ());
        // Chunk x is the block x shifted by 4; + binds tighter than >>, so the range runs from one
        // chunk west of the start to one chunk east of start x + 3, at the start's chunk z.
        for (int cx = (start.getX() >> 4) - 1; cx <= (start.getX() + 3 >> 4) + 1; cx++)
            level.setChunkForced(cx, start.getZ() >> 4, true);
        Spook s = Spookbouw.start(p, Ontwerp.doos(3, 1, 1, Blocks.OAK_PLANKS.defaultBlockState()),
                start, Rotation.NONE, Mirror.NONE);
        // The keet takes the ghost, so reach is measured from the keet.
        helper.assertTrue(s != null && keet.zetProject(level, s), "the keet's project");

        // op handwerk reikt de keet tot +64: het derde blok ligt erbuiten
        helper.assertTrue(Spoken.buiten(level, s, keet) == 1,
                "one block is out of reach: " + Spoken.buiten(level, s, keet));
        helper.assertTrue(Spookbouw.bouw(p, s, false).begonnen(), "it builds");
        // A fixed delay: the two blocks within reach must be placed within 80 ticks.
        helper.runAfterDelay(80, () -> {
            // wat binnen bereik ligt staat er, de rest wacht nog als spook
            helper.assertTrue(level.getBlockState(start).is(Blocks.OAK_PLANKS)
                            && level.getBlockState(start.east()).is(Blocks.OAK_PLANKS),
                    "+63 and +64 are built");
            helper.assertTrue(!level.getBlockState(start.east(2)).is(Blocks.OAK_PLANKS),
                    "+65 is not (out of reach)");
            // The out-of-reach block keeps the ghost in WACHT.
            helper.assertTrue(s.status() == Spook.Status.WACHT,
                    "the rest stays a ghost: " + s.status());

            // de keet gaat naar niveau 1
            keet.zetNiveau(1);
            // zonder vadskracht werkt hij als handwerk: het bereik blijft 64
            helper.assertTrue(Spoken.buiten(level, s, keet) == 1,
                    "level 1 without vadskracht works as handwerk: still 64");
            // With power, level 1 reaches 96, which covers +65, so nothing is out of reach.
            keet.vadsStroom(true);
            helper.assertTrue(keet.bereik(level) == 96 && Spoken.buiten(level, s, keet) == 0,
                    "level 1 with vadskracht reaches 96");
            // Releases the same chunk range forced above.
            for (int cx = (start.getX() >> 4) - 1; cx <= (start.getX() + 3 >> 4) + 1; cx++)
                level.setChunkForced(cx, start.getZ() >> 4, false);
            // Cancels the ghost so the unfinished row does not linger.
            Spookbouw.annuleer(level, s);
            helper.succeed();
        });
    }
}
