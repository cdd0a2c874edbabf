package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Public API for zone 5 of the Vadsrijk.
 *
 * <ul>
 * <li><b>Travel</b> — {@link #naarHoogvads(ServerPlayer)}, the flight into
 * Hoogvads.</li>
 * <li><b>Extend</b> — hooks (like {@link #ZONE5_KLAAR}) that other code can
 * attach to.</li>
 * </ul>
 */
public final class Z5VerhaalApi {

    /**
     * Static members only; the class is never instantiated.
     */
    private Z5VerhaalApi() {
    }

    /**
     * Listeners run for a player when zone 5 is completed.
     */
    public static final List<Consumer<ServerPlayer>> ZONE5_KLAAR = new CopyOnWriteArrayList<>();

    /**
     * Whether the player has completed zone 5.
     */
    public static boolean zone5Klaar(ServerPlayer speler) {
        // Reads only the "zone5_klaar" flag in the quest log.
        return Questlog.vlag(speler, "zone5_klaar");
    }

    /**
     * Whether the unmasking in Hoogvads is done: the quest z5_hq07_bewijsbord
     * is finished, or its goal {@code z5:ontmaskerd} is.
     */
    public static boolean ontmaskerd(ServerPlayer speler) {
        // Also true when the goal z5:ontmaskerd is done but the quest is not yet finished.
        return Questlog.klaar(speler, "z5_hq07_bewijsbord")
                || nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Haken.doelKlaar(
                        speler, "z5_hq07_bewijsbord", "z5:ontmaskerd");
    }

    /**
     * Flies the player to Hoogvads.
     */
    public static void naarHoogvads(ServerPlayer speler) {
        // Delegates to Z5Verhaal.vlieg for the actual flight.
        Z5Verhaal.vlieg(speler);
    }
}
