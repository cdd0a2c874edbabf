/*
 * Builds the /guhs winter command tree each time the server registers commands, reading the clock,
 * phase and moments from Guhwinter and the fired set from GuhwinterData. The bare command and
 * "waar" show where the winter square lies. The gamemaster-only "status", "datum" and "moment
 * opnieuw" branches inspect the clock, shift it and re-arm moments. Other code adds branches
 * through voegToe, which are only picked up when opCommandos next runs. register must be called
 * for any of this to appear.
 */
package nl.qualero.guhs.feature.guhwinter;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static net.minecraft.commands.Commands.LEVEL_GAMEMASTERS;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.hasPermission;
import static net.minecraft.commands.Commands.literal;
import static net.minecraft.commands.SharedSuggestionProvider.suggest;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.guhwinter.kern.Momenten;
import nl.qualero.guhs.feature.guhwinter.kern.Winterplein;

/**
 * Het commando {@code /guhs winter ...}.
 */
public final class GuhwinterCommando {

    private GuhwinterCommando() {}

    /**
     * Prefix of every translation key used by these messages.
     */
    private static final String P = "guhwinter.kern.cmd.";

    /**
     * Extra subcommando's onder {@code /guhs winter}, toegevoegd via {@link #voegToe}.
     */
    private static final List<Function<CommandBuildContext,
        ? extends ArgumentBuilder<CommandSourceStack, ?>>>
        SUBS = new CopyOnWriteArrayList<>();

    /**
     * Each function is applied to the build context at every command registration, so a branch
     * added after registration only shows up at the next one; the copy-on-write list lets adding
     * run while opCommandos iterates.
     */
    public static void voegToe(
        Function<CommandBuildContext, ? extends ArgumentBuilder<CommandSourceStack, ?>> sub) {
        SUBS.add(sub);
    }

    /**
     * Een literal die alleen voor gamemasters beschikbaar is.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Brigadier checks the requirement both when running and when suggesting, so players below
        // gamemaster level can neither use nor see this branch.
        return literal(naam).requires(hasPermission(LEVEL_GAMEMASTERS));
    }

    static void register() {
        // Hooks opCommandos to the NeoForge bus, which fires RegisterCommandsEvent whenever the
        // server builds its command tree.
        NeoForge.EVENT_BUS.addListener(GuhwinterCommando::opCommandos);
    }

    static void opCommandos(RegisterCommandsEvent event) {
        // The bare command runs the same handler as "waar", so players need no subcommand to find
        // the square.
        LiteralArgumentBuilder<CommandSourceStack> winter = literal("winter")
            .executes(GuhwinterCommando::waar);

        // -------------------------------------------------------------------------
        // De commandoos
        // -------------------------------------------------------------------------

        winter.then(literal("waar").executes(GuhwinterCommando::waar));

        winter.then(dev("status").executes(GuhwinterCommando::status));

        winter.then(
            dev("datum")
                .then(
                literal("echt").executes(c -> {
                    // Drops the offset, then reports the real time and the phase it now falls in.
                    Guhwinter.zetEcht(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.translatable(P + "datum.echt",
                        tekst(Guhwinter.nu(c.getSource().getServer())),
                        Component.translatable(Guhwinter.fase(c.getSource().getServer()).sleutel())), true);
                    return 1;}))
                .then(argument("datum", greedyString())
                .suggests((c, b) -> suggest(Guhwinter.MOMENTEN.values().stream()
                    .map(t -> t.format(Guhwinter.DATUM)), b))
                .executes(GuhwinterCommando::datum)));

        winter.then(dev("moment")
            .then(literal("opnieuw")
                .then(argument("id", greedyString())
                    .suggests((c, b) -> suggest(Guhwinter.momenten().stream()
                        .map(Momenten.Luisteraar::id), b))
                    .executes(c -> {
                        // Strips the greedy argument's trailing spaces so the id matches; removing
                        // it from the fired set lets vuurMomenten fire it again once its time has
                        // passed.
                        String id = getString(c, "id").strip();
                        boolean was = Guhwinter.vergeetMoment(c.getSource().getServer(), id);
                        c.getSource().sendSuccess(() -> Component.translatable(P
                            + (was ? "moment.opnieuw" : "moment.nooit"), id), true);
                        // Returns 0 when the id had never fired, so scripts can tell the two
                        // outcomes apart.
                        return was ? 1 : 0;
                    }))));

        for (Function<CommandBuildContext,
            ? extends ArgumentBuilder<CommandSourceStack, ?>> s : SUBS) {
            winter.then(s.apply(event.getBuildContext()));
        }

        // Brigadier merges literals of the same name, so other features can hang their own
        // branches under the same "guhs" root.
        event.getDispatcher().register(literal("guhs").then(winter));
    }


    // -------------------------------------------------------------------------
    // De afhandelingen
    // -------------------------------------------------------------------------

    /**
     * Toont waar het winterplein ligt.
     */
    private static int waar(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        // Outside the running phase nothing is created or revealed and the command reports failure
        // with 0.
        if (!Guhwinter.bezig(server)) {
            c.getSource().sendSuccess(() -> Component.translatable(P + "waar.voorbij")
                .withStyle(ChatFormatting.AQUA), false);
            return 0;
        }
        // Winterplein.zorg may return null; the reply then falls back to STANDAARD. Only a player
        // source is marked as having discovered the square, the console just gets coordinates.
        BlockPos pos = Winterplein.zorg(server);
        if (c.getSource().getEntity() instanceof ServerPlayer who) Winterplein.ontdek(who);
        BlockPos plek = pos == null ? Winterplein.STANDAARD : pos;
        c.getSource().sendSuccess(() -> Component.translatable(P + "waar",
            Component.translatable("guhwinter.kern.reis.winterplein")
                .withStyle(ChatFormatting.AQUA),
            plek.getX(), plek.getZ()).withStyle(ChatFormatting.WHITE), false);

        return 1;
    }

