/*
 * Checks that campfire travel in zones 4, 5 and 6 is never treated as a fall off the whale, while
 * a real fall is still caught. vuren() gathers every campfire with its zone. aankomsten() spreads
 * 72 arrival cells around each fire. The tests feed these cells to Z5WereldRegistry's static rules
 * (vangen, zelfdeVal). They also drive the live net (vangnet) with a mock player, moving a logical
 * tick counter by hand so the time-based checks see known gaps.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wereld;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.droom.Z5Droom;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5Bouw;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kampvuren en het Wolkvangnet: aankomen bij een vuur en reizen tussen vuren
 * tellen niet als een val van de walvis; een echte val wordt wel gevangen.
 */
public class Z5KampvuurVangnetGameTests {

    private static final String BATCH = "vadsrijk_z5kampvuur_vangnet";
    private static final Logger LOG = LoggerFactory.getLogger("guhs");

    /** Een kampvuur van zone 4, 5 of 6. */
    private record Vuur(int zone, String naam, BlockPos plek) {}

    /**
     * Zone 4 fires come straight from their name-to-position map. Zones 5 and 6 follow their
     * KAMPVUREN lists instead, so the order and the set of positions come from those lists. Names
     * are looked up by reversing each KAMPVUUR map. If two names share a position, the later one
     * wins the put. A position without a name gets "z5" or "z6".
     */
    private static List<Vuur> vuren() {
        List<Vuur> l = new ArrayList<>();
        Z4VerhaalPlekken.KAMPVUUR.forEach((naam, plek) -> l.add(new Vuur(4, naam, plek)));
        Map<BlockPos, String> z5 = new LinkedHashMap<>();
        Z5VerhaalPlekken.KAMPVUUR.forEach((naam, plek) -> z5.put(plek, naam));
        for (BlockPos k : Z5VerhaalPlekken.KAMPVUREN) l.add(new Vuur(5, z5.getOrDefault(k, "z5"), k));
        Map<BlockPos, String> z6 = new LinkedHashMap<>();
        Z6VerhaalPlekken.KAMPVUUR.forEach((naam, plek) -> z6.put(plek, naam));
        for (BlockPos k : Z6VerhaalPlekken.KAMPVUREN) l.add(new Vuur(6, z6.getOrDefault(k, "z6"), k));
        return l;
    }

