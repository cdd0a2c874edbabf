package nl.qualero.guhs.feature.einde2.zwevers;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Of een speler de walvis kan zien.
 */
public final class Walviszicht {

    /** Sleutel in de opgeslagen questdata van de speler. */
    public static final String SLEUTEL = "guhs_einde2_zwevers_walviszicht";

    /** Clientside zichtbaarheid voor de lokale speler, zoals de server die stuurde. */
    private static boolean lokaal;

    private Walviszicht() {}

    /**
     * Zet de zichtbaarheid: slaat die op, stuurt die naar de client en herziet bij een wijziging
     * de walvissen in de wereld.
    */
    public static void zet(final ServerPlayer p, final boolean ziet) {
        // Read before writing so a change can be detected.
        final boolean erWas = ziet(p);
        GuhQuests.saved(p).putBoolean(SLEUTEL, ziet);
        // Sent on every call, even when nothing changed, so the client stays in step with the
        // stored value.
        stuur(p);

        // Alleen bij een omslag de walvissen herzien.
        if (erWas != ziet && p.level() instanceof ServerLevel lvl) {
            LeegtewalvisguhEntity.herzie(lvl);
        }
    }

    /**
     * Ziet deze speler de walvis? Serverside uit de opgeslagen data; clientside alleen voor de
     * lokale speler, uit wat de server stuurde.
     */
    public static boolean ziet(final Player p) {
        // On the server it comes from the stored quest data, defaulting to false. On the client
        // only the local player can see it; other players always get false.
        if (p instanceof ServerPlayer)
            return GuhQuests.saved(p).getBooleanOr(SLEUTEL, false);
        return p.isLocalPlayer() && lokaal;
    }

    /** Stuurt de actuele zichtbaarheid naar de client van de speler. */
    public static void stuur(final ServerPlayer p) {
        ModNetworking.sendTo(p, new E2ZweversPayloads.Zicht(ziet(p)));
    }

    /** Zet de clientside zichtbaarheid, zoals ontvangen van de server. */
    static void lokaal(final boolean ziet) {
        lokaal = ziet;
    }
}
