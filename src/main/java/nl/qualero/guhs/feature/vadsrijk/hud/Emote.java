package nl.qualero.guhs.feature.vadsrijk.hud;

import javax.annotation.Nullable;

/**
 * De emotes. Emotes speelt ze af met deeltjes en geluiden die alle kijkers
 * zien en horen; wie beweegt breekt de emote af.
 */
public enum Emote {
    ZWAAI("zwaai", false, 50, "✋"),
    KNUFFEL("knuffel", false, 60, "❤"),
    DANS("dans", true, 0, "♪"),
    JUICH("juich", false, 45, "★"),
    ZIT("zit", true, 0, "▁"),
    SLAAP("slaap", true, 0, "z"),
    LACH("lach", false, 50, "☺"),
    WIJS("wijs", false, 40, "➜"),
    HARTJE("hartje", false, 50, "♥");

    public final String id;
    /** Loopt door tot iemand beweegt (dans/zit/slaap). */
    public final boolean loop;
    /** Duur in ticks voor de eenmalige emotes. */
    public final int ticks;
    /** Tekentje voor de emote. */
    public final String teken;

    Emote(String id, boolean loop, int ticks, String teken) {
        this.id = id;
        this.loop = loop;
        this.ticks = ticks;
        this.teken = teken;
    }

    /**
     * Translation key for the display name, built from the id, e.g. "vadsrijk.uhud.emote.zwaai".
     */
    public String naamKey() {
        return "vadsrijk.uhud.emote." + id;
    }

    @Nullable
    public static Emote van(String id) {
        // Linear search over all values; an unknown id gives null, never an exception.
        for (Emote e : values()) if (e.id.equals(id)) return e;
        return null;
    }
}
