/*
 * Gives gamemasters a command that finds the nearest cave biome with a chosen name in the mod
 * dimension and teleports the caller there. register wires the command, suggesting the BANDEN
 * keys. zoek scans square rings outward over sampled columns, asking the biome source for the
 * noise biome at each listed height. It hands the first hit to gevonden, which searches the real
 * blocks around it for standing room and reports the result. The search starts at the player when
 * they are in that dimension, otherwise at the origin.
 */
package nl.qualero.guhs.feature.onderwol;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.world.ModDimensions;

/** /guhs grot <naam>: zoekt via de biomebron de dichtstbijzijnde grotbiome van
 * dat type in de Guhmension en teleporteert de speler erheen. Alleen voor
 * gamemasters. */
public final class GrotZoeken {
    /** Grotnaam -> blok-Y-hoogtes waarop naar de biome gezocht wordt. */
    private static final Map<String, int[]> BANDEN = new LinkedHashMap<>();
    /**
     * Grid spacing in blocks, both between sampled columns and between rings; a cave patch
     * narrower than this can be missed.
     */
    private static final int STAP = 32;
    /**
     * Largest ring radius, measured as the larger of the X and Z offsets, so the search reaches
     * 4096 blocks along each axis.
     */
    private static final int BEREIK = 4096;

    static {
        // Heights are block Y values, turned into quart coordinates only when sampled.
        BANDEN.put("glitterspelonk", new int[]{30, 36, 42});
        BANDEN.put("pluisgrot", new int[]{50, 56});
        BANDEN.put("slaapgrot", new int[]{50, 56});
        BANDEN.put("knuffelwortelgrot", new int[]{52, 58});
        BANDEN.put("belletjesgrot", new int[]{30, 36, 42});
        BANDEN.put("kristalpegelgrot", new int[]{14, 22, 30, 38});
        BANDEN.put("gatenkaasgrotten", new int[]{8, 20, 32, 44, 56});
        BANDEN.put("guh_kristalmijn", new int[]{8, 20, 32, 44, 56});
    }

    private GrotZoeken() {}

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("grot").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(BANDEN.keySet(), b))
                                .executes(ctx -> zoek(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "naam"))))));
    }

    /**
     * Returns 1 on success and 0 on failure; getPlayerOrException throws when the source is not a
     * player. An unknown name and a missing dimension give the same message.
     */
    private static int zoek(CommandSourceStack source, String naam) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        int[] band = BANDEN.get(naam);
        ServerLevel level = source.getServer().getLevel(ModDimensions.GUHMENSION);
        if (band == null || level == null) {
            source.sendFailure(Component.literal("Onbekende grot: " + naam));
            return 0;
        }
        BiomeSource biomes = level.getChunkSource().getGenerator().getBiomeSource();
        RandomState rs = level.getChunkSource().randomState();
        Climate.Sampler sampler = rs.sampler();
        // Distances in the report are measured from this start, so from the origin when the player
        // is in another dimension.
        BlockPos van = player.level() == level ? player.blockPosition() : BlockPos.ZERO;

        // Ring voor ring naar buiten: de dichtstbijzijnde hit wint.
        for (int r = 0; r <= BEREIK; r += STAP) {
            // Walks the whole square of side 2r and keeps only its border. For example, r = 64
            // visits 5 × 5 = 25 points, of which 16 are on the ring.
            for (int dx = -r; dx <= r; dx += STAP) {
                for (int dz = -r; dz <= r; dz += STAP) {
                    // Skips interior points that smaller rings already covered; r = 0 yields only
                    // the start column.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = van.getX() + dx;
                    int z = van.getZ() + dz;
                    for (int y : band) {
                        // Reads the layout straight from the biome source and climate sampler in
                        // 4-block quart coordinates, not from the level's stored biomes.
                        Holder<Biome> biome = biomes.getNoiseBiome(
                                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), sampler);
                        // Matches by an id built from the command name, so each BANDEN key must
                        // equal a biome id in the mod namespace.
                        if (biome.is(Guhs.id(naam))) {
                            return gevonden(source, player, level, naam, new BlockPos(x, y, z), van);
                        }
                    }
                }
            }
        }
        source.sendFailure(Component.literal("Geen " + naam + " binnen " + BEREIK + " blokken"));
        return 0;
    }

    /** Zoekt rond de gevonden plek twee blokken lucht boven elkaar in dezelfde
     * biome; lukt dat niet, dan wordt de speler op de plek zelf neergezet. */
    private static int gevonden(CommandSourceStack source, ServerPlayer player, ServerLevel level,
                                String naam, BlockPos plek, BlockPos van) {
        BlockPos doel = null;
        // Grows a cube of radius d from 0 to 12, testing its whole volume each time. The loop
        // condition stops once a spot is found, while break leaves only the current cube.
        for (int d = 0; d <= 12 && doel == null; d++) {
            for (BlockPos p : BlockPos.betweenClosed(plek.offset(-d, -d, -d), plek.offset(d, d, d))) {
                if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
                        && level.getBiome(p).is(Guhs.id(naam))) {
                    // betweenClosed hands out one mutable position reused across iterations, so it
                    // must be copied before it is kept.
                    doel = p.immutable();
                    break;
                }
            }
        }
        BlockPos naar = doel != null ? doel : plek;
        // Centres the player on the block in X and Z and keeps their current rotation; the empty
        // flag set makes every coordinate absolute.
        player.teleportTo(level, naar.getX() + 0.5, naar.getY(), naar.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), false);
        // Straight-line distance from the search start, truncated to whole blocks.
        int afstand = (int) Math.sqrt(naar.distSqr(van));
        boolean inRots = doel == null;
        source.sendSuccess(() -> Component.literal(naam + " op " + naar.toShortString()
                + " (" + afstand + " blokken)"
                + (inRots ? ", nog in de rots: graaf even of vlieg in spectator" : "")), false);
        return 1;
    }
}
