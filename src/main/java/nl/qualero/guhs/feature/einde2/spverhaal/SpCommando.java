/*
 * Dev-only chat commands that inspect and force progress on the Sponsguh story lines for the
 * player who runs them. register adds each sub-command through groep, which places it under guhs
 * einde2 sponsguh behind the gamemaster permission. The handlers read state from SpVerhaal and
 * Sluiers and change it through SpVerhaalDev, SpStappen and SpStandIn. Each handler needs a player
 * source, and getPlayerOrException throws a syntax error for console sources.
 */
package nl.qualero.guhs.feature.einde2.spverhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * Dev-commando's voor de Spons-lijnen, onder {@code /guhs einde2 sponsguh ...}.
 *
 * <p>Ze worden alleen buiten productie geregistreerd.</p>
 */
public final class SpCommando {

    private SpCommando() {
    }

    /**
     * Dev-cheats (forceren, poort openen, klaar) alleen buiten productie.
     */
    public static boolean dev() {
        // True outside a production FML environment; register uses it to decide whether any of
        // these commands exist.
        return !FMLEnvironment.isProduction();
    }

    /**
     * Hangt een sub-commando in de Sponsguh-groep:
     * {@code /guhs einde2 sponsguh ...}, alleen voor gamemasters.
     */
    public static void groep(RegisterCommandsEvent event, LiteralArgumentBuilder<CommandSourceStack> sub) {
        // Each call registers a full guhs → einde2 → sponsguh path. Brigadier merges literal nodes
        // that share a name, so every sub-command ends up in one group, and the permission on
        // einde2 guards them all.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("sponsguh").then(sub))));
    }

    /** Registreert de dev-cheats. NIET in productie. */
    static void register(RegisterCommandsEvent event) {
        // In production nothing is registered at all.
        if (!dev()) {
            return;
        }

        groep(event, Commands.literal("stand")
                .executes(c -> stand(c.getSource())));

        // Suggestions come from LIJNEN, but any word is accepted and ga rejects unknown lines. The
        // step argument must be 0 or more.
        groep(event, Commands.literal("ga")
                .then(Commands.argument("lijn", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(SpVerhaal.LIJNEN, b))
                        .then(Commands.argument("stap", IntegerArgumentType.integer(0))
                                .executes(c -> ga(c.getSource(),
                                        StringArgumentType.getString(c, "lijn"),
                                        IntegerArgumentType.getInteger(c, "stap"))))));

        groep(event, Commands.literal("klaar")
                .executes(c -> klaar(c.getSource())));

        // Wipes the progress of both main lines for the calling player.
        groep(event, Commands.literal("wis").executes(c -> {
            SpVerhaalDev.wis(c.getSource().getPlayerOrException());
            c.getSource().sendSuccess(() -> Component.literal(
                    "Sponsguh: both lines forgotten"), false);
            return 1;
        }));

        // "uitleg" passes a far-future tick, so vertel's cooldown check fails against any ordinary
        // stored tick and the explanation is sent. That value is then stored as the player's last
        // explanation tick. The command returns 1 when the explanation went out and 0 when it did
        // not.
        groep(event, Commands.literal("poort")
                .executes(c -> poort(c.getSource()))
                .then(Commands.literal("uitleg").executes(c -> SpPoort.vertel(
                        c.getSource().getPlayerOrException(), Long.MAX_VALUE / 2) ? 1 : 0))
                .then(Commands.literal("open").executes(c -> poortOpen(c.getSource()))));
    }

    private static int stand(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        StringBuilder sb = new StringBuilder("Sponsguh: open=" + SpVerhaal.open(p)
                + " magBeginnen=" + SpVerhaal.magBeginnen(p));
        for (String lijn : SpVerhaal.LIJNEN) {
            Verhaallijn l = SpVerhaal.lijn(lijn);
            int s = l.stap(p);
            sb.append("\n ").append(lijn).append(": stap ").append(s).append("/").append(l.stappen())
                    .append(l.begonnen(p) ? " begun" : "")
                    .append(l.klaar(p) ? " DONE" : "")
                    .append(s < l.stappen() ? (SpStappen.isEcht(lijn, s) ? " (real)" : " (stand-in)") : "");
        }
        // A side line may not be registered, in which case zijlijn returns null and the report
        // says so.
        for (String lijn : SpVerhaal.ZIJLIJNEN) {
            Verhaallijn l = SpVerhaal.zijlijn(lijn);
            sb.append("\n ").append(lijn).append(l == null ? ": not registered"
                    : ": stap " + l.stap(p) + "/" + l.stappen());
        }
        sb.append("\n reisDoel=").append(SpVerhaal.reisDoel(p))
                .append(" recept=").append(SpVerhaal.kentRecept(p));
        // Builds the text now, so the success message shows the state as it was when the command
        // ran.
        String uit = sb.toString();
        src.sendSuccess(() -> Component.literal(uit), false);
        return 1;
    }

