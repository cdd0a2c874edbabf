/*
 * Adds developer commands under /guhs einde2 audio that list and play the einde2 sounds, play
 * Miroh's song with timed lyric lines, force or show the music area, hand out the music booklet
 * and reset a player's audio state. In production both the command tree and the tick listener are
 * skipped, so neither exists there. The LIED map links the lied and stop commands to the tick
 * handler. Lied stores the start tick, and each player tick compares the elapsed ticks with
 * LuTenLied.REGELS. Stop, wis or the end of the song removes the entry and fades the moment out.
 */
package nl.qualero.guhs.feature.einde2.audio;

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
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Ontwikkel-commando's onder {@code /guhs einde2 audio}: geluiden afspelen,
 * het muziekgebied forceren en de audiostaat wissen. Alleen buiten productie.
 */
final class AudioCommando {

    /** Miroh's lied: starttick per speler, voor de tekstregels boven de hotbar. */
    private static final Map<UUID, Integer> LIED = new ConcurrentHashMap<>();

    private AudioCommando() {}

    static void register(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) return; // alleen buiten productie
        // The list is copied because GEBIEDEN is immutable. The two extra words are only
        // suggestions for plek, which handles them itself; AudioPlek's area list never contains
        // them.
        List<String> gebieden = new ArrayList<>(AudioNamen.GEBIEDEN);
        gebieden.add("geen");
        gebieden.add("wereld");
        // The permission check sits on the einde2 node, so only this subtree needs game-master
        // level. The greedy string for speel takes the rest of the line as the name.
        event.getDispatcher().register(Commands.literal("guhs").then(
                Commands.literal("einde2")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("audio")
                                .then(Commands.literal("lijst").executes(c -> lijst(c.getSource())))
                                .then(Commands.literal("speel")
                                        .then(Commands.argument("naam", StringArgumentType.greedyString())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(AudioNamen.alle(), b))
                                                .executes(c -> speel(c.getSource(), StringArgumentType.getString(c, "naam")))))
                                .then(Commands.literal("stop").executes(c -> stop(c.getSource())))
                                .then(Commands.literal("lied").executes(c -> lied(c.getSource())))
                                .then(Commands.literal("plek")
                                        .executes(c -> plek(c.getSource(), null))
                                        .then(Commands.argument("gebied", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(gebieden, b))
                                                .executes(c -> plek(c.getSource(), StringArgumentType.getString(c, "gebied")))))
                                .then(Commands.literal("boek").executes(c -> boek(c.getSource())))
                                .then(Commands.literal("wis").executes(c -> wis(c.getSource()))))));
    }

    static void init() {
        // Uses the same production check as register, so the lyric ticker only runs where the lied
        // command exists.
        if (!FMLEnvironment.isProduction()) NeoForge.EVENT_BUS.addListener(AudioCommando::onPlayerTick);
    }

    /**
     * Builds one clickable chat line per sound kind and relies on alle() keeping names of one kind
     * together. A new line starts whenever the prefix before the first dot changes. For example,
     * muziek.lucht_1 and muziek.lucht_2 share the gold line "muziek: " with the buttons [lucht_1]
     * [lucht_2].
     */
    private static int lijst(CommandSourceStack source) {
        String soort = "";
        MutableComponent regel = null;
        List<Component> regels = new ArrayList<>();
        for (String naam : AudioNamen.alle()) {
            String s = naam.substring(0, naam.indexOf('.'));
            if (!s.equals(soort)) {
                // The finished line is flushed before the next kind starts. Every name has a
                // prefix, so the first one always differs from the empty start value and regel is
                // set before the first append.
                if (regel != null) regels.add(regel);
                soort = s;
                regel = Component.literal(s + ": ").withStyle(ChatFormatting.GOLD);
            }
            String kort = naam.substring(naam.indexOf('.') + 1);
            regel.append(Component.literal("[" + kort + "] ").withStyle(st -> st
                    .withColor(ChatFormatting.AQUA)
                    .withClickEvent(new ClickEvent.RunCommand("/guhs einde2 audio speel " + naam))));
        }
        // The last kind is never flushed inside the loop, so it is added here.
        if (regel != null) regels.add(regel);
        regels.forEach(r -> source.sendSuccess(() -> r, false));
        source.sendSuccess(() -> Component.literal("[stop]")
                .withStyle(st -> st.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent.RunCommand("/guhs einde2 audio stop"))), false);
        return 1;
    }

    private static int speel(CommandSourceStack source, String naam) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Unknown names are rejected before anything is sent to the player.
        if (!AudioNamen.alle().contains(naam)) {
            source.sendFailure(Component.literal("Geen geluid " + naam + " (zie /guhs einde2 audio lijst)"));
            return 0;
        }
        // Muziek and moment names replace the player's current moment through the payload.
        // Deuntje, stinger and geest names go out as a one-off sound packet at the player's
        // position.
        if (AudioNamen.lang(naam)) E2Audio.speelLang(p, naam);
        else E2Audio.stinger(p, naam);
        // Only the three rhythm tunes in E2Audio.BPM get a suffix, e.g. "Speelt deuntje.waaierdans
        // (90 BPM)".
        String bpm = E2Audio.BPM.containsKey(naam) ? " (" + E2Audio.BPM.get(naam) + " BPM)" : "";
        source.sendSuccess(() -> Component.literal("Speelt " + naam + bpm), false);
        return 1;
    }

    private static int stop(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Removing the LIED entry first also ends the lyric overlay, not just the sound, which
        // fades out over FADE ticks.
        LIED.remove(p.getUUID());
        E2Audio.stopMoment(p, E2Audio.FADE);
        source.sendSuccess(() -> Component.literal("Moment gestopt"), false);
        return 1;
    }

    /** Miroh's lied: 81 s, met de tekstregels boven de hotbar. */
    private static int lied(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // moment() adds the moment. prefix, so this plays moment.lu_ten.
        E2Audio.moment(p, "lu_ten");
        // The start is the player's own tickCount, which the tick handler subtracts to get the
        // offset into the song.
        LIED.put(p.getUUID(), p.tickCount);
        source.sendSuccess(() -> Component.literal("Miroh's lied, 81 s"), false);
        return 1;
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // This is a cheap exit for every player on every tick while nobody is listening to the
        // song.
        if (!(event.getEntity() instanceof ServerPlayer p) || LIED.isEmpty()) return;
        Integer start = LIED.get(p.getUUID());
        if (start == null) return;
        int t = p.tickCount - start;
        // A lyric line appears only on the tick where the offset equals its own tick value. For
        // example, a line at tick 200 shows 10 s into the song.
        for (LuTenLied.Regel r : LuTenLied.REGELS)
            if (r.tick() == t) p.sendOverlayMessage(Component.translatable(r.key()).withStyle(ChatFormatting.ITALIC));
        // 1630 ticks is 81.5 s at 20 ticks per second, just past the song's length. After that the
        // entry is dropped and the music fades.
        if (t >= 1630) {
            LIED.remove(p.getUUID());
            E2Audio.stopMoment(p, E2Audio.FADE);
        }
    }

    private static int plek(CommandSourceStack source, String gebied) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // With no argument the command only reports. "wereld" clears any forcing so the world
        // decides again, "geen" forces the empty area, and a known area name forces that area.
        if (gebied != null) {
            if (gebied.equals("wereld")) AudioPlek.forceer(p, null);
            else if (gebied.equals("geen")) AudioPlek.forceer(p, "");
            else if (AudioNamen.GEBIEDEN.contains(gebied)) AudioPlek.forceer(p, gebied);
            else {
                source.sendFailure(Component.literal("Onbekend gebied " + gebied));
                return 0;
            }
        }
        // werkBij returns the area in effect, forcing included, and sends it to the client if it
        // changed. gebied(p) recomputes from the world alone, so the two differ while an area is
        // forced. An empty string is shown as "geen".
        String nu = AudioPlek.werkBij(p), echt = AudioPlek.gebied(p);
        source.sendSuccess(() -> Component.literal("Muziekgebied: " + (nu.isEmpty() ? "geen" : nu)
                + " (de wereld zegt: " + (echt.isEmpty() ? "geen" : echt) + ")"), false);
        return 1;
    }

    private static int boek(CommandSourceStack source) throws CommandSyntaxException {
        // Gives the booklet to the player running the command; a source that is not a player makes
        // the command fail.
        Minigames.give(source.getPlayerOrException(), Muziekboekje.stack());
        source.sendSuccess(() -> Component.literal("Muziekboekje gegeven"), false);
        return 1;
    }

    /** Boek, moment én gebied opruimen, voor een schone nieuwe ronde. */
    private static int wis(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Drops the booklet key from the player's saved quest data.
        GuhQuests.saved(p).remove("guhs_einde2_audio_boek");
        LIED.remove(p.getUUID());
        // A fade of 0 stops the moment at once instead of over FADE ticks.
        E2Audio.stopMoment(p, 0);
        // Null removes any forced area and recomputes the area from the world.
        AudioPlek.forceer(p, null);
        source.sendSuccess(() -> Component.literal("Audio gewist (boek, moment, gebied)"), false);
        return 1;
    }
}
