package nl.qualero.guhs.feature.vadsrijk.tapijt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.RijdierExtraRegistry;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De tests van het rijtapijt: de drie lagen (de nette rekenresultaten,
 * de server-checks en het echte zweven).
 */
public class VadsrijkTapijtGameTests {

    /**
     * Several tests spell this batch name out as a literal; renaming it here alone splits them
     * into two batches.
     */
    private static final String BATCH = "vadsrijk_tapijt";

    /** De standaardknoppen van het tapijt, uit de balans. */
    private static TapijtBalans.Knoppen k() {
        return TapijtBalans.standaardKnoppen();
    }

    /** De top zoals de server die uitrekent: de soort x de balans. */
    private static double top() {
        return RijdierSoort.TAPIJT.snelheid(1) * k().topfactor();
    }

    /** De hoek in graden tussen de vlucht en waar de neus heen wijst. */
    private static double hoekGraden(double vx, double vz, float yaw) {
        double[] f = TapijtFysica.richting(yaw);
        // Signed angle from the cross and dot products of the flight and the nose vector, made
        // absolute, so 0..180 degrees. A standstill gives atan2(0, 0) = 0.
        return Math.toDegrees(Math.abs(Math.atan2(f[0] * vz - f[1] * vx, vx * f[0] + vz * f[1])));
    }

    /** 1) De motor: vol gas versnelt zacht en mooi naar de top. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void versnellen(GameTestHelper helper) {
        double top = top();
        // Pins the product of the level-1 speed and topfactor; changing either one breaks this.
        helper.assertTrue(Math.abs(top - 0.756) < 1.0e-6, "top speed at level 1: " + top);

        TapijtFysica.Horizontaal h = new TapijtFysica.Horizontaal(0, 0, 0f, 0f);
        double vorige = 0;
        double vorigeWinst = Double.MAX_VALUE;
        // 81 slots so the tick number can be used as the index directly; slot 0 stays unused.
        double[] na = new double[81];
        for (int i = 1; i <= 80; i++) {
            // stap takes the speed, the current yaw, the look yaw, forward input (1 W, -1 S),
            // sideways input (1 A), the top and the knobs.
            h = TapijtFysica.stap(h.vx(), h.vz(), h.yaw(), 0f, 1, 0, top, k());
            double v = h.snelheid();
            double winst = v - vorige;
            // Steeds wat minder extra vaart erbij.
            helper.assertTrue(winst > 0 && winst <= vorigeWinst + 1e-12,
                    "smooth: every tick a bit less extra speed (tick " + i + ")");
            helper.assertTrue(v <= top + 1e-9, "never over the top speed");
            vorige = v;
            vorigeWinst = winst;
            na[i] = v / top;
        }
        // Sterke start, maar niet meteen op de top: na een tik, na een halve
        // seconde en na twee seconden.
        helper.assertTrue(na[1] > 0.04 && na[1] < 0.15, "a strong start but not instant: " + na[1]);
        helper.assertTrue(na[10] > 0.45 && na[10] < 0.75, "half a second: about half speed " + na[10]);
        helper.assertTrue(na[40] > 0.93, "two seconds: (almost) the top " + na[40]);

        // Neus in +z (yaw 0): het tapijt gaat de kant op waar zijn neus op wijst.
        helper.assertTrue(h.vz() > 0 && Math.abs(h.vx()) < 1e-9, "yaw 0 = +z");
        helper.succeed();
    }

    /** 2) Loslaten = uitglijden; S remt; A schuift het tapijt opzij. */
    @GuhTest(template = "empty", batch = "vadsrijk_tapijt")
    public static void uitglijdenEnRemmen(GameTestHelper helper) {
        double top = top();

        // Los laten bij topsnelheid.
        TapijtFysica.Horizontaal h = new TapijtFysica.Horizontaal(0, top, 0f, 0f);
        double afstand = 0;
        int tot = -1;
        for (int i = 1; i <= 400; i++) {
            h = TapijtFysica.stap(h.vx(), h.vz(), h.yaw(), 0f, 0, 0, top, k());
            afstand += h.snelheid();
            if (i == 1) {
                helper.assertTrue(h.snelheid() > top * 0.97, "letting go is NOT stopping: " + h.snelheid() / top);
            }
            if (i == 20) {
                helper.assertTrue(h.snelheid() > top * 0.6 && h.snelheid() < top * 0.85,
                        "after a second still gliding: " + h.snelheid() / top);
            }
            if (tot < 0 && h.snelheid() < 0.01) {
                tot = i;
            }
        }
        helper.assertTrue(afstand > 30, "glides a long way: " + afstand);
        // The closed-form glide distance shown on the screen has to match the summed simulation to
        // within 2 blocks.
        helper.assertTrue(Math.abs(TapijtFysica.uitglijAfstand(top, k()) - afstand) < 2,
                "the screen's glide number fits: " + afstand);

        // S remt: veel sneller stil dan bij het uitglijden; daarna gaat het
        // langzaam achteruit, niet sneller dan achteruit.
        h = new TapijtFysica.Horizontaal(0, top, 0f, 0f);
        int stil = -1;
        for (int i = 1; i <= 200; i++) {
            h = TapijtFysica.stap(h.vx(), h.vz(), h.yaw(), 0f, -1, 0, top, k());
            if (stil < 0 && h.vz() <= 0.01) {
                stil = i;
            }
        }
        // If gliding never drops under 0.01 in 400 ticks, tot stays -1 and tot / 4 is 0 in integer
        // division, so this check then fails.
        helper.assertTrue(stil > 5 && stil < 40 && stil < tot / 4,
                "S brakes (not instantly) in " + stil + " ticks vs gliding " + tot);
        // After 200 ticks of S the reverse speed is capped at top * achteruit and has to reach at
        // least 80% of it.
        helper.assertTrue(h.vz() < 0 && -h.vz() <= top * k().achteruit() + 1e-6
                        && -h.vz() > top * k().achteruit() * 0.8,
                "then slowly backwards: " + h.vz());

        // A schuift het tapijt zacht opzij.
        h = new TapijtFysica.Horizontaal(0, 0, 0f, 0f);
        for (int i = 0; i < 100; i++) {
            h = TapijtFysica.stap(h.vx(), h.vz(), h.yaw(), 0f, 0, 1, top, k());
        }
        // At yaw 0 the nose points +z, so left is +x.
        helper.assertTrue(h.vx() > 0.05 && h.vx() < top * 0.6, "A slides it left, gently: " + h.vx());
        helper.succeed();
    }

