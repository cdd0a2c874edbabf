package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

/**
 * De rangen van een bond, geordend: hoe lager de ordinal, hoe hoger de rang.
 * Rechten zijn vast per rang.
 */
public enum Rang {
    /**
     * The leader alone has BANIER and OPHEFFEN.
     */
    LEIDER("leider", ChatFormatting.GOLD, EnumSet.allOf(Rang.Recht.class)),
    OFFICIER("officier", ChatFormatting.LIGHT_PURPLE, EnumSet.of(
            Recht.UITNODIGEN, Recht.VERWIJDEREN, Recht.BEVORDEREN,
            Recht.BANK_OPNEMEN, Recht.BANK_ALLES, Recht.KASTEEL, Recht.WERVEN)),
    LID("lid", ChatFormatting.AQUA, EnumSet.of(Recht.UITNODIGEN, Recht.BANK_OPNEMEN)),
    REKRUUT("rekruut", ChatFormatting.GRAY, EnumSet.noneOf(Recht.class));

    /** De handelingen die aan een rang hangen. */
    public enum Recht {
        UITNODIGEN,
        VERWIJDEREN,
        BEVORDEREN,
        BANK_OPNEMEN,
        BANK_ALLES,
        KASTEEL,
        WERVEN,
        BANIER,
        OPHEFFEN,
    }

    public final String id;
    public final ChatFormatting kleur;
    private final Set<Recht> rechten;

    Rang(String id, ChatFormatting kleur, Set<Recht> rechten) {
        this.id = id;
        this.kleur = kleur;
        this.rechten = rechten;
    }

    /**
     * Rights come only from the rank's fixed set.
     */
    public boolean mag(Recht r) {
        return rechten.contains(r);
    }

    /** Staat deze rang hoger dan de andere? */
    public boolean boven(Rang ander) {
        // Relies on declaration order, so reordering the constants changes boven, hoger and lager.
        return ordinal() < ander.ordinal();
    }

    public String naamKey() {
        return "vadsrijk.gilden.rang." + id;
    }

    /** Eén stapje omhoog, of null als het al leider is. */
    @Nullable
    public Rang hoger() {
        return ordinal() == 0 ? null : values()[ordinal() - 1];
    }

    /** Eén stapje omlaag, of null als het al rekruut is. */
    @Nullable
    public Rang lager() {
        return ordinal() == values().length - 1 ? null : values()[ordinal() + 1];
    }

    /**
     * Matching ignores case. An unknown id falls back to REKRUUT, and a null id throws.
     */
    public static Rang van(String id) {
        for (Rang r : values()) {
            if (r.id.equals(id.toLowerCase(Locale.ROOT))) {
                return r;
            }
        }
        return REKRUUT;
    }
}
