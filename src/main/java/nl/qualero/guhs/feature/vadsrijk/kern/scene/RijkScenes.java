package nl.qualero.guhs.feature.vadsrijk.kern.scene;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;

/**
 * Scènes afspelen voor een speler.
 * <p>
 * Het script gaat naar de client; op de server laadt {@link SceneLaden} zo nodig
 * de chunks rond de camera.
 */
public final class RijkScenes {

    /** tot welke speltijd de scène van een speler loopt */
    private static final Map<UUID, Long> BEZIG_TOT = new HashMap<>();

    private RijkScenes() {
    }

    /** Speel een scène voor deze speler. Kon het script niet gestuurd worden,
     *  dan worden er ook geen chunks rond de camera geladen. */
    public static void speel(ServerPlayer p, RijkScene s) {
        // de tijd wordt gereserveerd, ongeacht of de scène in beeld komt
        BEZIG_TOT.put(p.getUUID(), p.level().getGameTime() + s.duur());
        // Only a scene that reached the client gets chunks loaded. Otherwise stop also ends the
        // camera view of an earlier scene.
        if (KernPayloads.stuur(p, new KernPayloads.Scene(s))) {
            SceneLaden.begin(p, s);
        } else {
            SceneLaden.stop(p);
        }
    }

    public static boolean bezig(ServerPlayer p) {
        Long t = BEZIG_TOT.get(p.getUUID());
        // Busy strictly before start plus duur. Expired entries stay in the map until vergeet.
        return t != null && p.level().getGameTime() < t;
    }

    /** Vergeet de scène van deze speler en stop het laden rond de camera. */
    public static void vergeet(ServerPlayer p) {
        BEZIG_TOT.remove(p.getUUID());
        SceneLaden.stop(p);
    }

    /** Alleen een titel in beeld brengen, zonder dat er een scène loopt. */
    public static void titel(ServerPlayer p, Component titel, Component onder, int ticks, int kleur) {
        // Leaves BEZIG_TOT alone, so bezig() is not affected.
        KernPayloads.stuur(p, new KernPayloads.Titel(titel, onder, ticks, kleur));
    }
}
