package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/** Zone 3 voor andere features. */
public final class Z3NpcApi {

    private Z3NpcApi() {}

    /** Zone 3 is uitgespeeld. */
    public static boolean zone3Klaar(ServerPlayer p) {
        return Questlog.vlag(p, "zone3_klaar");
    }

    static void zetZone3Klaar(ServerPlayer p) {
        // Returns early when the flag is already set, so listeners run only once per player.
        if (zone3Klaar(p)) return;
        Questlog.zetVlag(p, "zone3_klaar", true);
        ZONE3_KLAAR.forEach(h -> h.accept(p));
    }

    /**
     * Hooks for other features. Copy-on-write lets a hook be added while the list is being walked.
     */
    public static final List<Consumer<ServerPlayer>> ZONE3_KLAAR =
            new CopyOnWriteArrayList<>();

    /** De Nestlantaarn is van deze speler. */
    public static boolean nestlantaarn(ServerPlayer p) {
        // Either the flag or the finished quest counts.
        return Questlog.vlag(p, "z3_nestlantaarn") || Questlog.klaar(p, "z3_hq10_piepvel");
    }

    /** De lantaarnrit is opgelost: de nestlantaarnen branden. */
    public static boolean lantaarnsAan(ServerPlayer p) {
        return Questlog.klaar(p, "z3_hq10_piepvel")
                || Z3Haken.doelKlaar(p, "z3_hq10_piepvel", 0);
    }

    /** De spiraal is gedraaid: de honingliften doen het. */
    public static boolean honinglift(ServerPlayer p) {
        return Questlog.vlag(p, "z3_honinglift") || Questlog.klaar(p, "z3_hq09_spiraal");
    }
}
