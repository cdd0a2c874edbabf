/*
 * Registers a gamemaster-only test subcommand under the shared vadsrijk root, with two branches.
 * xp grants erfstuk experience to the executing player, and talisman switches that player's
 * safety-net talisman on or off. Both branches reply through zeg().
 */
package nl.qualero.guhs.feature.vadsrijk.items;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/** {@code /guhs vadsrijk items ...} - testen: erfstuk-xp geven en het talisman-vangnet zetten. */
public final class ItemsCommando {

    private ItemsCommando() {}

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(VadsrijkCommando.wortel(
                Commands.literal("items")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("xp")
                                .then(Commands.argument("xp", IntegerArgumentType.integer(1)).executes(c -> {
                                    // Throws a command error when the source is not a player, such
                                    // as the console.
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // The argument accepts only values of 1 or more, so the parser
                                    // rejects zero and negatives.
                                    int x = IntegerArgumentType.getInteger(c, "xp");
                                    Erfstukken.geefXp(p, x);
                                    return zeg(c, x + " xp naar wapen, uitrusting en sieraden.");
                                })))
                        .then(Commands.literal("talisman")
                                .then(Commands.argument("aan", BoolArgumentType.bool()).executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    Vangnet.zetTalisman(p, BoolArgumentType.getBool(c, "aan"));
                                    // The reply reads the state back after setting it, so it
                                    // reports what Vangnet actually holds.
                                    return zeg(c, "Talisman " + (Vangnet.talismanAan(p) ? "aan." : "uit."));
                                })))));
    }

    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        // false keeps the message from being broadcast to other operators.
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        // 1 tells Brigadier the command succeeded once.
        return 1;
    }
}
