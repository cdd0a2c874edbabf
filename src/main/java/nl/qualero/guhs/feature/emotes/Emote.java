/*
 * A fixed list of emotes. Each one has the length of a single play in ticks and a lowercase id
 * taken from its constant name.
 */
package nl.qualero.guhs.feature.emotes;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * De emotes die een guh kan doen, met hoe lang één keer duurt (in ticks).
 */
public enum Emote {
    AAIEN(40),
    DANSEN(80),
    GAPEN(40),
    HARTJES(40),
    KNUFFELDANSJE(80),
    KNUFFELEN(60),
    RECHTOP(40),
    ROLLEN(40),
    SCHRIKKEN(20),
    SLAPEN(100),
    SMAKKEN(30),
    UKELELE(80),
    VAHOEG(30),
    VERLEGEN(40),
    ZINGEN(80),
    ZWAAIEN(30);

    /** Lengte van één keer, in ticks. */
    public final int ticks;
    /** Naam in kleine letters, ook de naam van de animatie. */
    public final String id;

    Emote(int ticks) {
        this.ticks = ticks;
        // Lowercased with Locale.ROOT, so KNUFFELDANSJE becomes knuffeldansje whatever the system
        // language is.
        this.id = name().toLowerCase(Locale.ROOT);
    }

    /** De emote met deze naam, of null. */
    @Nullable
    public static Emote van(@Nullable String id) {
        // A linear search over all values. A null id, an unknown id or the wrong case, such as
        // DANSEN, returns null.
        for (Emote e : values()) if (e.id.equals(id)) return e;
        return null;
    }
}
