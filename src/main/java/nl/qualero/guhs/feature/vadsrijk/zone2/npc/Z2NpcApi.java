package nl.qualero.guhs.feature.vadsrijk.zone2.npc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Publieke toegang tot de voortgang van zone 2.
 */
public final class Z2NpcApi {

    /** Wordt aangeroepen zodra een speler zone 2 voor het eerst afrondt. */
    public static final List<Consumer<ServerPlayer>> ZONE2_KLAAR = new CopyOnWriteArrayList<>();

    private Z2NpcApi() {}

    public static boolean zone2Klaar(ServerPlayer p) { return Questlog.vlag(p, "zone2_klaar"); }

    static void zetZone2Klaar(ServerPlayer p) {
        // This guard makes listeners run only the first time a player finishes zone 2.
        if (zone2Klaar(p)) return;
        Questlog.zetVlag(p, "zone2_klaar", true);
        ZONE2_KLAAR.forEach(h -> h.accept(p));
    }

    /** Heeft de speler alle aanwijzingen gevonden. */
    public static boolean boormeesterMag(ServerPlayer p) {
        // This counts entries in the same map that vind fills.
        return Questlog.map(p, "z2_aanwijzingen").size() >= Z2NpcPlekken.AANWIJZING.size();
    }

    /**
     * True until HQ06 is finished or this npc's talk goal is done.
     */
    public static boolean nogVersteend(ServerPlayer p, String npc) { return !Z2Haken.bevrijd(p, npc); }
}
