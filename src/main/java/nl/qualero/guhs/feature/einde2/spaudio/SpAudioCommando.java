/*
 * Adds the dev-only audio subcommands to the sponsguh command group, plus a per-player tick
 * listener that drives the song preview. The lied subcommand starts the song's moment, stores a
 * Preview holding the current game time in LIED, and lists every line in chat. onPlayerTick then
 * works out the elapsed ticks from that start, shows each line as an overlay on its exact tick,
 * and fades the moment out once the song's duration is reached. The stop subcommand removes the
 * same entry, so LIED is the one piece of state the commands and the listener share.
 */
package nl.qualero.guhs.feature.einde2.spaudio;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.einde2.spverhaal.SpCommando;

/**
 * {@code /guhs einde2 sponsguh audio …} (alleen in dev).
 *
 * <p>• {@code audio lijst} — alle geluiden, klikbaar. <br>
 * • {@code audio speel <naam>} — hoor het (stinger) of start het (muziek/moment). <br>
 * • {@code audio stop} — wis het lopende moment of deuntje. <br>
 * • {@code audio lied <naam>} — speelt een lied en toont de regels, gesynchroniseerd. <br>
 * • {@code audio plek <geen|wereld|gebied>} — ziet of forceert het muziekgebied (= {@link SpAudioPlek}).
 */
final class SpAudioCommando {

    private SpAudioCommando() {
    }

    /** Een lopende regeloverzicht-preview (alleen voor {@code /audio lied}). */
    private record Preview(String lied, long start) {
    }

    /**
     * Holds one preview per player UUID, so running lied again replaces the previous entry and
     * restarts its clock.
     */
    private static final Map<UUID, Preview> LIED = new ConcurrentHashMap<>();

    /**
     * The listener is added only in dev, like the commands, so outside dev LIED is never filled
     * and no per-tick work is added.
     */
    static void init() {
        if (SpCommando.dev()) {
            NeoForge.EVENT_BUS.addListener(SpAudioCommando::onPlayerTick);
        }
    }

