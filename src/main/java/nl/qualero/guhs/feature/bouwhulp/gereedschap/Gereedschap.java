/*
 * Lists the building tools, each with the lowest BouwNiveau at which it may be used, and builds
 * each tool's option list on first request. Options carry visibility conditions (`als`) that read
 * the current settings tag, so, for example, the VORMSTAF fields shift with its modus and chosen
 * vorm. `dicht` conditions return null when a choice is allowed, or a translation key when it is
 * locked for the caller's level or player. The static helpers `modus`, `vorm` and `holKan`, and
 * the id lists for shapes, roofs and dye colours, feed those conditions and choice lists.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.vormen.Daken;
import nl.qualero.guhs.feature.bouwhulp.vormen.Vormen;

/**
 * De gereedschappen van het bouwhulp-pakket, met hun opties.
 */
public enum Gereedschap {
    VORMSTAF (BouwNiveau.HANDWERK),
    VERVANGKWAST (BouwNiveau.HANDWERK),
    MENGKWAST (BouwNiveau.HANDWERK),
    PATROONKWAST (BouwNiveau.HANDWERK),
    VERWEERKWAST (BouwNiveau.HANDWERK),
    EGALISEERDER (BouwNiveau.ZOUT),
    VERFMACHINE (BouwNiveau.SAUS),
    TUNNELBOOR (BouwNiveau.SAUS);

    /** Het laagste niveau waarop je dit gereedschap mag gebruiken. */
    public final BouwNiveau vanaf;

    /**
     * Null until the first `opties()` call fills it for this constant.
     */
    private List<Optie> opties;

    Gereedschap(BouwNiveau vanaf) { this.vanaf = vanaf; }

    /** De id in kleine letters ("vormstaf", ...). */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /**
     * An unknown id falls back to VORMSTAF rather than null, so callers always get a usable tool.
     */
    public static Gereedschap van(String id) {
        for (Gereedschap g : values()) if (g.id().equals(id)) return g;
        return VORMSTAF;
    }

    public List<Optie> opties() {
        // Lazy on purpose: enum constants are built before the later static fields such as
        // VORM_IDS are assigned, so building the options in the constructor would see those lists
        // as null.
        if (opties == null) opties = maakOpties();
        return opties;
    }

    /**
     * Returns null for an unknown key; `pipet` checks for that.
     */
    public Optie optie(String key) {
        for (Optie o : opties()) if (o.key().equals(key)) return o;
        return null;
    }