    /** 3) Het tapijt stuurt: een draai vertraagt niet, maar het tapijt zwaait wel om. */
    @GuhTest(template = "empty", batch = "vadsrijk_tapijt")
    public static void drift(GameTestHelper helper) {
        double top = top();
        TapijtBalans.Knoppen k = k();
        TapijtFysica.Horizontaal h = new TapijtFysica.Horizontaal(0, top, 0f, 0f);

        // Kijk +90 graden: de neus draait, hoogstens draaiMax per tik.
        h = TapijtFysica.stap(h.vx(), h.vz(), h.yaw(), 90f, 0, 0, top, k);
        helper.assertTrue(h.draai() > 0 && h.draai() <= k.draaiMax() + 1e-6, "the carpet turns, at most draai_max a tick: " + h.draai());
        for (int i = 0; i < 9; i++) {
            h = TapijtFysica.stap(h.vx(), h.vz(), h.yaw(), 90f, 0, 0, top, k);
        }
        // Een halve seconde later: de neus wijst een eind om, maar het tapijt
        // glijdt nog de oude kant op (+z).
        double richting = Math.toDegrees(Math.atan2(-h.vx(), h.vz()));
        helper.assertTrue(h.yaw() > 40f, "after half a second the carpet points well round: " + h.yaw());
        helper.assertTrue(Math.abs(richting) < 12, "... but it still slides the old way (drift): heading " + richting);

        // Met W lijnt de vlucht zich sneller uit met de neus dan bij uitglijden.
        TapijtFysica.Horizontaal w = h;
        TapijtFysica.Horizontaal g = h;
        for (int i = 0; i < 20; i++) {
            w = TapijtFysica.stap(w.vx(), w.vz(), w.yaw(), 90f, 1, 0, top, k);
            g = TapijtFysica.stap(g.vx(), g.vz(), g.yaw(), 90f, 0, 0, top, k);
        }
        double hoekW = hoekGraden(w.vx(), w.vz(), w.yaw());
        double hoekG = hoekGraden(g.vx(), g.vz(), g.yaw());
        helper.assertTrue(hoekW < hoekG - 10, "with W it aligns faster: " + hoekW + " vs gliding " + hoekG);
        helper.assertTrue(hoekG > 40, "gliding: still drifting sideways after a second: " + hoekG);
        // Na vier seconden vliegt het tapijt erheen waar het wijst.
        for (int i = 0; i < 60; i++) {
            w = TapijtFysica.stap(w.vx(), w.vz(), w.yaw(), 90f, 1, 0, top, k);
        }
        helper.assertTrue(hoekGraden(w.vx(), w.vz(), w.yaw()) < 5 && Math.abs(w.yaw() - 90f) < 1f,
                "after 4 s of W it flies where it points");
        helper.assertTrue(w.snelheid() <= top + 1e-9, "turning never makes it faster than the top");

        // Een grote omkeer (180 graden) kost de vaart niet.
        TapijtFysica.Horizontaal r = TapijtFysica.stap(0, top, 0f, 180f, 1, 0, top, k);
        helper.assertTrue(Math.abs(r.snelheid() - top) < top * 0.05, "a big look-round keeps the momentum: " + r.snelheid() / top);
        helper.succeed();
    }

