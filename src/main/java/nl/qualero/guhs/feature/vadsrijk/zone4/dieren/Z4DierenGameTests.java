package nl.qualero.guhs.feature.vadsrijk.zone4.dieren;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor de zone-4-dieren: de ouwe dobber (route en zitjes) en de vliegers.
 */
public class Z4DierenGameTests {

    private static final String BATCH = "vadsrijk_z4dieren";

    @GuhTest(template = "empty", batch = BATCH)
    public static void dobberRoute(GameTestHelper helper) {
        DobberRoute r = DobberRoute.get();

        // de generator-check vond geen botsingen
        helper.assertTrue(Z4DierenPlekken.CHECK_FOUTEN == 0,
                "the generator found collisions: " + Z4DierenPlekken.CHECK_FOUTEN);

        // de lengte ligt binnen 3% van het ontwerp
        helper.assertTrue(Math.abs(r.lengte() - Z4DierenPlekken.LENGTE) < 0.03 * Z4DierenPlekken.LENGTE,
                "length " + r.lengte() + " vs " + Z4DierenPlekken.LENGTE);
        helper.assertTrue(r.lengte() > 150 && r.lengte() < 600, "length " + r.lengte());

        // de pauze bij de halte: 0 t/m 599 staat ie er, 601+ niet meer
        helper.assertTrue(r.wacht(0) && r.wacht(599) && !r.wacht(601), "pause");
        // de halte ligt op het halte-punt van de route
        double[] h = Z4DierenPlekken.DOBBER_ROUTE[Z4DierenPlekken.DOBBER_HALTE];
        // Route points are x,z pairs and are compared here with y 0, so halte() must also carry a
        // y close to 0 to pass.
        helper.assertTrue(r.halte().distanceTo(new Vec3(h[0], 0, h[1])) < 0.5, "halte point " + r.halte());

        // de dobber blijft een hele ronde lang in zone 4, op het water en uit de buurt van het eiland
        BlockPos eiland = Z4WereldPlekken.SCHILDPAD;
        Vec3 vorige = OuweDobber.plek(0);
        double maxStap = 0, minEiland = 1e9;
        // Running five ticks past one cycle takes the loop across the wrap from the lap's end back
        // to its start. A jump at that seam would show up in maxStap.
        for (int t = 1; t <= r.cyclus() + 5; t++) {
            Vec3 p = OuweDobber.plek(t);
            // This is the horizontal distance between consecutive ticks only; the height is
            // checked separately below.
            maxStap = Math.max(maxStap, Math.hypot(p.x - vorige.x, p.z - vorige.z));
            minEiland = Math.min(minEiland, Math.hypot(p.x - eiland.getX(), p.z - eiland.getZ()));
            helper.assertTrue(Z4WereldPlekken.inZone4(p.x, p.z), "outside zone 4 at t=" + t);
            // de dobber drijft op het water, nooit erin en nooit erboven
            helper.assertTrue(p.y > 62.0 && p.y < 63.5, "not at the water at t=" + t + ": " + p.y);
            vorige = p;
        }
        // traag, en het eiland ontweken
        helper.assertTrue(maxStap <= 0.11500099999999999, "too fast: " + maxStap);
        helper.assertTrue(minEiland > 28.0, "too close to the static island: " + minEiland);
        // aan het eind van de ronde is de dobber terug bij de halte
        helper.assertTrue(r.afstand(r.cyclus() - 1) > r.lengte() - 0.5, "the lap does not end at the halte");
        // de halte ligt bij 't dok
        Vec3 dok = new Vec3(2258.5, 0, -430.5);
        helper.assertTrue(r.halte().distanceTo(dok) < 9, "jetty too far from the halte: " + r.halte().distanceTo(dok));

        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void dobberZitjes(GameTestHelper helper) {
        // acht zitplaatsen
        helper.assertTrue(OuweDobber.ZITPLAATSEN == 8 && OuweDobber.magErbij(7) && !OuweDobber.magErbij(8), "8 seats");

        // de zitjes liggen boven op 't schild, binnen de rand
        for (int i = 0; i < OuweDobber.ZITPLAATSEN; i++) {
            // The yaws include a negative one and one that is not a multiple of 90, so seats must
            // stay on the shell under any rotation.
            for (float yaw : new float[]{0, 90, 217, -45}) {
                Vec3 z = OuweDobber.zitje(i, yaw);
                helper.assertTrue(z.y >= 2.9, "seat " + i + " too low");
                // Seat positions are offsets from the turtle, so their x,z distance from the
                // origin is the reach from its centre.
                helper.assertTrue(Math.hypot(z.x, z.z) < 5.5, "seat " + i + " off the shell");
            }
        }

        // een vastgezette dobber in de testwereld
        OuweDobber dier = Z4DierenRegistry.OUWE_DOBBER.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(dier != null, "no turtle");
        dier.setVast(true);
        Vec3 hier = helper.absoluteVec(new Vec3(1.5, 1, 1.5));
        dier.setPos(hier.x, hier.y, hier.z);
        helper.getLevel().addFreshEntity(dier);
        helper.assertTrue(!dier.shouldBeSaved(), "never saved in a chunk");
        helper.assertTrue(dier.getType().canSerialize(), "must be serializable (vanilla only lets you ride those)");

        // afstap op zee: een eind naast de dobber, aan de oppervlakte
        Vec3 af = dier.afstapPlek(null);
        helper.assertTrue(af.y < 64 && Math.hypot(af.x - dier.getX(), af.z - dier.getZ()) > 6, "off at sea: " + af);
        helper.assertTrue(af.y > 62.0, "off at sea: at the surface, " + af.y);
        // afstap bij de halte: op 't dok
        Vec3 halte = DobberRoute.get().halte();
        // Height 62.5 matches the water band the route keeps (above 62.0, below 63.5).
        dier.setPos(halte.x, 62.5, halte.z);
        af = dier.afstapPlek(null);
        // This must match DOK_Y exactly, with x at DOK_X + 0.5.
        helper.assertTrue(af.y == 64 && Math.abs(af.x - 2258.5) < 0.01, "off at the halte: " + af);

        dier.discard();
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void vliegers(GameTestHelper helper) {
        helper.assertTrue(Z4DierenPlekken.VLIEGERS.size() >= 15, "kites: " + Z4DierenPlekken.VLIEGERS.size());
        for (Z4DierenPlekken.Vlieger v : Z4DierenPlekken.VLIEGERS) {
            helper.assertTrue(v.y() > v.ay() + 4, "kite not above its anchor: " + v);
            helper.assertTrue(Z4WereldPlekken.inZone4(v.x(), v.z()) && Z4WereldPlekken.inZone4(v.ax(), v.az()),
                    "kite outside zone 4: " + v);
            helper.assertTrue(v.grootte() > 1 && v.grootte() < 8, "kite size " + v.grootte());
        }

        // de vlieger houdt zijn data, 't anker is het beginpunt, en hij is alleen decoratie
        GuhVlieger k = Z4DierenRegistry.VLIEGER.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(k != null, "no kite");
        Z4DierenPlekken.Vlieger v0 = Z4DierenPlekken.VLIEGERS.getFirst();
        Vec3 o = helper.absoluteVec(new Vec3(1.5, 2, 1.5));
        // The kite sits at anchor + (3, 10, 2), which satisfies the rule that a kite flies more
        // than 4 above its anchor.
        k.zet(new Z4DierenPlekken.Vlieger(o.x, o.y, o.z, o.x + 3, o.y + 10, o.z + 2, v0.grootte(), v0.kleur(), v0.kleur2()));
        helper.getLevel().addFreshEntity(k);
        helper.assertTrue(k.kleur() == v0.kleur() && k.kleur2() == v0.kleur2() && k.grootte() == v0.grootte(), "data");
        helper.assertTrue(k.anker().distanceTo(o) < 0.01, "anchor " + k.anker());
        helper.assertTrue(!k.isPickable() && !k.shouldBeSaved() && !k.getType().canSerialize(), "a kite is decoration only");
        // de culling-box bevat beide eindpunten van 't touw
        helper.assertTrue(k.getBoundingBoxForCulling().contains(o) && k.getBoundingBoxForCulling().contains(k.position()),
                "culling box");

        k.discard();
        helper.succeed();
    }
}
