/*
 * Holds a fixed table of NPC definitions that the static initializer fills once through
 * NpcDefBuilder. Each builder chain ends in klaar, which stores an immutable Def in ALLE under its
 * name, and LinkedHashMap keeps the order in which the chains are written. Other code reads the
 * table only through alle (a read-only view) and van (lookup by name). A Def combines looks (kind,
 * variant, size, hairstyle and colour, clothing), behaviour, a fixed spot, anchor-relative spots
 * and its phases, and kleren merges the clothing for one phase. Storing the same name again
 * replaces the earlier Def.
 */
package nl.qualero.guhs.feature.guhwinter.npc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;

/**
 * De definities van de Guhwinter-NPCs: hoe ze eruitzien, wat ze doen, waar ze staan en in welke fasen.
 */
public final class NpcDefs {
    private NpcDefs() {}

    public enum Gedrag { STAAN, ZITTEN, SLENTER, SCHAATSEN, DUWEN, SLEE }

    public enum Soort { GUH, PAARD }

    /** Een plek ten opzichte van een anker: de ankernaam plus een verschuiving {@code (dx, dz)}. */
    public record Ref(String anker, double dx, double dz) {}

    /**
     * Eén NPC. {@code (x, z)} en {@code yaw} zijn de vaste plek; {@code ankers} zijn de plekken ten opzichte
     * van een anker.
     */
    public record Def(
        String naam,
        Soort soort,
        GuhVariant variant,
        float maat,
        Gedrag gedrag,
        @Nullable GuhClothes kapsel,
        int haarkleur,        // -1 als er geen kapsel is gezet
        List<GuhClothes> altijd,                  // in elke fase
        Map<NpcFase, List<GuhClothes>> perFase,   // alleen in die fase
        @Nullable String look,
        List<Ref> ankers,
        double x,
        double z,
        float yaw,
        Set<NpcFase> fasen
    ) {
        /** Vertaalsleutel van de naam. */
        public String naamKey() {
            // For naam "joost" this gives "guhwinter.npc.naam.joost".
            return "guhwinter.npc.naam." + naam;
        }

        /** Wat hij in {@code fase} draagt: altijd plus wat bij de fase hoort, het kapsel als laatste. */
        public List<GuhClothes> kleren(NpcFase fase) {
            // Per slot het laatste woord, dus per-fase boven basis, en het kapsel boven allemaal.
            var per = new EnumMap<GuhClothes.Slot, GuhClothes>(GuhClothes.Slot.class);
            // The EnumMap holds one item per slot, so a later put for the same slot replaces the
            // earlier one. The result is ordered by the Slot enum, not by the order the items were
            // added.
            for (var c : altijd) per.put(c.slot, c);
            // A phase without its own list adds nothing. For evi in SINT, for example, only altijd
            // and the kapsel remain.
            for (var c : perFase.getOrDefault(fase, List.of())) per.put(c.slot, c);
            // The kapsel always takes the HAAR slot last, overriding any HAAR item from the two
            // lists.
            if (kapsel != null) per.put(GuhClothes.Slot.HAAR, kapsel);
            // Each call returns a new list that the caller may change.
            return new ArrayList<>(per.values());
        }

        /** Hoort hij bij deze fase? */
        public boolean in(NpcFase fase) {
            // The phase sets in this file are SINT, HEEL and VANAF_KERST, and none of them
            // contains WEG, so in(WEG) is false for every NPC defined here.
            return fasen.contains(fase);
        }
    }

    /**
     * These phase sets are shared by reference between builders and Defs. HEEL is the builder
     * default.
     */
    public static final Set<NpcFase> SINT = EnumSet.of(NpcFase.SINT);
    public static final Set<NpcFase> HEEL = EnumSet.of(NpcFase.SINT, NpcFase.KERST, NpcFase.OUDJAAR);
    public static final Set<NpcFase> VANAF_KERST = EnumSet.of(NpcFase.KERST, NpcFase.OUDJAAR);

    /**
     * This equals the number of pakjesguh_ entries the static block creates, numbered 0 to 3.
     */
    public static final int PAKJESGUHS = 4;

    public static Map<String, Def> alle() {
        // This is a view, not a copy, so it always shows the current contents of ALLE.
        return Collections.unmodifiableMap(ALLE);
    }

    public static @Nullable Def van(String naam) {
        // Returns null for a name that was never stored.
        return ALLE.get(naam);
    }

    /**
     * Static initialisation runs from top to bottom. ALLE and HEEL are declared above the static
     * block so they already exist when the builders use them there.
     */
    private static final Map<String, Def> ALLE = new LinkedHashMap<>();