    static void register(RegisterCommandsEvent event) {
        if (!SpCommando.dev()) {
            return;
        }
        // The three known areas are copied into a mutable list so that the two special words geen
        // and wereld can be appended as plek suggestions.
        List<String> plekken = new ArrayList<>(SpAudioPlek.GEBIEDEN);
        plekken.add("geen");
        plekken.add("wereld");

        // speel takes a greedy string, so the name runs to the end of the input, while lied and
        // gebied take one word; plek without an argument passes null and only reports.
        SpCommando.groep(event, Commands.literal("audio")
                .then(Commands.literal("lijst")
                        .executes(c -> lijst(c.getSource())))
                .then(Commands.literal("speel")
                        .then(Commands.argument("naam", StringArgumentType.greedyString())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(SpAudio.NAMEN, b))
                                .executes(c -> speel(c.getSource(), StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("stop")
                        .executes(c -> stop(c.getSource())))
                .then(Commands.literal("lied")
                        .then(Commands.argument("lied", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(SpLiederen.ALLE.keySet(), b))
                                .executes(c -> lied(c.getSource(), StringArgumentType.getString(c, "lied")))))
                .then(Commands.literal("plek")
                        .executes(c -> plek(c.getSource(), null))
                        .then(Commands.argument("gebied", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(plekken, b))
                                .executes(c -> plek(c.getSource(), StringArgumentType.getString(c, "gebied"))))));
    }

    /** Alle geluiden als klikbare regels, naar soort gegroepeerd (tik = speel). */
    private static int lijst(CommandSourceStack source) {
        // Each name is split at its first dot into kind and short name, and a new chat line starts
        // whenever the kind differs from the previous one; muziek.a, muziek.b, stinger.c give
        // "muziek: [a] [b]" and "stinger: [c]".
        String soort = "";
        // Stays null when NAMEN is empty, so no kind line is sent and only the stop button
        // appears.
        MutableComponent regel = null;
        List<Component> regels = new ArrayList<>();
        for (String naam : SpAudio.NAMEN) {
            String s = naam.substring(0, naam.indexOf('.'));
            if (!s.equals(soort)) {
                if (regel != null) {
                    regels.add(regel);
                }
                soort = s;
                regel = Component.literal(s + ": ").withStyle(ChatFormatting.GOLD);
            }
            String kort = naam.substring(naam.indexOf('.') + 1);
            regel.append(Component.literal("[" + kort + "] ").withStyle(st -> st.withColor(ChatFormatting.AQUA)
                    .withClickEvent(new ClickEvent.RunCommand("/guhs einde2 sponsguh audio speel " + naam))));
        }
        // The loop only adds a line when the kind changes, so the last kind's line is added here.
        if (regel != null) {
            regels.add(regel);
        }
        regels.forEach(r -> source.sendSuccess(() -> r, false));
        source.sendSuccess(() -> Component.literal("[stop]").withStyle(st -> st.withColor(ChatFormatting.RED)
                .withClickEvent(new ClickEvent.RunCommand("/guhs einde2 sponsguh audio stop"))), false);
        return 1;
    }

    /** Hoor (stinger) of start (muziek/moment) een geluid. */
    private static int speel(CommandSourceStack source, String naam) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, for example the server
        // console.
        ServerPlayer p = source.getPlayerOrException();
        if (!SpAudio.NAMEN.contains(naam)) {
            source.sendFailure(Component.literal("Geen geluid " + naam + " (zie /guhs einde2 sponsguh audio lijst)"));
            return 0;
        }
        // Names starting with muziek. or moment. go to speelLang; every other name is played as a
        // stinger.
        if (naam.startsWith("muziek.") || naam.startsWith("moment.")) {
            SpAudio.speelLang(p, naam);
        } else {
            SpAudio.stinger(p, naam);
        }
        // The tempo is appended only for names with an entry in SpAudio.BPM, for example " (120
        // BPM)".
        String bpm = SpAudio.BPM.containsKey(naam) ? " (" + SpAudio.BPM.get(naam) + " BPM)" : "";
        source.sendSuccess(() -> Component.literal("Speelt " + naam + bpm), false);
        return 1;
    }

    /** Stopt het lopende moment en deuntje (en een lopende lied-preview). */
    private static int stop(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Removing the preview stops its overlays; 40 is the same fade the listener uses when a
        // song ends.
        LIED.remove(p.getUUID());
        SpAudio.stopMoment(p, 40);
        SpAudio.stopDeuntje(p);
        source.sendSuccess(() -> Component.literal("Moment en deuntje gestopt"), false);
        return 1;
    }

    // ── Regeloverzicht (/audio lied) ────────────────────────────────────────
    //
    // Speelt het lied en toont elke regel (uit SpLiederen) als overlay op zijn
    // eigen tick.

    private static int lied(CommandSourceStack source, String naam) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        SpLiederen.Lied l = SpLiederen.van(naam);
        if (l == null) {
            source.sendFailure(Component.literal("Geen lied " + naam));
            return 0;
        }
        // The song plays as the moment named moment.<naam>, for example moment.monsters.
        SpAudio.speelLang(p, "moment." + naam);
        LIED.put(p.getUUID(), new Preview(naam, p.level().getGameTime()));
        // Ticks are converted to seconds at 20 per second: MONSTERS lasts 600 ticks, which is 30.0
        // s.
        source.sendSuccess(() -> Component.literal(naam + ": " + l.duur() + " ticks (" + l.duur() / 20.0 + " s), "
                + "scene " + l.scene()).withStyle(ChatFormatting.GOLD), false);
        for (SpLiederen.Regel r : l.regels()) {
            // Each line shows its start tick and heard length, for example "t60 (120): ", followed
            // by the translated text under scene.guhs.<scene>.lied.<key>.
            source.sendSuccess(() -> Component.literal("t" + r.tick() + " (" + r.ticks() + "): ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.translatable("scene.guhs." + l.scene() + ".lied." + r.key())
                            .withStyle(ChatFormatting.ITALIC)), false);
        }
        return 1;
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Returns early on most ticks: either no preview is running or the entity is not a server
        // player.
        if (LIED.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Preview v = LIED.get(p.getUUID());
        if (v == null) {
            return;
        }
        // The name comes only from lied, which rejects unknown songs, so l is set here.
        SpLiederen.Lied l = SpLiederen.van(v.lied());
        long t = p.level().getGameTime() - v.start();
        for (SpLiederen.Regel r : l.regels()) {
            // Exact equality shows each line at most once, on the tick where the elapsed count
            // equals its start tick.
            if (r.tick() == t) {
                p.sendOverlayMessage(Component.translatable("scene.guhs." + l.scene() + ".lied." + r.key())
                        .withStyle(ChatFormatting.ITALIC));
            }
        }
        // For MONSTERS the preview ends when t reaches 600, which is where the slot line starting
        // at 540 with length 60 finishes.
        if (t >= l.duur()) {
            LIED.remove(p.getUUID());
            // Sluit het moment met dezelfde fade-out als /audio stop.
            SpAudio.stopMoment(p, 40);
        }
    }

    /** Ziet (geen gebied) of forceert (gebied, {@code geen} of {@code wereld} = los) het muziekgebied. */
    private static int plek(CommandSourceStack source, String gebied) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        if (gebied != null) {
            // wereld passes null, which lifts the forcing; geen forces the empty area; a known
            // area is forced as is. forceer recomputes right away.
            if (gebied.equals("wereld")) {
                SpAudioPlek.forceer(p, null);
            } else if (gebied.equals("geen")) {
                SpAudioPlek.forceer(p, "");
            } else if (SpAudioPlek.GEBIEDEN.contains(gebied)) {
                SpAudioPlek.forceer(p, gebied);
            } else {
                source.sendFailure(Component.literal("Onbekend gebied " + gebied));
                return 0;
            }
        }
        // werkBij returns the forced area if one is set, otherwise the world area, and sends a
        // packet on change. gebied ignores forcing, so a forced result reads like "loopgraaf (de
        // wereld zegt: geen)".
        String nu = SpAudioPlek.werkBij(p);
        String echt = SpAudioPlek.gebied(p);
        source.sendSuccess(() -> Component.literal("Sponsguh-muziekgebied: "
                + (nu.isEmpty() ? "geen" : nu) + " (de wereld zegt: " + (echt.isEmpty() ? "geen" : echt) + ")"), false);
        return 1;
    }
}
