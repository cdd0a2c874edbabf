package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Haken die afgaan zodra de raid voor een speler gehaald is.
 */
public final class Z8RaidHaken {

    /** Luisteraars zodra de proef voor deze speler gehaald is. */
    public static final List<Consumer<ServerPlayer>> KLAAR = new CopyOnWriteArrayList<>();
    /** Hoeveel keer er geroepen is (controle voor dev/test). */
    public static int geroepen;

    private Z8RaidHaken() {}

    /**
     * Order: counter, quest flag, NPC report, then listeners. Listener exceptions aren't caught,
     * so one that throws stops the rest.
     */
    static void klaar(ServerPlayer p) {
        geroepen++;
        Questlog.zetVlag(p, "z8_brie_om", true);
        // NPC's melden dat de raid klaar is; een fout daar breekt de clear niet.
        try { NpcApi.meld(p, "z8", "raid_klaar"); }
        catch (RuntimeException ignored) {}
        // Copy-on-write list: listeners added during this loop don't disturb it and aren't called
        // this time.
        for (var c : KLAAR) c.accept(p);
    }
}
