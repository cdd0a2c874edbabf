/*
 * Game tests for the fixed temple. One checks which ground VasteTempel.keur accepts, and the other
 * places a temple, finds it with the compass, wakes its portal and undoes it. Both tests lay their
 * own flat grass-on-dirt ground with plaat at far-apart coordinates, then change single blocks and
 * call the code under test. Only one fixed temple can be registered per server, so the second test
 * clears any registration both before it starts and in finally.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Werver;
import nl.qualero.guhs.feature.wereld.Bescherming;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.GuhCompassItem;
import nl.qualero.guhs.item.SuperkompasItem;

/**
 * Keuren van een plek en de volledige cyclus van de vaste tempel: plaatsen,
 * kompas, portaal wekken en ongedaan maken.
 */
public class VadsrijkTempelGameTests {
    /**
     * Batch name shared by both tests in this class.
     */
    private static final String BATCH = "vadsrijk_tempel";

    /** Een vlak stuk grond: gras op aarde, rond het midden. */
    private static void plaat(ServerLevel l, BlockPos m, int h) {
        // Loads every chunk that touches the area plus a three-block margin, so the setBlock calls
        // below land in loaded chunks. The shift by 4 turns a block coordinate into a chunk
        // coordinate. With m.x 48016 and h 6, X runs from 48007 to 48025, which is chunks 3000 to
        // 3001.
        for (int cx = (m.getX() - h - 3) >> 4; cx <= (m.getX() + h + 3) >> 4; cx++)
            for (int cz = (m.getZ() - h - 3) >> 4; cz <= (m.getZ() + h + 3) >> 4; cz++)
                l.getChunk(cx, cz);
        // Fills a square reaching h+3 blocks each way and seven layers deep: grass at y-1 just
        // under m, and dirt from y-7 to y-2. Blocks at m's level and above are left alone. Flag 18
        // is 2 plus 16, which tells clients about the change and skips neighbour shape updates.
        for (int x = -h - 3; x <= h + 3; x++)
            for (int z = -h - 3; z <= h + 3; z++)
                for (int y = -7; y <= -1; y++)
                    l.setBlock(m.offset(x, y, z),
                            y == -1 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState(), 18);
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void plekzoekerKeurt(GameTestHelper helper) {
        ServerLevel l = helper.getLevel();
        BlockPos m = new BlockPos(48016, 101, 48016);
        int h = 6;
        plaat(l, m, h);

        // A short-grass plant on the surface is natural cover and must still pass. keur returns
        // null to accept and a message to refuse.
        l.setBlock(m.offset(2, 0, 2), Blocks.SHORT_GRASS.defaultBlockState(), 2);
        String r = VasteTempel.keur(l, m, h);
        helper.assertTrue(r == null, "natural flat grass must be fine: " + r);

        // Each refusal case places one block, checks for a key word in the message, and then
        // restores the block so the next case starts from accepted ground.
        l.setBlock(m.offset(3, 0, -2), Blocks.OAK_PLANKS.defaultBlockState(), 2);
        r = VasteTempel.keur(l, m, h);
        helper.assertTrue(r != null && r.contains("bouwsel"), "a plank must be refused: " + r);
        l.setBlock(m.offset(3, 0, -2), Blocks.AIR.defaultBlockState(), 2);

        l.setBlock(m.offset(-3, 0, 1), Blocks.CHEST.defaultBlockState(), 2);
        r = VasteTempel.keur(l, m, h);
        helper.assertTrue(r != null && r.contains("bouwsel"), "a chest must be refused: " + r);
        l.setBlock(m.offset(-3, 0, 1), Blocks.AIR.defaultBlockState(), 2);

        // Water replaces the grass at y-1, so that spot is restored with a grass block, not air.
        l.setBlock(m.offset(1, -1, 1), Blocks.WATER.defaultBlockState(), 2);
        r = VasteTempel.keur(l, m, h);
        helper.assertTrue(r != null && r.contains("water"), "water must be refused: " + r);
        l.setBlock(m.offset(1, -1, 1), Blocks.GRASS_BLOCK.defaultBlockState(), 2);

        // A 5×7×5 protection box around the middle, under a test-only name. The finally block
        // removes it even when the assert throws, so a failure does not leave the area protected.
        Bescherming.zetDoos(l, "vr_tempel_test", new BoundingBox(
                m.getX() - 2, m.getY() - 3, m.getZ() - 2, m.getX() + 2, m.getY() + 3, m.getZ() + 2));
        try {
            r = VasteTempel.keur(l, m, h);
            helper.assertTrue(r != null && r.contains("beschermd"), "a protected area must be refused: " + r);
        } finally {
            Bescherming.wisDozen(l, "vr_tempel_test");
        }
        // Accepted again once the box is gone, which shows that the refusal came from protection
        // alone.
        helper.assertTrue(VasteTempel.keur(l, m, h) == null, "fine again");

        // Stone column from m's level up eight blocks at offset -4,-4, inside the h 6 radius. It
        // is the last case, so it is not removed.
        for (int y = 0; y < 8; y++) l.setBlock(m.offset(-4, y, -4), Blocks.STONE.defaultBlockState(), 2);
        r = VasteTempel.keur(l, m, h);
        helper.assertTrue(r != null && r.contains("vlak"), "a 8 high pillar is not flat: " + r);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void plaatsKompasPortaalOngedaan(GameTestHelper helper) {
        ServerLevel l = helper.getLevel();
        // A temple left over from an earlier run would make placement fail, as the
        // second-placement check below shows, so it is undone first.
        if (VasteTempel.get(l.getServer()).geregistreerd()) VasteTempel.ongedaan(l.getServer());
        BlockPos m = new BlockPos(52016, 101, 52016);
        // Radius 33 gives room for the temple, and the later ground check at offset 20,-3,-20 lies
        // inside this area.
        plaat(l, m, 33);

        String f = VasteTempel.plaats(l, m, 90, false);
        helper.assertTrue(f == null, "placing failed: " + f);
        VasteTempel v = VasteTempel.get(l.getServer());
        try {
            helper.assertTrue(v.geregistreerd() && m.equals(v.midden()), "registered");
            BlockPos poort = v.portaal();
            helper.assertTrue(poort != null && l.getBlockState(poort).getBlock() instanceof PortaalBlok,
                    "a portal at " + poort);
            // Keeps the sleeping state to pass to Portalen.aanraking further down.
            BlockState slaapt = l.getBlockState(poort);
            helper.assertTrue(!slaapt.getValue(PortaalBlok.WAKKER), "the portal sleeps, like in a worldgen temple");

            // While the first temple is registered, a second one 200 blocks east must be refused
            // with this message.
            String twee = VasteTempel.plaats(l, m.offset(200, 0, 0), 0, false);
            helper.assertTrue(twee != null && twee.contains("al een vaste tempel"), "second place: " + twee);

            helper.assertTrue(SuperkompasItem.allowed("vr_w_portaaltempel"),
                    "the Superkompas has Het Vadsrijk");
            // Searches from a start point 300 blocks west and 120 south of the temple. It must
            // return the portal position, not the temple middle.
            BlockPos k = GuhCompassItem.findCenter(l,
                    ResourceKey.create(Registries.STRUCTURE,
                            Guhs.id("vr_w_portaaltempel")), m.offset(-300, 0, 120));
            helper.assertTrue(poort.equals(k), "the compass points at the fixed temple: " + k);

            ServerPlayer p = GuhMockPlayer.of(helper);
            SpelerData d = Spelers.data(p);
            // Clears the three flags the checks below depend on, so earlier data on this player
            // cannot change the outcome.
            d.gezien.remove("vr_npc_werver_gesproken");
            d.gezien.remove("vr_w_portaal_ontwaakt");
            d.gezien.remove("vr_w_binnen_geweest");
            helper.assertTrue(VasteTempel.in(l, poort), "the portal is in the fixed temple");
            // Even with the awake argument set, the portal refuses until the talk flag exists.
            helper.assertFalse(Werver.magDoor(p, l, poort, true),
                    "even awake, the temple's portal wants the talk first");
            // With the talk flag set, touching the sleeping portal wakes it and records the
            // wake-up on this player.
            d.gezien.add("vr_npc_werver_gesproken");
            Portalen.aanraking(p, poort, slaapt);
            helper.assertTrue(l.getBlockState(poort).getValue(PortaalBlok.WAKKER), "the portal woke up");
            helper.assertTrue(d.gezien.contains("vr_w_portaal_ontwaakt"), "woken by this player");
            d.gezien.remove("vr_npc_werver_gesproken");
            d.gezien.remove("vr_w_portaal_ontwaakt");

            // A null result means the undo succeeded. The asserts then require that the
            // registration is gone, wijs finds nothing, the portal is air and the ground plaat
            // laid is back.
            String o = VasteTempel.ongedaan(l.getServer());
            helper.assertTrue(o == null, "undo: " + o);
            helper.assertTrue(!VasteTempel.get(l.getServer()).geregistreerd()
                    && VasteTempel.wijs(l) == null, "forgotten");
            helper.assertTrue(l.getBlockState(poort).isAir(), "the portal is gone");
            // De oude grond is terug: gras onder het midden, aarde dieper.
            helper.assertTrue(l.getBlockState(m.below()).is(Blocks.GRASS_BLOCK)
                            && l.getBlockState(m.offset(20, -3, -20)).is(Blocks.DIRT),
                    "the old ground is back");
        } finally {
            // Undoes a temple left behind by a failed assert, so the next run can place one again.
            if (VasteTempel.get(l.getServer()).geregistreerd()) VasteTempel.ongedaan(l.getServer());
        }
        helper.succeed();
    }
}
