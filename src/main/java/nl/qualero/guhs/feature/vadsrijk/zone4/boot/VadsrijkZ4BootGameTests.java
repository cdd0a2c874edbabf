package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Buitenstaanders;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De zee: het zeilbootje dat zeilt, de kringstroom die je terugduwt, het water
 * waarop het drijft, het krijgen en het uiterlijk, de steigers,
 * en de regel dat elke andere boot op het Vadsrijk geweerd wordt. Werkt op de echte
 * registraties: de fysica rekent zonder wereld, het drijven draait in een testwereld.
 */
public class VadsrijkZ4BootGameTests {

    private static final String BATCH = "vadsrijk_z4boot";

    /** Het zeilen: versnellen, uitglijden, achteruit, draaien en de wind. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zeilen(GameTestHelper helper) {
        double top = RijdierSoort.ZEILBOOTJE.snelheid(1) * 2.0; // snelheid 0.30 → 0.6 blokken per tick
        helper.assertTrue(Math.abs(top - 0.6) < 1e-6, "top speed 0.6 blocks a tick at level 1: " + top);
        helper.assertTrue(
                RijdierSoort.ZEILBOOTJE.water() && !RijdierSoort.PLUIMGUH.water(),
                "only the boat sails");

        // Een tik zeilen: nog maar een beetje vaart.
        double v = 0;
        BootFysica.Stap s = BootFysica.stap(0, 0, 0, v, 1, 0, top, 0, null);
        // 2% of the 0.6 top speed is 0.012. The extra 0.000000001 allows for float rounding.
        helper.assertTrue(
                s.vaart() > 0 && s.vaart() <= 0.012000001,
                "one tick of sail: a little speed " + s.vaart());

        // 80 tikken (4 seconden) zeilen: (bijna) de topsnelheid.
        for (int i = 0; i < 80; i++) {
            v = BootFysica.stap(0, 0, 0, v, 1, 0, top, 0, null).vaart();
        }
        // The bounds bracket the wind factors 0.85 and 1.15, whatever the wind is at tick 0.
        helper.assertTrue(
                v > top * 0.84 && v < top * 1.16, "after 4 s: (near) the top speed with the wind: " + v);

        // Gas los: je glijdt nog even door.
        double los = BootFysica.stap(0, 0, 0, v, 0, 0, top, 0, null).vaart();
        // One tick without input may cost at most 5% of the speed.
        helper.assertTrue(los < v && los > v * 0.95, "gliding: a bit slower " + los);

        // Achteruit: op een kwart snelheid.
        double terug = v;
        for (int i = 0; i < 200; i++) {
            terug = BootFysica.stap(0, 0, 0, terug, -1, 0, top, 0, null).vaart();
        }
        // After 200 ticks reverse speed must equal -0.15 to within 1e-6. It is capped exactly, not
        // only approached.
        helper.assertTrue(Math.abs(terug + top * 0.25) < 1e-6, "backwards at a quarter speed: " + terug);

        // Draaien: stilliggend draai je sneller dan op topsnelheid.
        float traag = BootFysica.stap(0, 0, 0, 0, 0, 1, top, 0, null).draai();
        // A positive turn input gives a negative draai.
        float snel = BootFysica.stap(0, 0, 0, top, 1, 1, top, 0, null).draai();
        helper.assertTrue(
                traag < 0 && snel < 0 && Math.abs(snel) < Math.abs(traag), "turning: " + traag + " / " + snel);

        // Vooruit zeilen in yaw 0 rijdt naar +z (zuid).
        BootFysica.Stap zuid = BootFysica.stap(0, 0, 0, top, 1, 0, top, 0, null);
        helper.assertTrue(zuid.dz() > 0 && Math.abs(zuid.dx()) < 1e-9, "yaw 0 sails to +z");

        // De wind: vol in de zeilen ×1.15, tegen de wind in ×0.85.
        for (long t = 0; t < 96_000; t += 1_700L) {
            float w = BootFysica.windRichting(t);
            helper.assertTrue(
                    Math.abs(BootFysica.windFactor(w, t) - 1.15) < 1e-6
                            && Math.abs(BootFysica.windFactor(w + 180f, t) - 0.85) < 1e-6,
                    "wind behind / against at t " + t);
        }
        // Over een dag draait de wind mee.
        helper.assertTrue(
                BootFysica.windRichting(0) != BootFysica.windRichting(24_000L), "the wind turns over the day");
        helper.succeed();
    }

    /** De kringstroom: eilanden erbinnen, niemand vaart erdoorheen, en wie erbuiten ligt wordt teruggeduwd. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void kringstroom(GameTestHelper helper) {
        BootFysica.Kringstroom k = BootZee.kring();
        // Topsnelheid op level 10, maal 1.2.
        double top = RijdierSoort.ZEILBOOTJE.snelheid(10) * 2.0 * 1.2;

        // Alle eilanden liggen BINNEN de stroomband.
        double[][] eilanden = {
                {1850, -470}, {1935, -345}, {1995, -605}, {2085, -405}, {2185, -565},
                {2300, -665}, {2165, -700}, {2400, -500}, {2290, -420}, {2480, -330}, {2525, -565}
        };
        // The 0.93 limit is the same last argument used when the current is restored below. Docks
        // are held to the same bound.
        for (double[] e : eilanden) {
            helper.assertTrue(
                    k.r(e[0], e[1]) < 0.93,
                    "island inside the current: " + e[0] + ", " + e[1] + " r " + k.r(e[0], e[1]));
        }
        // Het midden zelf is stroomvrij.
        helper.assertTrue(k.diepte(2150, -470) == 0, "no current in the middle");

        // Wie vanaf de rand recht naar buiten vaart, komt in geen van de 16 richtingen door de stroom heen.
        for (int i = 0; i < 16; i++) {
            double hoek = i * Math.PI / 8.0;
            // Starts at 95% of the radii, so 446.5 east-west and 242.25 north-south. For i = 0
            // that is (2596.5, -470).
            double x = 2150 + Math.cos(hoek) * 470 * 0.95;
            double z = -470 + Math.sin(hoek) * 255 * 0.95;
            double[] uit = k.naarBuiten(x, z);
            // Inverse of the heading convention checked above, where yaw 0 moves along +z: a step
            // is (-sin yaw, cos yaw), so outward (0, 1) gives yaw 0 and outward (1, 0) gives
            // atan2(-1, 0) = -90 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-uit[0], uit[1])); // pijl naar buiten
            double v = top;
            double maxR = 0;
            for (int t = 0; t < 600; t++) {
                // The clock jumps 37 ticks per step, so the wind keeps changing. 600 steps span
                // 599 × 37 = 22,163 ticks, nearly a full day of wind directions.
                BootFysica.Stap s = BootFysica.stap(x, z, yaw, v, 1, 0, top, t * 37L, k);
                v = s.vaart();
                // The turn the current applies (s.draai()) is thrown away. Each tick the boat is
                // pointed outward again, so only speed and position feel the current.
                yaw = (float) Math.toDegrees(Math.atan2(-uit[0], uit[1])); // blijft naar buiten sturen
                x += s.dx();
                z += s.dz();
                uit = k.naarBuiten(x, z);
                maxR = Math.max(maxR, k.r(x, z));
            }
            // An r of 1.0 or more counts as having crossed the current.
            helper.assertTrue(maxR < 1.0,
                    "direction " + i + ": never through the current (max r " + maxR + ")");
        }

        // Stil buiten de band: je wordt terug naar binnen geduwd.
        for (int i = 0; i < 8; i++) {
            // Starts at 110% of the radii. The 0.3 rad offset keeps the eight starting points off
            // the axis directions used above.
            double hoek = i * Math.PI / 4.0 + 0.3;
            double x = 2150 + Math.cos(hoek) * 470 * 1.1;
            double z = -470 + Math.sin(hoek) * 255 * 1.1;
            float yaw = 0;
            double v = 0;
            for (int t = 0; t < 400; t++) {
                BootFysica.Stap s = BootFysica.stap(x, z, yaw, v, 0, 0, top, t, k);
                v = s.vaart();
                // Unlike the escape loop, the current's turn accumulates here, so the boat drifts
                // freely.
                yaw += s.draai();
                x += s.dx();
                z += s.dz();
            }
            helper.assertTrue(
                    k.r(x, z) < 0.9400000000000001,
                    "pushed back inside the band from direction " + i + ": r " + k.r(x, z));
        }

        // Stil op de oostkant van de stroom: de stroom draait je en duwt je naar binnen.
        double bx = 2610.6; // oostkant
        double bz = -470;
        // Speed 0 and no input, so any turn or negative dx can only come from the current.
        BootFysica.Stap s = BootFysica.stap(bx, bz, -90f, 0, 0, 0, top, 0, k);
        helper.assertTrue(
                s.draai() != 0 && s.dx() < 0, "the current turns you and pushes you in: " + s.draai() + " / " + s.dx());

        // Verplaatsbaar: een andere kringstroom, daarna weer de oude.
        try {
            BootZee.zetKringstroom(0, 0, 100, 100, 0.9);
            // With radii 100, (50, 0) gives r 0.5 and (150, 0) gives r 1.5.
            helper.assertTrue(BootZee.opZee(50, 0) && !BootZee.opZee(150, 0), "moved current");
        } finally {
            // This restores fixed values, not ones read before the change. They must stay equal to
            // what the islands, the docks and the other tests in this batch assume.
            BootZee.zetKringstroom(2150, -470, 470, 255, 0.93);
        }
        helper.succeed();
    }

    /** Bouwt een vijver van 9×9 (1 diep) met een stenen rand op x=10. Geeft het midden (4,1,4) absoluut terug. */
    private static BlockPos vijver(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER.defaultBlockState());
                helper.setBlock(new BlockPos(x, 2, z), Blocks.AIR.defaultBlockState());
                helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR.defaultBlockState());
            }
        }
        // Column x = 9 is never set, so the stone rim at x = 10 is one block away from the water
        // at x = 8.
        for (int z = 0; z < 9; z++) {
            helper.setBlock(new BlockPos(10, 1, z), Blocks.STONE.defaultBlockState()); // rand
        }
        return helper.absolutePos(new BlockPos(4, 1, 4));
    }

    /** Het drijven: water zoeken vanaf de kant, en een boot die op het water blijft drijven. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void drijven(GameTestHelper helper) {
        BlockPos midden = vijver(helper);
        ServerLevel sl = helper.getLevel();
        // A fluid's height is less than a full block, so the surface lies inside the water block,
        // not at its top.
        double opp = midden.getY() + sl.getFluidState(midden).getHeight(sl, midden);

        // Zoeken: vanaf de rand vinden we het water ernaast.
        Vec3 plek = Boot.zoekWater(
                sl, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(10, 2, 4))), 6);
        // The boat's floating height is 0.4 below the surface. The float check below uses the same
        // target.
        helper.assertTrue(
                plek != null && Math.abs(plek.y - (opp - 0.4)) < 1e-6,
                "water found next to the land: " + plek);
        // From 40 blocks up, a search radius of 3 must not reach the pond.
        helper.assertTrue(
                Boot.zoekWater(sl, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 1, 4)).above(40)), 3)
                        == null,
                "no water up in the air");

        // Boven het water neerzetten: de boot valt en blijft drijven.
        Entity e = BootSpul.ZEILBOOTJE.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
        helper.assertTrue(e instanceof BootEntity, "the boat entity");
        BootEntity b = (BootEntity) e;
        // Placed 1.6 above the bottom of the water block, so it has to fall and settle. The
        // 60-tick check fits within the 200-tick timeout.
        b.snapTo(midden.getX() + 0.5, midden.getY() + 1.6, midden.getZ() + 0.5, 0f, 0f); // hoog, dan valt-ie
        sl.addFreshEntity(b);
        helper.assertTrue(EcoSpul.soort(b.getType()) == RijdierSoort.ZEILBOOTJE, "the soort of the entity");

        helper.runAfterDelay(
                60,
                () -> {
                    double doel = opp - 0.4;
                    helper.assertTrue(
                            b.isAlive() && Math.abs(b.getY() - doel) < 0.1,
                            "floats on the surface: y " + b.getY() + " ~ " + doel);
                    // Air supply above 0 means the boat is not treated as submerged.
                    helper.assertTrue(b.opWater() && b.getAirSupply() > 0, "on the water, no drowning");
                    b.discard();
                    helper.succeed();
                });
    }

    /** Krijgen, uiterlijk kiezen, kopen en resetten. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void krijgenEnUiterlijk(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Rijdieren.reset(p);
        Boot.reset(p);
        AtomicInteger hook = new AtomicInteger();
        Consumer<ServerPlayer> h = x -> hook.incrementAndGet();
        // This hook list is static. It is removed in finally, so a failed assertion cannot leave a
        // counter behind for later tests.
        Boot.GEKREGEN.add(h);
        try {
            helper.assertTrue(!Boot.heeft(p) && !Boot.gekregen(p), "nothing yet");
            helper.assertTrue(Boot.geef(p) && Boot.heeft(p) && Boot.gekregen(p),
                    "the story gives the boat + the quest flag");
            // A second give returns false and must not fire the hook again.
            helper.assertTrue(!Boot.geef(p) && hook.get() == 1, "only once (the hook fired once)");
            helper.assertTrue(Rijdieren.level(p, RijdierSoort.ZEILBOOTJE) == 1, "a mount at level 1");
            helper.assertTrue(Boot.laatsteSteiger(p).id().equals("lampionhaven"), "home dock Lampionhaven");

            // Standaardlook per as, en die is in bezit.
            for (BootVariant.As as : BootVariant.As.values()) {
                helper.assertTrue(Boot.gekozen(p, as) == as.standaard()
                                && Boot.heeftVariant(p, as.standaard()),
                        "start look " + as);
            }
            helper.assertTrue(!Boot.kies(p, BootVariant.ZEIL_MINT), "can't choose what you don't have");

            // Kopen: zonder munten niets; met munten gekocht en meteen gekozen.
            Spelers.data(p).munten = 0;
            helper.assertTrue(Boot.koop(p, BootVariant.ZEIL_MINT).equals("vadsrijk.economie.smid.te_weinig")
                    && !Boot.heeftVariant(p, BootVariant.ZEIL_MINT), "no money");
            // Price plus 5 leaves exactly 5, which proves the full price was deducted.
            Spelers.data(p).munten = BootVariant.ZEIL_MINT.prijs + 5;
            helper.assertTrue(Boot.koop(p, BootVariant.ZEIL_MINT).equals("vadsrijk.z4boot.scherm.gekocht")
                            && Spelers.data(p).munten == 5
                            && Boot.gekozen(p, BootVariant.As.ZEIL) == BootVariant.ZEIL_MINT,
                    "bought + chosen");
            // An empty key means the variant is not for sale.
            helper.assertTrue(Boot.koop(p, BootVariant.BOEG_DRAAKJE).isEmpty()
                    && !Boot.heeftVariant(p, BootVariant.BOEG_DRAAKJE), "rewards are not sold");

            // Een beloning geven op id, en daarna kiezen.
            helper.assertTrue(Boot.geefVariant(p, "boeg:draakje") && Boot.kies(p, BootVariant.BOEG_DRAAKJE)
                            && !Boot.geefVariant(p, BootVariant.BOEG_DRAAKJE),
                    "a reward by id");
            // Choosing a bow leaves the pennant on its default.
            helper.assertTrue(Boot.gekozen(p, BootVariant.As.BOEG) == BootVariant.BOEG_DRAAKJE
                    && Boot.gekozen(p, BootVariant.As.WIMPEL) == BootVariant.WIMPEL_HARTJE,
                    "axes are separate");

            helper.assertTrue(
                    BootVariant.van(BootVariant.As.ZEIL, BootVariant.ZEIL_HONING.index())
                            == BootVariant.ZEIL_HONING,
                    "index round trip");

            // Schermdata: bezit en alle varianten.
            CompoundTag d = Boot.schermData(p);
            helper.assertTrue(
                    d.getBooleanOr("heeft", false) && d.getListOrEmpty("varianten").size()
                            == BootVariant.values().length,
                    "screen data");

            Boot.reset(p);
            helper.assertTrue(
                    !Boot.heeft(p)
                            && !Boot.gekregen(p)
                            && Boot.gekozen(p, BootVariant.As.ZEIL) == BootVariant.ZEIL_ROZE,
                    "reset");
        } finally {
            Boot.GEKREGEN.remove(h);
        }
        helper.succeed();
    }

    /** Welk rijdier: de boot of het landrijdier, naar water en keuze. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void welkRijdier(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Rijdieren.reset(p);
        Boot.reset(p);

        // Zonder boot blijft het gekozen rijdier.
        helper.assertTrue(Boot.kiesSoort(p, RijdierSoort.PLUIMGUH, true) == RijdierSoort.PLUIMGUH,
                "no boat: the key keeps its mount");

        // Alleen de boot, op het land: niets (plus een boodschap).
        Boot.geef(p);
        // With only the boat and no water nearby, the result is null.
        helper.assertTrue(Boot.kiesSoort(p, RijdierSoort.ZEILBOOTJE, false) == null,
                "only the boat, on land: nothing (a message)");

        // Met een landrijdier erbij: bij het water de boot, op het land het landrijdier.
        Rijdieren.geefKleur(p, RijdierSoort.PluimKleur.MINT);
        helper.assertTrue(Boot.kiesSoort(p, RijdierSoort.PLUIMGUH, true) == RijdierSoort.ZEILBOOTJE,
                "at the water: the boat");
        helper.assertTrue(Boot.kiesSoort(p, RijdierSoort.PLUIMGUH, false) == RijdierSoort.PLUIMGUH,
                "on land: the land mount");

        // De boot gekozen, maar op het land: het landrijdier.
        helper.assertTrue(Boot.kiesSoort(p, RijdierSoort.ZEILBOOTJE, false) == RijdierSoort.PLUIMGUH,
                "boat chosen, on land: the land mount");

        // Het icoon van de boot.
        helper.assertTrue(EcoSpul.icoon(RijdierSoort.ZEILBOOTJE, RijdierSoort.PluimKleur.ROZE).is(BootSpul.ICOON.get()),
                "its icon");
        Boot.reset(p);
        Rijdieren.reset(p);
        helper.succeed();
    }

    /** De steigers, de thuishaven, afmeren en de op-zee-vlag. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void steigers(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Boot.reset(p);

        // Er zijn steigers, en Lampionhaven is de thuishaven.
        helper.assertTrue(
                !BootZee.steigers().isEmpty()
                        && BootZee.thuis().id().equals("lampionhaven"),
                "docks + home");
        BootZee.Steiger lh = BootZee.thuis();
        // An offset of (4, -3) is 5 blocks from the dock, within the 10 radius.
        helper.assertTrue(BootZee.dichtbij(lh.plek().getX() + 4, lh.plek().getZ() - 3, 10.0) == lh, "close to the dock");
        // This point is 900 blocks from the center of the current along z.
        helper.assertTrue(BootZee.dichtbij(2150, 430, 10) == null, "nothing out at sea");

        // Elke steiger ligt binnen de stroom.
        for (BootZee.Steiger s : BootZee.steigers()) {
            helper.assertTrue(
                    BootZee.kring().r(s.plek().getX(), s.plek().getZ()) < 0.93,
                    "dock " + s.id() + " is inside the current");
        }

        // Afmeren onthoudt de steiger en haalt je van zee.
        BootZee.Steiger vt = BootZee.steiger("vuurtoren");
        // If no dock has this id, the mooring check is skipped.
        if (vt != null) {
            Boot.aangemeerd(p, vt);
            helper.assertTrue(
                    Boot.laatsteSteiger(p) == vt
                            && !Boot.opZee(p),
                    "moored: remembered, not at sea");
        }

        // Op zee: de vlag.
        Boot.tag(p).putBoolean("opzee", true);
        helper.assertTrue(Boot.opZee(p), "at sea");

        // Inloggen buiten het Vadsrijk: vlag gewist, geen teleport.
        helper.assertTrue(
                !Boot.ingelogd(p)
                        && !Boot.opZee(p),
                "login (test world, not the Vadsrijk): flag cleared, no teleport");

        // Niet meer op de boot: de speler-tik wist de vlag.
        Boot.tag(p).putBoolean("opzee", true);
        // The mock player rides nothing, so the tick sees no boat.
        Boot.spelerTik(p);
        helper.assertTrue(
                !Boot.opZee(p), "not on the boat any more: not at sea");
        Boot.reset(p);
        helper.succeed();
    }

    /** De boot-regel: andere boten (eik, vlot, kistboot...) komen het Vadsrijk niet in. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geenVreemdeBoten(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Alleen aanmaken, niet in de wereld zetten.
        Entity eik = EntityType.OAK_BOAT.create(sl, EntitySpawnReason.MOB_SUMMONED);
        Entity vlot = EntityType.BAMBOO_RAFT.create(sl, EntitySpawnReason.MOB_SUMMONED);
        Entity kist = EntityType.OAK_CHEST_BOAT.create(sl, EntitySpawnReason.MOB_SUMMONED);
        Entity ons = BootSpul.ZEILBOOTJE.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
        // The cow serves as a non-boat control.
        Entity koe = EntityType.COW.create(sl, EntitySpawnReason.MOB_SUMMONED);

        helper.assertTrue(
                BootRegistry.vreemdeBoot(eik)
                        && BootRegistry.vreemdeBoot(vlot)
                        && BootRegistry.vreemdeBoot(kist),
                "vanilla boats are refused");
        helper.assertTrue(
                !BootRegistry.vreemdeBoot(ons)
                        && !BootRegistry.vreemdeBoot(koe),
                "our boat and a cow are fine");

        // Boot-items ook niet.
        helper.assertTrue(
                BootRegistry.vreemdBootItem(new ItemStack(Items.OAK_BOAT))
                        && BootRegistry.vreemdBootItem(new ItemStack(Items.BAMBOO_RAFT)),
                "boat items can't be used");
        helper.assertTrue(
                !BootRegistry.vreemdBootItem(new ItemStack(Items.STICK))
                        && !BootRegistry.vreemdBootItem(
                                new ItemStack(BootSpul.ICOON.get()))
                        && !BootRegistry.vreemdBootItem(ItemStack.EMPTY),
                "other items are fine");

        helper.assertTrue(Buitenstaanders.hoortErbij(ons), "the boat may be in the Vadsrijk");
        helper.succeed();
    }
}
