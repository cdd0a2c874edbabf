/*
 * Checks that the vadsrijk dimension, loaded from its JSON resource, assigns the expected biome at
 * a fixed set of coordinates. The JSON is read through the server resource manager and decoded
 * with LevelStem.CODEC using registry-aware ops, and the generator and biome source types are
 * asserted first. The test then probes area centres, hand-picked 2D points, zone 2 points shifted
 * by a fixed offset, and 3D points around their own centre. Each probe goes through verwacht or
 * verwacht3, which compare biomeOp with the expected id and with getNoiseBiome. Last, every
 * possible biome must carry the vr_kaart placed feature, and the biome count must match IDS plus
 * one.
 */
package nl.qualero.guhs.feature.vadsrijk.biomen;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkBiomenGameTests {

    private static final String BATCH = "vadsrijk_biomen";

    @GuhTest(template = "empty", batch = BATCH)
    public static void biomePerGebied(GameTestHelper helper) throws Exception {
        MinecraftServer server = helper.getLevel().getServer();

        // orElseThrow throws when the resource is absent, which the method's throws clause lets
        // out to fail the test.
        Resource res = server.getResourceManager().getResource(Guhs.id("dimension/vadsrijk.json")).orElseThrow();
        JsonElement json;
        try (Reader r = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(r);
        }
        // RegistryOps built on the server's registry access lets the codec resolve registry
        // references in the JSON; getOrThrow throws on any decode error.
        LevelStem stem = LevelStem.CODEC
                .parse(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), json)
                .getOrThrow();

        helper.assertTrue(stem.generator() instanceof VadsrijkGenerator,
                "generator is " + stem.generator().getClass().getSimpleName());
        BiomeSource bron = stem.generator().getBiomeSource();
        helper.assertTrue(bron instanceof VadsrijkBiomeSource,
                "biome source is " + bron.getClass().getSimpleName());
        // The cast relies on the assertion above stopping the test when the biome source has
        // another type.
        VadsrijkBiomeSource vb = (VadsrijkBiomeSource) bron;

        for (String id : new String[]{"zwamzoet", "haven", "klodderweide", "sporenwoud", "druipgrotten",
                "zwamtempel", "knuffelkamp"}) {
            // A null from Gebieden.van fails the assertion before midden is called on it.
            Gebieden.Gebied g = Gebieden.van(id);
            helper.assertTrue(g != null, "area " + id + " missing");
            BlockPos m = g.midden(64);
            verwacht(helper, vb, m.getX(), m.getZ(), id);
        }
        verwacht(helper, vb, WereldPlekken.AANKOMST.getX(), WereldPlekken.AANKOMST.getZ(), "knuffelkamp");
        verwacht(helper, vb, -499, -484, "druipgrotten");
        verwacht(helper, vb, 240, -300, "kloof");
        verwacht(helper, vb, 0, 280, "tussenland");
        verwacht(helper, vb, 0, 750, "tussenland");
        verwacht(helper, vb, 0, -1200, "zeeband_z1_z2_5");
        verwacht(helper, vb, 1012, -1000, "splinterpieken");
        verwacht(helper, vb, 1060, -1000, "zeeband_z2_z3_1");
        verwacht(helper, vb, 1290, -900, "zeeband_z2_z3_6");

        // Zone 2-eigen coördinaten, met een vaste offset naar de wereld verschoven.
        int DX2 = 704, DZ2 = 1344;
        verwacht(helper, vb, Z2WereldPlekken.DOK_LANDING.getX(), Z2WereldPlekken.DOK_LANDING.getZ(), "kandijkom");
        // For example, zone 2 point (0, -2400) becomes world point (704, -1056).
        verwacht(helper, vb, 0 + DX2, -2400 + DZ2, "kandijkom");
        verwacht(helper, vb, 170 + DX2, -2350 + DZ2, "galmhellingen");
        verwacht(helper, vb, -172 + DX2, -2378 + DZ2, "knuffelmeer");
        verwacht(helper, vb, -100 + DX2, -2545 + DZ2, "splinterkloof");
        verwacht(helper, vb, 150 + DX2, -2693 + DZ2, "spiegelburcht");
        verwacht(helper, vb, 280 + DX2, -2500 + DZ2, "splinterpieken");

        // De 3D-laag, rond een eigen middelpunt (X0, Z0) en met hoogte.
        int X0 = 1404, Z0 = -576;
        // These points share X0 and Z0 and differ only in height (250 kruinzee, 150 schorsstad, 30
        // wortelduister, -10 schemerwortel), so this layer picks its biome by y as well.
        verwacht3(helper, vb, X0 + 0, 250, Z0 + 0, "kruinzee");
        verwacht3(helper, vb, X0 + 0, 150, Z0 + 0, "schorsstad");
        verwacht3(helper, vb, X0 + 110, 29, Z0 + 10, "hart");
        verwacht3(helper, vb, X0 + 45, 120, Z0 + 0, "schorsstad");
        verwacht3(helper, vb, X0 + 0, 30, Z0 + 0, "wortelduister");
        verwacht3(helper, vb, X0 + 200, 80, Z0 + 0, "wortelvelden");
        verwacht3(helper, vb, X0 + 0, 205, Z0 + 190, "takkenbanen");
        verwacht3(helper, vb, X0 + 0, 170, Z0 + 100, "honingtak");
        verwacht3(helper, vb, X0 + 0, 80, Z0 + 120, "wortelvelden");
        verwacht3(helper, vb, X0 + 251, 192, Z0 - 291, "zeppelinwerf");
        verwacht3(helper, vb, X0 + 0, -10, Z0 + 0, "schemerwortel");
        verwacht3(helper, vb, X0 + 230, 62, Z0, "zeeband_z3_z4_2");

        // Elk biome draagt de kaart-feature.
        Holder.Reference<PlacedFeature> kaart = server.registryAccess()
                .lookupOrThrow(Registries.PLACED_FEATURE)
                .getOrThrow(ResourceKey.create(Registries.PLACED_FEATURE, Guhs.id("vr_kaart")));
        // features() holds one list per generation step; heeft is OR-ed over all steps, so a
        // single match in any step is enough.
        for (Holder<Biome> b : vb.possibleBiomes()) {
            boolean heeft = false;
            for (var stap : b.value().getGenerationSettings().features()) {
                for (Holder<PlacedFeature> f : stap) heeft |= f.is(kaart.key());
            }
            helper.assertTrue(heeft, "biome " + b.getRegisteredName() + " has no guhs:vr_kaart");
        }
        // Alle biome-ids plus één extra biome.
        helper.assertTrue(vb.possibleBiomes().size() == VadsrijkBiomen.IDS.size() + 1,
                "possible biomes " + vb.possibleBiomes().size());

        // Reached only when no assertion above has thrown.
        helper.succeed();
    }

    private static void verwacht3(GameTestHelper helper, VadsrijkBiomeSource vb,
                                  int x, int y, int z, String id) {
        String naam = vb.biomeOp(x, y, z).getRegisteredName();
        helper.assertTrue(naam.equals("guhs:vadsrijk_" + id),
                "at " + x + ", " + y + ", " + z + ": " + naam + " instead of guhs:vadsrijk_" + id);
        // getNoiseBiome op gekwantiseerde coördinaten moet hetzelfde biome leveren.
        String q = vb.getNoiseBiome(x >> 2, y >> 2, z >> 2, null).getRegisteredName();
        helper.assertTrue(q.equals(naam), "getNoiseBiome at " + x + ", " + y + ", " + z + ": " + q);
    }

    /** De hoogte-blinde laag: naam-check via biomeOp én via getNoiseBiome. */
    private static void verwacht(GameTestHelper helper, VadsrijkBiomeSource vb, int x, int z, String id) {
        String naam = vb.biomeOp(x, z).getRegisteredName();
        helper.assertTrue(naam.equals("guhs:vadsrijk_" + id),
                "at " + x + ", " + z + ": " + naam + " instead of guhs:vadsrijk_" + id);
        // Quart y is fixed at 16, which is block height 64.
        String q = vb.getNoiseBiome(x >> 2, 16, z >> 2, null).getRegisteredName();
        helper.assertTrue(q.equals(naam), "getNoiseBiome at " + x + ", " + z + ": " + q);
    }
}