    private List<Optie> maakOpties() {
        return switch (this) {
            // Modus indexes 0 vorm, 1 dak and 2 vastleg match the VORM, DAK and VASTLEG constants.
            // Worked case, modus 1: dak, b, d, overstek, wand and rand show, and gevels shows too
            // unless the dak index is SCHILD or TENT; vorm, h, hol, dikte and tekst stay hidden.
            // The b, h and d bounds come from the level's `maxVorm`. A vorm that `mag` rejects for
            // the level is locked with the bloktekst key if it is TEKST, otherwise with the natuur
            // key.
            case VORMSTAF -> List.of(
                    Optie.keuze("modus", List.of("vorm", "dak", "vastleg"), 0),
                    Optie.keuze("vorm", VORM_IDS, 0).als(t -> modus(t) == VORM)
                            .dicht((c, i) -> Vormen.Vorm.van(i).mag(c.niveau()) ? null
                                    : (Vormen.Vorm.van(i) == Vormen.Vorm.TEKST ? "gui.guhs.bouwhulp.dicht.bloktekst" : "gui.guhs.bouwhulp.dicht.natuur")),
                    Optie.keuze("dak", DAK_IDS, 0).als(t -> modus(t) == DAK),
                    Optie.getal("b", 1, n -> n.maxVorm, 9).als(t -> modus(t) != VASTLEG),
                    Optie.getal("h", 1, n -> n.maxVorm, 9).als(t -> modus(t) == VORM),
                    Optie.getal("d", 1, n -> n.maxVorm, 9).als(t -> modus(t) != VASTLEG && !(modus(t) == VORM && vorm(t) == Vormen.Vorm.TEKST)),
                    Optie.aanUit("hol", true).als(t -> modus(t) == VORM && holKan(vorm(t))),
                    Optie.getal("dikte", 1, 4, 1).als(t -> modus(t) == VORM && vorm(t) != Vormen.Vorm.TEKST),
                    Optie.getal("overstek", 0, 2, 1).als(t -> modus(t) == DAK),
                    Optie.aanUit("gevels", true).als(t -> modus(t) == DAK && t.getIntOr("dak", 0) != Daken.Dak.SCHILD.ordinal() && t.getIntOr("dak", 0) != Daken.Dak.TENT.ordinal()),
                    Optie.mix("wand").als(t -> modus(t) != VASTLEG),
                    Optie.mix("rand").als(t -> modus(t) != VASTLEG),
                    Optie.tekst("tekst", "GUH").als(t -> modus(t) == VORM && vorm(t) == Vormen.Vorm.TEKST));
            // Both brushes share the 0–8 radius from `straal`; they differ only in option kind and
            // in the defaults for zelfde and buitenkant.
            case VERVANGKWAST -> List.of(Optie.blok("blok"), straal(2), Optie.aanUit("zelfde", true), Optie.aanUit("buitenkant", false));
            case MENGKWAST -> List.of(Optie.mix("mix"), straal(2), Optie.aanUit("zelfde", false), Optie.aanUit("buitenkant", false));
            // A pattern stays locked until `Patroon.open` accepts the player; the mix option hides
            // when the chosen Patroon reports `dier()`.
            case PATROONKWAST -> List.of(
                    Optie.keuze("patroon", Patronen.IDS, 0).dicht((c, i) -> Patronen.Patroon.van(i).open(c.speler()) ? null : "gui.guhs.bouwhulp.dicht.dex"),
                    Optie.mix("mix").als(t -> !Patronen.Patroon.van(t.getIntOr("patroon", 0)).dier()),
                    straal(3), Optie.aanUit("zelfde", false), Optie.aanUit("buitenkant", true));
            case VERWEERKWAST -> List.of(Optie.aanUit("mos", true), Optie.aanUit("barsten", true),
                    Optie.aanUit("klimop", true), Optie.getal("sterkte", 1, 10, 4), straal(3));
            // Stand indexes are 0 vlak, 1 helling, 2 kuil and 3 heuvel. Hoogte hides only for
            // vlak, while omlaag, water and ruwheid each show for exactly one stand. Radius max is
            // `Math.max(2, maxVorm / 2)`: a maxVorm of 3 gives 2, and a maxVorm of 20 gives 10.
            case EGALISEERDER -> List.of(
                    Optie.keuze("stand", List.of("vlak", "helling", "kuil", "heuvel"), 0),
                    Optie.getal("straal", 2, n -> Math.max(2, n.maxVorm / 2), 6),
                    Optie.getal("hoogte", 1, 16, 4).als(t -> t.getIntOr("stand", 0) != 0),
                    Optie.aanUit("omlaag", false).als(t -> t.getIntOr("stand", 0) == 1),
                    Optie.aanUit("water", true).als(t -> t.getIntOr("stand", 0) == 2),
                    Optie.getal("ruwheid", 0, 10, 3).als(t -> t.getIntOr("stand", 0) == 3));
            // Colour defaults are DyeColor ordinals; they match KLEUR_IDS positions because that
            // list follows `DyeColor.values()` order. kleur2 and as appear only while verloop is
            // nonzero.
            case VERFMACHINE -> List.of(
                    Optie.keuze("kleur", KLEUR_IDS, DyeColor.PINK.ordinal()),
                    Optie.aanUit("verloop", false),
                    Optie.keuze("kleur2", KLEUR_IDS, DyeColor.LIGHT_BLUE.ordinal()).als(t -> t.getIntOr("verloop", 0) != 0),
                    Optie.keuze("as", List.of("hoogte", "lengte"), 0).als(t -> t.getIntOr("verloop", 0) != 0),
                    Optie.getal("straal", 1, 16, 6));
            // Hoogte hides only for vorm 0, rond. The condition's fallback of 2 matches the option
            // default, so an unset tag counts as gewelfd.
            case TUNNELBOOR -> List.of(
                    Optie.keuze("vorm", List.of("rond", "vierkant", "gewelfd"), 2),
                    Optie.getal("breedte", 3, 9, 5),
                    Optie.getal("hoogte", 3, 9, 5).als(t -> t.getIntOr("vorm", 2) != 0),
                    Optie.getal("lengte", 4, 64, 16),
                    Optie.blok("bekleding"),
                    Optie.aanUit("lampjes", true));
        };
    }

    /**
     * The shared brush radius option, ranging from 0 to 8, with only the default varying per tool.
     */
    private static Optie straal(int standaard) { return Optie.getal("straal", 0, 8, standaard); }

    // --- opties-hulpjes ---

    public static final int VORM = 0, DAK = 1, VASTLEG = 2;

    /** De modus waarin de staf nu staat, uit de opgegeven opties-tag. */
    public static int modus(CompoundTag t) { return t.getIntOr("modus", VORM); }
    /** De gekozen vorm, uit de opgegeven opties-tag. */
    public static Vormen.Vorm vorm(CompoundTag t) { return Vormen.Vorm.van(t.getIntOr("vorm", 0)); }

    /** Of deze vorm een holle variant kent. */
    public static boolean holKan(Vormen.Vorm v) {
        // Only the listed shapes return false; every other Vorm, including any added later, falls
        // to the default and counts as able to be hollow.
        return switch (v) {
            case RING, BOOG, TUNNEL, BRUG, HEUVEL, BOOMKRUIN, EILAND, HELIX, TEKST, KASTEELMUUR -> false;
            default -> true;
        };
    }

    /**
     * These lists follow the enums' declaration order, so a stored choice index is an ordinal; the
     * gevels condition compares against Dak ordinals on that basis.
     */
    public static final List<String> VORM_IDS = Arrays.stream(Vormen.Vorm.values()).map(Vormen.Vorm::id).toList();
    public static final List<String> DAK_IDS = Arrays.stream(Daken.Dak.values()).map(Daken.Dak::id).toList();
    public static final List<String> KLEUR_IDS = Arrays.stream(DyeColor.values()).map(DyeColor::getSerializedName).toList();
}
