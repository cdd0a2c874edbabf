/*
 * Game tests for zone 4. `plekkenEnRanden` checks that the named places exist and lie on the
 * zone-4 grid, and that current and mist have the expected values at fixed points. It then
 * registers the zone-4 areas with `Gebieden` so that the kern lookups at the respawn, at
 * Koraalbaai and at sea return the right areas. `biomen` parses the realm's dimension JSON the
 * same way the server would and checks, through `verwacht`, that landmark positions get the
 * expected biome.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wereld;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.dimension.LevelStem;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.biomen.VadsrijkBiomeSource;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.gametest.GuhTest;

public class Z4WereldGameTests {

    private static final String BATCH = "vadsrijk_z4wereld";

    @GuhTest(template = "empty", batch = BATCH)
    public static void plekkenEnRanden(GameTestHelper h) {
        // Each of these ids must give a position; `plek` returning null for any of them fails the
        // test with that id in the message.
        for (String id : new String[]{"respawn", "haven_3_4_landing", "haven_3_4_bel",
                "haven_3_4_kapitein", "haven_4_5_landing", "haven_4_5_bel", "opstijgpier",
                "arena_zeeslurf", "arena_vliegervanger", "wrak_ingang", "boot_dok_lampionhaven",
                "uitkijk_lampionduin", "uitkijk_vuurtoren", "gebouw.herberg.npc",
                "gebouw.vliegerwinkel.npc", "gebouw.bank.npc", "gebouw.havenmeester.npc",
                "gebouw.opvangcentrum.npc", "mysterie_poort", "schildpad"}) {
            h.assertTrue(Z4WereldPlekken.plek(id) != null, "plek " + id + " missing");
        }
        // These are lower bounds, so adding campfires, docks or route points never breaks the
        // test, but removing them below the threshold does.
        h.assertTrue(Z4WereldPlekken.KAMPVUREN.size() >= 9, "campfires " + Z4WereldPlekken.KAMPVUREN.size());
        h.assertTrue(Z4WereldPlekken.DOKKEN.size() >= 10, "docks " + Z4WereldPlekken.DOKKEN.size());
        h.assertTrue(Z4WereldPlekken.SCHILDPAD_ROUTE.length >= 12, "turtle route");
        // Every registered place, not only the ids listed above, has to pass `inZone4` on its x
        // and z.
        for (BlockPos b : Z4WereldPlekken.ALLE.values()) {
            h.assertTrue(Z4WereldPlekken.inZone4(b.getX(), b.getZ()),
                    "plek outside the zone-4 grid: " + b);
        }
        // Current: off in Lampionhaven, strong at the south edge of the zone.
        BlockPos r = Z4WereldPlekken.plek("respawn");
        h.assertTrue(Z4WereldPlekken.stroming(r.getX(), r.getZ()) == 0, "current in Lampionhaven");
        // A fixed sea coordinate is sampled here, so the test breaks if the current field is moved
        // or weakened there.
        h.assertTrue(Z4WereldPlekken.stroming(1995, -760) > 0.5, "no current at the south edge");
        h.assertTrue(Z4WereldPlekken.mist(r.getX(), r.getZ()) == 0, "mist in Lampionhaven");
        BlockPos m = Z4WereldPlekken.plek("mysterie_poort");
        h.assertTrue(Z4WereldPlekken.mist(m.getX(), m.getZ()) > 0.9, "no mist at the grey gate");
        // Register the zone-4 areas in the kern so the lookups below can find them.
        Z4WereldRegistry.gebieden();
        // This lookup only works after the `gebieden()` call above, because the zone-4 areas are
        // added to the kern there.
        var g = Gebieden.op(r.getX(), r.getY(), r.getZ());
        h.assertTrue(g != null && g.id().equals("z4_lampionhaven") && g.stad(),
                "kern area at the respawn: " + (g == null ? "-" : g.id()));
        BlockPos k = Z4WereldPlekken.plek("eiland_koraalbaai");
        var gk = Gebieden.op(k.getX(), k.getY(), k.getZ());
        h.assertTrue(gk != null && gk.id().equals("z4_koraalbaai") && gk.minLevel() >= 50,
                "kern area koraalbaai: " + (gk == null ? "-" : gk.id()));
        // This open-sea point lies in no island area, so it only resolves because the `z4_zee`
        // rectangle covers the whole zone.
        var gz = Gebieden.op(2000, 63, -720);
        h.assertTrue(gz != null && gz.id().equals("z4_zee"),
                "kern area at sea: " + (gz == null ? "-" : gz.id()));
        h.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void biomen(GameTestHelper h) throws Exception {
        MinecraftServer server = h.getLevel().getServer();
        // The file is read through the server's resource manager. `orElseThrow` fails the test if
        // the datapack file is missing.
        Resource res = server.getResourceManager().getResource(Guhs.id("dimension/vadsrijk.json")).orElseThrow();
        JsonElement json;
        try (Reader rd = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(rd);
        }
        // `RegistryOps` over the server's registries lets biome references in the JSON resolve.
        // `getOrThrow` throws on any codec error.
        LevelStem stem = LevelStem.CODEC.parse(
                RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), json).getOrThrow();
        // The cast fails the test if the dimension's generator uses a different biome source.
        VadsrijkBiomeSource vb = (VadsrijkBiomeSource) stem.generator().getBiomeSource();
        verwacht(h, vb, Z4WereldPlekken.plek("respawn"), "lampionhaven");
        verwacht(h, vb, Z4WereldPlekken.plek("haven_3_4_landing"), "lampionhaven");
        verwacht(h, vb, Z4WereldPlekken.plek("eiland_koraalbaai"), "koraalbaai");
        verwacht(h, vb, Z4WereldPlekken.plek("eiland_vliegereiland"), "vliegereiland");
        verwacht(h, vb, Z4WereldPlekken.plek("mysterie_poort"), "mysterie");
        verwacht(h, vb, Z4WereldPlekken.plek("knuffelwas"), "knuffeltij");
        verwacht(h, vb, Z4WereldPlekken.plek("wrak_ingang"), "wrak");
        verwacht(h, vb, new BlockPos(2000, 63, -720), "lampionkust");
        h.succeed();
    }

    /**
     * Compares the registered biome name at the block's x and z with the namespaced form, for
     * example id `wrak` must give `guhs:vadsrijk_wrak`.
     */
    private static void verwacht(GameTestHelper h, VadsrijkBiomeSource vb, BlockPos p, String id) {
        String naam = vb.biomeOp(p.getX(), p.getZ()).getRegisteredName();
        h.assertTrue(naam.equals("guhs:vadsrijk_" + id),
                "at " + p.toShortString() + ": " + naam + " instead of guhs:vadsrijk_" + id);
    }
}
