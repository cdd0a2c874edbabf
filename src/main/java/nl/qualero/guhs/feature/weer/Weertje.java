package nl.qualero.guhs.feature.weer;

import javax.annotation.Nullable;

/**
 * De weersoorten, elk met een id, of ze altijd beschikbaar zijn, of ze regen
 * geven en een ARGB-kleur.
 */
public enum Weertje {
    /**
     * The constant order is the ordinal that is sent with byIndex and used in the fingerprint.
     * Reordering or inserting changes the meaning of values that are already sent.
     */
    NORMAAL("normaal", true, false, 0xFFB8_B8C8),
    ZON("zon", true, false, 0xFFFF_D866),
    REGEN("regen", true, true, 0xFF7F_A8E0),
    ONWEER("onweer", true, true, 0xFF6A_6F96),
    PLUISJES("pluisjes", false, false, 0xFFFF_C2DE),
    BELLEN("bellen", false, false, 0xFFA8_E6FF),
    KNABBEL("knabbel", false, false, 0xFFF2_C24A),
    REGENBOOG("regenboog", false, true, 0xFFB9_8CFF),
    HARTJES("hartjes", false, false, 0xFFFF_7AA8),
    STERREN("sterren", false, false, 0xFF4E_4A9A),
    KNUSMIST("knusmist", false, false, 0xFFE8_C6DA),
    BLOESEM("bloesem", false, false, 0xFFFF_B0C8),
    DROOM("droom", false, false, 0xFF9A_7BD8);

    /**
     * The id is used for byId and the translation key, so renaming a constant does not change it.
     */
    private final String id;
    /** Altijd beschikbaar, zonder te ontgrendelen. */
    public final boolean altijd;
    /** Of het in een zone met dit weertje regent. */
    public final boolean regent;
    /**
     * ARGB with alpha 0xFF, so every colour is fully opaque.
     */
    public final int kleur;

    Weertje(String id, boolean altijd, boolean regent, int kleur) {
        this.id = id;
        this.altijd = altijd;
        this.regent = regent;
        this.kleur = kleur;
    }

    /** De vaste id, los van de naam van de enumwaarde. */
    public String id() {
        return id;
    }

    public String key() {
        return "gui.guhs.weer.weertje." + id;
    }

    public boolean ontgrendelbaar() {
        return !altijd;
    }

    /** Het weertje met deze id, of null als er geen is. */
    @Nullable
    public static Weertje byId(String id) {
        for (Weertje w : values()) {
            if (w.id.equals(id)) return w;
        }
        return null;
    }

    /** Het weertje op deze index, of {@link #NORMAAL} bij een ongeldige index. */
    public static Weertje byIndex(int i) {
        Weertje[] v = values();
        // An unknown index, for example from a newer sender, becomes NORMAAL instead of failing.
        return i >= 0 && i < v.length ? v[i] : NORMAAL;
    }
}
