/*
 * Registers a gamemaster-only /guhs snack command with three branches: learn one learnable recipe
 * by id, learn all of them, or list the known ones. Every branch gets the executing player, reads
 * or changes recipe knowledge through SnackRecepten, and answers with that player's known set via
 * lijst.
 */
package nl.qualero.guhs.feature.frituur;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /guhs snack}: snackrecepten leren en tonen. */
final class FrituurCommando {

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the snack node, so it guards leer, alles and lijst alike.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("snack")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("leer")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(SnackRecepten.ALLE, b))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // The word argument accepts any text, not just the suggested
                                    // ids. leer drops unknown ids, so a typo still ends in the
                                    // list reply with no error.
                                    SnackRecepten.leer(p, StringArgumentType.getString(c, "id"));
                                    return lijst(p);
                                })))
                .then(Commands.literal("alles").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    SnackRecepten.ALLE.forEach(id -> SnackRecepten.leer(p, id));
                    return lijst(p);
                }))
                .then(Commands.literal("lijst")
                        .executes(c -> lijst(c.getSource().getPlayerOrException())))));
    }

    private static int lijst(ServerPlayer p) {
        p.sendSystemMessage(Component.literal("Snackrecepten: " + SnackRecepten.bekend(p)));
        // The 1 is Brigadier's success count.
        return 1;
    }

    private FrituurCommando() {}
}
