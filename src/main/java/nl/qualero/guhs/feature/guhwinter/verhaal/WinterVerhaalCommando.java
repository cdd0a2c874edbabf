/*
 * Registers a developer command tree under the guhwinter "verhaal" node for inspecting and
 * changing one player's winter story state. Each branch parses its Brigadier arguments and passes
 * them to a private handler or an inline lambda. That code reads or writes chapter progress
 * through Verhaallijn, clears cutscene cooldowns through Cutscenes, starts or stops the walk, or
 * lists and removes stored cards through Voornemens, then reports to the command source. The stap
 * and reset handlers also call VerhaalStappen.vergeet after writing. The command result is 1 on
 * success, 0 when nothing happened, and the card count for kaartjes.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.guhwinter.GuhwinterCommando;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/** Debug-commando's voor het winterverhaal: stappen zetten, scènes afspelen,
 *  cooldowns wissen, ingezonden voornemens inzien/wissen. */
final class WinterVerhaalCommando {

    /**
     * Chapter words offered as suggestions and printed in the stap error; the typed word is still
     * resolved through Hoofdstuk.van, so any word can reach that lookup.
     */
    private static final String[] HOOFDSTUKKEN = {"sint", "kerst", "oudjaar"};

    private WinterVerhaalCommando() {}

