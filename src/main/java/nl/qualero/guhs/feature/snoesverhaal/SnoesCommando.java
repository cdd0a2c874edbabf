/*
 * Registers the gamemaster-only /guhs snoes command tree and sends each subcommand to a static
 * handler that acts on the calling player. The handlers change story state through SnoesVerhaal,
 * DroomVoortgang and DroomReis, then report in chat. Each returns 1 on success and 0 on refusal,
 * the usual Brigadier result count. getPlayerOrException makes every subcommand throw a syntax
 * exception when the source is not a player.
 */
package nl.qualero.guhs.feature.snoesverhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.dromen.DroomReis;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;

public final class SnoesCommando {
    private SnoesCommando() {}

    static void register(RegisterCommandsEvent event) {
        // The permission requirement sits on the snoes node, so all five subcommands inherit it.
        // The integer argument is bounded to 1..5 so hoofdstuk can index the pieces directly.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("snoes")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))

                        .then(Commands.literal("start")
                                .executes(c -> start(c.getSource())))

                        // geef één stukje
                        .then(Commands.literal("hoofdstuk")
                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 5))
                                        .executes(c -> hoofdstuk(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "n")))))

                        // alle vijf geven en naar het Droomplein
                        .then(Commands.literal("finale")
                                .executes(c -> finale(c.getSource())))

                        .then(Commands.literal("reset")
                                .executes(c -> reset(c.getSource())))

                        .then(Commands.literal("status")
                                .executes(c -> status(c.getSource())))));
    }

    private static int start(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Refuses while the player is in the dream, before anything is removed or spawned.
        if (DroomReis.inDroom(p)) {
            source.sendFailure(Component.literal(
                    "Word eerst wakker: Snoes zit bij je bed, niet in je droom."));
            return 0;
        }
        // Een eventuele vorige Snoes eerst opruimen.
        SnoesVerhaal.vergeet(p);
        // A null result from verschijn means no Snoes was placed at the player's block position,
        // so the command fails and sends no success message.
        if (SnoesVerhaal.verschijn(p, p.blockPosition()) == null) {
            source.sendFailure(Component.literal("Geen plekje naast je voor Snoes (ga ergens vrij staan)."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "Snoes zit naast je. Praat drie keer met hem (tip: /guhs droom bedtijd aan)."), false);
        return 1;
    }

    private static int hoofdstuk(CommandSourceStack source, int n) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // The range 1..5 maps to indexes 0..4 in declaration order, e.g. n = 1 picks the first
        // declared piece. The exhaustive five-case switch in DroomBronnen shows the enum has
        // exactly five values, so the index stays in bounds.
        DroomVoortgang.Stukje stukje = DroomVoortgang.Stukje.values()[n - 1];
        // geef returns false for a piece the player already has; that is reported as a failure and
        // nothing changes.
        if (!DroomVoortgang.geef(p, stukje)) {
            source.sendFailure(Component.literal("Dat stukje had je al: " + stukje.id()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "Stukje " + n + " (" + stukje.id() + ") gegeven: "
                        + DroomVoortgang.aantal(p) + "/5"), false);
        return 1;
    }

    private static int finale(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // The results of geef are ignored, so pieces the player already owns are skipped and the
        // loop works from any starting state.
        for (DroomVoortgang.Stukje stukje : DroomVoortgang.Stukje.values()) {
            DroomVoortgang.geef(p, stukje);
        }
        // A player who is already dreaming is moved within the dream. Otherwise naarDroom must
        // succeed; when it returns false the command returns 0 with no message, and the pieces
        // given above stay given.
        if (DroomReis.inDroom(p)) {
            DroomReis.zweef(p, "plein");
        } else if (!DroomReis.naarDroom(p, "plein")) {
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Alle vijf stukjes: de finale begint op het Droomplein."), false);
        return 1;
    }

    private static int reset(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Clears the progress first and then removes Snoes.
        DroomVoortgang.reset(p);
        SnoesVerhaal.vergeet(p);
        source.sendSuccess(() -> Component.literal("Het verhaal van Snoes is vergeten."), false);
        return 1;
    }

    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Builds one line: the phase name, the piece count out of five, a check mark when the
        // finale is done, and whether gids returns a nearby Bubbels.
        String s = "Snoes: fase " + SnoesVerhaal.fase(p)
                + ", stukjes " + DroomVoortgang.aantal(p) + "/5"
                + ", finale " + (DroomVoortgang.finaleKlaar(p) ? "✔" : "·")
                + ", Bubbels " + (SnoesVerhaal.gids(p) != null ? "in de buurt" : "-");
        source.sendSuccess(() -> Component.literal(s), false);
        return 1;
    }
}
