/*
 * Game tests for the cloud whale: they read GeckoLib model and animation JSON from the classpath
 * to check bone names, spawn and discard a knight prop in the test level, and check the whale's
 * moving points, panorama scenes and upper-floor map positions against fixed coordinate ranges.
 * Each test is independent, uses the empty template in one shared batch, and calls succeed only
 * after all its assertions pass. A failing assertion stops that test. The private helpers json and
 * botten turn a missing or unreadable resource into null or an empty set, so an absent file shows
 * up as failed assertions.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor de Wolkwal: ridders, beweging, uitzichten en bovenverdiepingen. */
public class WolkwalGameTests {

    /**
     * Every test here passes this name as its batch, so the framework groups them as one batch.
     */
    private static final String BATCH = "vadsrijk_wolkwal";
    /**
     * Classpath prefix for the model files; botten appends "<model>.geo.json" to it.
     */
    static final String GEO = "assets/guhs/geckolib/models/entity/vadsrijk/zone5/wolkwal/";

    /**
     * Loads a classpath resource through the class loader and closes the stream with
     * try-with-resources. It returns null when the resource is absent, and also on any exception
     * while reading or parsing, including a root that is not a JSON object.
     */
    private static JsonObject json(String pad) {
        try (InputStream in = WolkwalGameTests.class.getClassLoader().getResourceAsStream(pad)) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects the bone names of a model into a set, so duplicate names collapse. A missing file
     * gives an empty set, which makes every later contains check fail with the bone's name in the
     * message.
     */
    private static Set<String> botten(String model) {
        Set<String> s = new HashSet<>();
        JsonObject j = json(GEO + model + ".geo.json");
        if (j != null) {
            // Only the first entry of the geometry array is examined.
            for (JsonElement b : j.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
                s.add(b.getAsJsonObject().get("name").getAsString());
            }
        }
        return s;
    }

    /** Het riddermodel: alle botten die guh.idle/guh.walk bewegen zitten in het model,
     *  de eigen animaties en de texturen bestaan, en de sparringridder heeft zijn botten. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void riddermodel(GameTestHelper helper) {
        // Every bone in the list below must be present in the knight model.
        Set<String> r = botten("wolkwacht_ridder");
        for (String b : List.of("root", "body", "head", "tail", "ear_left", "ear_right",
                "leg_front_left", "leg_front_right", "leg_back_left", "leg_back_right",
                "helm", "pluim", "kuras", "schild", "zwaard", "kraag", "cape")) {
            helper.assertTrue(r.contains(b), "knight model has bone " + b);
        }
        // De gedeelde guh-animaties bewegen alleen botten die het model heeft.
        JsonObject g = json("assets/guhs/geckolib/animations/entity/guh.animation.json");
        // Asserted before g is dereferenced, so a missing animation file fails here with a clear
        // message.
        helper.assertTrue(g != null, "guh animations readable");
        // For both shared animations, every bone key they animate must exist in the knight model.
        for (String a : List.of("animation.guh.idle", "animation.guh.walk")) {
            for (String b : g.getAsJsonObject("animations").getAsJsonObject(a)
                    .getAsJsonObject("bones").keySet()) {
                helper.assertTrue(r.contains(b), a + " moves " + b + ": in the knight model");
            }
        }
        JsonObject eigen = json("assets/guhs/geckolib/animations/entity/vadsrijk/zone5/wolkwal/wolkwacht_ridder.animation.json");
        // eigen != null is tested first, so a missing file fails the assertion without
        // dereferencing null. Both the idle and the sit animation must be defined.
        helper.assertTrue(eigen != null && eigen.getAsJsonObject("animations")
                .has("animation.guh.idle") && eigen.getAsJsonObject("animations")
                .has("animation.guh.sit"), "knight animation file (idle + sit)");
        // Each fur's texture path comes from Wolkwacht.textuur and is resolved under assets/guhs/.
        // A null from getResource means the file is absent.
        for (String v : Wolkwacht.VACHTEN) {
            helper.assertTrue(WolkwalGameTests.class.getClassLoader()
                    .getResource("assets/guhs/" + Wolkwacht.textuur(v)) != null, "texture " + v);
        }
        // The sparring knight is a separate model with its own required bones.
        Set<String> s = botten("sparringridder");
        for (String b : List.of("root", "lijf", "helm", "arm_l", "schild", "arm_r", "wapen",
                "head", "body")) {
            helper.assertTrue(s.contains(b), "sparringridder has bone " + b);
        }
        helper.succeed();
    }

    /** Wie is 'de wolkwacht'? Helm én wolkenkraag. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void wieIsWolkwacht(GameTestHelper helper) {
        // Both pieces of clothing are required; either one alone or null for the other must give
        // false.
        helper.assertTrue(Wolkwacht.isWolkwacht(GuhClothes.KNIGHT_HELMET, GuhClothes.WOLKENKRAAG),
                "helmet + cloud collar = Wolkwacht");
        helper.assertFalse(Wolkwacht.isWolkwacht(GuhClothes.KNIGHT_HELMET, null), "a helmet alone is not");
        helper.assertFalse(Wolkwacht.isWolkwacht(null, GuhClothes.WOLKENKRAAG), "a collar alone is not");
        // Known variants map to their fur names, and GHOST falls back to the plain "guh" fur.
        helper.assertTrue(Wolkwacht.vacht(GuhVariant.SNOW).equals("guh_snow")
                && Wolkwacht.vacht(GuhVariant.NORMAL).equals("guh"), "furs");
        helper.assertTrue(Wolkwacht.vacht(GuhVariant.GHOST).equals("guh"),
                "an unknown fur: the plain guh");
        // An unknown fur name still resolves to the plain guh texture file.
        helper.assertTrue(Wolkwacht.textuur("x").endsWith("wolkwacht_ridder_guh.png"),
                "unknown fur texture");
        // Een formatie van 12 heeft minstens 4 verschillende vachten.
        Set<String> n = new HashSet<>();
        // Calls vacht with the indices 0 to 11 and counts the distinct furs in a set; at least 4
        // must appear.
        for (int i = 0; i < 12; i++) n.add(Wolkwacht.vacht(i));
        helper.assertTrue(n.size() >= 4, "a formation has varied furs: " + n);
        helper.succeed();
    }

    /** Het ridder-prop: model + vacht + houding, geen hitbox. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void ridderProp(GameTestHelper helper) {
        // absolutePos turns the test-local position into world coordinates. The bottom centre
        // places the prop on the block surface.
        Vec3 v = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        // With false here, the prop must come up with the idle animation that the next assertion
        // checks.
        Z3Figurant f = Wolkwacht.prop(helper.getLevel(), v, 90, "guh_golden", false, 1.0f);
        // The null check short-circuits, so a failed spawn fails the assertion instead of
        // throwing.
        helper.assertTrue(f != null && !f.isRemoved(), "the knight prop spawns");
        helper.assertTrue(f.model().equals("vadsrijk/zone5/wolkwal/wolkwacht_ridder")
                && f.textuur().contains("guh_golden") && f.anim().equals("animation.guh.idle"),
                "knight model, golden fur, standing guard");
        // The prop must not be pickable.
        helper.assertFalse(f.isPickable(), "no hitbox");
        // Discarded so the prop does not stay behind in the test level.
        f.discard();
        helper.succeed();
    }

    /** De beweging: de vin- en staartpunten liggen bij de walvis op hoogte, wijzen naar buiten
     *  en staan niet op een platform; de spuittimer loopt. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bewegendeWalvis(GameTestHelper helper) {
        // Exactly four moving pieces are expected.
        helper.assertTrue(WolkwalBeweging.STUKKEN.size() == 4,
                "2 fin tips + 2 fluke tips");
        for (WolkwalBeweging.Stuk s : WolkwalBeweging.STUKKEN) {
            net.minecraft.world.phys.Vec3 p = s.pos();
            // x and z must fall in a fixed box around the whale. The following check requires y
            // strictly between 120 and 240.
            helper.assertTrue(p.x >= 2412 && p.x <= 3042 && p.z >= -722 && p.z <= -318,
                    s.id() + " lies at the whale");
            helper.assertTrue(p.y > 120 && p.y < 240, s.id() + " height " + p.y);
            // Naar buiten gericht, niet in het lijf.
            net.minecraft.world.phys.Vec3 e = s.eind();
            // The end point must lie almost a full length away from the start, with 0.5 of slack.
            // For example, a length of 10 requires a distance above 9.5.
            helper.assertTrue(e.distanceTo(p) > s.lengte() - 0.5, s.id() + " points outward");
            for (String pl : List.of("z5w_zuidvin", "z5w_noordvin", "z5w_staartvlakte_noord",
                    "z5w_donderbuik_arena")) {
                // A platform missing from the map is skipped. Each one that exists must be more
                // than 25 blocks from every piece.
                net.minecraft.core.BlockPos b = Z5WereldPlekken.plek(pl);
                if (b != null) {
                    helper.assertTrue(net.minecraft.world.phys.Vec3.atCenterOf(b)
                            .distanceTo(p) > 25, s.id() + " is not on the platform " + pl);
                }
            }
        }
        // Reads the current game time, starts a spout, then asserts the spout is active 5 ticks
        // later but over by 55 ticks later.
        long t = helper.getLevel().getGameTime();
        WolkwalBeweging.spuit(helper.getLevel());
        helper.assertTrue(WolkwalBeweging.spuitNu(t + 5) && !WolkwalBeweging.spuitNu(t + 50 + 5),
                "spout timer");
        helper.succeed();
    }

    /** De uitzichten: keyframes oplopend, korte duur, bijschriften aanwezig, trigger op de eigen
     *  plek en niet midden in de stad. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void panoramas(GameTestHelper helper) {
        // Used to check that the caption translation keys exist.
        net.minecraft.locale.Language t = net.minecraft.locale.Language.getInstance();
        for (WolkwalUitzicht.Uitzicht u : WolkwalUitzicht.UITZICHTEN) {
            java.util.List<nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene.Punt> pt =
                    WolkwalUitzicht.punten(u);
            // At least 4 keyframes are required. Their times must strictly increase, so two equal
            // times also fail.
            helper.assertTrue(pt.size() >= 4, u.id() + " has camera keyframes");
            for (int i = 1; i < pt.size(); i++) {
                helper.assertTrue(pt.get(i).t() > pt.get(i - 1).t(),
                        u.id() + " keyframes in order");
            }
            nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene s = WolkwalUitzicht.scene(u);
            // The scene duration must lie between 150 and 240 inclusive.
            helper.assertTrue(s.duur() >= 150 && s.duur() <= 240, u.id()
                    + " is short: " + s.duur());
            helper.assertTrue(t.has(s.titelKey()) && t.has(s.ondertitelKey()),
                    u.id() + " caption texts");
            // De plek bestaat en triggert: bij die plek vindt de kijker 'm.
            net.minecraft.core.BlockPos b = Z5WereldPlekken.plek(u.plekken().get(0));
            // Only the first spot of each panorama is tested. bij at that position must return
            // this same Uitzicht instance (reference equality).
            helper.assertTrue(b != null && WolkwalUitzicht.bij(
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(b)) == u,
                    u.id() + " triggers at " + u.plekken().get(0));
        }
        // Het midden van de stad triggert geen.
        helper.assertTrue(WolkwalUitzicht.bij(new net.minecraft.world.phys.Vec3(2700, 225, -520))
                == null, "not in the middle of the city");
        helper.succeed();
    }

    /** De bovenverdiepingen: elk huis in BOVEN heeft er een, één verdieping hoger en binnen het huis. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bovenverdiepingen(GameTestHelper helper) {
        for (String h : WolkwalRegistry.BOVEN) {
            net.minecraft.core.BlockPos boven = Z5WereldPlekken.plek(h + "_boven");
            helper.assertTrue(boven != null, h + " has an upper floor on the map");
            Z5WereldPlekken.Huis huis = Z5WereldPlekken.HUIZEN.stream()
                    .filter(x -> x.id().equals(h)).findFirst().orElse(null);
            helper.assertTrue(huis != null, h + " is a house");
            // For example, an interior at y 200 and an upper floor at y 205 give dy 5, which
            // passes. The next check allows at most 12 blocks of offset on x and on z separately.
            int dy = boven.getY() - huis.binnen().getY();
            helper.assertTrue(dy >= 4 && dy <= 6,
                    h + ": the upper floor is one storey up (" + dy + ")");
            // Binnen de omtrek van het huis.
            helper.assertTrue(Math.abs(boven.getX() - huis.binnen().getX()) <= 12
                    && Math.abs(boven.getZ() - huis.binnen().getZ()) <= 12,
                    h + ": in the same house");
        }
        helper.succeed();
    }
}
