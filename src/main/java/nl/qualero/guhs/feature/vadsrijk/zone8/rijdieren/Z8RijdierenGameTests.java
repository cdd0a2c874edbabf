/*
 * GameTests for the zone-8 mounts: their registered types, model and animation files, texts,
 * balance figures, quest unlocks, water and slope behaviour, the Baan line maths, and a live ride
 * through Lijnrijder. The static helpers read JSON straight from the classpath under
 * /assets/guhs/, so file checks do not depend on the client. Tests that give a player mounts or
 * looks reset that state before and after. Tests that build blocks, spawn entities or ride use
 * their own batch names; the pure checks share BATCH.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Baan;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnpaardEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Lijnrijder;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Spel-tests voor de zone-8-rijdieren: de bestanden en de koppeling, de balans, het water
 * en de helling, de quest-actie, en de wiskunde van baan en rit.
 */
public class Z8RijdierenGameTests {

    /**
     * Batch shared by the tests that build nothing in the world.
     */
    private static final String BATCH = "z8_rijdieren";

    /**
     * Checks only that the resource is present on the classpath, not what it contains.
     */
    private static boolean bestaat(String pad) {
        return Z8RijdierenGameTests.class.getResource("/assets/guhs/" + pad) != null;
    }

    /**
     * Decodes the resource as UTF-8 and requires a JSON object at the top level. Any failure is
     * rethrown as an IllegalStateException whose message is the path, so a failing test names the
     * file: a missing resource (a null stream makes the reader constructor throw), a read error,
     * or a different top-level shape.
     */
    private static JsonObject json(String pad) {
        try (InputStreamReader r = new InputStreamReader(Z8RijdierenGameTests.class.getResourceAsStream("/assets/guhs/" + pad),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception ex) {
            throw new IllegalStateException(pad, ex);
        }
    }

    /** De botten (namen) van een GeckoLib-model. */
    private static Set<String> botten(String model) {
        Set<String> s = new HashSet<>();
        // Reads only the first entry of "minecraft:geometry" and collects each bone name into a
        // set, so repeated names collapse.
        for (JsonElement b : json("geckolib/models/entity/" + model + ".geo.json")
                .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
            s.add(b.getAsJsonObject().get("name").getAsString());
        }
        return s;
    }

    // ------------------------------------------------------------------
    //  Bestanden en registratie
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void registratieEnBestanden(GameTestHelper helper) {
        // Registration runs first so that SOORTEN, B and the registries are filled before anything
        // below looks them up.
        Z8Rijdieren.registreer();
        Language taal = Language.getInstance();

        for (RijdierSoort s : Z8Rijdieren.SOORTEN) {
            String id = s.id();
            // The id of the soort's second look. It names model B (vr_eco_<id>_<b>) and must be
            // the second coat choice.
            String b = Z8Rijdieren.B.get(s);

            // Entiteit, zadel-item en bron.
            helper.assertTrue(EcoSpul.soort(EcoSpul.type(s)) == s, "entity type " + id);
            helper.assertTrue(BuiltInRegistries.ITEM.getOptional(Guhs.id("vr_item_zadel_" + id)).isPresent(), "saddle item " + id);
            // The mount must be obtained through a source in SOORT_BRON, with a price of zero.
            helper.assertTrue(Aankleden.SOORT_BRON.containsKey(s) && s.prijs == 0,
                    "a source, not for sale: " + id);

            // Elk geanimeerd bot bestaat in model A en in model B.
            Set<String> botsA = botten("vr_eco_" + id);
            // For id "x" and B "y" this reads vr_eco_x_y.geo.json, next to vr_eco_x.geo.json for
            // model A.
            Set<String> botsB = botten("vr_eco_" + id + "_" + b);
            // A single animation file per soort serves both models, which is why every animated
            // bone is checked against A and B below.
            JsonObject anims = json("geckolib/animations/entity/vr_eco_" + id + ".animation.json")
                    .getAsJsonObject("animations");
            for (String an : new String[] {"idle", "hop", "ren", "sprong"}) {
                helper.assertTrue(anims.has(an), id + ": animation " + an);
            }
            // Only REUZENZWAAN must also have the two swim animations; for the other soorten the
            // left side of the OR passes.
            helper.assertTrue(s != RijdierSoort.REUZENZWAAN || (anims.has("zwem") && anims.has("zwemsnel")),
                    "the swan swims");
            for (String an : anims.keySet()) {
                for (String bot : anims.getAsJsonObject(an).getAsJsonObject("bones").keySet()) {
                    helper.assertTrue(botsA.contains(bot) && botsB.contains(bot),
                            id + " " + an + ": bone " + bot + " in A and B");
                }
            }
            // De wapenschild-vlakken zijn botten op A en B (de zwaan heeft er geen).
            if (s != RijdierSoort.REUZENZWAAN) {
                // Ridderpaard carries its arms on wapen_l/wapen_r. The other non-swan soorten use
                // the flag bones.
                List<String> vlak = s == RijdierSoort.RIDDERPAARD
                        ? List.of("wapen_l", "wapen_r")
                        : List.of("wapen_vlag_l", "wapen_vlag_r");
                helper.assertTrue(botsA.containsAll(vlak) && botsB.containsAll(vlak),
                        id + ": the coat-of-arms faces on A and B");
            }

            // Keuzes: eerst naturel, dan B; alleen B heeft een eigen model.
            List<Uiterlijk.Variant> v = Uiterlijk.van(s, Uiterlijk.As.VACHT);
            // At least three coat choices, in a fixed order: index 0 is "naturel" and index 1 is
            // B.
            helper.assertTrue(v.size() >= 3 && v.get(0).id().equals("naturel") && v.get(1).id().equals(b),
                    "naturel, then B: " + id);
            helper.assertTrue(Uiterlijk.van(s, Uiterlijk.As.PATROON).isEmpty()
                            && Uiterlijk.van(s, Uiterlijk.As.TUIG).isEmpty(),
                    id + " wears no patterns or tack (its cloth is for the arms)");
            for (Uiterlijk.Variant x : v) {
                boolean naturel = x.id().equals("naturel");
                // The texture name gains a suffix only for non-naturel variants. For example,
                // variant "y" of id "x" needs vr_eco_x_y.png, while naturel needs vr_eco_x.png.
                helper.assertTrue(bestaat("textures/entity/vr_eco_" + id + (naturel ? "" : "_" + x.id()) + ".png"),
                        "texture " + x.sleutel());
                // Naturel needs only its name key; every other variant also needs the text key of
                // its source.
                helper.assertTrue(taal.has(x.naamKey()) && (naturel || taal.has(x.bron().tekstKey())),
                        "texts " + x.sleutel());
                // heeftEigenModel must be true exactly for B and false for every other coat,
                // naturel included.
                helper.assertTrue(Uiterlijk.heeftEigenModel(s, x.id()) == x.id().equals(b),
                        "only B has its own model: " + x.sleutel());
            }
            // A en B hebben elk een eigen zitplek.
            double[] zitA = Uiterlijk.zit(s, "||");
            double[] zitB = Uiterlijk.zit(s, Uiterlijk.maak(b, "", ""));
            helper.assertTrue(zitA != null && zitB != null && zitA[0] != zitB[0], "A and B have their own seat: " + id);

            // De teksten die bij het rijdier horen.
            for (String k : new String[] {
                    "vadsrijk.economie.rijdier." + id, "vadsrijk.economie.rijdier.eigen." + id,
                    "vadsrijk.economie.stal.nog_niet." + id, "vadsrijk.z8rijdier.tip." + id,
                    Aankleden.SOORT_BRON.get(s).tekstKey()}) {
                // These keys are checked in the loaded language, so a missing translation fails
                // here rather than showing a raw key in game.
                helper.assertTrue(taal.has(k), "text " + k);
            }
        }
        // Oudere rijdieren blijven zoals ze waren.
        helper.assertTrue(Uiterlijk.zit(RijdierSoort.PLUIMGUH, "||") == null
                        && Z8Rijdieren.soort("guhwolf") == null,
                "older mounts untouched");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Balans van de rijdieren
    // ------------------------------------------------------------------

    /**
     * Geen zone-8-rijdier is sneller dan de Guhwolf of springt hoger dan de Duinhupper,
     * geen enkele vliegt of neemt een tweede rijder mee, en geen rijdier is overal de beste.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void balans(GameTestHelper helper) {
        // Reference values at level 1: the Guhwolf's speed, and the height reached with the
        // Duinhupper's jump strength.
        double wolf = RijdierSoort.GUHWOLF.snelheid(1);
        double hupper = RijdierSoort.springHoogte(RijdierSoort.DUINHUPPER.sprong(1));

        for (RijdierSoort s : Z8Rijdieren.SOORTEN) {
            // Both values of the boolean flag must stay below the Guhwolf.
            helper.assertTrue(s.snelheidOp(1, false) < wolf && s.snelheidOp(1, true) < wolf,
                    s.id() + ": not faster than the Guhwolf on plain ground or a road");
            helper.assertTrue(RijdierSoort.springHoogte(s.sprong(1)) < hupper,
                    s.id() + ": jumps lower than the Duinhupper");
            // A step height of at least 1.0 lets the mount walk up a full block without jumping.
            helper.assertTrue(s.stap() >= 1.0, s.id() + ": climbs the half-step routes and a block");
            helper.assertTrue(!s.zweeft() && !s.vliegt() && s.zitplaatsen() == 1,
                    s.id() + ": no flying, no tandem");
        }

        RijdierSoort paard = RijdierSoort.RIDDERPAARD;
        RijdierSoort zwaan = RijdierSoort.REUZENZWAAN;
        RijdierSoort kist = RijdierSoort.ZEEPKIST;
        // Of the three, stevig() must be true only for the horse.
        helper.assertTrue(paard.stevig() && !zwaan.stevig() && !kist.stevig(),
                "only the horse shrugs off a hit");

        // Op het droge is de zwaan traag, op het water snel.
        double gras = RijdierSoort.VADSFIETS.snelheidOp(1, false);
        // A fixed reference speed for the sailboat, set here in the test. It is not read from the
        // boat's code.
        double boot = 0.6;
        helper.assertTrue(zwaan.snelheidOp(1, false) < gras && zwaan.continentBonus() == 0,
                "the swan waddles on land (slower than the Vadsfiets off the road)");
        // With boot at 0.6, swimming at level 1 must exceed 0.6 × 1.3 = 0.78, and level 10 must be
        // faster than level 1.
        helper.assertTrue(zwaan.zwemSnelheid(1) > boot * 1.3
                        && zwaan.zwemSnelheid(10) > zwaan.zwemSnelheid(1),
                "on water much faster than the sailboat, and it grows");
        // A swim speed of zero is how these soorten are expected to report that they cannot swim.
        helper.assertTrue(paard.zwemSnelheid(1) == 0 && kist.zwemSnelheid(1) == 0,
                "the others don't swim");

        // De zeepkist is traag op het vlakke en snel bergaf.
        helper.assertTrue(kist.snelheid(1) * RijdierSoort.rolFactor(0.0) < gras && kist.continentBonus() == 0,
                "the soapbox on the flat: slower than the Vadsfiets off the road");
        // At a slope of -0.4 the same base speed, multiplied by the rolling factor, must beat the
        // Guhwolf.
        helper.assertTrue(kist.snelheid(1) * RijdierSoort.rolFactor(-0.4) > wolf,
                "...but downhill faster than the Guhwolf");
        // vorig starts at 99 so the first sample always passes the ordering check. h runs from
        // -0.60 up to about 0.60 in steps of 0.05, which gives about 25 samples. Each factor must
        // be no larger than the previous one and lie within [0.40, 5]. The 1e-9 margins absorb
        // floating-point drift from adding 0.05 repeatedly.
        double vorig = 99;
        for (double h = -0.60; h <= 0.61; h += 0.05) {
            double f = RijdierSoort.rolFactor(h);
            helper.assertTrue(f <= vorig + 1e-9 && f >= 0.40 - 1e-9 && f <= 5 + 1e-9,
                    "steeper down = faster, within bounds (" + h + ")");
            vorig = f;
        }

        // Per maatstaf een beste rijdier; samen minstens vijf verschillende.
        Set<RijdierSoort> beste = new HashSet<>();
        // Each line adds the winner of one measure. Because the set drops repeats, at least five
        // distinct winners means no single mount leads in most measures.
        beste.add(besteVan(r -> r.snelheidOp(1, false, true)));
        beste.add(besteVan(r -> r.snelheidOp(1, true, true)));
        beste.add(besteVan(r -> r.zwemSnelheid(1)));
        beste.add(besteVan(r -> RijdierSoort.springHoogte(r.sprong(1))));
        // This measure counts the soapbox at its downhill speed, gives water() mounts zero, and
        // uses plain off-road speed for the rest.
        beste.add(besteVan(r -> r == kist ? r.snelheid(1) * RijdierSoort.rolFactor(-0.40)
                : r.water() ? 0 : r.snelheidOp(1, false)));
        helper.assertTrue(beste.size() >= 5 && beste.contains(zwaan) && beste.contains(kist),
                "no mount is the best everywhere: " + beste);
        helper.succeed();
    }

    /**
     * Scans every RijdierSoort, skipping those with water() true, and keeps the highest value of
     * f. It starts from PLUIMGUH, and the comparison is strict, so a tie keeps the earlier winner.
     * If nothing beats PLUIMGUH, PLUIMGUH is returned. f is evaluated again for the current best
     * on each comparison.
     */
    private static RijdierSoort besteVan(ToDoubleFunction<RijdierSoort> f) {
        RijdierSoort best = RijdierSoort.PLUIMGUH;
        for (RijdierSoort s : RijdierSoort.values()) {
            if (!s.water() && f.applyAsDouble(s) > f.applyAsDouble(best)) {
                best = s;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------
    //  De quest-acties en wat ze doen
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = "z8_rijdieren_actie")
    public static void questActieEnB(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Both resets run before the try and again in finally, so earlier tests cannot leak owned
        // mounts or looks into this one, and this one leaves none behind.
        Rijdieren.reset(p);
        Aankleden.reset(p);
        try {
            // The quest action is looked up by its name "z8_rijdier"; a null here means it was
            // never registered.
            BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get("z8_rijdier");
            helper.assertTrue(actie != null, "the action is registered");

            // Alle drie de rijdieren.
            actie.accept(p, "ridderpaard");
            // Mixed case is passed on purpose. The loop below expects every zone-8 soort to be
            // granted after these three calls.
            actie.accept(p, "Reuzenzwaan");
            actie.accept(p, "zeepkist");
            for (RijdierSoort s : Z8Rijdieren.SOORTEN) {
                helper.assertTrue(Rijdieren.heeft(p, s), "given: " + s.id());
                // B is nog niet vrijgespeeld.
                helper.assertTrue(!Aankleden.kies(p, s, Uiterlijk.As.VACHT, Z8Rijdieren.B.get(s)),
                        "B is not yours yet: " + s.id());
            }
            // Andere of ongeldige namen geven niets.
            actie.accept(p, "guhwolf");
            actie.accept(p, "onzin_b");
            actie.accept(p, "");
            helper.assertTrue(!Rijdieren.heeft(p, RijdierSoort.GUHWOLF),
                    "only zone-8 mounts through this action");

            // Progress is reported to "z8spel" as "steek:ster1". After only that, the horse's
            // "dikke_pony" coat must still be refused.
            NpcApi.meld(p, "z8spel", "steek:ster1");
            helper.assertTrue(!Aankleden.kies(p, RijdierSoort.RIDDERPAARD, Uiterlijk.As.VACHT, "dikke_pony"),
                    "one star is not enough");
            NpcApi.meld(p, "z8spel", "steek:ster3");
            NpcApi.meld(p, "z8spel", "zeepkist:ster3");

            // After the three-star reports and these two suffixed actions, every soort's B must be
            // choosable.
            actie.accept(p, "reuzenzwaan_b");
            actie.accept(p, "ridderpaard_zadel");
            for (RijdierSoort s : Z8Rijdieren.SOORTEN) {
                helper.assertTrue(Aankleden.kies(p, s, Uiterlijk.As.VACHT, Z8Rijdieren.B.get(s)),
                        "B is yours: " + s.id());
                // A successful kies is also stored. The look string begins with the coat followed
                // by "|", so here it begins with B.
                helper.assertTrue(Aankleden.uiterlijk(p, s).startsWith(Z8Rijdieren.B.get(s) + "|"),
                        "worn and stored: " + s.id());
            }
            // This kies comes after the loop, so the horse's stored coat is now "ridderzadel"
            // rather than B. The paardLook check below relies on that.
            helper.assertTrue(Aankleden.kies(p, RijdierSoort.RIDDERPAARD, Uiterlijk.As.VACHT, "ridderzadel"),
                    "the craft quest's saddle");

            // De spel-rijdieren nemen het uiterlijk van de speler over.
            helper.assertTrue(Z8Rijdieren.paardLook(p).startsWith("ridderzadel|")
                    && Z8Rijdieren.kistLook(p).startsWith("badkuip|"),
                    "the game mounts look like yours");

            // Roepen geeft het gekozen uiterlijk.
            RijdierEntity r = Rijdieren.roep(p, RijdierSoort.ZEEPKIST);
            helper.assertTrue(r != null && r.uiterlijk().startsWith("badkuip|"), "called: the bathtub");
            // hoog is how far the player sits above the called mount. A null mount yields 0, so
            // the later comparison fails instead of throwing.
            double hoog = r == null ? 0 : p.getY() - r.getY();
            Rijdieren.poef(r);
            // Zonder B zit je lager.
            Aankleden.kies(p, RijdierSoort.ZEEPKIST, Uiterlijk.As.VACHT, "");
            RijdierEntity r2 = Rijdieren.roep(p, RijdierSoort.ZEEPKIST);
            helper.assertTrue(r2 != null && hoog - (p.getY() - r2.getY()) > 0.2,
                    "the bathtub's seat is higher than the crate's (" + hoog + ")");
            Rijdieren.poef(r2);
        } finally {
            Rijdieren.reset(p);
            Aankleden.reset(p);
        }

        // Zonder rijdier: de stalpony en een gewone kist.
        ServerPlayer q = GuhMockPlayer.of(helper);
        Rijdieren.reset(q);
        helper.assertTrue(Z8Rijdieren.paardLook(q).startsWith("dikke_pony|")
                        && Z8Rijdieren.kistLook(q).isEmpty(),
                "without a mount: the stable pony, a plain crate");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Het water en de helling
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = "z8_rijdieren_beweging", timeoutTicks = 60)
    public static void waterEnHelling(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();

        // Een bekken van twee lagen water met een stenen rand.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                boolean rand = x == 0 || z == 0 || x == 6 || z == 6;
                sl.setBlock(helper.absolutePos(new BlockPos(x, 0, z)), Blocks.STONE.defaultBlockState(), 2);
                sl.setBlock(helper.absolutePos(new BlockPos(x, 1, z)),
                        rand ? Blocks.STONE.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
                sl.setBlock(helper.absolutePos(new BlockPos(x, 2, z)),
                        rand ? Blocks.STONE.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
            }
        }
        RijdierEntity zwaan = EcoSpul.type(RijdierSoort.REUZENZWAAN).create(sl,
                EntitySpawnReason.COMMAND);
        // The swan starts at the bottom centre of the upper water block in the middle of the
        // basin.
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 3)));
        zwaan.snapTo(c.x, c.y, c.z, 0, 0);
        sl.addFreshEntity(zwaan);
        // Het wateroppervlak in het bovenste waterblok.
        double top = c.y + 8.0 / 9.0;

        // Een trap van platen en blokken die naar het zuiden daalt.
        for (int z = 0; z < 8; z++) {
            for (int x = 8; x < 11; x++) {
                int h = 8 - z;
                BlockPos b = helper.absolutePos(new BlockPos(x, 1 + h / 2, z));
                sl.setBlock(b, h % 2 == 0 ? Blocks.STONE_SLAB.defaultBlockState() : Blocks.STONE.defaultBlockState(), 2);
            }
        }
        // De kist staat op de trap, kijkend naar het zuiden: de afrit voor hem uit.
        RijdierEntity kist = EcoSpul.type(RijdierSoort.ZEEPKIST).create(sl,
                EntitySpawnReason.COMMAND);
        // The soapbox sits above the stair's middle. At yaw 0 it faces +z, which is south and
        // downhill. It is checked without being added to the world, and is discarded afterwards.
        Vec3 k = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(9, 4, 4)));
        kist.snapTo(k.x, k.y, k.z, 0, 0);
        helper.assertTrue(kist.helling() < -0.2, "downhill ahead: " + kist.helling());
        kist.setYRot(180);
        // Turned to yaw 180 it faces north, up the same half-block steps, so the sign of helling
        // must flip.
        helper.assertTrue(kist.helling() > 0.2, "uphill ahead: " + kist.helling());
        kist.discard();

