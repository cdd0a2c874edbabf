/*
 * Lists the castle levels and answers whether a player reached one.
 */
package nl.qualero.guhs.feature.guhrio;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Het kasteel van Guhrio: zijn levels, en welke een speler gehaald heeft. */
public final class GuhrioKasteel {

    /** De levels, in volgorde; het eerste is wereld 1-1. */
    public static final List<String> LEVELS = List.of("1-1");

    private GuhrioKasteel() {}

    /** Heeft de speler dit level gehaald? */
    public static boolean gehaald(ServerPlayer p, String level) {
        // A missing "Gehaald" entry or level key reads as false; spaar may add an empty Guhrio
        // entry first.
        return GuhrioSpel.spaar(p).getCompoundOrEmpty("Gehaald").getBooleanOr(level, false);
    }
}
