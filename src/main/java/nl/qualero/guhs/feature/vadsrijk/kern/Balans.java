package nl.qualero.guhs.feature.vadsrijk.kern;

/**
 * Balansgetallen voor het Vadsrijk. De instelbare waarden worden bij het zetten
 * binnen vaste grenzen gehouden.
 */
public final class Balans {
        public static final String BESTAND = "guhs-vadsrijk-balans.toml";

        private Balans() {}

        static void registreer() {}

        public static final double MOB_SCHADE_STANDAARD = 2.028;
        public static final double MOB_SCHADE_OUD = 1.3;
        public static final double MOB_SCHADE_V2 = 1.69;
        public static final double MOB_LEVEN_V2 = 1.4;

        /**
         * The fields are volatile so values set on one thread are seen by others. Each field is
         * written on its own, so a reader can see one value updated and the next not yet.
         */
        private static volatile double mobSchade = MOB_SCHADE_STANDAARD;
        private static volatile double mobLeven = 1.75;
        private static volatile double bazenLeven = 3.74;
        private static volatile double bazenSchade = 1.4;

        public static final double MOB_LEVEN_STANDAARD = 1.75;
        public static final double BAZEN_LEVEN_STANDAARD = 3.74;
        public static final double BAZEN_LEVEN_V3 = 1.25;
        public static final double BAZEN_LEVEN_V4 = 1.9;
        public static final double BAZEN_LEVEN_V5 = 3.4;
        public static final double BAZEN_SCHADE_STANDAARD = 1.4;
        public static final double BAZEN_SCHADE_V5 = 1.2;

        public static double mobLeven() { return mobLeven; }
        /**
         * Every setter clamps its input. Mob life must be 0.1..10, so 0 or a negative value
         * becomes 0.1.
         */
        public static void zetMobLeven(double v) { mobLeven = Math.max(0.1, Math.min(10, v)); }

        /** Vermenigvuldiger voor de mobschade. */
        public static double mobSchade() { return mobSchade; }
        /**
         * Damage multipliers are capped lower than life, at 0.1..5.
         */
        public static void zetMobSchade(double v) { mobSchade = Math.max(0.1, Math.min(5, v)); }
        public static double bazenLeven() { return bazenLeven; }
        public static void zetBazenLeven(double v) { bazenLeven = Math.max(0.1, Math.min(10, v)); }
        public static double bazenSchade() { return bazenSchade; }
        public static void zetBazenSchade(double v) { bazenSchade = Math.max(0.1, Math.min(5, v)); }
        /**
         * Rendement voor hoofd-stats (KR/BEH/WIJ) boven het model van het klasselevel.
         */
        public static final double HOOFD_RENDEMENT_STANDAARD = 0.35;
        /**
         * Rendement voor kritiekschade, elementschade en aanvalssnelheid boven de klassebasis.
         */
        public static final double PROCENT_RENDEMENT_STANDAARD = 0.40;
        /** Harde bovengrens voor KRIT: 40%. */
        public static final double KRITIEK_MAX_STANDAARD = 40;
        private static volatile double hoofdRendement = HOOFD_RENDEMENT_STANDAARD;
        private static volatile double kritiekschadeRendement = PROCENT_RENDEMENT_STANDAARD;
        private static volatile double elementschadeRendement = PROCENT_RENDEMENT_STANDAARD;
        private static volatile double aanvalssnelheidRendement = PROCENT_RENDEMENT_STANDAARD;
        private static volatile double kritiekMax = KRITIEK_MAX_STANDAARD;

        /** Harde bovengrens voor cooldownreductie. */
        public static final double CDR_MAX = 35;

        /** Zet de gevechtsrendementen (elk 0..1) en de KRIT-bovengrens (0..100). */
        public static void zetGevecht(final double hoofd, final double kritSchade,
                                        final double elemSchade, final double atkSnelheid,
                                        final double kritMax) {
                // All four yields are clamped to 0..1. At 0, nothing above the break point counts;
                // at 1, the value passes through unchanged.
                hoofdRendement = Math.max(0, Math.min(1, hoofd));
                kritiekschadeRendement = Math.max(0, Math.min(1, kritSchade));
                elementschadeRendement = Math.max(0, Math.min(1, elemSchade));
                aanvalssnelheidRendement = Math.max(0, Math.min(1, atkSnelheid));
                // The crit cap is a percentage, clamped to 0..100.
                kritiekMax = Math.max(0, Math.min(100, kritMax));
        }

        /** Rendementsregel: tot de breukzone volle waarde, daarboven telt elk punt voor {@code rendement}. */
        public static double rendement(final double waarde, final double breukzone, final double rendement) {
                // Values up to the break zone are returned as is. For example, value 150 with zone
                // 100 and yield 0.4 gives 100 + 50 × 0.4 = 120.
                return waarde <= breukzone ? waarde : breukzone + (waarde - breukzone) * rendement;
        }

