/*
 * Lists the boat cosmetics as constants, each tied to one of three parts. Each constant has a
 * short name, a price, a source tag and a colour value. The file also provides lookups between
 * constants, per-part indices and text ids. Per-part lists are built by scanning values() in
 * declaration order, so a variant's index is its rank among the constants of its own part.
 * standaard picks the one variant of a part whose source is start.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * De boot-varianten: per onderdeel (zeil, wimpel, boeg) een naam, prijs, bron en kleur.
 */
public enum BootVariant {

    /* Het zeil. */
    ZEIL_ROZE("roze", As.ZEIL, 0, "start", 0xFFFF8CBA),
    ZEIL_MINT("mint", As.ZEIL, 600, "winkel", 0xFF8CE6C0),
    ZEIL_LAVENDEL("lavendel", As.ZEIL, 600, "winkel", 0xFFC0A4F2),
    ZEIL_ZEEBLAUW("zeeblauw", As.ZEIL, 600, "winkel", 0xFF7CC4F4),
    ZEIL_HONING("honing", As.ZEIL, 900, "winkel", 0xFFFFCC66),
    /* Een beloning, niet te koop. */
    ZEIL_STERRENNACHT("sterrennacht", As.ZEIL, 0, "beloning", 0xFF3A3478),

    /* De wimpel. */
    WIMPEL_HARTJE("hartje", As.WIMPEL, 0, "start", 0xFFFF5F9F),
    WIMPEL_STER("ster", As.WIMPEL, 300, "winkel", 0xFFFFD84A),
    WIMPEL_STREEPJES("streepjes", As.WIMPEL, 300, "winkel", 0xFF6AB8F0),
    WIMPEL_VADSRIJK("vadsrijk", As.WIMPEL, 0, "beloning", 0xFF8A4AD0),

    /* De boeg. */
    BOEG_GUHKOPJE("guhkopje", As.BOEG, 0, "start", 0xFFFFC0D8),
    BOEG_DOLFIJNTJE("dolfijntje", As.BOEG, 800, "winkel", 0xFF8AB4E8),
    BOEG_STERRETJE("sterretje", As.BOEG, 800, "winkel", 0xFFFFD040),
    BOEG_DRAAKJE("draakje", As.BOEG, 0, "beloning", 0xFFB070E0);

    /** De drie onderdelen van een boot. */
    public enum As {
        ZEIL, WIMPEL, BOEG;

        /**
         * Returns the lower-cased constant name, for example ZEIL becomes zeil.
         * BootVariant.van(String) compares against this form.
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }

        public BootVariant standaard() {
            // Each part needs a constant whose source is start, or this throws. Here ZEIL_ROZE,
            // WIMPEL_HARTJE and BOEG_GUHKOPJE fill that role.
            for (BootVariant v : BootVariant.values())
                if (v.as == this && v.bron.equals("start")) return v;
            throw new IllegalStateException();
        }

        /** De varianten van dit onderdeel, in declaratievolgorde. */
        public List<BootVariant> varianten() {
            // A new list is built on every call. Inserting or moving a constant shifts the index
            // of every later variant of that part.
            List<BootVariant> l = new ArrayList<>();
            for (BootVariant v : BootVariant.values()) if (v.as == this) l.add(v);
            return l;
        }

        @Nullable
        public static As van(String id) {
            // This is an exact, case-sensitive match on id(). So zeil finds ZEIL, but ZEIL returns
            // null.
            for (As a : values()) if (a.id().equals(id)) return a;
            return null;
        }
    }

    public final As as;
    public final String kort;
    /**
     * The price is 0 for every start and reward variant here, and the shop variants cost 300 to
     * 900.
     */
    public final long prijs;
    /** <code>start</code> · <code>winkel</code> · <code>beloning</code>. */
    public final String bron;
    public final int kleur;

    BootVariant(String kort, As as, long prijs, String bron, int kleur) {
        this.as = as;
        this.kort = kort;
        this.prijs = prijs;
        this.bron = bron;
        this.kleur = kleur;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String naamKey() {
        // For example, ZEIL_MINT gives vadsrijk.z4boot.variant.zeil_mint.
        return "vadsrijk.z4boot.variant." + id();
    }

    /** Positie binnen de varianten van dit onderdeel. */
    public int index() {
        // For example, WIMPEL_STREEPJES is third in the wimpel list (HARTJE, STER, STREEPJES,
        // VADSRIJK) and gives 2.
        return as.varianten().indexOf(this);
    }

    /** Variant op index, met de standaard als houvast. */
    public static BootVariant van(As as, int index) {
        List<BootVariant> l = as.varianten();
        // Out-of-range indices fall back to the part's start variant. The zeil list has six
        // entries, so index 6 or -1 gives ZEIL_ROZE.
        return index >= 0 && index < l.size() ? l.get(index) : as.standaard();
    }

    @Nullable
    public static BootVariant van(String id) {
        // Case is ignored and a colon is read as an underscore, so zeil:mint and Zeil_Mint both
        // find ZEIL_MINT. The id must not be null.
        String s = id.toLowerCase(Locale.ROOT).replace(':', '_');
        for (BootVariant v : values()) if (v.id().equals(s)) return v;
        return null;
    }
}
