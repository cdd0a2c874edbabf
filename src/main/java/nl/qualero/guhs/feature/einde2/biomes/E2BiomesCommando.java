/*
 * Registers a development command that finds an island of one of the `Einde2Ids.BUITEN` biomes in
 * the Guheinde and writes a text map of it. `kaart` resolves the name, `zoek` samples the
 * generator's biome source and base height through `land` on widening rings until an island is
 * found, and then a square of columns around that point is read from the loaded level. Lines are
 * collected in memory and written to one file at the end, so a failed write leaves no partial file
 * from this run.
 */
package nl.qualero.guhs.feature.einde2.biomes;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/**
 * Ontwikkelcommando: zoekt een eiland van een buitenbiome en schrijft er een kaart van naar {@code einde2_biomes/<naam>.txt}.
 * 
 * <p>
 *   Wordt alleen buiten productie geregistreerd ({@link net.neoforged.fml.loading.FMLEnvironment#isProduction}).
 * </p>
 */
public final class E2BiomesCommando {

    private E2BiomesCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        // In production the command is never registered.
        if (FMLEnvironment.isProduction()) {
            return;
        }

        // Suggestions are the path parts of the BUITEN keys, computed once at registration; the
        // `biome` argument is matched against the same parts.
        List<String> namen = Einde2Ids.BUITEN.stream().map(k -> k.identifier().getPath()).toList();

        // Tree is `/guhs einde2 biomes kaart <biome> <straal>`; the permission check sits on
        // `biomes`, so it covers the whole branch below it.
        event.getDispatcher().register(Commands.literal("guhs")
            .then(Commands.literal("einde2")
                .then(Commands.literal("biomes")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("kaart")
                        .then(Commands.argument("biome", StringArgumentType.word())
                            .suggests((c, builder) -> SharedSuggestionProvider.suggest(namen, builder))
                            .then(Commands.argument("straal", IntegerArgumentType.integer(16, 96))
                                .executes(c -> kaart(c.getSource(),
                                    StringArgumentType.getString(c, "biome"),
                                    IntegerArgumentType.getInteger(c, "straal")))))))));
    }

    /**
     * Asks only the generator, not loaded chunks, so searching far away never generates terrain.
     */
    private static boolean land(ServerLevel level, ChunkGenerator generator, RandomState random, ResourceKey<Biome> biome, int x, int z) {
        // Coordinates shift right by 2 to become quart positions; quart height 16 is block height
        // 64.
        if (!generator.getBiomeSource().getNoiseBiome(x >> 2, 16, z >> 2, random.sampler()).is(biome)) {
            return false;
        }
        // A column counts as land only when the generated surface rises more than 12 blocks above
        // the level's minimum, which rules out empty void.
        return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random) > level.getMinY() + 12;
    }

    /** Loopt ringen naar buiten tot het eerste punt waarvan het punt zelf en de vier punten 28 blokken verder allemaal land van dit biome zijn. */
    private static BlockPos zoek(ServerLevel level, ResourceKey<Biome> biome) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        // Rings run from radius 1100 to 8000 in steps of 48, so the centre area inside 1100 is
        // never searched.
        for (int r = 1100; r <= 8000; r += 48) {
            // About one point per 48 blocks of circumference; r = 1100 gives (int) 143.99 = 143
            // points.
            int stappen = (int) (2 * Math.PI * r / 48);
            for (int i = 0; i < stappen; i++) {
                double a = 2 * Math.PI * i / stappen;
                int x = (int) (Math.cos(a) * r);
                int z = (int) (Math.sin(a) * r);
                if (land(level, generator, random, biome, x, z)
                    && land(level, generator, random, biome, x + 28, z)
                    && land(level, generator, random, biome, x - 28, z)
                    && land(level, generator, random, biome, x, z + 28)
                    && land(level, generator, random, biome, x, z - 28)) {
                    return new BlockPos(x, 0, z);
                }
            }
        }
        // Null when no ring up to 8000 has a match, which `kaart` reports as a failure.
        return null;
    }

    private static int kaart(CommandSourceStack source, String naam, int straal) {
        // Null when the Guheinde dimension is not loaded on this server.
        ServerLevel level = source.getServer().getLevel(GuheindeFeature.GUHEINDE);
        ResourceKey<Biome> biome = Einde2Ids.BUITEN.stream().filter(k -> k.identifier().getPath().equals(naam)).findFirst().orElse(null);
        // An unknown name, a missing level and a failed search all end in the same failure
        // message.
        BlockPos midden = level == null || biome == null ? null : zoek(level, biome);
        if (midden == null) {
            source.sendFailure(Component.literal("Geen eiland van " + naam + " gevonden."));
            return 0;
        }

        // Regels van de kaart:
        //   M <x> <z> <straal> <naam>
        //   T <dx> <dz> <top> <bovenId> <biome>
        //   S <dx> <y> <blokId>   (doorsnede langs dz = 0)
        //   C <blokId> <aantal>   (gesorteerd op id)
        List<String> regels = new ArrayList<>();
        regels.add("M " + midden.getX() + " " + midden.getZ() + " " + straal + " " + naam);
        // TreeMap keeps the C lines sorted by block id.
        Map<String, Integer> aantal = new TreeMap<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int dx = -straal; dx <= straal; dx++) {
            for (int dz = -straal; dz <= straal; dz++) {
                int x = midden.getX() + dx;
                int z = midden.getZ() + dz;
                // Laadt de chunk van deze kolom.
                level.getChunk(x >> 4, z >> 4);
                // <top> is het hoogste niet-lege blok.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                // The biome of each column is always read at height 64, not at its surface.
                String biomeHier = level.getBiome(p.set(x, 64, z)).unwrapKey()
                    .map(k -> k.identifier().getPath()).orElse("?");
                regels.add("T " + dx + " " + dz + " " + top
                    + " " + (top < level.getMinY() ? "-" : id(level.getBlockState(p.set(x, top, z)))) + " " + biomeHier);

                // Scans from the level's minimum up to 127; blocks at 128 and above are neither
                // counted nor mapped.
                for (int y = level.getMinY(); y < 128; y++) {
                    BlockState s = level.getBlockState(p.set(x, y, z));
                    if (s.isAir()) {
                        continue;
                    }
                    String id = id(s);
                    // Alleen eigen blokken en vloeistoffen worden geteld:
                    if (id.startsWith("guhs:") || !s.getFluidState().isEmpty()) {
                        aantal.merge(id, 1, Integer::sum);
                    }
                    // Only the row through the centre (dz = 0) becomes the S cross-section.
                    if (dz == 0) {
                        regels.add("S " + dx + " " + y + " " + id);
                    }
                }
            }
        }
        // Count lines come last, after all T and S lines.
        aantal.forEach((id, n) -> regels.add("C " + id + " " + n));

        Path uit = FMLPaths.GAMEDIR.get().resolve("einde2_biomes").resolve(naam + ".txt");
        try {
            Files.createDirectories(uit.getParent());
            // Overwrites an existing map of the same biome.
            Files.write(uit, regels);
        } catch (IOException e) {
            source.sendFailure(Component.literal("Schrijven mislukt: " + e));
            return 0;
        }

        // The success message also prints the full count map.
        source.sendSuccess(() -> Component.literal("Kaart van " + naam + " rond " + midden.getX()
            + ", " + midden.getZ() + " geschreven: " + uit + " " + aantal), false);
        return 1;
    }

    private static String id(BlockState state) {
        // Yields strings such as "guhs:..." with namespace, which the "guhs:" prefix test above
        // relies on.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

}
