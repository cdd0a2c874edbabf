package nl.qualero.guhs.feature.vadsrijk.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;

/**
 * Een baasaanval als data: een reeks {@link Stap}pen met elk een vorm, een anker en een tijdstip, plus
 * instellingen voor fasen, wachttijden, gewicht en animaties. Opgebouwd met ketenbare setters.
 */
public final class Aanval {
    /** Waar een {@link Stap} op gericht wordt. */
    public enum Anker {
        /** Op de baas zelf. */
        BAAS,
        /** Op het doelwit. */
        DOEL,
        /** Op elke speler. */
        ELKE_SPELER,
        /** Op een willekeurige speler. */
        WILLEKEURIG,
        /** Op het midden. */
        MIDDEN
    }

    /**
     * Het effect van een {@link Stap}: een deeltje met een kleur.
     */
    public enum Effect {
        PLOF(Deeltje.PLUIS, 0xFF8AD0),
        SLIJM(Deeltje.SLIJM, 0x9AD86A),
        SPOREN(Deeltje.SPOOR, 0xC8A0FF),
        KRISTAL(Deeltje.KRISTAL, 0x9AD8FF),
        VUUR(Deeltje.VONK, 0xFFA040),
        VEREN(Deeltje.VEER, 0xE8E0D0),
        KAAS(Deeltje.HONING, 0xFFD040),
        WORTEL(Deeltje.BLAD, 0x8AB060),
        ROZE(Deeltje.HART, 0xFF7AC8),
        STER(Deeltje.STER, 0xFFF0A0),
        SCHADUW(Deeltje.ROOK, 0x7A4A9A);

        /** Het deeltje. */
        public final Deeltje deeltje;
        /** De kleur (RGB). */
        public final int kleur;

        Effect(Deeltje deeltje, int kleur) {
            this.deeltje = deeltje;
            this.kleur = kleur;
        }
    }

    /**
     * Eén klap binnen een {@link Aanval}: een vorm op een anker, {@code na} ticks na de start, met een
     * telegraaf van {@code telegraaf} ticks.
     */
    public static final class Stap {
        /**
         * duur() uses na and telegraaf together. The step ends at na + telegraaf ticks after the
         * start of the attack.
         */
        final int na;
        final int telegraaf;
        final Vorm vorm;
        final Anker anker;
        double draai;
        /**
         * 1 means no scaling.
         */
        double factor = 1;
        double duw;
        int aantal = 1;
        /**
         * This is the default colour. stapel() overwrites it.
         */
        int kleur = 0xFF2A2A;
        /**
         * Only meaningful when status is set. The two are always set together by status().
         */
        int stTicks;

        @Nullable Status status;
        Effect effect = Effect.PLOF;
        float schud = 0.25f;

        private Stap(int na, int telegraaf, Vorm vorm, Anker anker) {
            this.na = na;
            this.telegraaf = telegraaf;
            this.vorm = vorm;
            this.anker = anker;
        }

        /** Een klap op {@code na} ticks, met een telegraaf van {@code telegraaf} ticks (minimaal 10). */
        public static Stap op(int na, int telegraaf, Vorm vorm, Anker anker) {
            // Short telegraphs are raised to 10. Example: op(20, 4, …) stores telegraaf 10, so
            // this step counts as ending at 30.
            return new Stap(na, Math.max(10, telegraaf), vorm, anker);
        }

        /** Draai de vorm (graden). */
        public Stap draai(double graden) {
            this.draai = graden;
            return this;
        }

        /** Schaal de vorm. */
        public Stap factor(double f) {
            this.factor = f;
            return this;
        }

        /** Duw weg van het middelpunt. */
        public Stap duw(double b) {
            this.duw = b;
            return this;
        }

        /** Het aantal. */
        public Stap aantal(int n) {
            this.aantal = n;
            return this;
        }

        /** De kleur. */
        public Stap kleur(int p) {
            this.kleur = p;
            return this;
        }

        /** Een statuseffect met zijn duur in ticks. */
        public Stap status(Status soort, int duurTicks) {
            this.status = soort;
            this.stTicks = duurTicks;
            return this;
        }

        /** Het effect van de klap (standaard {@link Effect#PLOF}). */
        public Stap effect(Effect soort) {
            this.effect = soort;
            return this;
        }

        /** Hoe sterk de camera schudt. */
        public Stap schud(float kracht) {
            this.schud = kracht;
            return this;
        }

        /** Markeert de klap als stapel; zet ook een eigen kleur. */
        public Stap stapel() {
            // Order matters. A kleur() call before stapel() is overwritten; only a kleur() call
            // after it takes effect.
            this.stapel = true;
            this.kleur = 0xFFD62A;
            return this;
        }

        boolean stapel;

        public int na() {
            return na;
        }