    /** De cellen rond een kampvuur waar een reiziger aankomt. */
    private static List<Vec3> aankomsten(BlockPos vuur) {
        List<Vec3> l = new ArrayList<>();
        // Three layers (dy -1..1) of a 5×5 square, skipping the fire's own column: 3 × (25 − 1) =
        // 72 cells, each centred on its block with +.5.
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    l.add(new Vec3(vuur.getX() + dx + .5, vuur.getY() + dy, vuur.getZ() + dz + .5));
                }
        return l;
    }

    /** Ligt deze cel in het vak van het Wolkvangnet? */
    private static boolean inNetvak(Vec3 p) {
        // The last-on-whale time is one tick before "now", so the time check cannot be what fails.
        // The answer is meant to follow from where the cell lies.
        long nu = 1_000L;
        return Z5WereldRegistry.vangen(p.x, p.y, p.z, -0.5, nu, nu - 1);
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void aankomstBuitenDeNetten(GameTestHelper helper) {
        List<Vuur> vuren = vuren();
        // These minimums also make the trip count in reisWordtNietGevangen reach 60: 4 × (8 + 7).
        helper.assertTrue(vuren.stream().filter(v -> v.zone() == 4).count() >= 8, "zone 4 has its campfires");
        helper.assertTrue(vuren.stream().filter(v -> v.zone() == 5).count() >= 4, "zone 5 has its campfires");
        helper.assertTrue(vuren.stream().filter(v -> v.zone() == 6).count() >= 7, "zone 6 has its campfires");

        List<String> inVak = new ArrayList<>();
        for (Vuur v : vuren) {
            BlockPos p = v.plek();
            boolean vak = false;
            // 1) Elke aankomst ligt in de zone van het vuur.
            for (Vec3 a : aankomsten(p)) {
                // Both zone lookups, ZonePoort.zoneOp and VadsrijkZones.zoneVan, must agree with
                // the fire's zone.
                helper.assertTrue(ZonePoort.zoneOp(a.x, a.y, a.z) == v.zone(),
                        v.naam() + " " + p + ": arrival " + a + " is zone "
                                + ZonePoort.zoneOp(a.x, a.y, a.z) + ", not " + v.zone());
                VadsrijkZones.Zone z = VadsrijkZones.zoneVan(a.x, a.y, a.z);
                helper.assertTrue(z != null && z.id.equals("z" + v.zone()),
                        v.naam() + ": zoneVan = " + z);

                // Niet in het vinnet.
                helper.assertTrue(!Z5WezensPlekken.inZone(a.x, a.y + 60, a.z)
                                || Z5Bouw.vangplek(a.x, a.y, a.z) == null,
                        v.naam() + ": arrival " + a + " is inside the fin net");

                // Niet in het net van de droomwolk.
                double dx = a.x - (Z5Droom.PLEK.getX() + 0.5), dz = a.z - (Z5Droom.PLEK.getZ() + 0.5);
                // Outside the dream cloud's net means any one of these holds: more than 40 blocks
                // away horizontally (40² = 1600), higher than 6 blocks below its spot, or more
                // than 120 blocks below it.
                helper.assertTrue(dx * dx + dz * dz > 1600.0
                                || a.y > Z5Droom.PLEK.getY() - 6 || a.y < Z5Droom.PLEK.getY() - 120,
                        v.naam() + ": arrival " + a + " is inside the dream cloud's net");

                // Unlike the asserts above, this is not a failure. It only records the fires whose
                // cells touch the net's box; one of them must be the Vuurtoreneiland fire.
                vak |= inNetvak(a);
            }
            if (vak) inVak.add(v.naam());
            LOG.info("Z5KampvuurVangnet: zone {} campfire {} at {} {} {}{}",
                    v.zone(), v.naam(), p.getX(), p.getY(), p.getZ(),
                    vak ? "  <- inside the Wolkvangnet's box (below the whale)" : "");
        }

        // Het vuur van het Vuurtoreneiland ligt binnen het vak van het net.
        helper.assertTrue(inVak.contains("z4_vuurtoreneiland"),
                "the Vuurtoreneiland campfire lies inside the net's box: " + inVak);
        LOG.info("Z5KampvuurVangnet: campfires inside the Wolkvangnet's box: {}", inVak);

        // 2) Van het ene vuur naar het andere is nooit een val van de walvis.
        int paren = 0;
        // Every ordered pair is checked in both directions, each with 72 × 72 = 5184 from/to cell
        // combinations. The "false, false" flags mean neither grounded nor in water, the same
        // settings as a plain fall tick below.
        for (Vuur a : vuren) for (Vuur b : vuren) {
            if (a == b) continue;
            paren++;
            for (Vec3 van : aankomsten(a.plek())) for (Vec3 naar : aankomsten(b.plek())) {
                helper.assertTrue(!Z5WereldRegistry.zelfdeVal(van, naar, false, false),
                        a.naam() + " -> " + b.naam() + ": " + van + " -> " + naar
                                + " still counts as a fall off the whale");
            }
        }
        LOG.info("Z5KampvuurVangnet: {} campfire pairs checked", paren);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void zelfdeValRegel(GameTestHelper helper) {
        Vec3 rand = new Vec3(2868.5, 204, -470.5);

        // Dezelfde val.
        helper.assertTrue(Z5WereldRegistry.zelfdeVal(null, rand, false, false),
                "the first tick: nothing known, still counts");
        // The third argument is set in the standing and walking cases and the fourth in the
        // swimming case. A null "from" (nothing known yet) still counts as the same fall.
        helper.assertTrue(Z5WereldRegistry.zelfdeVal(rand, rand.add(0.3, -3.9, 0.2), false, false),
                "falling at full speed: the same fall");
        helper.assertTrue(Z5WereldRegistry.zelfdeVal(rand, rand.add(2.0, -20.0, 2.0), false, false),
                "a laggy tick of falling: the same fall");
        helper.assertTrue(Z5WereldRegistry.zelfdeVal(rand, rand.add(0.2, 0, 0), true, false),
                "walking on the whale: nothing ends");
        helper.assertTrue(Z5WereldRegistry.zelfdeVal(
                new Vec3(2700, 140, -500), new Vec3(2700.2, 140, -500), true, false),
                "standing on a ledge under the deck but above the net: still counts");

        // Geen val meer: teleport, onder het net, of water.
        helper.assertTrue(!Z5WereldRegistry.zelfdeVal(rand, rand.add(20, 0, 0), false, false),
                "20 blocks sideways in a tick: a teleport");
        // A jump of 120 blocks upward in one tick is read as a teleport, which ends the fall.
        helper.assertTrue(!Z5WereldRegistry.zelfdeVal(
                new Vec3(2700, 100, -500), new Vec3(2700, 220, -500), false, false),
                "straight up: a teleport");
        // Standing at y 82–83 on a zone 4 island counts as below the net, so even with the ground
        // flag it is no longer the whale fall.
        helper.assertTrue(!Z5WereldRegistry.zelfdeVal(
                new Vec3(2404, 83, -486), new Vec3(2404.2, 82, -486), true, false),
                "standing below the net (an island of zone 4): not falling off the whale");
        helper.assertTrue(!Z5WereldRegistry.zelfdeVal(
                new Vec3(2500, 64, -500), new Vec3(2500.1, 63.5, -500), false, true),
                "swimming in the sea below the whale: not falling off the whale");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void reisWordtNietGevangen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The mock player is in survival mode for the whole test.
        p.setGameMode(GameType.SURVIVAL);
        Vec3 thuis = p.position();
        List<Vuur> vuren = vuren();

        long t = 10_000L;
        int reizen = 0;
        try {
            for (Vuur van : vuren) {
                // Trips only start at zone 5 fires and only end at zone 4 or 6 fires.
                if (van.zone() != 5) continue;

                Vec3 start = Vec3.atBottomCenterOf(van.plek().south(2));
                for (Vuur naar : vuren) {
                    if (naar.zone() == 5) continue;
                    // Forgetting the player first makes every trip start from an empty net state.
                    // Two vangnet calls 10 ticks apart, standing on the whale, must then leave a
                    // known safe spot.
                    Z5WereldRegistry.vergeet(p.getUUID());
                    p.snapTo(start.x, start.y, start.z);
                    p.setDeltaMovement(Vec3.ZERO);
                    p.setOnGround(true);
                    t += 10;
                    Z5WereldRegistry.vangnet(sl, p, t); // op de walvis: veilige plek
                    t += 10;
                    Z5WereldRegistry.vangnet(sl, p, t);
                    helper.assertTrue(Z5WereldRegistry.laatstVeilig(p.getUUID()) != null,
                            van.naam() + ": the net knows the safe spot on the whale");

                    Vec3 aankomst = Vec3.atBottomCenterOf(naar.plek().east(2));
                    // Aankomst op de grond en in de lucht.
                    for (boolean grond : new boolean[]{true, false}) {
                        // The grounded pass ends with the safe spot forgotten, as asserted at its
                        // end. So the airborne pass must record one again before arriving in the
                        // air.
                        if (!grond) {
                            Z5WereldRegistry.vergeet(p.getUUID());
                            p.snapTo(start.x, start.y, start.z);
                            p.setOnGround(true);
                            t += 10; Z5WereldRegistry.vangnet(sl, p, t);
                            t += 10; Z5WereldRegistry.vangnet(sl, p, t);
                        }
                        p.snapTo(aankomst.x, aankomst.y, aankomst.z);
                        p.setOnGround(grond);
                        Vec3 nu = aankomst;
                        // Twenty ticks of falling 0.5 per tick while drifting 0.2 east. After each
                        // vangnet call the player must still be where it was put, within 0.01, so
                        // the net never pulled the traveller back.
                        for (int i = 0; i < 20; i++) {
                            p.setDeltaMovement(0, -0.5, 0);
                            t += 1;
                            Z5WereldRegistry.vangnet(sl, p, t);
                            helper.assertTrue(p.position().distanceTo(nu) < 0.01,
                                    van.naam() + " -> " + naar.naam() + " (" + naar.plek() + "): the net moved the traveller to "
                                            + p.position());
                            nu = nu.add(0.2, -0.5, 0);
                            p.snapTo(nu.x, nu.y, nu.z);
                            p.setOnGround(false);
                        }
                        helper.assertTrue(Z5WereldRegistry.laatstVeilig(p.getUUID()) == null,
                                van.naam() + " -> " + naar.naam()
                                        + ": the safe spot on the whale is forgotten after the trip");
                    }
                    reizen++;
                }
            }
            LOG.info("Z5KampvuurVangnet: {} trips zone 5 -> zone 4/6 with the real net, none caught", reizen);
            // With the minimum counts from aankomstBuitenDeNetten, 4 zone 5 fires × 15 zone 4/6
            // fires gives 60 trips.
            helper.assertTrue(reizen >= 60, "all trips tried: " + reizen);

            // Tegenproef: een echte val van de walvis wordt wel gevangen en
            // op de walvis teruggezet.
            BlockPos park = Z5VerhaalPlekken.KAMPVUUR.get("z5_staartpark");
            Vec3 start = Vec3.atBottomCenterOf(park.south(2));
            Z5WereldRegistry.vergeet(p.getUUID());
            p.snapTo(start.x, start.y, start.z);
            p.setDeltaMovement(Vec3.ZERO);
            p.setOnGround(true);
            // Rounds t up to the next multiple of 10, adding a full 10 if it already is one. For
            // example, 10345 becomes 10350 and 10340 becomes 10350.
            t += 10 - t % 10;
            Z5WereldRegistry.vangnet(sl, p, t);
            BlockPos veilig = Z5WereldRegistry.laatstVeilig(p.getUUID());
            helper.assertTrue(veilig != null, "the control: the safe spot is known");

            Vec3 nu = start;
            boolean gevangen = false;
            // Falls 3 blocks per tick for at most 60 ticks. A catch shows up as the player ending
            // more than 1 block from where it was put. Reaching y 124 or lower without a catch
            // fails the test.
            for (int i = 0; i < 60 && !gevangen; i++) {
                nu = nu.add(0.1, -3.0, 0.1);
                p.snapTo(nu.x, nu.y, nu.z);
                p.setOnGround(false);
                p.setDeltaMovement(0, -3.0, 0);
                t += 1;
                Z5WereldRegistry.vangnet(sl, p, t);
                gevangen = p.position().distanceTo(nu) > 1.0;
                helper.assertTrue(gevangen || nu.y > 124,
                        "a real fall is caught at the net's height, not at y " + nu.y);
            }
            helper.assertTrue(gevangen, "a real fall off the whale is still caught");
            // After the catch the player must stand within 1 block of the bottom centre of the
            // whale block nearest the recorded safe spot.
            BlockPos terug = Z5WereldRegistry.dichtstbijzijnde(veilig);
            helper.assertTrue(p.position().distanceTo(Vec3.atBottomCenterOf(terug)) < 1.0,
                    "set back on the whale at " + terug + ": " + p.position());
        } finally {
            // Runs even when an assert throws, so the net forgets the player and the mock player
            // returns to its start position with no motion.
            Z5WereldRegistry.vergeet(p.getUUID());
            p.snapTo(thuis.x, thuis.y, thuis.z);
            p.setDeltaMovement(Vec3.ZERO);
        }
        helper.succeed();
    }
}
