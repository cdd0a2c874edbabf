/*
 * Game tests for Terugkeer, which picks where a player lands on entering the Vadsrijk: beside a
 * remembered portal, at a plain remembered spot, or at De Haven as a fallback. Terugkeer also
 * decides which spots are remembered at all. The tests build platforms in the Vadsrijk level, or
 * in the test level when that is missing. They set the remembered spot with Terugkeer.zet and read
 * ingang's result as a Doel with a position, a yaw and a reason string. The remembered spot and
 * the ZonePoort test switches outlive a test, so the tests that change them put them back
 * afterwards.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.Ondergrond;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De terugkeer (Terugkeer): terug bij het portaal, de fallback naar De Haven
 * bij een dichte zone of zonder vloer, en geen onthouden plek in dungeons.
 */
public class VadsrijkTerugkeerGameTests {
    private static final String BATCH = "vadsrijk_terugkeer";
    /**
     * Two platform centres 60 blocks apart on X, so the areas built around them, 6 blocks out with
     * chunks loaded 8 out, never overlap.
     */
    static final BlockPos PLAT = new BlockPos(200, 230, 200);
    static final BlockPos PLAT2 = new BlockPos(260, 230, 200);

    /** Een vlak platform: stenen vloer, lucht erboven, evt. een wakker
     *  portaal van twee blokken hoog in het midden. */
    private static void platform(ServerLevel l, BlockPos m, boolean portaal) {
        // Loads the chunks of the area plus a small margin before any block is set.
        for (int cx = (m.getX() - 8) >> 4; cx <= (m.getX() + 8) >> 4; cx++)
            for (int cz = (m.getZ() - 8) >> 4; cz <= (m.getZ() + 8) >> 4; cz++)
                l.getChunk(cx, cz);
        // Covers a 13×13 area, but only the inner 9×9 gets a stone floor. The outer ring gets air
        // at floor level, so there is no floor more than 4 blocks from the centre. Five layers
        // above the floor are cleared to air.
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++) {
                l.setBlock(m.offset(x, -1, z),
                        (Math.abs(x) <= 4 && Math.abs(z) <= 4)
                                ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18);
                for (int y = 0; y <= 4; y++) l.setBlock(m.offset(x, y, z), Blocks.AIR.defaultBlockState(), 18);
            }
        // An awake portal on the X axis, two blocks high, at m and the block above it.
        if (portaal) {
            BlockState st = WereldRegistry.PORTAAL.get().defaultBlockState()
                    .setValue(PortaalBlok.AXIS, Direction.Axis.X).setValue(PortaalBlok.WAKKER, true);
            l.setBlock(m, st, 18);
            l.setBlock(m.above(), st, 18);
        }
    }

    /** Het Vadsrijk, of anders de wereld van de test. */
    private static ServerLevel wereld(GameTestHelper helper) {
        // Falls back to the test level when Vadsrijk.level returns null.
        ServerLevel vr = Vadsrijk.level(helper.getLevel().getServer());
        return vr != null ? vr : helper.getLevel();
    }

    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /** Terug bij een onthouden portaalplek: naast het portaal, ervan afgekeerd, op de vloer. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void terugBijHetPortaal(GameTestHelper helper) {
        ServerLevel vr = wereld(helper);
        ServerPlayer p = speler(helper);
        // With no remembered spot, ingang returns null, which means the normal start.
        Terugkeer.zet(p, null);
        helper.assertTrue(Terugkeer.ingang(p, vr, BlockPos.ZERO) == null,
                "the first entry: the normal start (the jetty)");
        platform(vr, PLAT, true);
        Terugkeer.zet(p, PLAT);
        Terugkeer.Doel d = Terugkeer.ingang(p, vr, BlockPos.ZERO);
        helper.assertTrue(d != null && "terug".equals(d.waarom()),
                "the kept portal spot is used: " + d);
        BlockPos staat = BlockPos.containing(d.pos());
        helper.assertTrue(d.pos().distanceTo(Vec3.atBottomCenterOf(PLAT)) <= 5.0,
                "next to the portal: " + d.pos());
        helper.assertTrue(!Terugkeer.isPortaal(vr.getBlockState(staat))
                        && !Terugkeer.isPortaal(vr.getBlockState(staat.above())),
                "not in the portal");
        // dx and dz give the landing offset from the portal. The squared distance must be at least
        // 4: an offset of 2,0 gives 4 and passes, while 1,1 gives 2 and fails.
        double dx = staat.getX() - PLAT.getX(), dz = staat.getZ() - PLAT.getZ();
        helper.assertTrue(dx * dx + dz * dz >= 4.0, "at least 2 blocks from the portal (no instant re-trigger): " + staat);
        // Look direction from yaw in Minecraft's convention: yaw 0 faces +Z and yaw 90 faces -X. A
        // positive dot product with the offset means the player faces away from the portal. At dx
        // 2, dz 0, yaw -90 gives kijkX 1, which passes.
        double kijkX = -Math.sin(Math.toRadians(d.yaw())), kijkZ = Math.cos(Math.toRadians(d.yaw()));
        helper.assertTrue(kijkX * dx + kijkZ * dz > 0, "facing away from the portal (yaw " + d.yaw()
                + ", offset " + dx + "," + dz + ")");
        helper.assertTrue(vr.getBlockState(staat.below()).is(Blocks.STONE), "on the floor");
        // uitPortaal moves a position that lies in a portal out of it. Three blocks off the portal
        // there is no portal, so it returns null.
        Terugkeer.Doel uit = Terugkeer.uitPortaal(vr, Vec3.atBottomCenterOf(PLAT));
        helper.assertTrue(uit != null && !Terugkeer.isPortaal(vr.getBlockState(BlockPos.containing(uit.pos()))),
                "out of the portal on the way back too: " + uit);
        helper.assertTrue(Terugkeer.uitPortaal(vr, Vec3.atBottomCenterOf(PLAT.offset(3, 0, 3))) == null,
                "no portal there: the spot stays as it is");
        Terugkeer.zet(p, null);
        helper.succeed();
    }

    /** Een dichte zone-poort vangt op De Haven, en zonder vloer ook. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 300)
    public static void geslotenZoneEnGeenVloer(GameTestHelper helper) {
        ServerLevel vr = wereld(helper);
        ServerPlayer p = speler(helper);
        // Saves both switches so that finally can restore them, even after a failed assert.
        Integer oud = ZonePoortConfig.TEST;
        boolean streng = ZonePoort.TEST_STRENG;
        try {
            // Overrides for this test. Under these values, the assert below expects zone 2 to
            // count as closed.
            ZonePoortConfig.TEST = 1;
            ZonePoort.TEST_STRENG = true;
            // Een plek in zone 2.
            BlockPos kandijkom = new BlockPos(704, 91, -1060);
            helper.assertTrue(ZonePoort.zoneOp(kandijkom.getX(), kandijkom.getY(), kandijkom.getZ()) == 2,
                    "the spot is in zone 2");
            Terugkeer.zet(p, kandijkom);
            Terugkeer.Doel d = Terugkeer.ingang(p, vr, BlockPos.ZERO);
            helper.assertTrue(d != null && "zone_dicht".equals(d.waarom()),
                    "a closed zone: fallback (" + d + ")");
            Vec3 haven = Vec3.atBottomCenterOf(WereldPlekken.HAVEN_LANDING);
            // Only horizontal distance to the De Haven landing is compared, within 6 blocks; the
            // height is ignored.
            helper.assertTrue(Math.hypot(d.pos().x - haven.x, d.pos().z - haven.z) <= 6,
                    "to De Haven, zone 1's arrival: " + d.pos());

            // Zonder vloer naar De Haven; een goede plek zonder eigen portaal: gewoon daar.
            platform(vr, PLAT2, false);
            // Forty blocks above the platform there is no floor, so the reason must be ongeldig
            // and the landing De Haven.
            BlockPos lucht = PLAT2.offset(0, 40, 0);
            Terugkeer.zet(p, lucht);
            d = Terugkeer.ingang(p, vr, BlockPos.ZERO);
            helper.assertTrue(d != null && "ongeldig".equals(d.waarom())
                            && Math.hypot(d.pos().x - haven.x, d.pos().z - haven.z) <= 6,
                    "no floor: De Haven (" + d + ")");
            // The same platform at floor height has no portal, so the landing block must be
            // exactly the remembered spot.
            Terugkeer.zet(p, PLAT2);
            d = Terugkeer.ingang(p, vr, BlockPos.ZERO);
            helper.assertTrue(d != null && "terug".equals(d.waarom())
                            && BlockPos.containing(d.pos()).equals(PLAT2),
                    "a good spot without a portal: right there (" + d + ")");
        } finally {
            ZonePoortConfig.TEST = oud;
            ZonePoort.TEST_STRENG = streng;
            Terugkeer.zet(p, null);
        }
        helper.succeed();
    }

    /** In een dungeon wordt geen plek onthouden: wie eruit gaat, krijgt de
     *  buitenplek van de deur. Ook scènes, de proeftuin en plekken buiten de
     *  eilandzee worden niet onthouden. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void dungeonsWordenNietOnthouden(GameTestHelper helper) {
        // Counts the dungeons actually checked. The loop skips any dungeon with no main door, or
        // whose inside spot does not lie in the dungeon.
        int getest = 0;
        for (Dungeon dg : Dungeons.alle()) {
            DungeonDeurData.Deur deur = DungeonDeur.hoofd(dg.id());
            if (deur == null) continue;
            // Adding 0.5 on X and Z tests the centre of the block.
            if (!dg.bevat(deur.binnen().getX() + 0.5, deur.binnen().getY(), deur.binnen().getZ() + 0.5)) continue;
            // Vanuit een dungeon-plekje terug buiten: de deurplek, nooit de instantie.
            BlockPos b = deur.binnen();
            // The false argument is the non-scene case. The same call with true, further down,
            // must return null.
            BlockPos k = Terugkeer.uitgangVoor(b.getX() + 0.5, b.getY(), b.getZ() + 0.5, false);
            helper.assertTrue(deur.voor().equals(k),
                    dg.id() + ": leaving from inside keeps the door's outside spot, not the instance (" + k + ")");
            // En die deurplek ligt zelf niet in een dungeon.
            helper.assertTrue(Terugkeer.dungeonOp(deur.voor().getX() + 0.5, deur.voor().getY(),
                    deur.voor().getZ() + 0.5) == null, dg.id() + ": the door's outside spot is not in the dungeon");
            getest++;
        }
        // Guards against a loop that skipped every dungeon. The direct calls that follow expect
        // null during a scene, at the proeftuin camp and far outside the island sea. For a normal
        // spot, the doubles must come back as a block: 10.4,70,10.6 becomes 10,70,10.
        helper.assertTrue(getest > 0, "at least one dungeon checked");
        // Tijdens een scène niets onthouden...
        helper.assertTrue(Terugkeer.uitgangVoor(10.0, 70, 10.0, true) == null,
                "during a scene nothing is kept");
        // ...de proeftuin-spawn wordt nooit onthouden...
        helper.assertTrue(Terugkeer.uitgangVoor(Ondergrond.KAMP.getX(),
                Ondergrond.KAMP.getY(),
                Ondergrond.KAMP.getZ(), false) == null,
                "the proeftuin is never kept");
        // ...buiten de eilandzee ook niet...
        helper.assertTrue(Terugkeer.uitgangVoor(90000.0, 70, 90000.0, false) == null,
                "outside the island sea nothing is kept");
        // ...en een gewone plek in de buitenzee wel.
        helper.assertTrue(new BlockPos(10, 70, 10).equals(
                Terugkeer.uitgangVoor(10.4, 70, 10.6, false)), "a normal spot is kept as it is");
        helper.succeed();
    }
}
