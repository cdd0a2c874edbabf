/*
 * Registers the admin-only /guhs weer command tree at gamemaster permission level and sends each
 * subcommand to a private handler that answers the sender in chat. The potjes, ontgrendel, reset
 * and zone handlers need a player as source; uit only uses the source's level. Tab suggestions
 * offer "alles" plus the unlockable weathers for ontgrendel, and every weather except NORMAAL for
 * zone.
 */
package nl.qualero.guhs.feature.weer;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.Minigames;

/** Admin-commando's voor de guh-weertjes: potjes, ontgrendelen, resetten en testzones. */
public final class WeerCommando {
    private WeerCommando() {}

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("weer")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("potjes").executes(c -> potjes(c.getSource())))
                        .then(Commands.literal("ontgrendel")
                                .then(Commands.argument("weertje", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Stream.concat(Stream.of("alles"),
                                                        Arrays.stream(Weertje.values()).filter(Weertje::ontgrendelbaar).map(Weertje::id)), b))
                                        .executes(c -> ontgrendel(c.getSource(), StringArgumentType.getString(c, "weertje")))))
                        .then(Commands.literal("reset").executes(c -> reset(c.getSource())))
                        .then(Commands.literal("zone")
                                .then(Commands.argument("weertje", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(Weertje.values()).filter(w -> w != Weertje.NORMAAL).map(Weertje::id), b))
                                        .executes(c -> zone(c.getSource(), StringArgumentType.getString(c, "weertje")))))
                        .then(Commands.literal("uit").executes(c -> uit(c.getSource())))));
    }

    /**
     * Gives one potion per unlockable weather and returns how many were given, so the command
     * result equals the number of potions.
     */
    private static int potjes(CommandSourceStack source) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        int n = 0;
        for (Weertje w : Weertje.values()) {
            if (w.ontgrendelbaar()) {
                Minigames.give(p, new ItemStack(WeerFeature.potje(w)));
                n++;
            }
        }
        // The lambda below cannot capture n because the loop changes it, so its final value is
        // copied first.
        int aantal = n;
        // Passing false sends the message only to the sender, not to other operators.
        source.sendSuccess(() -> Component.literal("Weerpotjes: " + aantal), false);
        return n;
    }

    private static int ontgrendel(CommandSourceStack source, String id) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // "alles" is checked before byId and loops over every Weertje value, not just the
        // unlockable ones that the suggestions show. It returns 1 whatever the count.
        if (id.equals("alles")) {
            for (Weertje w : Weertje.values()) {
                WeerUnlocks.voegToe(p, w);
            }
            source.sendSuccess(() -> Component.literal("Alle guh-weertjes ontgrendeld"), false);
            return 1;
        }
        // A null result means the id is unknown; the command then fails with result 0 and unlocks
        // nothing.
        Weertje w = Weertje.byId(id);
        if (w == null) {
            source.sendFailure(Component.literal("Onbekend weertje: " + id));
            return 0;
        }
        WeerUnlocks.voegToe(p, w);
        source.sendSuccess(() -> Component.literal("Ontgrendeld: " + w.id()), false);
        return 1;
    }

    private static int reset(CommandSourceStack source) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        WeerUnlocks.wis(source.getPlayerOrException());
        source.sendSuccess(() -> Component.literal("Alle weertjes en eenmalige potjes vergeten"), false);
        return 1;
    }

    private static int zone(CommandSourceStack source, String id) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        Weertje w = Weertje.byId(id);
        // NORMAAL is rejected with the same message as an unknown id, which matches its absence
        // from the suggestions.
        if (w == null || w == Weertje.NORMAAL) {
            source.sendFailure(Component.literal("Onbekend weertje: " + id));
            return 0;
        }
        // wisTest runs before testZone, the same call that uit uses, so the new zone at the
        // player's block position replaces earlier test zones.
        WeerZones.wisTest(p.level());
        WeerZones.testZone(p.level(), p.blockPosition(), w);
        source.sendSuccess(() -> Component.literal("Testzone " + w.id() + " hier (straal 60, zoals met Wolkenantenne III); /guhs weer uit = weg"), false);
        return 1;
    }

    private static int uit(CommandSourceStack source) {
        // The number that wisTest reports becomes both the chat count and the command result, so
        // the result is 0 when there was nothing to remove.
        int n = WeerZones.wisTest(source.getLevel());
        source.sendSuccess(() -> Component.literal("Testzones weg: " + n), false);
        return n;
    }
}
