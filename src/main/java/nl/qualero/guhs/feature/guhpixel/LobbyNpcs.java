/*
 * Keeps a concurrent map from lobby spot to the NPC set up there: its kind, an optional name key,
 * and a function that builds its caption line from the server. spelersRegel builds one such
 * caption from the live player count of a game.
 */
package nl.qualero.guhs.feature.guhpixel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * De spelleiders in de wachtruimte: per plek welke NPC er staat, eventueel met een eigen naam, en
 * de regel die boven hem staat (bv. hoeveel spelers er meedoen).
 */
public final class LobbyNpcs {

    /** De NPC van een plek: zijn soort, een eigen naamsleutel (of null) en zijn regel. */
    public record Npc(GuhNpcEntity.Kind kind, @Nullable String naamKey, Function<MinecraftServer, Component> regel) {}

    private static final Map<LobbyPlek, Npc> NPCS = new ConcurrentHashMap<>();

    private LobbyNpcs() {}

    public static void registreer(LobbyPlek plek, GuhNpcEntity.Kind kind, @Nullable String naamKey,
            Function<MinecraftServer, Component> regel) {
        // Registering the same spot again replaces the earlier NPC.
        NPCS.put(plek, new Npc(kind, naamKey, regel));
    }

    /** De regel "zoveel spelers spelen, zoveel zijn er nodig" voor dit spel. */
    public static Component spelersRegel(String spel, int nodig) {
        // The count sums the players in all running sessions of that game; with 3 playing and
        // nodig 4, the key gets the arguments 3 and 4.
        return Component.translatable("gui.guhs.guhpixel.lobby.spelers", Sessies.spelers(spel), nodig)
                .withStyle(ChatFormatting.GRAY);
    }
}