        /** Past de rendementen toe: hoofd-stats boven het model van het klasselevel,
         * kritiekschade, elementschade en aanvalssnelheid boven de klassebasis.
         * KRIT getopt op kritiekMax, CDR op CDR_MAX. Andere stats ongemoeid. */
        public static void pasRendementToe(final Stats s, final Stats klasseBasis,
                        final int klasseLevel) {
                // Main stats break at the level model; the percentage stats below break at the
                // class base instead.
                final double model = Schade.modelHoofd(klasseLevel);
                for (final Stat st : new Stat[]{Stat.KRACHT, Stat.BEHENDIGHEID, Stat.WIJSHEID}) {
                        // s is changed in place. klasseBasis is only read.
                        s.zet(st, rendement(s.get(st), model, hoofdRendement));
                }
                // If a stat is at or below its class base, it is left unchanged.
                s.zet(Stat.KRITIEKSCHADE, rendement(s.get(Stat.KRITIEKSCHADE),
                                klasseBasis.get(Stat.KRITIEKSCHADE), kritiekschadeRendement));
                s.zet(Stat.ELEMENTSCHADE, rendement(s.get(Stat.ELEMENTSCHADE),
                                klasseBasis.get(Stat.ELEMENTSCHADE), elementschadeRendement));
                s.zet(Stat.AANVALSSNELHEID, rendement(s.get(Stat.AANVALSSNELHEID),
                                klasseBasis.get(Stat.AANVALSSNELHEID), aanvalssnelheidRendement));
                // harde bovengrenzen op KRIT en CDR
                s.zet(Stat.KRITIEK, Math.min(kritiekMax, s.get(Stat.KRITIEK)));
                // KRIT and CDR only get an upper cap, with no floor. The CDR cap is a constant and
                // cannot be changed with zetGevecht.
                s.zet(Stat.COOLDOWNREDUCTIE, Math.min(CDR_MAX, s.get(Stat.COOLDOWNREDUCTIE)));
        }

        /**
         * Extra leven- en enragefactor voor bazen vanaf zone {@link #BAZEN_VANAF_ZONE};
         * in lagere zones is de factor 1.
         */
        public static final double BAZEN_LEVEN_ZONE4_STANDAARD = 5.0;
        public static final double BAZEN_ENRAGE_ZONE4_STANDAARD = 2.0;
        public static final int BAZEN_VANAF_ZONE = 4;
        private static volatile double bazenLevenZone4 = BAZEN_LEVEN_ZONE4_STANDAARD;
        private static volatile double bazenEnrageZone4 = BAZEN_ENRAGE_ZONE4_STANDAARD;

        public static void zetBazenZone4(final double leven, final double enrage) {
                // Enrage has a floor of 1, so from zone 4 on it never makes bosses weaker. The
                // life factor is kept within 0.1..20.
                bazenLevenZone4 = Math.max(0.1, Math.min(20, leven));
                bazenEnrageZone4 = Math.max(1, Math.min(10, enrage));
        }

        public static double bazenLevenZone(final int bazenZone) {
                // Zones 1..3 give 1. Zone 4 and above give the set factor, which is 5.0 by
                // default.
                return bazenZone >= BAZEN_VANAF_ZONE ? bazenLevenZone4 : 1;
        }

        public static double bazenEnrageZone(final int bazenZone) {
                return bazenZone >= BAZEN_VANAF_ZONE ? bazenEnrageZone4 : 1;
        }

        /** Schadefactor per ster (0..1). */
        public static final double STER_SCHADE_STANDAARD = 0.25;
        public static final double STER_SCHADE_OUD = 0.55;
        private static volatile double sterSchade = STER_SCHADE_STANDAARD;

        /** Levensfactor voor mobs op hoog level (0..1). */
        public static final double MOB_LEVEN_HOOG_STANDAARD = 0.03;
        /** Level vanaf waar de levensfactor voor hoge mobs geldt. */
        public static final int MOB_LEVEN_HOOG_VANAF = 30;
        private static volatile double mobLevenHoog = MOB_LEVEN_HOOG_STANDAARD;

        public static double mobLevenHoog() { return mobLevenHoog; }
        /**
         * Clamped to 0..1, so 0 turns the high-level life factor off.
         */
        public static void zetMobLevenHoog(double v) { mobLevenHoog = Math.max(0, Math.min(1, v)); }

        public static double sterSchade() { return sterSchade; }
        /**
         * Clamped to 0..1.
         */
        public static void zetSterSchade(double v) { sterSchade = Math.max(0, Math.min(1, v)); }
}