    /**
     * Verschuift de klok naar de opgegeven datum.
     */
    private static int datum(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        String tekst = getString(c, "datum");
        java.time.LocalDateTime d = Guhwinter.leesDatum(tekst);
        // An unreadable date leaves the clock untouched; "2026-12-05" alone is read as 00:00 that
        // day.
        if (d == null) {
            c.getSource().sendFailure(Component.translatable(P + "datum.fout", tekst));
            return 0;
        }
        // Stores an offset from the real clock, so the shifted time keeps running forward from the
        // given date.
        Guhwinter.zetDatum(server, d);
        c.getSource().sendSuccess(() -> Component.translatable(P + "datum.gezet",
            tekst(Guhwinter.nu(server)),
            Component.translatable(Guhwinter.fase(server).sleutel())), true);
        return 1;
    }

    /**
     * Toont fase, tijd, de eerstvolgende momenten (hoogstens vijf) en welke luisteraars al gevuurd zijn.
     */
    private static int status(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        // Taken once so every line of the report compares against the same instant.
        ZonedDateTime nu = Guhwinter.nu(server);
        GuhwinterData data = GuhwinterData.get(server);

        c.getSource().sendSuccess(() -> Component.translatable(P + "status",
            Component.translatable(Guhwinter.fase(server).sleutel())
                .withStyle(ChatFormatting.AQUA),
            tekst(nu),
            Component.translatable(P + (Guhwinter.nepDatum(server)
                ? "status.nep" : "status.echt"))), false);

        int getoond = 0;
        for (Map.Entry<String, ZonedDateTime> m : Guhwinter.MOMENTEN.entrySet()) {
            // A moment at exactly the current instant counts as past; moments sharing a time still
            // get a line each.
            if (!m.getValue().isAfter(nu)) continue;
            // Post-increment: with six future moments, the sixth sees 5 and breaks, so at most
            // five lines are shown.
            if (getoond++ >= 5) break;
            c.getSource().sendSuccess(() -> Component.translatable(P + "status.moment",
                    tekst(m.getValue()), m.getKey(),
                duur(Duration.between(nu, m.getValue()))), false);
        }
        if (getoond == 0) c.getSource().sendSuccess(() -> Component.translatable(P
            + "status.geen"), false);

        List<Momenten.Luisteraar> alle = Guhwinter.momenten();
        // Counts registered listeners whose id is in the fired set; fired ids without a listener
        // are not counted.
        long klaar = alle.stream().filter(l -> data.gevuurd(l.id())).count();
        c.getSource().sendSuccess(() -> Component.translatable(P + "status.luisteraars",
            alle.size(), klaar), false);
        for (Momenten.Luisteraar l : alle) {
            boolean aan = data.gevuurd(l.id());
            // The per-iteration local lets the lambda capture the flag, which greys out fired
            // listeners.
            c.getSource().sendSuccess(() -> Component.literal((aan ? "  [x] " : "  [ ] ")
                + l.id()).withStyle(aan ? ChatFormatting.GRAY : ChatFormatting.WHITE), false);
        }

        return 1;
    }

    static String tekst(ZonedDateTime t) {
        // Converts to the winter zone first, so a time from any zone prints as local winter time.
        return t.withZoneSameInstant(Guhwinter.ZONE).format(Guhwinter.DATUM);
    }

    static String duur(Duration d) {
        // Negative durations print as 0m. Example: 1500 minutes gives "1d 1h" (leftover minutes
        // dropped), 90 gives "1h 30m", 45 gives "45m".
        long min = Math.max(0, d.toMinutes());
        if (min >= 1440) return min / 1440 + "d " + (min % 1440) / 60 + "h";
        if (min >= 60) return min / 60 + "h " + min % 60 + "m";
        return min + "m";
    }
}
