/*
 * Builds the operator-only "tempel" branch of a brigadier command tree and registers it through
 * VadsrijkCommando.wortel, so register has to be called while the RegisterCommandsEvent is being
 * handled. The four subcommands are zoek, plaats, ongedaan and info. Each one only parses
 * arguments, picks the level to work in and turns the results of VasteTempel into chat feedback.
 * VasteTempel reports success as null and failure as a reason string. The brigadier result is 0 on
 * failure and otherwise 1, except zoek, which returns the number of spots it found.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.ModDimensions;

/** Het ops-commando /guhs vadsrijk tempel: zoeken, plaatsen, ongedaan, info. */
final class TempelCommando {
    private TempelCommando() {}

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on this literal, so it covers every subcommand added under it
        // below.
        LiteralArgumentBuilder<CommandSourceStack> t =
                Commands.literal("tempel").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // Without an argument the radius is 192; with one, brigadier rejects values outside
        // 32..512 before zoek runs.
        t.then(Commands.literal("zoek")
                .executes(c -> zoek(c, 192))
                .then(Commands.argument("straal", IntegerArgumentType.integer(32, 512))
                        .executes(c -> zoek(c, IntegerArgumentType.getInteger(c, "straal")))));

        // Four accepted forms: pos, pos --opnieuw, pos draai, and pos draai --opnieuw. Rotation
        // defaults to 0 and the redo flag to false. The 0..270 range still lets values such as 45
        // through; plaats rejects those itself.
        t.then(Commands.literal("plaats")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(c -> plaats(c, 0, false))
                        .then(Commands.literal("--opnieuw").executes(c -> plaats(c, 0, true)))
                        .then(Commands.argument("draai", IntegerArgumentType.integer(0, 270))
                                .executes(c -> plaats(c, IntegerArgumentType.getInteger(c, "draai"), false))
                                .then(Commands.literal("--opnieuw")
                                        .executes(c -> plaats(c, IntegerArgumentType.getInteger(c, "draai"), true))))));

        t.then(Commands.literal("ongedaan").executes(c -> {
            // A null result means the removal worked; any other string is the reason, shown to the
            // caller.
            String f = VasteTempel.ongedaan(c.getSource().getServer());
            if (f != null) {
                c.getSource().sendFailure(Component.literal("Niet gelukt: " + f));
                return 0;
            }
            // The true flag broadcasts the success message to other operators as well.
            c.getSource().sendSuccess(
                    () -> Component.literal("Vaste tempel weggehaald, het oude terrein staat terug."), true);
            return 1;
        }));

        t.then(Commands.literal("info").executes(c -> {
            // info always returns 1, even when no temple is registered. A missing portal position
            // is shown as "?".
            VasteTempel v = VasteTempel.get(c.getSource().getServer());
            c.getSource().sendSuccess(
                    () -> Component.literal(v.geregistreerd()
                            ? "Vaste tempel: " + v.dim() + " " + v.midden().toShortString()
                                    + ", portaal " + (v.portaal() == null ? "?" : v.portaal().toShortString())
                            : "Er is (nog) geen vaste tempel."), false);
            return 1;
        }));

        // The usage hints in the messages assume this node ends up reachable as /guhs vadsrijk
        // tempel.
        event.getDispatcher().register(VadsrijkCommando.wortel(t));
    }

    private static net.minecraft.server.level.ServerLevel level(CommandSourceStack src) {
        // Commands act on the GUHMENSION dimension wherever the caller stands, and fall back to
        // the caller's own level only when that dimension is not loaded.
        ServerLevel g = src.getServer().getLevel(ModDimensions.GUHMENSION);
        return g != null ? g : src.getLevel();
    }

    private static int zoek(CommandContext<CommandSourceStack> c, int straal) {
        CommandSourceStack src = c.getSource();
        ServerLevel level = level(src);
        ServerPlayer p = src.getPlayer();
        // The search centres on the player only when the player is in the chosen level; from the
        // console or another dimension it searches around 0,0,0.
        BlockPos midden = p != null && p.level() == level ? p.blockPosition() : BlockPos.ZERO;
        // Wall-clock time of the search alone, reported in both the failure and the success
        // message.
        long t0 = System.currentTimeMillis();
        List<VasteTempel.Plek> plekken = VasteTempel.zoek(level, midden, straal, 5);
        long ms = System.currentTimeMillis() - t0;
        if (plekken.isEmpty()) {
            src.sendFailure(Component.literal("Geen veilige plek binnen " + straal
                    + " blokken van " + midden.toShortString() + " (" + ms + " ms). Probeer een grotere"
                    + " straal of ga ergens anders staan."));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("Beste plekken rond " + midden.toShortString()
                + " in " + level.dimension().identifier() + " (" + ms + " ms):"), false);
        int i = 1;
        for (VasteTempel.Plek pl : plekken) {
            // The lambda below cannot capture the changing counter, so each line's number is
            // copied into n first; the first spot is shown as 1.
            int n = i++;
            BlockPos b = pl.pos();
            src.sendSuccess(() -> Component.literal(n + ". " + b.getX() + " " + b.getY() + " " + b.getZ()
                    + "  score " + pl.score() + "  (hoogteverschil " + pl.verschil() + ")"
                    + "  -> /guhs vadsrijk tempel plaats " + b.getX() + " " + b.getY() + " " + b.getZ()), false);
        }
        // The command result equals the number of spots listed.
        return plekken.size();
    }

    private static int plaats(CommandContext<CommandSourceStack> c, int draai, boolean opnieuw)
            throws CommandSyntaxException {
        CommandSourceStack src = c.getSource();
        ServerLevel level = level(src);
        BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
        // For example, 45 passes the argument range, but 45 % 90 = 45, so it is rejected before
        // anything is placed.
        if (draai % 90 != 0) {
            src.sendFailure(Component.literal("draai moet 0, 90, 180 of 270 zijn"));
            return 0;
        }
        String f = VasteTempel.plaats(level, pos, draai, opnieuw);
        if (f != null) {
            src.sendFailure(Component.literal("Niet geplaatst: " + f));
            return 0;
        }
        // Read after the placement, so the message shows the portal position VasteTempel holds
        // once placement has finished.
        VasteTempel v = VasteTempel.get(src.getServer());
        src.sendSuccess(
                () -> Component.literal("Vaste ordetempel geplaatst bij " + pos.toShortString()
                        + " (portaal " + (v.portaal() == null ? "?" : v.portaal().toShortString()) + ")."
                        + " Ongedaan maken: /guhs vadsrijk tempel ongedaan"), true);
        return 1;
    }
}