    // haarkleuren (RGB)
    private static final int BRUIN = 7228202;
    private static final int DONKERBRUIN = 4074014;
    private static final int LICHTBRUIN = 12160862;
    private static final int BLOND = 15980939;
    private static final int ROODBRUIN = 11888698;
    private static final int GRIJS = 11841716;
    private static final int WIT = 15921392;
    private static final int ZANDBLOND = 14266991;
    private static final int KASTANJE = 9064238;

    /**
     * Only starts a builder. Nothing reaches ALLE until klaar is called on it.
     */
    private static NpcDefBuilder npc(String naam, double x, double z, float yaw) {
        return new NpcDefBuilder(naam, x, z, yaw);
    }

    static {
        // The constructor already gives joost the anchor npc_joost at (0, 0), and bij adds
        // kerstboom at (+2, +2), so ankers becomes [npc_joost(0,0), kerstboom(2,2)].
        npc("joost", -306, -671, 0)
            .doet(Gedrag.SLENTER).haar(GuhClothes.KAPSEL_KUIFJE, BRUIN)
            .in(NpcFase.SINT, GuhClothes.WINTER_SCARF)
            .in(NpcFase.KERST, GuhClothes.SANTA_HAT, GuhClothes.CHRISTMAS_SWEATER)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE, GuhClothes.SLINGER_SJAALTJE)
            .bij("kerstboom", 2, 2)
            .klaar();
        npc("suus", -304, -672, 0)
            .maat(0.95f).doet(Gedrag.SLENTER).haar(GuhClothes.KAPSEL_KRULLEN, KASTANJE)
            .draagt(GuhClothes.OORSTRIKJE_ROZE)
            .in(NpcFase.SINT, GuhClothes.KNUS_SJAALTJE)
            .in(NpcFase.KERST, GuhClothes.CHRISTMAS_SWEATER)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE, GuhClothes.KNUS_SJAALTJE)
            .bij("kerstboom", 3, 2)
            .klaar();
        npc("liek", -298, -682, 0)
            .doet(Gedrag.SLENTER).haar(GuhClothes.KAPSEL_KNOTJES, DONKERBRUIN)
            .look("liek").in(NpcFase.SINT, GuhClothes.ELFTOCHT_SJAAL)
            .in(NpcFase.KERST, GuhClothes.SANTA_HAT, GuhClothes.ELFTOCHT_SJAAL)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE)
            .bij("oliebollenkraam", -2, 2)
            .klaar();
        npc("lin", -296, -683, 0)
            .maat(0.95f).doet(Gedrag.SLENTER).haar(GuhClothes.KAPSEL_PLUISBOL, ROODBRUIN)
            .in(NpcFase.SINT, GuhClothes.KNUS_SJAALTJE)
            .in(NpcFase.KERST, GuhClothes.ELFTOCHT_OORWARMERS, GuhClothes.CHRISTMAS_SWEATER)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE)
            .bij("oliebollenkraam", -1, 2)
            .klaar();
        npc("evi", -312, -699, 0)
            .maat(1.12f).doet(Gedrag.SLENTER).haar(GuhClothes.KAPSEL_VLECHTJES, BLOND)
            .draagt(GuhClothes.JAPAN_STRIKJE)
            .in(NpcFase.KERST, GuhClothes.SANTA_HAT)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE)
            .bij("prikbord", -1, 2)
            .klaar();
        npc("niels", -310, -700, 0)
            .maat(1.20f).doet(Gedrag.SLENTER).haar(GuhClothes.KAPSEL_KUIFJE, LICHTBRUIN)
            .draagt(GuhClothes.BIEB_LEESBRIL, GuhClothes.KARRETJES_CONDUCTEURSPETJE)
            .in(NpcFase.KERST, GuhClothes.CHRISTMAS_SWEATER)
            .in(NpcFase.OUDJAAR, GuhClothes.SLINGER_SJAALTJE)
            .bij("prikbord", 1, 2)
            .klaar();
        // Without doet, krijn keeps the default behaviour STAAN.
        npc("krijn", -331, -716, 0)
            .maat(1.10f).haar(GuhClothes.KAPSEL_MATJE, GRIJS)
            .draagt(GuhClothes.BIEB_VEST)
            .in(NpcFase.KERST, GuhClothes.SANTA_HAT, GuhClothes.CHRISTMAS_SWEATER)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE)
            .bij("huis_deur", -1.5, 1.5)
            .klaar();
        npc("corine", -328, -716, 0)
            .maat(1.05f).haar(GuhClothes.KAPSEL_KNOTJES, BRUIN)
            .draagt(GuhClothes.SMUL_SCHORT)
            .in(NpcFase.KERST, GuhClothes.SANTA_HAT)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE)
            .bij("huis_deur", 1.5, 1.5)
            .klaar();
        npc("marrie", -333, -720, 0)
            .variant(GuhVariant.SNOW).maat(0.92f).doet(Gedrag.ZITTEN).haar(GuhClothes.KAPSEL_KRULLEN, WIT)
            .draagt(GuhClothes.BIEB_LEESBRIL, GuhClothes.KNUS_SJAALTJE)
            .in(NpcFase.KERST, GuhClothes.CHRISTMAS_SWEATER)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE)
            .bij("huis_haard", -1.5, 1)
            .klaar();
        // Without haar, kapsel stays null and haarkleur stays -1. alleen(VANAF_KERST) leaves
        // wijnand out of the SINT phase.
        npc("wijnand", -330, -720, 0)
            .variant(GuhVariant.SNOW).maat(0.95f).doet(Gedrag.ZITTEN)
            .draagt(GuhClothes.GOLF_PET, GuhClothes.WINTER_SCARF)
            .alleen(VANAF_KERST).bij("huis_haard", 1.5, 1)
            .klaar();
        npc("rins", -292, -706, 0)
            .maat(1.05f).haar(GuhClothes.KAPSEL_VLECHTJES, KASTANJE)
            .draagt(GuhClothes.KNUS_SJAALTJE)
            .in(NpcFase.KERST, GuhClothes.SANTA_HAT)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE)
            .bij("kade_boot", -1.5, 2)
            .klaar();
        npc("anthony", -290, -707, 0)
            .maat(1.10f).doet(Gedrag.SLENTER).haar(GuhClothes.KAPSEL_KUIFJE, ZANDBLOND)
            .draagt(GuhClothes.DETECTIVE_PET)
            .look("anthony")
            .in(NpcFase.KERST, GuhClothes.CHRISTMAS_SWEATER)
            .in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE)
            .bij("kade_boot", 1.5, 2)
            .klaar();

        // ——— bij de vijver ———
        npc("daan", -322, -677, 0)
            .maat(1.10f).doet(Gedrag.DUWEN).haar(GuhClothes.KAPSEL_KUIFJE, BRUIN)
            .draagt(GuhClothes.ELFTOCHT_SCHAATSMUTS, GuhClothes.ELFTOCHT_SJAAL)
            .bij("vijver_midden", 3, 0)
            .klaar();
        npc("kim", -327, -673, 0)
            .haar(GuhClothes.KAPSEL_VLECHTJES, ZANDBLOND)
            .draagt(GuhClothes.ELFTOCHT_OORWARMERS, GuhClothes.KNUS_SJAALTJE)
            .bij("vijver_midden", -4, 4)
            .klaar();
        // Finn has no hairstyle, so kleren returns only the two altijd items in every phase.
        npc("finn", -325, -680, 0)
            .maat(0.60f).doet(Gedrag.SCHAATSEN)
            .draagt(GuhClothes.ELFTOCHT_SCHAATSMUTS, GuhClothes.ELFTOCHT_TRUITJE)
            .bij("vijver_midden", 0, 0)
            .klaar();
        npc("liv", -321, -678, 0)
            .maat(0.50f).doet(Gedrag.SLEE)
            .draagt(GuhClothes.BALTO_SNEEUWMUTS, GuhClothes.BALTO_WANTJES, GuhClothes.OORSTRIKJE_ROZE)
            .bij("vijver_midden", 3, -1)
            .klaar();

        // ——— alleen in de Sint-fase ———
        npc("sint", -313, -690, 0)
            .maat(1.20f).doet(Gedrag.ZITTEN).draagt(GuhClothes.SINT_MITRE)
            .look("sint").alleen(SINT)
            .bij("sint_stoel", 0, 0)
            .klaar();
        // Each row holds the fixed (x, z) of one pakjesguh, indexed the same way as the loop.
        double[][] pakje = {{-318, -686}, {-308, -686}, {-317, -694}, {-309, -694}};
        // The loop gives each pakjesguh_i its own look "pakje_" + i and an anchor offset from
        // sint_stoel. Even i go left and odd i go right, so i=0 gets (-3, 2), i=1 (4, 3), i=2 (-5,
        // 4) and i=3 (6, 5).
        for (int i = 0; i < 4; i++)
            // Om en om links en rechts van de stoel, elk een rij verder.
            npc("pakjesguh_" + i, pakje[i][0], pakje[i][1], 0)
                .maat(0.90f).doet(Gedrag.SLENTER).look("pakje_" + i).alleen(SINT)
                .bij("sint_stoel", i % 2 == 0 ? (-3 - i) : (3 + i), 2 + i).klaar();
        // paard only changes soort. This horse keeps the default variant, size and STAAN, has no
        // kapsel or clothing, and exists only in SINT.
        npc("ozovads", -309, -690, 0)
            .paard().alleen(SINT).bij("sint_stoel", 3, -1).klaar();
        // This is a second horse Def with its own name, at the separate anchor paard_verstop, also
        // limited to SINT.
        npc("ozovads_verstop", -294, -644, 0)
            .paard().alleen(SINT).bij("paard_verstop", 0, 0).klaar();

        // Without alleen, winkelguh keeps the default HEEL and appears in all three phases.
        npc("winkelguh", -287, -671, 0)
            .haar(GuhClothes.KAPSEL_KRULLEN, KASTANJE).draagt(GuhClothes.KNUS_SJAALTJE, GuhClothes.BAKKERSSCHORTJE)
            .in(NpcFase.KERST, GuhClothes.SANTA_HAT).in(NpcFase.OUDJAAR, GuhClothes.FEESTHOEDJE)
            .bij("winkel", 0, 0)
            .klaar();
    }

    private static final class NpcDefBuilder {
        /**
         * These fields start with the defaults that a Def gets when its chain does not set them.
         */
        final String naam;
        Soort soort = Soort.GUH;
        GuhVariant variant = GuhVariant.NORMAL;
        float maat = 1f;
        Gedrag gedrag = Gedrag.STAAN;
        @Nullable GuhClothes kapsel;
        /**
         * -1 means that haar was never called, which matches the haarkleur rule in Def.
         */
        int haar = -1;
        final List<GuhClothes> altijd = new ArrayList<>();
        final Map<NpcFase, List<GuhClothes>> perFase = new EnumMap<>(NpcFase.class);
        @Nullable String look;
        final List<Ref> ankers = new ArrayList<>();
        double x, z;
        float yaw;
        /**
         * Points to the shared HEEL set until alleen replaces it.
         */
        Set<NpcFase> fasen = HEEL;

        NpcDefBuilder(String naam, double x, double z, float yaw) {
            this.naam = naam;
            this.x = x;
            this.z = z;
            this.yaw = yaw;
            // Every Def's first ankers entry is "npc_" + naam at offset (0, 0), ahead of any
            // entries added with bij.
            this.ankers.add(new Ref("npc_" + naam, 0, 0));
        }

        NpcDefBuilder variant(GuhVariant v) {
            this.variant = v;
            return this;
        }

        NpcDefBuilder maat(float m) {
            this.maat = m;
            return this;
        }

        NpcDefBuilder doet(Gedrag g) {
            this.gedrag = g;
            return this;
        }

        NpcDefBuilder haar(GuhClothes k, int kleur) {
            this.kapsel = k;
            this.haar = kleur;
            return this;
        }

        NpcDefBuilder draagt(GuhClothes... c) {
            // Repeated calls add to the list, so draagt(a).draagt(b) yields [a, b].
            this.altijd.addAll(List.of(c));
            return this;
        }

        NpcDefBuilder in(NpcFase f, GuhClothes... c) {
            // A second call for the same phase replaces the first list instead of adding to it.
            this.perFase.put(f, List.of(c));
            return this;
        }

        NpcDefBuilder look(String l) {
            this.look = l;
            return this;
        }

        NpcDefBuilder bij(String anker, double dx, double dz) {
            // Anchors keep the order of the bij calls, after the constructor's npc_ entry.
            this.ankers.add(new Ref(anker, dx, dz));
            return this;
        }

        NpcDefBuilder alleen(Set<NpcFase> f) {
            this.fasen = f;
            return this;
        }

        NpcDefBuilder paard() {
            this.soort = Soort.PAARD;
            return this;
        }

        void klaar() {
            // The lists and the perFase map are copied here, so a Def does not change when its
            // builder does. fasen is passed on as it is.
            ALLE.put(naam, new Def(naam, soort, variant, maat, gedrag, kapsel, haar,
                List.copyOf(altijd), Map.copyOf(perFase), look, List.copyOf(ankers), x, z, yaw, fasen));
        }
    }
}
