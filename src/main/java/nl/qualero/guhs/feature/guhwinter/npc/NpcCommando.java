/*
 * Builds the "npc" subtree of the guhwinter command and registers it through GuhwinterCommando, so
 * every subcommand sits under the node that GuhwinterCommando.dev("npc") returns. Each handler
 * gets the level or the calling player and hands the real work to GuhwinterNpcs (get, zet, hold,
 * walkTo, release, say, wisAlles, zorgVoor). The shared state is the static GuhwinterNpcs.devFase:
 * the "fase" subcommand writes it, and the status output reads it. Handlers return 1 when they
 * acted and 0 when there was nothing to act on, and "weg" returns how many NPCs it removed.
 */
package nl.qualero.guhs.feature.guhwinter.npc;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.guhwinter.GuhwinterCommando;

/**
 * Het <code>/guhwinter npc</code>-commando om de Guhwinter-NPCs te bekijken en te besturen.
 */
public final class NpcCommando {
    private NpcCommando() {}

    static void register() {
        // The context parameter of the lambda is ignored, so boom builds the same subtree whatever
        // context is passed.
        GuhwinterCommando.voegToe(ctx -> boom());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> boom() {
        var npc = GuhwinterCommando.dev("npc");

        // /guhwinter npc — de huidige fase, en waar elke NPC staat.
        npc.executes(c -> {
            var level = GuhwinterNpcs.level(c.getSource().getServer());
            var f = GuhwinterNpcs.fase(c.getSource().getServer());
            c.getSource().sendSuccess(() -> Component.literal("Guhwinter NPC-fase: " + f
                + (GuhwinterNpcs.devFase != null ? " (dev)" : "")), false);
            // Without a level only the phase line is sent, and the command returns 0.
            if (level == null) return 0;
            for (String naam : GuhwinterNpcs.namen()) {
                var e = GuhwinterNpcs.get(level, naam);
                // There are three outcomes. A found entity shows whole-number coordinates, so x
                // -305.6 prints as "-306". A name that belongs in this phase but has no entity
                // shows "-". Any other name shows "(niet deze fase)". Locale.ROOT keeps the number
                // format the same on every server locale.
                String waar = e == null
                    ? (GuhwinterNpcs.hoortHier(level, naam) ? "-" : "(niet deze fase)")
                    : String.format(Locale.ROOT, "%.0f %.0f %.0f", e.getX(), e.getY(), e.getZ());
                c.getSource().sendSuccess(() -> Component.literal("  " + naam + ": " + waar), false);
            }
            return 1;
        });

        // /guhwinter npc zorgvoor
        npc.then(Commands.literal("zorgvoor").executes(c -> {
            var level = GuhwinterNpcs.level(c.getSource().getServer());
            if (level != null) GuhwinterNpcs.zorgVoor(level);
            return 1;
        }));

        // /guhwinter npc weg — haalt alle NPCs weg en meldt hoeveel.
        npc.then(Commands.literal("weg").executes(c -> {
            var level = GuhwinterNpcs.level(c.getSource().getServer());
            // Without a level nothing is removed, so the message reads "0 weg" and the command
            // returns 0.
            int n = level == null ? 0 : GuhwinterNpcs.wisAlles(level);
            c.getSource().sendSuccess(() -> Component.literal(n + " weg"), false);
            return n;
        }));

        // /guhwinter npc fase <sint|kerst|oudjaar|weg|echt> — "echt" zet de dev-fase weer uit.
        npc.then(Commands.literal("fase")
            .then(Commands.argument("fase", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                    new String[]{"sint", "kerst", "oudjaar", "weg", "echt"}, b))
                .executes(c -> {
                    String s = StringArgumentType.getString(c, "fase");
                    // Other words go through valueOf after upper-casing, so "kerst" becomes KERST.
                    // A word that is not a constant name makes valueOf throw, and then the command
                    // fails before devFase is changed.
                    GuhwinterNpcs.devFase = s.equals("echt") ? null
                        : NpcFase.valueOf(s.toUpperCase(Locale.ROOT));
                    var level = GuhwinterNpcs.level(c.getSource().getServer());
                    // zorgVoor runs straight after the phase change, the same call the "zorgvoor"
                    // subcommand makes by hand.
                    if (level != null) GuhwinterNpcs.zorgVoor(level);
                    // This reports GuhwinterNpcs.fase and not the typed word, so after "echt" it
                    // shows whichever phase now applies.
                    c.getSource().sendSuccess(() -> Component.literal("NPC-fase: " + GuhwinterNpcs.fase(c.getSource().getServer())), false);
                    return 1;
                })));

        // /guhwinter npc hier <naam> — zet hem op je eigen plek en houd hem daar vast.
        npc.then(Commands.literal("hier").then(naam().executes(c -> {
            var p = c.getSource().getPlayerOrException();
            String naam = StringArgumentType.getString(c, "naam");
            // Gedraaid tegen jouw blik in, dus met het gezicht naar jou toe.
            var e = GuhwinterNpcs.zet(p.level(), naam, p.position(), p.getYRot() + 180f);
            // hold only runs when zet returned an entity. A name that zet rejects returns 0
            // without holding anything.
            if (e == null) return 0;
            GuhwinterNpcs.hold(p.level(), naam, true);
            return 1;
        })));

        // /guhwinter npc tp <naam> — teleporteer jezelf naar hem.
        npc.then(Commands.literal("tp").then(naam().executes(c -> {
            var p = c.getSource().getPlayerOrException();
            var level = GuhwinterNpcs.level(c.getSource().getServer());
            var e = level == null ? null : GuhwinterNpcs.get(level, StringArgumentType.getString(c, "naam"));
            if (e == null) {
                c.getSource().sendFailure(Component.literal("Niet op het plein (nu)."));
                return 0;
            }
            // The empty relative set makes all coordinates absolute. The player's own yaw and
            // pitch are passed back, so only the position changes.
            p.teleportTo(level, e.getX(), e.getY(), e.getZ(), Set.of(), p.getYRot(), p.getXRot(), true);
            return 1;
        })));

        // /guhwinter npc loop <naam> — laat hem naar jou toe lopen.
        npc.then(Commands.literal("loop").then(naam().executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // The target is the player's position at the moment of the command, with speed 1.0.
            // The command returns 1 only when walkTo reports true.
            return GuhwinterNpcs.walkTo(p.level(), StringArgumentType.getString(c, "naam"), p.position(), 1.0) ? 1 : 0;
        })));

        // /guhwinter npc los <naam> — laat hem weer los.
        npc.then(Commands.literal("los").then(naam().executes(c -> {
            var p = c.getSource().getPlayerOrException();
            GuhwinterNpcs.release(p.level(), StringArgumentType.getString(c, "naam"));
            return 1;
        })));

        // /guhwinter npc zeg <naam> <tekst...>
        npc.then(Commands.literal("zeg").then(naam()
            .then(Commands.argument("tekst", StringArgumentType.greedyString())
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    GuhwinterNpcs.say(p.level(), StringArgumentType.getString(c, "naam"),
                        Component.literal(StringArgumentType.getString(c, "tekst")));
                    return 1;
                }))));

        return npc;
    }

    /**
     * Each call returns a new builder, so every subcommand gets its own "naam" node. Suggestions
     * come from GuhwinterNpcs.namen, but the word itself is not limited to them.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> naam() {
        return Commands.argument("naam", StringArgumentType.word())
            .suggests((c, b) -> SharedSuggestionProvider.suggest(GuhwinterNpcs.namen(), b));
    }
}