    static void register() {
        // The tree is passed to voegToe as a callback rooted at dev("verhaal"); toon and scene
        // fall back to the executing player when no speler is given, so from the console they fail
        // in getPlayerOrException.
        GuhwinterCommando.voegToe(ctx -> GuhwinterCommando.dev("verhaal")
                .then(Commands.literal("toon")
                        .executes(c -> toon(c, c.getSource().getPlayerOrException()))
                        .then(Commands.argument("speler", EntityArgument.player())
                                .executes(c -> toon(c, EntityArgument.getPlayer(c, "speler")))))
                .then(Commands.literal("stap")
                        .then(Commands.argument("speler", EntityArgument.player())
                                .then(Commands.argument("hoofdstuk", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(HOOFDSTUKKEN, b))
                                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 6))
                                                .executes(WinterVerhaalCommando::stap)))))
                .then(Commands.literal("scene")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(sceneNamen(), b))
                                .executes(c -> scene(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("speler", EntityArgument.player())
                                        .executes(c -> scene(c, EntityArgument.getPlayer(c, "speler"))))))
                .then(Commands.literal("reset")
                        .then(Commands.argument("speler", EntityArgument.player())
                                .executes(c -> reset(c, null))
                                .then(Commands.argument("hoofdstuk", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(HOOFDSTUKKEN, b))
                                        .executes(c -> reset(c, StringArgumentType.getString(c, "hoofdstuk"))))))
                .then(Commands.literal("schoen").then(Commands.literal("nacht")
                        .then(Commands.argument("speler", EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer p = EntityArgument.getPlayer(c, "speler");
                                    // Sets the shoe day counter to one less than the current day
                                    // before calling schoenGevuld; on day 12, for example, the
                                    // counter becomes 11, so the shoe looks placed the day before.
                                    WinterVerhaal.SINT.teller(p, "schoen_dag",
                                            VerhaalStappen.dag(p.level().getServer()) - 1);
                                    VerhaalStappen.schoenGevuld(p);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "schoentje: a night passed for " + p.getGameProfile().name()), true);
                                    return 1;
                                }))))
                .then(Commands.literal("wandeling").then(Commands.literal("stop")
                        .executes(c -> {
                            // The result is 1 only when a walk was actually running, so an idle
                            // stop returns 0.
                            boolean was = Wandeling.stop();
                            c.getSource().sendSuccess(() -> Component.literal(
                                    was ? "kerstwandeling stopped" : "no kerstwandeling running"), true);
                            return was ? 1 : 0;
                        })))
                .then(Commands.literal("kaartjes").executes(c -> {
                    // The list is fetched once; each card goes out as its own unbroadcast line, a
                    // missing Naam shows "?", a missing Tekst shows nothing, and zero cards gives
                    // result 0.
                    List<CompoundTag> lijst = Voornemens.lijst(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal(
                            "prikbord: " + lijst.size() + " card(s)"), false);
                    for (CompoundTag k : lijst) {
                        c.getSource().sendSuccess(() -> Component.literal(
                                "  " + k.getStringOr("Naam", "?") + ": " + k.getStringOr("Tekst", "")), false);
                    }
                    return lijst.size();
                }))
                .then(Commands.literal("kaartje")
                        .then(Commands.literal("wis").then(Commands.argument("naam", StringArgumentType.word())
                                .executes(c -> {
                                    String naam = StringArgumentType.getString(c, "naam");
                                    // The name is a single word argument, so a name containing
                                    // spaces cannot be typed here.
                                    boolean was = Voornemens.wis(c.getSource().getServer(), naam);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            was ? "removed the card of " + naam : "no card of " + naam), true);
                                    return was ? 1 : 0;
                                })))));
    }

    /** Alles speelbaar: kijk-scènes, gesprekken en de kerstwandeling. */
    private static String[] sceneNamen() {
        // Merges cutscene names, then dialogue names from WinterGesprek.DEV, then "wandeling",
        // without removing duplicates; scene resolves a name in the order NAMEN, "wandeling",
        // dialogue.
        List<String> namen = new ArrayList<>(WinterScenes.NAMEN.keySet());
        namen.addAll(WinterGesprek.DEV);
        namen.add("wandeling");
        return namen.toArray(String[]::new);
    }

    /**
     * Prints a header with the phase, then one line per Hoofdstuk with stored step over its step
     * total, the line key, and markers when the chapter is not open in the current phase or not
     * begun, and finally a line of Sint and walk values.
     */
    private static int toon(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        c.getSource().sendSuccess(() -> Component.literal(
                "Guhwinter story of " + p.getGameProfile().name() + " (phase " + WinterVerhaal.fase(p) + ")")
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        for (WinterVerhaal.Hoofdstuk h : WinterVerhaal.Hoofdstuk.values()) {
            Verhaallijn l = h.lijn();
            c.getSource().sendSuccess(() -> Component.literal(
                    "  " + h.name().toLowerCase(Locale.ROOT) + ": step " + l.stap(p) + "/" + h.stappen
                            + " (" + l.sleutel(p) + ")"
                            + (h.open(WinterVerhaal.fase(p)) ? "" : " [not open]")
                            + (l.begonnen(p) ? "" : " [not started]")), false);
        }
        Verhaallijn s = WinterVerhaal.SINT;
        // The shoe day appears only when the "schoen" flag is set, for example "day 11 (today
        // 12)", otherwise "-".
        c.getSource().sendSuccess(() -> Component.literal(
                "  pakjes " + VerhaalStappen.pakjesGevonden(p) + "/5, schoen "
                        + (s.vlag(p, "schoen")
                                ? "day " + s.teller(p, "schoen_dag") + " (today " + VerhaalStappen.dag(p.level().getServer()) + ")"
                                : "-")
                        + (s.vlag(p, "schoen_vol") ? " filled" : "")
                        + ", voornemens heard " + WinterVerhaal.OUDJAAR.vlag(p, "gehoord")
                        + ", wandeling " + (Wandeling.bezig() ? "running" : "-")), false);
        return 1;
    }

    private static int stap(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "speler");
        WinterVerhaal.Hoofdstuk h = WinterVerhaal.Hoofdstuk.van(StringArgumentType.getString(c, "hoofdstuk"));
        if (h == null) {
            c.getSource().sendFailure(Component.literal("hoofdstuk: one of " + Arrays.toString(HOOFDSTUKKEN)));
            return 0;
        }
        // Clamps n to the chapter's step total; the argument allows 0 to 6, so for a chapter of 4
        // steps an input of 6 becomes 4.
        int n = Math.min(IntegerArgumentType.getInteger(c, "n"), h.stappen);
        Verhaallijn l = h.lijn();
        // Only a move backwards wipes the line first; a move forwards keeps the existing flags and
        // counters and just writes the new step.
        if (n < l.stap(p)) {
            // Bij een terugzet blijft de beloning-vlag staan, dus de beloning komt niet opnieuw.
            String key = "guhs_" + l.id() + "_e_beloning";
            // The flag is read before wis clears it and written back only when it was true, so an
            // absent flag stays absent.
            boolean beloond = GuhQuests.saved(p).getBooleanOr(key, false);
            l.wis(p);
            if (beloond) GuhQuests.saved(p).putBoolean(key, true);
        }
        // After a possible wipe the line is begun again and set to n; the message reads the step
        // back through l.stap, so it shows the value actually stored.
        l.begin(p);
        l.zet(p, n);
        VerhaalStappen.vergeet(p);
        c.getSource().sendSuccess(() -> Component.literal(
                h.name().toLowerCase(Locale.ROOT) + " of " + p.getGameProfile().name()
                        + " is now at step " + l.stap(p) + "/" + h.stappen), true);
        return 1;
    }

    private static int scene(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        String naam = StringArgumentType.getString(c, "naam");
        // A cutscene name wins over "wandeling" and dialogue names.
        Cutscene s = WinterScenes.NAMEN.get(naam);

        boolean ok;
        if (s != null) {
            Cutscenes.vergeet(p, s.id()); // vergeten, zodat de scène opnieuw kan spelen
            ok = WinterScenes.speel(p, s, null);
        } else if (naam.equals("wandeling")) {
            ok = Wandeling.start(p);
        } else {
            // WinterGesprek.dev returns null for a name it does not know, which counts as failure;
            // otherwise the returned action is run at once.
            Runnable r = WinterGesprek.dev(p, naam);
            ok = r != null;
            if (ok) r.run();
        }

        boolean gelukt = ok;
        if (gelukt) {
            // Success is reported only to the source, not broadcast, and no story step is touched
            // by any of the three branches.
            c.getSource().sendSuccess(() -> Component.literal(
                    "playing " + naam + " for " + p.getGameProfile().name() + " (no step changes)"), false);
        } else {
            c.getSource().sendFailure(Component.literal(
                    "could not play " + naam + " (unknown, or the player is busy)"));
        }
        return gelukt ? 1 : 0;
    }

    private static int reset(CommandContext<CommandSourceStack> c, String hoofdstuk)
            throws CommandSyntaxException {
        // With no hoofdstuk every chapter is wiped; with one, only the chapter van matches; an
        // unknown word matches none, yet cooldowns are still cleared and the reset message still
        // sent.
        ServerPlayer p = EntityArgument.getPlayer(c, "speler");
        for (WinterVerhaal.Hoofdstuk h : WinterVerhaal.Hoofdstuk.values())
            if (hoofdstuk == null || h == WinterVerhaal.Hoofdstuk.van(hoofdstuk))
                h.lijn().wis(p);
        // Ook de cooldowns van álle scènes, dan zijn ze meteen allemaal opnieuw te testen.
        for (Cutscene s : WinterScenes.NAMEN.values()) Cutscenes.vergeet(p, s.id());
        VerhaalStappen.vergeet(p);
        c.getSource().sendSuccess(() -> Component.literal(
                "winter story of " + p.getGameProfile().name() + " reset"
                        + (hoofdstuk == null ? "" : " (" + hoofdstuk + ")")), true);
        return 1;
    }
}
