package nl.qualero.guhs.feature.vadsrijk.party.nep;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * De drie rollen van de nep-spelers: tank, heler en schade.
 */
public enum NepRol {

        /**
         * The constant order fixes the ordinals that van(int) maps back, so reordering changes
         * which role a stored number gives.
         */
        TANK("knuffelridder", 1.0 / 12.0, 24, 0.04),
        HELER("vadsmagier", 1.0 / 22.0, 34, 0.07),
        SCHADE("pluisjager", 1.0 / 7.0, 20, 0.08);

    /** De klasse die deze nep-speler heeft. */
    public final String klasse;

    /** Het deel van de groep. */
    public final double deel;

    /** Het tempo van deze rol. */
    public final int tempo;

    /** De klap-waarde van deze rol. */
    public final double klap;

    NepRol(String klasse, double deel, int tempo, double klap) {
        this.klasse = klasse;
        this.deel = deel;
        this.tempo = tempo;
        this.klap = klap;
    }

    /** De naam van de rol in kleine letters. */
    public String id() {
        // Locale.ROOT keeps the id the same whatever the default locale is; key() and vanId() rely
        // on it.
        return name().toLowerCase(Locale.ROOT);
    }

    /** De vertaalsleutel van de rol. */
    public String key() {
        return "vadsrijk.party.rol." + id();
    }

    /** De rol bij dit volgnummer; buiten bereik SCHADE. */
    public static NepRol van(int ordinal) {
        NepRol[] rollen = values();
        // A negative or too-large number gives SCHADE, for example van(3) and van(-1).
        return ordinal >= 0 && ordinal < rollen.length ? rollen[ordinal] : SCHADE;
    }

    /** De rol bij dit id, hoofdletterongevoelig; null als er geen is. */
    @Nullable
    public static NepRol vanId(String id) {
        for (NepRol rol : values()) {
            if (rol.id().equalsIgnoreCase(id)) return rol;
        }
        return null;
    }
}