        // De zwaan drijft na een tijdje aan het oppervlak.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(zwaan.zwemt() && !Double.isNaN(zwaan.waterTop()), "the swan is on the water");
            helper.assertTrue(zwaan.getY() > top - 0.6 && zwaan.getY() < top + 0.1,
                    "it floats at the surface: " + (zwaan.getY() - top));
            zwaan.discard();
            helper.succeed();
        });
    }

    // ------------------------------------------------------------------
    //  De wiskunde van baan en rit
    // ------------------------------------------------------------------

    /** Lengte, helling, bocht en zijwaartse plek van een baan, het heen en weer via de tag, en de galop. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void baanSommen(GameTestHelper helper) {
        // Een rechte lijn naar het zuiden, dalend.
        Baan recht = new Baan(List.of(
                new Vec3(0, 10, 0), new Vec3(0, 8, 10), new Vec3(0, 6, 20), new Vec3(0, 4, 30)));
        // Each segment runs 10 along z and drops 2, so it is √104 long. Three segments give 3·√104
        // = √936 ≈ 30.59, and the 0.2 margin allows for rounding along the line.
        helper.assertTrue(Math.abs(recht.lengte - Math.sqrt(936)) < 0.2, "length " + recht.lengte);
        // At s 15 the line drops about 2 per 10.2 of length, roughly -0.2, and it does not turn at
        // all.
        helper.assertTrue(recht.helling(15) < -0.15 && Math.abs(recht.bocht(15)) < 1e-6, "down, straight");
        // Naar het zuiden rijdend ligt rechts in het westen: x wordt negatief.
        Vec3 r = recht.op(15, 2);
        helper.assertTrue(r.x < -1.9, "going south, right is west: " + r);
        helper.assertTrue(Math.abs(recht.yaw(15)) < 1f, "yaw south");

        // Een kwartcirkel naar rechts met straal 20.
        List<Vec3> boog = new ArrayList<>();
        // 25 points on a circle of radius 20 centred at (-20, 0, 0), from angle 0 (0, 0, 0) to 90°
        // (-20, 0, 20). The path starts heading south and swings west, which is a right turn. Its
        // curvature should be 1/20 = 0.05.
        for (int i = 0; i <= 24; i++) {
            double a = Math.toRadians(i * 90 / 24.0);
            boog.add(new Vec3(-20 + 20 * Math.cos(a), 0, 20 * Math.sin(a)));
        }
        Baan b = new Baan(boog);
        helper.assertTrue(Math.abs(b.bocht(b.lengte / 2) - 1 / 20.0) < 0.01,
                "a right-hand bend is +1/r: " + b.bocht(b.lengte / 2));
        // De client rekent exact hetzelfde als de server.
        Baan terug = Baan.lees(b.tag());
        helper.assertTrue(terug != null && Math.abs(terug.lengte - b.lengte) < 1e-9
                && terug.op(7, 1).distanceTo(b.op(7, 1)) < 1e-9, "the client builds exactly the same line");
        // The point midden gives for s 12, fed back into dichtstbij, must yield s within 0.3 of
        // 12.
        helper.assertTrue(Math.abs(b.dichtstbij(b.midden(12)) - 12) < 0.3, "nearest spot");

        // Galop over de rechte lijn, voluit rechts gestuurd, af en toe een sprong.
        LijnEntity.Stand st = new LijnEntity.Stand();
        int t = 0;
        // The loop stops once s is within 0.05 of the end, or after 400 steps as a guard.
        while (st.s < recht.lengte - 0.05 && t++ < 400) {
            LijnpaardEntity.galop(recht, st,
                    new LijnEntity.Invoer(0, 1, t % 25 == 0), 0.5, 3.0);
            // Each step must keep lat within the half width 3.0 and v within the maximum 0.5
            // passed to galop.
            helper.assertTrue(Math.abs(st.lat) <= 3.0 && st.v <= 0.5 + 1e-9 && st.hup >= 0,
                    "inside its width, never too fast");
        }
        // At most 0.5 per step, the 30.59 length needs at least 62 steps. It must arrive within
        // 100, and steering right must reach lat above 2.9.
        helper.assertTrue(t < 100 && st.lat > 2.9, "a gallop arrives, steering right gets to the right edge (" + t + ")");
        helper.succeed();
    }

    // ------------------------------------------------------------------
    //  Het ritje zelf
    // ------------------------------------------------------------------

    /** Een echte rit met een speler: opstappen, sturen, meldingen van de client, en aankomen. */
    @GuhTest(template = "empty", batch = "z8_rijdieren_lijn", timeoutTicks = 200)
    public static void lijnrijder(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The line climbs 12 blocks above a start point and wavers 0.5 sideways. The callback
        // counts arrivals in klaar.
        Vec3 v = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 3, 1)));
        AtomicInteger klaar = new AtomicInteger();
        List<Vec3> lijn = List.of(
                v, v.add(0, 4, 0.5), v.add(0, 8, 0), v.add(0, 12, 0.5));
        Lijnrijder.start(p, lijn, 0.6, 0.4, klaar::incrementAndGet);

        // start seats the player at once, on a LijnpaardEntity with place 0 and the stable pony's
        // look.
        helper.assertTrue(p.getVehicle() instanceof LijnpaardEntity, "on the horse");
        LijnpaardEntity e = (LijnpaardEntity) p.getVehicle();
        helper.assertTrue(Lijnrijder.plek(p) == 0 && Lijnrijder.paard(p) == e
                && e.uiterlijk().startsWith("dikke_pony|"), "the stable pony at the start");

        // Sluipen zet je niet af.
        p.setShiftKeyDown(true);
        p.stopRiding();
        helper.assertTrue(p.getVehicle() == e, "no sneaking off");
        p.setShiftKeyDown(false);

        // Naar rechts sturen.
        p.setLastClientInput(new Input(false, false, false, true, false, false, false));
        helper.runAfterDelay(10, () -> {
            // After 10 ticks the horse must have moved between 0.3 and 4.0 along the line and
            // shifted more than 0.1 sideways. The player must also be within 3 blocks of the
            // horse.
            double s = Lijnrijder.plek(p);
            helper.assertTrue(s > 0.3 && s < 4.0 && Lijnrijder.zij(p) > 0.1,
                    "riding and steering right: s " + s + ", lat " + Lijnrijder.zij(p));
            helper.assertTrue(p.position().distanceTo(e.position()) < 3.0, "the rider comes along");

            // Meldingen: alleen van de huidige generatie, begrensd, en nooit terug.
            int gen = e.gen();
            helper.assertTrue(!e.meld(p, gen + 1, 9, 0, 1, 0) && Lijnrijder.plek(p) == s,
                    "a report about another generation: ignored");
            // A report of place 500 in the current generation must be capped to less than 1.5
            // ahead. It must keep the side offset within 0.6 and the speed within maxV, and must
            // set gecorrigeerd.
            e.meld(p, gen, 500, 40, 30, 0);
            helper.assertTrue(Lijnrijder.plek(p) < s + 1.5 && Math.abs(Lijnrijder.zij(p)) <= 0.6 + 1e-6
                            && e.st.v <= e.maxV() && e.gecorrigeerd,
                    "far too fast: held back and marked");
            double s2 = Lijnrijder.plek(p);
            // A report 3 behind the current place must leave the place where it is.
            e.meld(p, gen, s2 - 3, 0, 0.1, 0);
            helper.assertTrue(Lijnrijder.plek(p) == s2, "never backwards");
            // Na terugzetten telt de oude generatie niet meer.
            Lijnrijder.zetPlek(p, 0);
            helper.assertTrue(!e.meld(p, gen, s2 + 0.2, 0, 0.3, 0) && Lijnrijder.plek(p) == 0,
                    "put back: the old generation says nothing any more");
            e.gezien = false;
        });

        // Polled each tick until the 200-tick timeout. Arrival must have fired exactly once, the
        // place must read -1, and the player must be off a horse that has been removed. The long
        // message dumps the ride state when this fails.
        helper.succeedWhen(() -> {
            helper.assertTrue(klaar.get() == 1,
                    "arrived once: " + klaar.get() + "; plek " + Lijnrijder.plek(p) + " of "
                    + (e.baan() == null ? -1 : e.baan().lengte) + ", v " + e.st.v + ", removed "
                    + e.isRemoved() + ", riding " + (p.getVehicle() == e)
                    + ", gezien " + e.gezien + ", fase " + e.fase() + ", ticks " + e.tickCount);
            helper.assertTrue(Lijnrijder.plek(p) == -1 && p.getVehicle() == null && e.isRemoved(),
                    "off the horse, the horse is gone");
        });
    }

    /** Stoppen door code, afstappen, en een tweede start die de eerste vervangt. */
    @GuhTest(template = "empty", batch = "z8_rijdieren_stop", timeoutTicks = 60)
    public static void lijnStopt(GameTestHelper helper) {
        AtomicInteger klaar = new AtomicInteger();
        Vec3 v = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 3, 1)));
        // A flat line running 60 blocks south, shared by two players who each get their own horse.
        List<Vec3> lijn = List.of(v, v.add(0, 0, 10), v.add(0, 0, 60));
        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer b = GuhMockPlayer.of(helper);
        Lijnrijder.start(a, lijn, 2.0, 0.3, klaar::incrementAndGet);
        Lijnrijder.start(b, lijn, 2.0, 0.3, klaar::incrementAndGet);
        LijnpaardEntity ea = Lijnrijder.paard(a);
        LijnpaardEntity eb = Lijnrijder.paard(b);

        // stop must dismount the player, remove the horse, and set the place to -1 right away.
        Lijnrijder.stop(a);
        helper.assertTrue(a.getVehicle() == null && ea.isRemoved() && Lijnrijder.plek(a) == -1, "stopped by code");
        // A plain stopRiding without sneaking is allowed to dismount.
        b.stopRiding();
        helper.assertTrue(b.getVehicle() == null, "a teleport takes you off");

        // Opnieuw starten stapelt niet.
        Lijnrijder.start(a, lijn, 2.0, 0.3, klaar::incrementAndGet);
        Lijnrijder.start(a, lijn, 2.0, 0.3, klaar::incrementAndGet);
        helper.assertTrue(Lijnrijder.paard(a) != null && a.getVehicle() == Lijnrijder.paard(a), "a second start replaces the first");

        // Five ticks later, b's abandoned horse must have removed itself and b's place must read
        // -1. None of the stops, the dismount or the replaced start may have fired the arrival
        // callback.
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(eb.isRemoved() && Lijnrijder.plek(b) == -1, "his horse is gone by itself");
            Lijnrijder.stop(a);
            helper.assertTrue(klaar.get() == 0, "never klaar");
            helper.succeed();
        });
    }
}
