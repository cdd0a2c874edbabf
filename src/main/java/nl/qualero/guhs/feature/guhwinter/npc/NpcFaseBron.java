package nl.qualero.guhs.feature.guhwinter.npc;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.minecraft.server.MinecraftServer;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterFase;

/**
 * Waar een NPC vandaan haalt welke {@link NpcFase} nu geldt: de kalender
 * (zie {@link #ECHT}) of {@link Guhwinter#fase} (zie {@link #KERN}).
 */
@FunctionalInterface
public interface NpcFaseBron {

    /** De fase die nu geldt voor NPCs op deze server. */
    NpcFase fase(MinecraftServer server);

    ZoneId AMSTERDAM = ZoneId.of("Europe/Amsterdam");

    /**
     * De kerstperiode op kalenderdatum, los van {@link Guhwinter}. Elke fase
     * begint op het genoemde moment in Amsterdamse tijd.
     */
    LocalDateTime KERST_VANAF     = LocalDateTime.of(2026, 12, 6, 0, 0);
    LocalDateTime OUDJAAR_VANAF   = LocalDateTime.of(2026, 12, 26, 0, 0);
    LocalDateTime WEG_VANAF       = LocalDateTime.of(2027, 1, 3, 0, 0);

    /** De fase volgens de huidige datum in Amsterdam. */
    NpcFaseBron ECHT = server -> opDatum(ZonedDateTime.now(AMSTERDAM).toLocalDateTime());

    /**
     * Each boundary is the inclusive start of its phase, so checks run from latest to earliest.
     * For example, 2026-12-26 00:00 gives OUDJAAR, anything before 2026-12-06 gives SINT, and
     * anything from 2027-01-03 on stays WEG.
     */
    static NpcFase opDatum(LocalDateTime t) {
        if (!t.isBefore(WEG_VANAF))     return NpcFase.WEG;
        if (!t.isBefore(OUDJAAR_VANAF)) return NpcFase.OUDJAAR;
        if (!t.isBefore(KERST_VANAF))   return NpcFase.KERST;
        return NpcFase.SINT;
    }

    /** De fase die {@link Guhwinter} voor deze server aangeeft. */
    NpcFaseBron KERN = server -> van(Guhwinter.fase(server));

    /**
     * The first true flag wins in this order; if no flag is set, the result is WEG.
     */
    static NpcFase van(GuhwinterFase f) {
        return f.sint()    ? NpcFase.SINT
             : f.kerst()   ? NpcFase.KERST
             : f.oudjaar() ? NpcFase.OUDJAAR
             : NpcFase.WEG;
    }
}