        public int telegraaf() {
            return telegraaf;
        }

        public Vorm vorm() {
            return vorm;
        }

        public Anker anker() {
            return anker;
        }
    }

    final String id;
    /** Laagste en hoogste fase waarin de aanval kan (inclusief). */
    int minFase = 1;
    /**
     * The defaults 1 and 99 allow every phase. Nothing checks that minFase <= maxFase.
     */
    int maxFase = 99;
    /** Ticks wachten na deze aanval. */
    int wacht = 400;
    /** Ticks wachten voor de eerste keer. */
    int eersteWacht = 160;
    /** Gewicht bij het kiezen. */
    int gewicht = 1;
    /** Of de aanval een cast heeft. */
    boolean cast = true;
    /** Onderbreekfractie; groter dan {@code 0} maakt de aanval onderbreekbaar. */
    double onderbreek;
    /** De windup-animatie, of {@code null}. */
    @Nullable String windup = "vfx_windup";
    /** De treffer-animatie, of {@code null}. */
    @Nullable String treffer;
    /**
     * Steps keep the order in which they were added. The list is handed out directly by stappen().
     */
    final List<Stap> stappen = new ArrayList<>();
    /** Wordt uitgevoerd bij de start. */
    @Nullable BiConsumer<VadsrijkBaas, ServerLevel> bijStart;
    /** Wordt uitgevoerd als de aanval niet onderbroken wordt. */
    @Nullable BiConsumer<VadsrijkBaas, ServerLevel> nietOnderbroken;

    private Aanval(String id) {
        this.id = id;
    }

    public static Aanval nieuw(String id) {
        return new Aanval(id);
    }

    /** Vanaf welke fase (inclusief). */
    public Aanval fase(int min) {
        this.minFase = min;
        return this;
    }

    /** Tot welke fase (inclusief). */
    public Aanval totFase(int max) {
        this.maxFase = max;
        return this;
    }

    /** Ticks wachten na deze aanval. */
    public Aanval wacht(int ticks) {
        this.wacht = ticks;
        return this;
    }

    /** Ticks wachten voor de eerste keer. */
    public Aanval eerst(int ticks) {
        this.eersteWacht = ticks;
        return this;
    }

    /**
     * The weight is stored as given. Zero or negative values are not rejected.
     */
    public Aanval gewicht(int w) {
        this.gewicht = w;
        return this;
    }

    /** Zonder cast. */
    public Aanval zonderCast() {
        this.cast = false;
        return this;
    }

    /** Maakt de aanval onderbreekbaar met deze {@code fractie}. */
    public Aanval onderbreek(double fractie) {
        this.onderbreek = fractie;
        return this;
    }

    /** De windup-animatie (of {@code null} voor geen). */
    public Aanval windup(@Nullable String machtUithaal) {
        // The default "vfx_windup" is one of the BaasAnims.STANDAARD clips. Passing null disables
        // the windup.
        this.windup = machtUithaal;
        return this;
    }

    /** De treffer-animatie (of {@code null} voor geen). */
    public Aanval treffer(@Nullable String puntUithaal) {
        this.treffer = puntUithaal;
        return this;
    }

    /** Voeg een klap toe. */
    public Aanval stap(Stap s) {
        stappen.add(s);
        return this;
    }

    /** Uit te voeren bij de start. */
    public Aanval bijStart(BiConsumer<VadsrijkBaas, ServerLevel> fn) {
        this.bijStart = fn;
        return this;
    }

    /** Uit te voeren als de aanval niet onderbroken wordt. */
    public Aanval nietOnderbroken(BiConsumer<VadsrijkBaas, ServerLevel> fn) {
        this.nietOnderbroken = fn;
        return this;
    }

    /** {@code id}. */
    public String id() {
        return id;
    }

    /** {@code vadsrijk.vfx.aanval.<id>}: de vertaalsleutel van de naam. */
    public String naamKey() {
        // The id is used verbatim in the translation key.
        return "vadsrijk.vfx.aanval." + id;
    }

    public List<Stap> stappen() {
        // Returns the live list, so any change to it changes this attack.
        return stappen;
    }

    public int minFase() {
        return minFase;
    }

    /** Of deze aanval onderbreekbaar is. */
    public boolean onderbreekbaar() {
        // Zero, which is the default, and negative fractions both count as not interruptible.
        return onderbreek > 0;
    }

    /** Totale looptijd: de hoogste {@code na + telegraaf} van alle stappen. */
    public int duur() {
        // An attack with no steps lasts 0 ticks. Example: steps (na 0, telegraaf 10) and (na 20,
        // telegraaf 15) give a duration of 35.
        int d = 0;
        for (Stap s : stappen) {
            d = Math.max(d, s.na + s.telegraaf);
        }
        return d;
    }
}
