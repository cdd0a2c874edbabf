package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;

/**
 * Haken die bij een clear van de raid worden aangeroepen: de NPC-melding
 * z7/raid_klaar, de rijdier-actie en de geregistreerde KLAAR-haken.
 */
public final class Z7RaidHaken {
    private Z7RaidHaken() {}

    /** Extra haken die bij een clear worden aangeroepen. */
    public static final List<Consumer<ServerPlayer>> KLAAR = new CopyOnWriteArrayList<>();

    /** De actie-naam in QuestMotor.ACTIES en de rol die ze bij een clear meekrijgt. */
    public static final String RIJDIER_ACTIE = "z7_rijdier";
    public static final String RIJDIER_ROL = "rol_tandwielspin";

    /** Tellers (diagnose). */
    public static int geroepen;
    public static int rijdierGevraagd;

    /** Meldt de clear, vraagt de rijdier-rol aan als die actie bestaat en roept
     *  de KLAAR-haken aan. Fouten van melding en rijdier-actie worden genegeerd. */
    static void klaar(ServerPlayer p) {
        // Counted before the notification, so a failing notification is still counted.
        geroepen++;
        try {
            NpcApi.meld(p, "z7", "raid_klaar");
        } catch (RuntimeException ignored) {
        }
        var rijdier = QuestMotor.ACTIES.get(RIJDIER_ACTIE);
        if (rijdier != null) {
            // Counted only when the action exists, and before the call, so a call that throws is
            // still counted.
            rijdierGevraagd++;
            try { rijdier.accept(p, RIJDIER_ROL); } catch (RuntimeException ignored) {}
        }
        // The KLAAR hooks have no try. An exception in one skips the hooks after it and reaches
        // the caller.
        for (var c : KLAAR) c.accept(p);
    }
}
