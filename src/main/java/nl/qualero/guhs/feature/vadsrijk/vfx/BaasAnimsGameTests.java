/*
 * Checks with game tests that the boss animation JSON files on the classpath hold the six standard
 * VFX clips. A helper loads one file and returns its animations object, or null when it cannot.
 * The first test checks the imker file for both the VFX clips and its own clips, and four other
 * boss files for the VFX clips. The second test makes one instance of every "guhs" entity type
 * whose path starts with "vr_". It keeps only those with a VFX controller, looks up their file and
 * collects every missing clip before asserting.
 */
package nl.qualero.guhs.feature.vadsrijk.vfx;

import com.geckolib.animatable.GeoEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Controleert dat de animatiebestanden van de bazen alle {@link BaasAnims#STANDAARD}-clips bevatten.
 */
public final class BaasAnimsGameTests {
    private static final String B = "vadsrijk_baas_anims";

    private BaasAnimsGameTests() {
    }

    /** De {@code animations}-sectie van een animatiebestand, of {@code null}. */
    private static JsonObject animaties(String model) {
        // Because the model name is appended as a path, the slash-containing names in AFWIJKEND
        // lead into subfolders under the entity folder.
        String pad = "/assets/guhs/geckolib/animations/entity/" + model + ".animation.json";
        try (InputStream in = BaasAnimsGameTests.class.getResourceAsStream(pad)) {
            // A missing file and an unreadable or unparsable file both give null, so callers
            // report them alike.
            if (in == null) {
                return null;
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("animations");
        } catch (Exception e) {
            return null;
        }
    }

    @GuhTest(template = "empty", batch = B)
    public static void mikaImkerHeeftAlleAnimaties(GameTestHelper helper) {
        // De vfx-clips en de eigen clips van de imker.
        JsonObject anims = animaties("vr_z3_imker_mika");
        // This assertion has to come before the loop, or a null result would fail inside anims.has
        // instead of with this message.
        helper.assertTrue(anims != null, "the Mika-imker's animation file");
        for (String n : BaasAnims.STANDAARD) {
            helper.assertTrue(anims.has(n), "Mika-imker: vfx animation " + n);
        }
        for (String n : List.of("idle", "walk", "slag", "worp", "puf", "sprong", "giet")) {
            helper.assertTrue(anims.has(n), "Mika-imker: own animation " + n);
        }
        // Een paar andere bazen hebben dezelfde zes vfx-clips.
        for (String m : List.of("vr_z3_baas_vahoegnir", "vr_z3_baas_kruinroofvogel",
                "vr_z3_baas_nestwachter", "vr_z3_baas_bleu")) {
            JsonObject andere = animaties(m);
            // The short-circuit keeps a null result away from the stream check.
            helper.assertTrue(andere != null && BaasAnims.STANDAARD.stream().allMatch(andere::has),
                m + ": vfx animations");
        }
        helper.succeed();
    }

    /** Bazen wier animatiebestand niet naar het entity-pad heet. */
    private static final Map<String, String> AFWIJKEND = Map.of(
        "vr_z5_baas_donderbuik", "vadsrijk/zone5/wezens/donderbuik",
        "vr_z5_baas_gorgonzola", "vadsrijk/zone5/wezens/gorgonzola",
        "vr_z5_baas_zilverstaart", "vadsrijk/zone5/wezens/zilverstaart",
        "vr_z5_baas_grauwe_droom", "vadsrijk/zone5/droom/grauwe_droom");

    @GuhTest(template = "empty", batch = B)
    public static void elkeBaasMetVfxControllerHeeftDeAnimaties(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        int aantal = 0;
        // Goes through every registered entity type; the filter below keeps only this mod's "vr_"
        // types.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (!"guhs".equals(id.getNamespace()) || !id.getPath().startsWith("vr_")) {
                continue;
            }
            Entity e;
            try {
                e = type.create(helper.getLevel(), EntitySpawnReason.COMMAND);
            } catch (RuntimeException ex) {
                // Types that throw while being made are skipped, so they are neither counted nor
                // checked.
                continue; // niet aan te maken in de testwereld
            }
            // The spion is left out here, as BaasAnims.speel plays nothing on it either.
            if (!(e instanceof GeoEntity g) || e instanceof MikaSpion) {
                continue;
            }
            boolean vfx;
            try {
                vfx = g.getAnimatableInstanceCache().getManagerForId(e.getId())
                    .getAnimationControllers().containsKey(BaasAnims.CONTROLLER);
            } catch (RuntimeException ex) {
                continue;
            }
            if (!vfx) {
                continue; // geen vfx-controller
            }
            aantal++;
            // For example, the path vr_z5_baas_gorgonzola becomes the file
            // .../entity/vadsrijk/zone5/wezens/gorgonzola.animation.json, while other paths map to
            // entity/<path>.animation.json.
            String model = AFWIJKEND.getOrDefault(id.getPath(), id.getPath());
            JsonObject anims = animaties(model);
            if (anims == null) {
                fout.add(id.getPath() + ": no animation file " + model);
                continue;
            }
            for (String n : BaasAnims.STANDAARD) {
                if (!anims.has(n)) {
                    fout.add(id.getPath() + ": " + n + " missing in " + model);
                }
            }
        }
        // The lower bound makes the test fail if the filters above match too few bosses, instead
        // of passing with nothing checked.
        helper.assertTrue(aantal >= 20, "bosses with a vfx controller found: " + aantal);
        // Every fault is gathered first, so one run reports all missing clips and files together.
        helper.assertTrue(fout.isEmpty(), "boss vfx animations: " + fout);
        helper.succeed();
    }

}
