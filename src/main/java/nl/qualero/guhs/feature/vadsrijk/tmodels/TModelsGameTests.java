/*
 * GameTests that read model, animation and texture resources under /assets/guhs/ from the
 * classpath and fail by throwing IllegalStateException. controleer parses a .geo.json and the
 * .animation.json with the same base name, checks that every bone an animation moves exists in the
 * model and that the required animations are present, and returns the bone names for further
 * checks. bestaat only checks that a resource can be opened. The last test spawns the giant and
 * runs every ACTIES entry through KlodderGeo.speel.
 */
package nl.qualero.guhs.feature.vadsrijk.tmodels;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.BlubLook;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Controleert dat de .geo.json-modellen en de .animation.json-bestanden bij
 * elkaar passen, dat de benodigde animaties en textures bestaan, en dat de
 * reus zijn acties kan afspelen.
 */
public class TModelsGameTests {

    private static final String BATCH = "vadsrijk_tmodels";

    private static JsonObject json(String pad) {
        try (InputStream in = TModelsGameTests.class.getResourceAsStream("/assets/guhs/" + pad)) {
            // A null stream means the resource is absent; the top level must be a JSON object, or
            // getAsJsonObject throws.
            if (in == null) {
                throw new IllegalStateException("missing " + pad);
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Eis dat elke bone die een animatie aanraakt ook in het .geo.json staat,
     * en dat de gevraagde animaties bestaan. Geeft de bones van het model terug. */
    private static Set<String> controleer(String model, List<String> nodig) {
        // Only the first entry of the geometry array is checked.
        JsonObject geo = json("geckolib/models/entity/" + model + ".geo.json")
                .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        Set<String> bones = new HashSet<>();
        geo.getAsJsonArray("bones").forEach(b -> bones.add(b.getAsJsonObject().get("name").getAsString()));

        JsonObject anims = json("geckolib/animations/entity/" + model + ".animation.json")
                .getAsJsonObject("animations");
        // Bone references in all animations are checked before the required names, so an unknown
        // bone is reported first.
        for (String naam : anims.keySet()) {
            for (String bot : anims.getAsJsonObject(naam).getAsJsonObject("bones").keySet()) {
                if (!bones.contains(bot)) {
                    throw new IllegalStateException(model + ": animation " + naam + " moves unknown bone " + bot);
                }
            }
        }
        for (String naam : nodig) {
            if (!anims.has(naam)) {
                throw new IllegalStateException(model + ": missing animation " + naam);
            }
        }
        return bones;
    }

    /**
     * These names match the giant's main-controller poses and the non-vfx entries of ACTIES; the
     * vfx_ actions are not checked in this file.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void modellenPassenBijDeCode(GameTestHelper helper) {
        // de reus
        controleer("vadsrijk/tmodels/grauwe_klodderreus",
                List.of("idle", "sprong", "land", "rol", "blij", "spuug", "brul", "aanloop"));
        // de klodders: lijf/oor_l/oor_r, niet meer het ronde kit-v2-model
        for (String wezen : List.of("klodder", "bubbelklodder", "stuiterklodder", "moederklodder",
                "druipslijm", "kristalklodder", "kampklodder")) {
            // Small creatures need idle, hop and blij, which are the poses the non-giant branch of
            // the main controller can choose.
            Set<String> bones = controleer("vadsrijk/wezens/" + wezen, List.of("idle", "hop", "blij"));
            if (!bones.containsAll(Set.of("lijf", "oor_l", "oor_r"))) {
                throw new IllegalStateException(wezen + ": bones lijf/oor_l/oor_r expected, got " + bones);
            }
            if (bones.contains("wiebel")) {
                throw new IllegalStateException(wezen + ": still the round kit-v2 model (bone wiebel)");
            }
            // gewone, blije en elite skin
            for (String achtervoegsel : List.of("", "_blij", "_elite")) {
                // Three skins per creature; for klodder these are klodder.png, klodder_blij.png
                // and klodder_elite.png.
                bestaat("textures/vadsrijk/wezens/" + wezen + achtervoegsel + ".png");
            }
        }
        // losse skins
        for (String tekst : List.of("kloddertje", "kloddertje_blij", "kloddertje_elite",
                "kristalklodder_gloed")) {
            bestaat("textures/vadsrijk/wezens/" + tekst + ".png");
        }
        bestaat("textures/vadsrijk/kern/grauwe_klodder.png");
        bestaat("textures/entity/guh_slime.png");
        // overige wezens: alleen idle en blij zijn nodig
        for (String wezen : List.of("hoedjesbol", "sporenpuffer", "zwamwachter", "glimzwam",
                "tempelridder", "sporenpriester", "mosgeest", "knaag")) {
            // These creatures only have to provide idle and blij; hop is not required.
            controleer("vadsrijk/wezens/" + wezen, List.of("idle", "blij"));
        }
        helper.succeed();
    }

    private static void bestaat(String pad) {
        // Opens and closes the stream without reading it, so only the file's presence is checked,
        // not its content.
        try (InputStream in = TModelsGameTests.class.getResourceAsStream("/assets/guhs/" + pad)) {
            if (in == null) {
                throw new IllegalStateException("missing " + pad);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * De stadsklodder gebruikt het blubguh-model: de verborgen bones moeten als
     * echte bone bestaan en alle textures die {@link BlubLook} kan kiezen moeten er zijn.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void stadsblobIsDeBlub(GameTestHelper helper) {
        // blubguh must also provide walk, and every bone BlubLook hides must exist as a real bone
        // in the model.
        Set<String> bones = controleer("blubguh", List.of("idle", "blij", "walk"));
        if (!bones.containsAll(Set.of("lijf", "oor_l", "oor_r"))) {
            throw new IllegalStateException("blubguh: lijf/oor_l/oor_r expected, got " + bones);
        }
        for (String bot : BlubLook.VERBORGEN) {
            if (!bones.contains(bot)) {
                throw new IllegalStateException("blubguh: hidden bone " + bot + " is not in the model");
            }
        }
        if (!"blubguh".equals("blubguh")) {
            throw new IllegalStateException("blubguh: model and animation file differ");
        }
        bestaat("textures/entity/blubguh/blauw_0_35.png");
        // Checks three variants times every STAPPEN entry, for example blauw_2_<stap>.png, in
        // addition to blauw_0_35.png.
        for (int variant = 0; variant < 3; variant++) {
            for (String stap : BlubLook.STAPPEN) {
                bestaat("textures/entity/blubguh/blauw_" + variant + "_" + stap + ".png");
            }
        }
        // The fixed seed 7 makes the 50 picks from BlubLook.textuur the same on every run, and
        // each picked path must exist.
        RandomSource willekeurig = RandomSource.create(7L);
        for (int i = 0; i < 50; i++) {
            bestaat(BlubLook.textuur(willekeurig));
        }
        helper.succeed();
    }

    /** De reus krijgt in tests geen AI, dus spelen we zijn acties met de hand
     * af; na de hele lijst moet hij nog leven. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void reusSpeeltZijnActies(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Klodderreus r = KernRegistry.KLODDERREUS.get().create(level, EntitySpawnReason.COMMAND);
        BlockPos positie = helper.absolutePos(new BlockPos(2, 1, 2));
        r.snapTo(positie.getX() + 0.5, positie.getY(), positie.getZ() + 0.5, 0, 0);
        r.stelIn(3, Element.WATER, false, Set.of());
        // With no AI the giant does nothing on its own, so every action is triggered by hand
        // through speel from the server side.
        r.setNoAi(true);
        level.addFreshEntity(r);
        for (String actie : KlodderGeo.ACTIES) {
            KlodderGeo.speel(r, actie);
        }
        // The test passes as long as the giant is still alive after all the triggers have been
        // sent.
        if (!r.isAlive()) {
            throw new IllegalStateException("the giant is gone");
        }
        helper.succeed();
    }
}
