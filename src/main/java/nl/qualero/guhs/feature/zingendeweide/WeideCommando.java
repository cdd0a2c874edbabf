/*
 * Registers two operator commands under guhs weide: tp moves the player onto the surface of the
 * nearest singing-meadow biome, and plaats builds one named structure a fixed distance ahead of
 * the player at ground height. Both begin by resolving the player, so a source with no player,
 * such as the console, fails with a syntax exception. plaats writes through the Zet from zet,
 * which edits the live level directly and feeds the WeideBouw and WeideTeken drawing routines.
 */
package nl.qualero.guhs.feature.zingendeweide;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commando's om de zingende weide uit te proberen.
 *
 *  - {@code /guhs weide tp}        — teleporteert je naar de dichtstbijzijnde zingende weide.
 *  - {@code /guhs weide plaats}    — zet een bouwsel in je kijkrichting neer, op de echte terreinhoogte.
 *
 * Beide alleen voor beheerders.
 */
public final class WeideCommando {

    /** Wat je met {@code plaats} kan neerzetten. */
    static final List<String> WAT = List.of(
            "koorkom", "poeltjes", "guhwand", "boog", "pilaar", "reuzenboom",
            "kristallen", "poel", "holletje", "kloof", "schildrots", "boompje");

    private WeideCommando() {}

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the weide node, so it gates both subcommands. WAT only
        // feeds the suggestions: any single word is accepted here, and plaats rejects unknown
        // ones.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("weide")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("tp").executes(c -> tp(c.getSource())))
                        .then(Commands.literal("plaats")
                                .then(Commands.argument("wat", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(WAT, b))
                                        .executes(c -> plaats(c.getSource(), StringArgumentType.getString(c, "wat")))))));
    }

    private static int tp(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.level();
        // Searches up to 12,800 blocks out, stepping 32 blocks horizontally and 64 vertically, so
        // the result is a sample point inside the biome rather than its nearest edge. Null means
        // no sample hit the biome.
        Pair<BlockPos, Holder<Biome>> gevonden = level.findClosestBiome3d(
                b -> b.is(ZingendeWeideFeature.ZINGENDE_WEIDE), player.blockPosition(), 12_800, 32, 64);
        if (gevonden == null) {
            source.sendFailure(Component.translatable("gui.guhs.weide.tp.geen"));
            return 0;
        }
        BlockPos p = gevonden.getFirst();
        // Loading the chunk first lets the heightmap lookup below read real terrain. The shift
        // turns a block coordinate into a chunk coordinate, e.g. x = -17 gives chunk -2.
        level.getChunk(p.getX() >> 4, p.getZ() >> 4); // eerst inladen
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ());
        // The +0.5 centres the player in the column, the empty set makes every coordinate
        // absolute, and yaw and pitch are kept.
        player.teleportTo(level, p.getX() + 0.5, y + 1, p.getZ() + 0.5, Set.of(),
                player.getYRot(), player.getXRot(), true);
        source.sendSuccess(() -> Component.translatable("gui.guhs.weide.tp", p.getX(), p.getZ()), false);
        return 1;
    }

    /** Zet blokken echt in de wereld, met een vloeistoftick waar een vloeistof in het blok zit. */
    static WeideTeken.Zet zet(ServerLevel level) {
        return new WeideTeken.Zet() {
            @Override public void zet(int x, int y, int z, BlockState s) {
                BlockPos p = new BlockPos(x, y, z);
                level.setBlock(p, s, Block.UPDATE_CLIENTS);
                // UPDATE_CLIENTS does not notify neighbours, so a placed fluid would otherwise sit
                // still; the tick one game tick later starts it flowing.
                if (!s.getFluidState().isEmpty()) {
                    level.scheduleTick(p, s.getFluidState().getType(), 1);
                }
            }

            @Override public BlockState get(int x, int y, int z) {
                return level.getBlockState(new BlockPos(x, y, z));
            }
        };
    }

    private static int plaats(CommandSourceStack source, String wat) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.level();
        Direction kijk = player.getDirection();
        // E.g. a player at x = 100 facing east gets x = 126 for koorkom, 116 for boog and 108 for
        // pilaar, and z stays the same.
        int afstand = switch (wat) {
            case "koorkom", "poeltjes", "guhwand" -> 26;
            case "boog", "reuzenboom" -> 16;
            default -> 8;
        };
        int x = player.getBlockX() + kijk.getStepX() * afstand;
        int z = player.getBlockZ() + kijk.getStepZ() * afstand;
        // WORLD_SURFACE counts any non-air block, leaves and water included.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        RandomSource r = level.getRandom();
        WeideTeken.Zet zet = zet(level);
        switch (wat) {
            // The lambda lets WeideBouw read the surface height of any column it needs, and the
            // last argument is a callback that takes a BlockPos. guhwand gets the opposite
            // direction and a callback that does nothing.
            case "koorkom", "poeltjes" -> WeideBouw.bouw(wat, zet, (a, c) -> level.getHeight(Heightmap.Types.WORLD_SURFACE, a, c), r,
                    x, y, z, kijk, pos -> WeideBouw.badguh(level, pos));
            case "guhwand" -> WeideBouw.bouw(wat, zet, (a, c) -> level.getHeight(Heightmap.Types.WORLD_SURFACE, a, c), r,
                    x, y, z, kijk.getOpposite(), pos -> {});
            // The flag is true when the player faces north or south.
            case "boog" -> WeideTeken.boog(zet, r, x, y, z, 16, 12, kijk.getAxis() == Direction.Axis.Z);
            case "pilaar" -> WeideTeken.pilaar(zet, r, x, y, z, 20 + r.nextInt(20), 2.5,
                    (r.nextDouble() - 0.5) * 4, (r.nextDouble() - 0.5) * 4, 4, true, true);
            case "reuzenboom" -> WeideTeken.reuzenboom(zet, r, x, y, z, 24, true);
            case "kristallen" -> WeideTeken.kristallen(zet, r, x, y, z);
            case "poel" -> WeideTeken.poel(zet, r, x, y, z, 5.0, 4.0, 2);
            case "holletje" -> WeideTeken.holletje(zet, r, x, y, z, kijk.getOpposite());
            case "kloof" -> WeideTeken.kloof(zet, r, x, y, z, kijk.getClockWise(), 26);
            case "schildrots" -> WeideTeken.schildrots(zet, r, x, y, z);
            case "boompje" -> WeideTeken.boompje(zet, r, x, y, z);
            // Each name in WAT needs a case here. Any other word lands in this branch, which lists
            // the valid names and returns 0 with nothing built.
            default -> {
                source.sendFailure(Component.literal("? " + String.join(", ", WAT)));
                return 0;
            }
        }
        source.sendSuccess(() -> Component.translatable("gui.guhs.weide.plaats", wat), false);
        return 1;
    }
}
