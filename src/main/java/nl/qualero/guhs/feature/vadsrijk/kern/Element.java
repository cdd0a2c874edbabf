package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * De elementen van een aanval: <b>Vuur</b> verslaat Natuur, <b>Natuur</b>
 * Water en <b>Water</b> Vuur. <b>Roze</b> slaat harder tegen een ontvadst
 * doel; <b>GEEN</b> heeft geen effect op de schade.
 */
public enum Element {
    /**
     * GEEN has an empty sign, so icoon() gives an empty component for it.
     */
    GEEN("-", "", ChatFormatting.GRAY, 0xAAAAAA),
    ROZE("R", "\uf8a1", ChatFormatting.LIGHT_PURPLE, 0xFF7AC8),
    VUUR("V", "\uf8a2", ChatFormatting.RED, 0xFF5A2A),
    NATUUR("N", "\uf8a3", ChatFormatting.GREEN, 0x5BD14A),
    WATER("W", "\uf8a4", ChatFormatting.AQUA, 0x3FA9FF);

    /** Factor als de aanval het element van de verdediger verslaat. */
    public static final double STERK = 1.25;
    /** Factor als het element van de verdediger de aanval verslaat. */
    public static final double ZWAK = 0.70;
    /** Factor van Roze tegen een ontvadst doel. */
    public static final double ROZE_TEGEN_ONTVADST = 1.25;

    public final String letter;
    /** het ikoon-teken vóór de schade */
    public final String teken;
    /** de tekstkleur van dit element */
    public final ChatFormatting kleur;
    /** de kleur als RGB-getal */
    public final int rgb;

    Element(String letter, String teken, ChatFormatting kleur, int rgb) {
        this.letter = letter;
        this.teken = teken;
        this.kleur = kleur;
        this.rgb = rgb;
    }

    /** Het element dat dit element verslaat: vuur->natuur->water->vuur; anders null. */
    public Element verslaat() {
        // Only the three-way cycle beats anything; ROZE and GEEN give null.
        return switch (this) {
            case VUUR -> NATUUR;
            case NATUUR -> WATER;
            case WATER -> VUUR;
            default -> null;
        };
    }

    /**
     * Schade-factor van het aanval-element tegen het element van de
     * verdediger. Zonder element (null of {@link #GEEN}) is het 1.
     * {@code ontvadst}: het doel is ontvadst, dan slaat <b>Roze</b>
     * harder ({@link #ROZE_TEGEN_ONTVADST}).
     */
    public static double factor(Element aanval, Element verdediger, boolean ontvadst) {
        if (aanval == null || aanval == GEEN) return 1;
        // Roze ignores the defender's element and only gains against an ontvadst target.
        if (aanval == ROZE) return ontvadst ? ROZE_TEGEN_ONTVADST : 1;
        if (verdediger == null) return 1;
        // In a cycle of three, at most one of these two checks can match. Equal elements get
        // neither and end at 1.
        if (aanval.verslaat() == verdediger) return STERK;
        if (verdediger.verslaat() == aanval) return ZWAK;
        return 1;
    }

    /** Het ikoon met een spatie erachter, wit; leeg als er geen teken is. */
    public MutableComponent icoon() {
        return teken.isEmpty() ? Component.empty()
                : Component.literal(teken + " ").withStyle(ChatFormatting.WHITE);
    }

    /** De taalsleutel van de elementnaam. */
    public String key() {
        return "vadsrijk.kern.element." + name().toLowerCase(Locale.ROOT);
    }

    /** Het element bij een naam; een onbekende naam geeft {@link #GEEN}. */
    public static Element van(String naam) {
        try {
            // Locale.ROOT keeps "vuur" mapping to VUUR under any default locale. A null name
            // throws, because only IllegalArgumentException is caught.
            return Element.valueOf(naam.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return GEEN;
        }
    }
}
