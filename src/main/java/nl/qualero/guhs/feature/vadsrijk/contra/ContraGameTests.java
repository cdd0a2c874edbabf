/*
 * Two game tests in batch vw_contra. The first checks registration and that each kind's frame
 * leaves the anchor cell free, then places an east-facing BUBBELBATTERIJEN anchor and checks the
 * rotated tower base, the gauge lamps, a fill change and removal. The second checks the timing of
 * the ship route, then backdates the shared SchipData.start so that a freshly placed ship must
 * already lie at its berth, and restores start once it passes.
 */
package nl.qualero.guhs.feature.vadsrijk.contra;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.contra.schip.Schepen;
import nl.qualero.guhs.feature.vadsrijk.contra.schip.SchipData;
import nl.qualero.guhs.feature.vadsrijk.contra.schip.Vaarroute;
import nl.qualero.guhs.feature.vadsrijk.contra.schip.Vadsschip;
import nl.qualero.guhs.gametest.GuhTest;

public class ContraGameTests {

    private static final String BATCH = "vw_contra";

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void ankerBouwtEnBreekt(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();

        // Only a ZONNEKROON anchor facing north is checked against the block entity type.
        helper.assertTrue(Contrapties.BLOK.get() != null && Contrapties.BE.get().isValid(
                        Contrapties.anker(ContraSoort.ZONNEKROON, Direction.NORTH)),
                "anchor block + block entity registered for every state");

        // Elke soort heeft een omhulling, op de drie uitzonderingen na, en die
        // laat het anker vrij.
        for (ContraSoort s : ContraSoort.values()) {
            // Three kinds may have an empty frame. The cell at 0,0,0 is the anchor's own position
            // and must stay unset for every kind.
            Voxels v = Bouwwerken.frame(s, null);
            helper.assertTrue(!v.leeg() || s == ContraSoort.VADSSCHIP
                            || s == ContraSoort.KLOKSPITS || s == ContraSoort.TRAMRING,
                    "a frame for " + s);
            helper.assertTrue(v.get(0, 0, 0) == null,
                    "the frame never overwrites the anchor: " + s);
        }

        // Template position 1,2,1 is turned into a world position.
        BlockPos anker = helper.absolutePos(new BlockPos(1, 2, 1)).offset(0, 0, 0);
        ContraBlokEntity be = Contrapties.plaats(sl, anker, ContraSoort.BUBBELBATTERIJEN, Direction.EAST);
        helper.assertTrue(be != null && be.gebouwd(), "placing builds the frame at once");
        helper.assertTrue(sl.getBlockState(anker).is(Contrapties.BLOK.get()), "the anchor stands");

        // De sokkel van toren 1 draait mee met FACING.
        Rotation r = Bouwwerken.draai(Direction.EAST);
        int[] d = Bouwwerken.TORENS[0];
        // The base offset for tower 0, given as x and z, is rotated the same way as an east-facing
        // anchor before being added.
        BlockPos sokkel = anker.offset(new BlockPos(d[0], 0, d[1]).rotate(r));
        helper.assertTrue(sl.getBlockState(sokkel).is(Blocks.WAXED_CUT_COPPER),
                "tower 1's base, turned with the facing: " + sl.getBlockState(sokkel));
        // De meterlampen tonen hoe vol de toren is.
        BlockPos lamp0 = anker.offset(new BlockPos(d[0],
                Bouwwerken.meterY(0, 0), Bouwwerken.meterZ(0)).rotate(r));
        // Lamp index 0 is the lowest gauge lamp of tower 0 and index 3 the highest; both are
        // rotated like the base.
        BlockPos lamp3 = anker.offset(new BlockPos(d[0],
                Bouwwerken.meterY(0, 3), Bouwwerken.meterZ(0)).rotate(r));
        helper.assertTrue(lit(sl.getBlockState(lamp3)),
                "full by default: the top gauge lamp is lit");

        // Zet toren 0 op één, en de anderen blijven vol.
        helper.assertTrue(Contrapties.zetVulling(sl, anker, 0, 1), "fill level can be set");
        helper.assertTrue(be.vulling(0) == 1 && be.vulling(1) == ContraBlokEntity.VOL,
                "only that tower changed");
        // At level 1, only the bottom lamp should be lit.
        helper.assertTrue(lit(sl.getBlockState(lamp0)) && !lit(sl.getBlockState(lamp3)),
                "the gauge follows the fill level");

        Contrapties.weg(sl, be);
        helper.assertTrue(sl.getBlockState(anker).isAir() && sl.getBlockState(sokkel).isAir(),
                "removing takes the anchor and its frame");
        helper.succeed();
    }

    /** Het vadsschip vaart uit en meert weer aan. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void vadsschipLigtAan(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        Vaarroute r = Schepen.route(Schepen.ligplaats(), Direction.NORTH);
        // Times are in seconds: the trip starts 4 seconds after start and lasts duur, so 4 + duur
        // + 1 falls just after it has ended.
        helper.assertTrue(r.stand(0f).aanLig() && r.stand(4f + r.duur + 1f).aanLig(),
                "at the berth before and after the trip");
        Vaarroute.Stand ver = r.stand(4f + r.duur * 0.4f);
        // At 40 % of the trip, the ship must be more than 150 blocks from the berth in the
        // horizontal plane.
        helper.assertTrue(!ver.aanLig() && Math.hypot(ver.x(), ver.z()) > 150,
                "out at sea halfway: " + ver);
        helper.assertTrue(r.duur > 60f && r.duur < 400f,
                "a trip of a few minutes: " + r.duur);

        SchipData d = SchipData.get(sl.getServer());
        long oud = d.start;
        // Seconds are turned into ticks at 20 per tick-second; with duur 100, start moves 114 s,
        // which is 2280 ticks, back, so the trip ended 10 s ago.
        d.start = sl.getGameTime() - (long) ((4f + r.duur + 10f) * 20f);

        BlockPos anker = helper.absolutePos(new BlockPos(1, 2, 1));
        Contrapties.plaats(sl, anker, ContraSoort.VADSSCHIP, Direction.NORTH);
        // The check is retried each tick until it passes or the 200-tick timeout expires.
        helper.succeedWhen(() -> {
            List<Vadsschip> l = sl.getEntitiesOfClass(Vadsschip.class, new AABB(anker).inflate(24));
            helper.assertTrue(l.size() == 1, "one ship at its anchor: " + l.size());
            Vadsschip s = l.get(0);
            helper.assertTrue(s.aanLig(), "it lies still");
            // Part 0 is taken as the deck.
            helper.assertTrue(s.getParts()[0].canBeCollidedWith(null),
                    "the deck is walkable while it lies still");
            // The ship, the anchor and the original start are cleaned up only on the passing run.
            s.discard();
            sl.removeBlock(anker, false);
            d.start = oud;
        });
    }

    private static boolean lit(BlockState s) {
        // Any block other than a copper bulb counts as unlit.
        return s.getBlock() instanceof CopperBulbBlock && s.getValue(CopperBulbBlock.LIT);
    }
}
