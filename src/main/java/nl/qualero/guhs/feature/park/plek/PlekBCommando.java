/*
 * Adds operator-only `/guhs parkb` commands for park upkeep: clearing every wish from the nearest
 * wish tree, returning all of Mika's items, and reporting the heights of lookout-tower pieces in
 * the local knabbelpark. Each command returns a count as its result and returns 0 when it sends a
 * failure.
 */
package nl.qualero.guhs.feature.park.plek;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.knus.PleinSlot;
import nl.qualero.guhs.feature.wereld.Bezetting;

final class PlekBCommando {
    private PlekBCommando() {}

    /**
     * The permission check sits on the `parkb` node, so all three subcommands require gamemaster
     * level.
     */
    static void registreer(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("parkb")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("wensen")
                                .then(Commands.literal("wis").executes(PlekBCommando::wensenWis)))
                        .then(Commands.literal("mika")
                                .then(Commands.literal("terug").executes(PlekBCommando::mikaTerug)))
                        .then(Commands.literal("toren").executes(PlekBCommando::toren))));
    }

    /**
     * Scans positions around the executor in order of Manhattan distance (16 horizontal, 8
     * vertical) and uses the first `Wensboom.Stam` found.
     */
    private static int wensenWis(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        BlockPos bij = BlockPos.containing(c.getSource().getPosition());
        BlockPos stam = null;
        for (BlockPos p : BlockPos.withinManhattan(bij, 16, 8, 16)) {
            if (level.getBlockState(p).getBlock() instanceof Wensboom.Stam) {
                // `immutable()` is needed because the iterator reuses one mutable position.
                stam = p.immutable();
                break;
            }
        }
        if (stam == null) {
            c.getSource().sendFailure(Component.literal("Geen wensboom binnen 16 blokken."));
            return 0;
        }
        // Resolves the tree from the found trunk, removes every stored wish with an always-true
        // filter, then turns each non-air wish spot into air.
        BlockPos boom = Wensboom.boom(level, stam);
        int n = Wensboom.Wensen.get(level).haalWeg(level, boom, w -> true);
        for (BlockPos p : Wensboom.plekjes(level, boom)) {
            if (!level.getBlockState(p).isAir()) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
        int weg = n;
        c.getSource().sendSuccess(() -> Component.translatable("gui.guhs.parkb.wens.gewist", weg), true);
        return n;
    }

    /**
     * Sends everything tracked by `MikaBankje.Weg` back and reports how many were returned.
     */
    private static int mikaTerug(CommandContext<CommandSourceStack> c) {
        int n = MikaBankje.Weg.get(c.getSource().getLevel()).allesTerug();
        c.getSource().sendSuccess(() -> Component.translatable("gui.guhs.parkb.mika.terug", n), true);
        return n;
    }

    /**
     * Needs the executor to stand inside a knabbelpark structure. `Integer.MIN_VALUE` marks "not
     * found" and is shown as "-".
     */
    private static int toren(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        var start = Bezetting.start(level, "knabbelpark", BlockPos.containing(c.getSource().getPosition()));
        if (start == null) {
            c.getSource().sendFailure(Component.literal("Geen Knabbelpark hier."));
            return 0;
        }
        java.util.List<String> torens = new java.util.ArrayList<>();
        int toren = Integer.MIN_VALUE, hoogste = Integer.MIN_VALUE;
        for (var piece : start.getPieces()) {
            Identifier id = PleinSlot.template(piece);
            // Pieces without a template id, or rejected by `Uitkijktoren.plekje`, count toward
            // neither value.
            if (id == null || !Uitkijktoren.plekje(piece, level.getStructureManager())) continue;
            // `hoogste` is the highest bottom Y among all qualifying pieces, while `toren` keeps
            // the bottom Y of the last tower piece seen.
            hoogste = Math.max(hoogste, piece.getBoundingBox().minY());
            if (id.getPath().equals("knabbelpark/uitkijktoren")) {
                torens.add(piece.getBoundingBox().getCenter().toShortString());
                toren = piece.getBoundingBox().minY();
            }
        }
        String t = String.join("; ", torens);
        int a = toren, b = hoogste;
        c.getSource().sendSuccess(() -> Component.translatable("gui.guhs.parkb.cmd.toren",
                t.isEmpty() ? "-" : t, a == Integer.MIN_VALUE ? "-" : a,
                b == Integer.MIN_VALUE ? "-" : b), false);
        // The result is the number of tower pieces, so zero means none were found even though a
        // start existed.
        return torens.size();
    }
}