    private static int ga(CommandSourceStack src, String lijn, int stap) throws CommandSyntaxException {
        // Rejects unknown line names and lists the valid ones in the failure message.
        if (!SpVerhaal.LIJNEN.contains(lijn)) {
            src.sendFailure(Component.literal("not a Sponsguh line: " + lijn + " (" + SpVerhaal.LIJNEN + ")"));
            return 0;
        }
        ServerPlayer p = src.getPlayerOrException();
        Verhaallijn l = SpVerhaal.lijn(lijn);
        // The step is clamped to the line's length: with 5 steps, "ga x 9" sets step 5, which
        // counts as finished, and no slice is started.
        int s = Math.min(stap, l.stappen());
        // Progress is set first, then the player is moved to the step's place, then the step's
        // slice is asked to start. That way the slice starts from the new step.
        SpVerhaalDev.zetTot(p, lijn, s);
        boolean daar = SpVerhaalDev.naarPlek(p, lijn, s);
        boolean start = s < l.stappen() && SpStappen.ga(p, lijn, s);
        src.sendSuccess(() -> Component.literal("Sponsguh: " + lijn + " at step " + s
                + (daar ? ", at its place" : ", place not known (yet)")
                + (start ? ", started by its slice" : (SpStappen.isEcht(lijn, s) ? "" : ", stand-in"))), false);
        return 1;
    }

    /**
     * Acts only on the first active line in LIJNEN order, and returns after it.
     */
    private static int klaar(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        for (String lijn : SpVerhaal.LIJNEN) {
            if (SpVerhaal.actief(p, lijn)) {
                int s = SpVerhaal.stap(p, lijn);
                // SpStandIn.voltooi refuses real steps and returns false, so the command then
                // reports 0 and tells the user to play that step.
                boolean ok = SpStandIn.voltooi(p, lijn, s);
                src.sendSuccess(() -> Component.literal(ok
                        ? "Sponsguh: " + lijn + " step " + s + " done (stand-in)"
                        : "Sponsguh: " + lijn + " step " + s
                                + " is a real step: play it, or use its slice's ga"), false);
                return ok ? 1 : 0;
            }
        }
        // Reached when no line is active, for example while the gate is still closed.
        src.sendFailure(Component.literal("Sponsguh: no line on (is the gate open? /guhs einde2 sponsguh stand)"));
        return 0;
    }

    private static int poort(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        String uit = "Sponsguh gate: open=" + SpVerhaal.open(p)
                + ", sluier bikinibodem open=" + Sluiers.open(p, "bikinibodem")
                + ", schelpenstad open=" + Sluiers.open(p, "schelpenstad")
                + ", passes as creative op=" + Sluiers.passeert(p)
                + ", Appa rows=" + SpVerhaal.gebouwen(p);
        src.sendSuccess(() -> Component.literal(uit), false);
        return 1;
    }

    /** Zet de Guhvatar-lijn op klaar en wist de Spons-lijnen. */
    private static int poortOpen(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Marks the Guhvatar line done, which opens the gate, and then wipes the Sponsguh lines so
        // they start fresh.
        SpVerhaalDev.guhvatarKlaar(p);
        SpVerhaalDev.wis(p);
        src.sendSuccess(() -> Component.literal(
                "Sponsguh: the Guhvatar story is done, the gate is open (open="
                        + SpVerhaal.open(p) + "); in the Guheinde the bubble letter finds you in about 10 s"),
                false);
        return 1;
    }

    /**
     * De ids van de Spons-lijnen.
     */
    public static List<String> lijnen() {
        // Returns the same list object as SpVerhaal.LIJNEN.
        return SpVerhaal.LIJNEN;
    }
}
