/*
 * Hooks the duplicate-unique-entity handling in Dubbel into the game and adds a gamemaster-only
 * "dubbel" command. Entity joins and leaves, a server tick hook and server stop are each forwarded
 * to a Dubbel method. The command has three subcommands: scan lists duplicate groups with
 * clickable positions, opruimen removes copies, and stats prints Dubbel's running counters. All
 * three pick their target level through level(), so an operator standing outside the Vadsrijk
 * dimension still acts on it.
 */
package nl.qualero.guhs.feature.vadsrijk.dubbel;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.TikWacht;

public final class DubbelRegistry {
    private DubbelRegistry() {}

    public static void register(IEventBus modBus) {
        // Lowest priority with receiveCanceled false makes the join handler run after all other
        // listeners and skip joins another listener has already canceled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                EntityJoinLevelEvent.class, Dubbel::binnen);
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, Dubbel::verborgen);
        TikWacht.post("DubbelRegistry:39", e -> Dubbel.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> Dubbel.wis());
        NeoForge.EVENT_BUS.addListener(DubbelRegistry::commandos);
    }

    /**
     * Returns the Vadsrijk level when the caller is in another dimension and that level exists,
     * and otherwise the caller's own level. For example, run from the overworld it targets
     * Vadsrijk, but if Vadsrijk.level returns null it falls back to the overworld.
     */
    private static ServerLevel level(CommandContext<CommandSourceStack> c) {
        ServerLevel hier = c.getSource().getLevel();
        ServerLevel vr = Vadsrijk.level(c.getSource().getServer());
        return hier.dimension() != Vadsrijk.DIM && vr != null ? vr : hier;
    }

    static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> d = Commands.literal("dubbel")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // The command result is 0 when nothing is found and otherwise the number of groups, so it
        // can drive command-block comparators.
        d.then(Commands.literal("scan").executes(c -> {
            ServerLevel sl = level(c);
            List<Dubbel.Groep> l = Dubbel.scan(sl);
            if (l.isEmpty()) {
                c.getSource().sendSuccess(() -> Component.literal(
                        "Geen dubbele unieke wezens in de geladen chunks van " + sl.dimension().identifier() + ".")
                        .withStyle(ChatFormatting.GREEN), false);
                return 0;
            }
            c.getSource().sendSuccess(() -> Component.literal(l.size() + " groep(en) dubbel in "
                    + sl.dimension().identifier() + ":").withStyle(ChatFormatting.GOLD), false);
            for (Dubbel.Groep g : l) {
                // The first copy only supplies the name printed at the end of the line; every copy
                // still gets its own coordinate link.
                Entity e = g.kopieen().get(0);
                // A filled red marker means a strict group and a hollow yellow one a loose group,
                // followed by the copy count.
                MutableComponent r = Component.literal((g.streng() ? "  ● " : "  ○ ") + g.wat() + " ×"
                        + g.kopieen().size() + "  ")
                        .withStyle(g.streng() ? ChatFormatting.RED : ChatFormatting.YELLOW);
                for (Entity k : g.kopieen()) {
                    String pos = k.getBlockX() + " " + k.getBlockY() + " " + k.getBlockZ();
                    // The click only suggests the teleport command in the chat box, so nothing
                    // runs until the operator presses enter.
                    r.append(Component.literal("[" + pos + "] ").withStyle(s -> s.withColor(ChatFormatting.AQUA)
                            .withClickEvent(new ClickEvent.SuggestCommand("/tp @s " + pos))));
                }
                r.append(Component.literal(e.getName().getString()).withStyle(ChatFormatting.GRAY));
                c.getSource().sendSuccess(() -> r, false);
            }
            c.getSource().sendSuccess(() -> Component.literal(
                    "● = zelfde unieke sleutel (wordt elke 10 s vanzelf opgeruimd), ○ = zelfde NPC/naam op"
                            + " dezelfde plek (alleen met 'opruimen').")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
            return l.size();
        }));
        d.then(Commands.literal("opruimen").executes(c -> {
            ServerLevel sl = level(c);
            // The number of copies removed is both reported and returned as the command result.
            int n = Dubbel.opruimen(sl, true);
            c.getSource().sendSuccess(() -> Component.literal(n + " dubbele kopie(en) weggehaald."), false);
            return n;
        }));
        d.then(Commands.literal("stats").executes(c -> {
            ServerLevel sl = level(c);
            // These counters are read as static fields of Dubbel, while the count of known unique
            // entities is asked for the resolved level only.
            c.getSource().sendSuccess(() -> Component.literal(
                    "Sinds de start: " + Dubbel.geweigerd + " oude kopie(en) van schijf geweigerd, "
                            + Dubbel.vervangen + " vervangen, " + Dubbel.geestenWeg
                            + " spook-wezens (niet-opgeslagen, verborgen) weggehaald, " + Dubbel.opgeruimd
                            + " opgeruimd. Bekende unieke wezens hier: " + Dubbel.bekend(sl) + "."),
                    false);
            return 1;
        }));
        // The literal is passed through VadsrijkCommando.wortel before registration, so it is
        // attached beneath whatever root node that builds.
        event.getDispatcher().register(VadsrijkCommando.wortel(d));
    }
}