    /** 4) Het zweven: heen, settelen, zakken, hoogtes. */
    @GuhTest(template = "empty", batch = "vadsrijk_tapijt")
    public static void zweven(GameTestHelper helper) {
        TapijtBalans.Knoppen k = k();
        double doel = k.zweefhoogte();

        // Omhoog komen zonder overshoot.
        double y = 0, vy = 0, max = 0;
        for (int i = 0; i < 60; i++) {
            // verticaal returns the new vertical speed; the caller adds it to y, the height above
            // the ground.
            vy = TapijtFysica.verticaal(y, vy, 0, doel, k);
            y += vy;
            max = Math.max(max, y);
        }
        helper.assertTrue(Math.abs(y - doel) < 0.03 && max < doel + 0.15,
                "rises to the hover height, no overshoot: " + y + " max " + max);

        // Zakken en zacht landen. Onderweg nooit sneller dalen dan val_max en
        // per tik nooit meer daalvaart erbij dan zwaarte.
        y = doel + 10;
        vy = 0;
        double laagste = y;
        for (int i = 0; i < 200; i++) {
            double oud = vy;
            vy = TapijtFysica.verticaal(y, vy, 0, doel, k);
            // oud - vy is the sink speed added this tick; it may never exceed zwaarte.
            helper.assertTrue(vy >= -k.valMax() - 1e-9 && oud - vy <= k.zwaarte() + 1e-9,
                    "a gentle, capped sink (tick " + i + ": " + vy + ")");
            y += vy;
            laagste = Math.min(laagste, y);
        }
        helper.assertTrue(Math.abs(y - doel) < 0.03 && laagste > doel - 0.1,
                "lands on its hover height: " + y + " lowest " + laagste);

        // Zonder grond onder zich (+Infinity) zakt het de diepte in, op val_max.
        vy = 0.3;
        for (int i = 0; i < 40; i++) {
            // Infinity means no ground below. From +0.3 the speed has to settle at exactly -valMax
            // within 40 ticks.
            vy = TapijtFysica.verticaal(Double.POSITIVE_INFINITY, vy, 0, doel, k);
        }
        helper.assertTrue(Math.abs(vy + k.valMax()) < 1e-9, "into the deep: sinks at val_max " + vy);

        // Alleen vanaf de zweefhoogte springen (geen sprong in de lucht).
        helper.assertTrue(TapijtFysica.magHoppen(doel + 0.1, doel) && !TapijtFysica.magHoppen(doel + 0.8, doel)
                        && !TapijtFysica.magHoppen(Double.POSITIVE_INFINITY, doel),
                "hop only from the hover height");

        // Steeds springen blijft onder de grens hopMax.
        double hopV = RijdierSoort.TAPIJT.sprong(10) * k.hopKracht() * 3; // ruim genoeg om tegen de grens te komen
        y = doel;
        vy = 0;
        max = 0;
        for (int i = 0; i < 400; i++) {
            // A hop is only fed in while magHoppen allows it, so the loop itself never jumps in
            // mid-air.
            boolean hop = TapijtFysica.magHoppen(y, doel);
            vy = TapijtFysica.verticaal(y, vy, hop ? hopV : 0, doel, k);
            y += vy;
            max = Math.max(max, y);
        }
        // The lower bound proves hops really happened; without it, a carpet that never hops would
        // also pass.
        helper.assertTrue(max <= doel + k.hopMax() + 1e-6 && max > doel + 0.5,
                "hopping all the time stays under the cap: " + max);

        // De ruimte erboven: in open lucht de normale zweefhoogte, met minder
        // ruimte lager, in een krappe tunnel zo laag als het gaat.
        helper.assertTrue(TapijtFysica.doelHoogte(Double.POSITIVE_INFINITY, k) == doel, "open sky: the normal hover height");
        // Expected values from the balance knobs: 2.5 blocks of room gives 0.9, and 1.0 block hits
        // the lowest height, 0.15.
        helper.assertTrue(Math.abs(TapijtFysica.doelHoogte(2.5, k) - 0.9) < 1e-9, "2.5 blocks of room: hovers at 0.9");
        helper.assertTrue(TapijtFysica.doelHoogte(1.0, k) == 0.15, "a tight tunnel: as low as it goes");
        helper.succeed();
    }

