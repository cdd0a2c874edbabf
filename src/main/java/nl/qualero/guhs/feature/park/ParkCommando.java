/*
 * Registers the operator-only /guhs park command tree and runs its four actions. keur finds park
 * starts within a radius of the caller and has ParkKeur judge each one. layout samples random
 * chunks and tries the park layout on them without placing anything. stap and wis set or clear the
 * caller's step line through Park.LIJN. The two reporting actions send their lines to chat and
 * also write them to a text file under the world folder through schrijf, and every action returns
 * a count as the command result.
 */
package nl.qualero.guhs.feature.park;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.wereld.Kopieen;

/** De /guhs park-commando's: parken keuren, layouts proeven, en de stap-lijn zetten of wissen. */
final class ParkCommando {
    private ParkCommando() {}

    static void registreer(RegisterCommandsEvent event) {
        // The permission check sits on the park node, so it covers all four branches. Without an
        // argument, keur uses a radius of 160 and layout samples 64 chunks. Brigadier rejects
        // values outside 16–2000, 1–4000 and 0–5 before any handler runs.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("park")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("keur")
                                .executes(c -> keur(c, 160))
                                .then(Commands.argument("straal", IntegerArgumentType.integer(16, 2000))
                                        .executes(c -> keur(c, IntegerArgumentType.getInteger(c, "straal")))))
                        .then(Commands.literal("layout")
                                .executes(c -> layout(c, 64))
                                .then(Commands.argument("aantal", IntegerArgumentType.integer(1, 4000))
                                        .executes(c -> layout(c, IntegerArgumentType.getInteger(c, "aantal")))))
                        .then(Commands.literal("stap")
                                .then(Commands.argument("n", IntegerArgumentType.integer(0, 5))
                                        .executes(ParkCommando::stap)))
                        .then(Commands.literal("wis").executes(ParkCommando::wis))));
    }

    /**
     * Returns the number of parks judged good, so /execute store and command blocks see that
     * count. When Kopieen.structuur gives null, the start list stays empty and the report reads 0
     * parken, 0 goed.
     */
    private static int keur(CommandContext<CommandSourceStack> c, int straal) {
        ServerLevel level = c.getSource().getLevel();
        Structure park = Kopieen.structuur(level, ParkFeature.STRUCTUUR);
        List<String> regels = new ArrayList<>();
        int goed = 0;
        List<StructureStart> starts = park == null
                ? List.of()
                : Kopieen.bij(level, park, BlockPos.containing(c.getSource().getPosition()), straal);
        for (StructureStart start : starts) {
            ParkKeur.Uitslag u = ParkKeur.keur(level, start);
            goed += u.goed() ? 1 : 0;
            regels.add("park " + start.getChunkPos() + " ("
                    + start.getBoundingBox().getCenter().toShortString() + "): " + u);
        }
        // The header is inserted at index 0 only after the loop, because both totals are known
        // only then. For example, three starts of which two pass give "knabbelpark keur: 3 parken,
        // 2 goed" above the three park lines.
        regels.add(0, "knabbelpark keur: " + starts.size() + " parken, " + goed + " goed");
        for (String r : regels) c.getSource().sendSuccess(() -> Component.literal(r), false);
        schrijf(level, "knabbelpark_keur.txt", regels);
        return goed;
    }

    /** Proeft op willekeurige chunks rond de bron hoeveel parklayouts compleet worden, zonder te bouwen. */
    private static int layout(CommandContext<CommandSourceStack> c, int aantal) {
        ServerLevel level = c.getSource().getLevel();
        Structure s = Kopieen.structuur(level, ParkFeature.STRUCTUUR);
        // A lookup that gives null also fails this pattern match, so nothing is sampled and the
        // result is 0.
        if (!(s instanceof ParkStructure park)) return 0;
        net.minecraft.world.level.ChunkPos midden =
                net.minecraft.world.level.ChunkPos.containing(BlockPos.containing(c.getSource().getPosition()));
        net.minecraft.world.level.chunk.ChunkGenerator gen = level.getChunkSource().getGenerator();
        net.minecraft.world.level.levelgen.RandomState random = level.getChunkSource().randomState();
        int geschikt = 0, compleet = 0, stukken = 0, laatPoging = 0;
        // Seeded from the world seed alone, so the same centre chunk yields the same sequence of
        // sampled chunks on every run.
        var kies = new net.minecraft.world.level.levelgen.WorldgenRandom(
                new net.minecraft.world.level.levelgen.LegacyRandomSource(level.getSeed()));
        for (int i = 0; i < aantal; i++) {
            // nextInt(161) gives 0 to 160, so each offset lies between -80 and 80 chunks. A draw
            // of 30 on x puts the chunk 50 chunks west of the centre. The same chunk can be drawn
            // more than once.
            net.minecraft.world.level.ChunkPos chunk = new net.minecraft.world.level.ChunkPos(
                    midden.x() + kies.nextInt(161) - 80, midden.z() + kies.nextInt(161) - 80);
            // Chunks that fail the dry-and-rolling check never reach layout, so geschikt counts
            // exactly the chunks that are tried.
            if (!park.droogEnGlooiend(gen, random, level, chunk, 1)) continue;
            geschikt++;
            // A fresh random per chunk, seeded by setLargeFeatureSeed from the world seed and
            // chunk coordinates, makes a chunk's layout independent of the draws that came before
            // it.
            var r = new net.minecraft.world.level.levelgen.WorldgenRandom(
                    new net.minecraft.world.level.levelgen.LegacyRandomSource(0));
            r.setLargeFeatureSeed(level.getSeed(), chunk.x(), chunk.z());
            // The biome predicate accepts every biome, so only droogEnGlooiend and layout itself
            // decide the outcome.
            Structure.GenerationContext ctx = new Structure.GenerationContext(level.registryAccess(), gen,
                    gen.getBiomeSource(), random, level.getStructureManager(), r, level.getSeed(), chunk,
                    level, b -> true);
            var l = park.layout(ctx);
            if (l.isPresent()) {
                compleet++;
                stukken += l.get().stub().getPiecesBuilder().build().pieces().size();
                laatPoging = Math.max(laatPoging, l.get().poging());
            }
        }
        // The average uses integer division and is added only when at least one layout completed,
        // which avoids dividing by zero. Ten complete layouts with 47 pieces in total report 4.
        String uit = "knabbelpark layout: " + aantal + " chunks, " + geschikt
                + " droog en glooiend, " + compleet + " compleet"
                + (compleet > 0 ? ", gemiddeld " + (stukken / compleet)
                + " stukken, hoogste poging " + laatPoging : "");
        c.getSource().sendSuccess(() -> Component.literal(uit), false);
        schrijf(level, "knabbelpark_layout.txt", List.of(uit));
        return compleet;
    }

    /**
     * getPlayerOrException fails the command when it is run from the console or a command block.
     * Because the result is n, stap 0 reports 0.
     */
    private static int stap(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        int n = IntegerArgumentType.getInteger(c, "n");
        Park.LIJN.zet(p, n);
        c.getSource().sendSuccess(() -> Component.literal("knabbelpark: stap " + n), false);
        return n;
    }

    private static int wis(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Park.LIJN.wis(p);
        c.getSource().sendSuccess(() -> Component.literal("knabbelpark: gewist"), false);
        return 1;
    }

    /**
     * Writes into bouwcheck in the world's root folder, creating the folder if needed. Files.write
     * replaces any earlier file of the same name. An IOException is swallowed, so after a failed
     * write the chat report is the only output.
     */
    private static void schrijf(ServerLevel level, String naam, List<String> regels) {
        try {
            java.nio.file.Path dir = level.getServer()
                    .getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("bouwcheck");
            java.nio.file.Files.createDirectories(dir);
            java.nio.file.Files.write(dir.resolve(naam), regels);
        } catch (java.io.IOException ignored) {
        }
    }
}