    /** 5) De server-checks: te snel en te hoog worden teruggezet. */
    @GuhTest(template = "empty", batch = "vadsrijk_tapijt")
    public static void server(GameTestHelper helper) {
        TapijtBalans.Knoppen k = k();
        // Level 10, unlike the level-1 top used in the pure physics tests.
        double top = RijdierSoort.TAPIJT.snelheid(10) * k.topfactor();
        // Op niveau 10: precies de top en een beetje lag mogen.
        helper.assertTrue(!TapijtFysica.teSnel(top * 10.0, 10, top, k)
                        && !TapijtFysica.teSnel(top * 10.0 * 1.2, 10, top, k),
                "top speed (+ lag) is fine");
        helper.assertTrue(TapijtFysica.teSnel(top * 10.0 * 2.0, 10, top, k), "twice the top speed is put back");

        // Een sprong of een richel mag.
        double hoog = k.zweefhoogte() + k.hopMax();
        helper.assertTrue(!TapijtFysica.teHoog(hoog, 0, k) && !TapijtFysica.teHoog(Double.POSITIVE_INFINITY, 0, k),
                "a hop / a ledge is fine");
        // Afzakken van een richel mag ook.
        helper.assertTrue(!TapijtFysica.teHoog(hoog + 5, 1.4, k), "sinking from a ledge is fine");
        // Maar stilstaan in de lucht, 5 blokken hoger: te hoog.
        helper.assertTrue(TapijtFysica.teHoog(hoog + 5, 0, k), "standing in the air 5 blocks up is not");
        helper.succeed();
    }

    /** Maakt een 5x5-vloer van steen, met daarop lucht of water met een stenen rand. */
    private static void vloer(GameTestHelper helper, boolean water) {
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                // The stone rim at y=1 holds the water in the 3x3 middle.
                boolean rand = x == 0 || z == 0 || x == 4 || z == 4;
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
                helper.setBlock(new BlockPos(x, 1, z), !water ? Blocks.AIR.defaultBlockState()
                        : (rand ? Blocks.STONE.defaultBlockState() : Blocks.WATER.defaultBlockState()));
                // Clears two layers above, so nothing in the template touches the carpet.
                for (int y = 2; y < 4; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /** Zet een tapijt in de wereld, op lokale coördinaat + offset. */
    private static TapijtEntity tapijt(GameTestHelper helper, double x, double y, double z) {
        ServerLevel sl = helper.getLevel();
        // create can give something other than a carpet; the assert stops the test before the
        // cast.
        Entity e = EcoSpul.type(RijdierSoort.TAPIJT).create(sl, EntitySpawnReason.MOB_SUMMONED);
        helper.assertTrue(e instanceof TapijtEntity, "the carpet entity");
        TapijtEntity t = (TapijtEntity) e;
        BlockPos b = helper.absolutePos(BlockPos.ZERO);
        // The offsets are local to the test structure; 2.5 is the middle of a block.
        t.snapTo(b.getX() + x, b.getY() + y, b.getZ() + z, 0, 0);
        // addFreshEntity returns false when the entity was not added.
        helper.assertTrue(sl.addFreshEntity(t), "the carpet joins the level");
        return t;
    }

    /** 6) Zonder berijder zakt het tapijt zacht en zweeft het op zweefhoogte
     *  boven de grond. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void zweeftOverDeGrond(GameTestHelper helper) {
        vloer(helper, false);
        TapijtEntity land = tapijt(helper, 2.5, 3.5, 2.5);
        // Stone sits at y=0, so its top face, the floor, is at y=1.
        double vloer = helper.absolutePos(BlockPos.ZERO).getY() + 1; // blok 1 = grondniveau

        // Na een fractie gaat hij niet als een steen naar beneden.
        helper.runAfterDelay(5, () -> helper.assertTrue(
                land.getY() > vloer + 1.9 && land.getY() < vloer + 2.5,
                "it floats down slowly, not a drop: " + (land.getY() - vloer)));
        // Daarna zweeft hij vast op zweefhoogte.
        helper.runAfterDelay(120, () -> {
            // Read when the check runs, from the same balance the carpet uses.
            double doel = TapijtBalans.get("zweefhoogte");
            helper.assertTrue(land.isAlive() && Math.abs(land.getY() - vloer - doel) < 0.1,
                    "hovers over the floor: " + (land.getY() - vloer));
            // Removed so the carpet does not stay behind after the test.
            land.discard();
            helper.succeed();
        });
    }

    /** 7) Boven water: het tapijt komt uit de plas omhoog en zweeft op
     *  zweefhoogte boven het watervlak. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void zweeftOverWater(GameTestHelper helper) {
        vloer(helper, true);
        ServerLevel sl = helper.getLevel();
        BlockPos w = helper.absolutePos(new BlockPos(2, 1, 2));
        // The water surface is the block y plus the fluid height, which can be under a full block.
        double opp = w.getY() + sl.getFluidState(w).getHeight(sl, w);

        // Spawned inside the water, below the surface.
        TapijtEntity water = tapijt(helper, 2.5, 1.2, 2.5); // in de plas
        helper.runAfterDelay(100, () -> {
            double doel = TapijtBalans.get("zweefhoogte");
            helper.assertTrue(water.isAlive(), "the carpet is still there ("
                    + water.getRemovalReason() + ")");
            helper.assertTrue(Math.abs(water.getY() - opp - doel) < 0.1,
                    "rose out of the water and hovers over it: " + (water.getY() - opp));
            water.discard();
            helper.succeed();
        });
    }

    /** 8) Krijgen (zone 6), de vlaggen, en het uiterlijk. */
    @GuhTest(template = "empty", batch = "vadsrijk_tapijt")
    public static void krijgenEnLooks(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Starts from no mounts and no looks, whatever an earlier test left on this player.
        Rijdieren.reset(p);
        Aankleden.reset(p);

        helper.assertTrue(!Tapijt.heeft(p), "no carpet yet");
        helper.assertTrue(Tapijt.geef(p) && Tapijt.heeft(p) && Questlog.vlag(p, "tapijt_gekregen"),
                "the zone-6 unlock + flag");
        // A second gift is refused and returns false.
        helper.assertTrue(!Tapijt.geef(p), "only once");

        // Het standaarduiterlijk.
        helper.assertTrue(Uiterlijk.delen(Aankleden.uiterlijk(p, RijdierSoort.TAPIJT))[2].equals("kussen_roze")
                        && Uiterlijk.delen(Aankleden.uiterlijk(p, RijdierSoort.TAPIJT))[1].equals("kwast_goud"),
                "starts with a pink cushion and gold tassels");

        // Het aantal varianten per as.
        helper.assertTrue(Uiterlijk.van(RijdierSoort.TAPIJT, Uiterlijk.As.VACHT).size() == 6
                        && Uiterlijk.van(RijdierSoort.TAPIJT, Uiterlijk.As.PATROON).size() == 5
                        && Uiterlijk.van(RijdierSoort.TAPIJT, Uiterlijk.As.TUIG).size() == 4,
                "weave 6, tassels 5, cushions 4");
        // Asking for a variant that does not exist for that species returns null.
        helper.assertTrue(Uiterlijk.van(RijdierSoort.TAPIJT, Uiterlijk.As.TUIG, "hoedje") == null
                        && Uiterlijk.van(RijdierSoort.KNUFFELHERT, Uiterlijk.As.TUIG, "kussen_roze") == null,
                "no shared tack on the carpet, no cushions on the deer");

        // Elke laag van het tapijt bestaat als bestand.
        for (Uiterlijk.Variant v : Uiterlijk.alle()) {
            if (v.soort() != RijdierSoort.TAPIJT) {
                continue;
            }
            String pad = switch (v.as()) {
                // The natural weave uses the base texture without a suffix.
                case VACHT -> v.id().equals("naturel")
                        ? "textures/entity/vr_eco_tapijt.png"
                        : "textures/entity/vr_eco_tapijt_" + v.id() + ".png";
                case PATROON -> "textures/entity/vr_rijpatroon_tapijt_" + v.id() + ".png";
                case TUIG -> "models/item/vr_rijtuig_" + v.id() + ".json";
            };
            helper.assertTrue(bestaat(pad), "file " + pad);
            if (v.as() == Uiterlijk.As.TUIG) {
                // Every cushion also needs a registered item.
                helper.assertTrue(RijdierExtraRegistry.TUIG.containsKey(v.id()), "cushion item " + v.id());
            }
        }
        // Model en animaties zijn er.
        helper.assertTrue(bestaat("geckolib/models/entity/vr_eco_tapijt.geo.json")
                && bestaat("geckolib/animations/entity/vr_eco_tapijt.animation.json"), "model + animations");
        // Het ikoon-item bestaat en staat bij de zadels.
        helper.assertTrue(BuiltInRegistries.ITEM.getOptional(Guhs.id("vr_item_zadel_tapijt")).isPresent()
                        && EcoSpul.ZADELS.get(RijdierSoort.TAPIJT) != null,
                "its icon item (rolled-up carpet)");

        // Alles dragen en kiezen.
        helper.assertTrue(Aankleden.kies(p, RijdierSoort.TAPIJT, Uiterlijk.As.TUIG, ""), "cushion off");
        helper.assertTrue(!Aankleden.kies(p, RijdierSoort.TAPIJT, Uiterlijk.As.VACHT, "turkoois"), "not owned yet");
        // Keys are written as axis:species:id.
        helper.assertTrue(Aankleden.geef(p, "vacht:tapijt:turkoois")
                && Aankleden.kies(p, RijdierSoort.TAPIJT, Uiterlijk.As.VACHT, "turkoois"), "given + worn");
        helper.assertTrue(Aankleden.geef(p, "tuig:tapijt:kussen_paars"), "a cushion by its key");

        // Alleen het tapijt glijdt.
        helper.assertTrue(RijdierSoort.TAPIJT.glijdt() && !RijdierSoort.PLUIMGUH.glijdt(), "only the carpet glides");

        // Reset again so later tests do not inherit the carpet or its looks.
        Rijdieren.reset(p);
        Aankleden.reset(p);
        helper.succeed();
    }

    private static boolean bestaat(String pad) {
        // Looks the file up on the classpath, under the mod's asset folder.
        return VadsrijkTapijtGameTests.class.getResource("/assets/guhs/" + pad) != null;
    }
}
