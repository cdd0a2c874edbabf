/*
 * Lists every guh coat and Guhdex page, each with a spawn weight and a Soort. The Soort decides
 * whether the page is a tameable guh, an outer-biome guh, a creature, an NPC character, a fossil
 * guh or a bonus page, and whether it draws its own bones in the guh model. The static block
 * gathers all variant bones into VARIANT_BONES once the constants exist. isVariantBone and shows
 * then test model bone names against that set and against the variant's own bones, counting a name
 * like prefix_suffix as part of its prefix. roll picks a coat by weight, and byId and ofCharacter
 * map ids and NPC kinds back to constants.
 */
package nl.qualero.guhs.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import nl.qualero.guhs.Guhs;

/**
 * De vachten en soorten van een guh. Een gewone variant tekent zijn eigen variantbotten in het
 * guh-model; wezen- en karakterpagina's van de Guhdex horen bij een eigen entiteit of NPC.
 */
public enum GuhVariant {
    /**
     * Only the nine constants with a positive weight can be rolled; their weights add up to 108,
     * so NORMAL comes up 40 times in 108.
     */
    NORMAL(40),
    CHOCO(20),
    SNOW(15),
    MINT(15),
    GOLDEN(5),
    MAGER(8),
    RAINBOW(2),
    STARRY(2),
    GHOST(1),
    /**
     * From here on every weight is 0, so roll never picks any of these.
     */
    BADMEESTERGUH(0),
    BAKKERGUH(0),
    BALLONGUH(0),
    BALTOGUH(0),
    BEVERGUH(0, Soort.BONUS),
    BIBLIOTHECARIS(0),
    BLOESEMGUH(0),
    BOERINNEGUH(0),
    BOSWACHTERGUH(0),
    BOUWVAKKERGUH(0),
    BURGEMEESTERGUH(0),
    DJGUH(0),
    DUIFGUHTJE(0, Soort.WEZEN),
    GRILLGUH(0),
    GROTGUH(0),
    /**
     * The extra "hert" makes this variant also show bones named hert or starting with hert_.
     */
    HERTGUHTJE(0, Soort.BONUS, "hert"),
    KAPPERGUH(0),
    KIKKERGUH(0),
    KNABBELKIPPETJE(0),
    KNABBELKOI(0, Soort.WEZEN),
    KONING(0),
    KRUIMEL_MIKA(0),
    MAMMOETGUH(0, Soort.OER),
    MEWTWO(0),
    MIJNGUH(0),
    OPA_GUH(0),
    PLUISGUH(0),
    PTEROGUH(0, Soort.OER),
    RACEGUH(0),
    ROOKGUH(0),
    SAM_GUH(0),
    STEMPELGUH(0),
    STERRENKIJKERGUH(0),
    STITCH626(0),
    STOKSTAARTJEGUH(0, Soort.OER),
    TGUH(0, Soort.OER),
    THEEGUH(0),
    TIMMERGUH(0),
    VAHOEGE_ENDER(0),
    VISGUH(0),
    WOLK(0),
    ZEEMEERGUH(0),
    PINGUH(0),
    KORSTGUH(0, Soort.BUITEN),
    DUINGUH(0, Soort.BUITEN),
    KRUIMELGUH(0, Soort.BUITEN),
    SCHIMMELGUH(0, Soort.BUITEN),
    KRISTALGUH(0, Soort.BUITEN),
    KOORGUH(0, Soort.BUITEN),
    REISGUH(0),
    SCHUILGUH(0, Soort.WEZEN),
    LEEGTEWALVISGUH(0, Soort.WEZEN),
    SPONSGUH(0, Soort.WEZEN),
    KAASMIJT(0, Soort.WEZEN),
    KRUIMELKWAL(0, Soort.WEZEN),
    MOMO_GUH(0, Soort.WEZEN),
    APPA_GUH(0, Soort.WEZEN),
    ENDER_MIKA(0, Soort.WEZEN),
    VLEERMUIS_LEMURGUH(0, Soort.WEZEN),
    OTTER_PINGUINGUH(0, Soort.WEZEN),
    DAS_MOLGUH(0, Soort.WEZEN),
    SCHILDPAD_EENDGUH(0, Soort.WEZEN),
    KOH(0, Soort.WEZEN),
    HEI_BAI_GUH(0, Soort.WEZEN),
    FANG(0, Soort.WEZEN),
    GEEST_KOI(0, Soort.WEZEN),
    LIBELKONIJNGUH(0, Soort.WEZEN),
    LANTAARNGEEST(0, Soort.WEZEN),
    SCHADUWGEEST(0, Soort.WEZEN),
    KENNISVOSJE(0, Soort.WEZEN),
    MISTREIGER(0, Soort.WEZEN),
    OUDE_REIGERGUH(0, Soort.WEZEN),
    GERRIT(0, Soort.WEZEN),
    BLUBGUH(0, Soort.WEZEN),
    STERRENVISJE(0, Soort.WEZEN),
    /**
     * SNOES has two NPC kinds; ofCharacter maps either one to this page, but npcKind gives only
     * the first.
     */
    SNOES(0, Soort.KARAKTER, GuhNpcEntity.Kind.SNOES, GuhNpcEntity.Kind.SNOES_BLIJ),
    ZANDGUH(0, Soort.KARAKTER, GuhNpcEntity.Kind.ZANDGUH),
    WEKKERGUH(0, Soort.KARAKTER, GuhNpcEntity.Kind.WEKKERGUH),
    ROMMELGUH(0, Soort.KARAKTER, GuhNpcEntity.Kind.ROMMELGUH),
    DROOM_OMAGUH(0, Soort.KARAKTER, GuhNpcEntity.Kind.DROOM_OMAGUH),
    KUSSENGEVECHT_GUH(0, Soort.KARAKTER, GuhNpcEntity.Kind.KUSSENGEVECHT_GUH),
    BUBBELBADGUH(0, Soort.KARAKTER, GuhNpcEntity.Kind.BUBBELBADGUH),
    GUHWINTER_WATERHOEN(0, Soort.WEZEN),
    GUHWINTER_ALPINEHOEN(0, Soort.WEZEN);

    /** Wat voor pagina een variant is. */
    enum Soort {
        /** Een gewone, tembare guh. */
        GUH,
        /** Een tembare guh van de buitenbiomen. */
        BUITEN,
        /** Een wezen met een eigen entiteit. */
        WEZEN,
        /** Een karakter: een NPC-kind. */
        KARAKTER,
        /** Een oer-guh uit een fossiel: een bonusblad. */
        OER,
        /** Een tembare guh met een bonusblad: telt niet mee voor een volle dex. */
        BONUS
    }

    /** Alle variantbotten in het model: de ids van de gewone varianten. */
    public static final Set<String> VARIANT_BONES;

    static {
        // The LinkedHashSet drops duplicates and keeps declaration order, and stam tries prefixes
        // in that order.
        Set<String> bones = new LinkedHashSet<>();
        for (GuhVariant v : values()) {
            // This block runs only after every constant has been built, so a constructor must
            // never read VARIANT_BONES.
            bones.addAll(v.bones);
        }
        VARIANT_BONES = Collections.unmodifiableSet(bones);
    }

    /** Kans-gewicht in {@link #roll}; 0 = nooit gerold. */
    public final int weight;
    /** De variantbotten die deze variant tekent. */
    public final Set<String> bones;
    private final Soort soort;
    /**
     * The NPC kinds whose character page this is; it is empty for every constant declared without
     * kinds.
     */
    private final List<GuhNpcEntity.Kind> kinds;

    /**
     * The plain constructor makes a tameable GUH page with no extra bone.
     */
    GuhVariant(int weight) {
        this(weight, Soort.GUH);
    }

    GuhVariant(int weight, Soort soort, GuhNpcEntity.Kind... kinds) {
        // The String cast makes the call go to the constructor that takes a bone name, passing no
        // extra bone.
        this(weight, soort, (String) null, kinds);
    }

    /** Met {@code bot}: de variant tekent ook de botten die zo heten (als {@code hert_gewei_links}). */
    GuhVariant(int weight, Soort soort, @Nullable String bot, GuhNpcEntity.Kind... kinds) {
        this.weight = weight;
        this.soort = soort;
        this.kinds = List.of(kinds);
        // NORMAL is the bare guh: it draws no variant bones of its own.
        boolean eigen = (soort == Soort.GUH || soort == Soort.BUITEN || soort == Soort.BONUS) && !"NORMAL".equals(name());
        // Example: CHOCO draws {choco}, HERTGUHTJE draws {hertguhtje, hert}, and NORMAL and every
        // WEZEN page draw nothing.
        this.bones = !eigen ? Set.of() : bot == null ? Set.of(name().toLowerCase(Locale.ROOT))
                : Set.of(name().toLowerCase(Locale.ROOT), bot);
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("entity.guhs.guh.variant." + id());
    }

    /** Een guh van de buitenbiomen. */
    public boolean isBuitenGuh() {
        return soort == Soort.BUITEN;
    }

    /** Een pagina voor een wezen, karakter of oer-guh, geen tembare guh. */
    public boolean isCharacter() {
        return soort == Soort.WEZEN || soort == Soort.KARAKTER || soort == Soort.OER;
    }

    /** Een tembare guh met een bonusblad? */
    public boolean isBonus() {
        return soort == Soort.BONUS;
    }

    /** Een oer-guh uit een fossiel? */
    public boolean isOerGuh() {
        return soort == Soort.OER;
    }

    /** Van een bonusblad bestaat geen knuffel. */
    public boolean geenKnuffel() {
        // True for WEZEN, KARAKTER, OER and BONUS pages; only GUH and BUITEN pages have a knuffel.
        return isCharacter() || isBonus();
    }

    /** De vacht-textuur van deze variant. */
    public Identifier texture() {
        return Guhs.id("textures/entity/guh/" + id() + ".png");
    }

    /** Het NPC-kind van een karakterpagina, of null. */
    @Nullable
    public GuhNpcEntity.Kind npcKind() {
        // Only the first kind is returned, so SNOES gives SNOES and never SNOES_BLIJ.
        return kinds.isEmpty() ? null : kinds.get(0);
    }

    /** Is dit bot een variantbot (de naam van een variant, of daarmee beginnend)? */
    public static boolean isVariantBone(String bone) {
        // Example: mint_oren is a variant bone because its stam is mint, while a bone that matches
        // no prefix is its own stam and is a variant bone only if it is in the set itself.
        return VARIANT_BONES.contains(bone) || VARIANT_BONES.contains(stam(bone));
    }

    /** Toont deze variant dit variantbot? */
    public boolean shows(String bone) {
        return bones.contains(bone) || bones.contains(stam(bone));
    }

    /** Een bot als {@code mint_oren} hoort bij de variant {@code mint}. */
    private static String stam(String bone) {
        for (String b : VARIANT_BONES) {
            // The first entry in VARIANT_BONES order whose name plus an underscore starts the bone
            // wins; if nothing matches, the bone is returned unchanged.
            if (bone.startsWith(b + "_")) return b;
        }
        return bone;
    }

    /** De variant met dit id (of naam); onbekend wordt NORMAL. */
    public static GuhVariant byId(String id) {
        // A null or unknown id falls back to NORMAL, so callers never get null from this method.
        if (id != null) {
            for (GuhVariant v : values()) {
                if (v.id().equalsIgnoreCase(id)) return v;
            }
        }
        return NORMAL;
    }

    /** De pagina van een NPC-karakter, of null. */
    @Nullable
    public static GuhVariant ofCharacter(GuhNpcEntity.Kind kind) {
        for (GuhVariant v : values()) {
            // The first constant that lists the kind wins; if no constant lists it, the result is
            // null.
            if (v.kinds.contains(kind)) return v;
        }
        return null;
    }

    /** Rolt een variant naar {@link #weight}. */
    public static GuhVariant roll(RandomSource random) {
        List<GuhVariant> pot = new ArrayList<>();
        int totaal = 0;
        for (GuhVariant v : values()) {
            if (v.weight > 0) {
                pot.add(v);
                totaal += v.weight;
            }
        }
        // totaal is 108, so r falls in 0..107, and the loop below subtracts weights in declaration
        // order; example: r = 50 leaves 10 after NORMAL and -10 after CHOCO, so CHOCO is picked.
        int r = random.nextInt(totaal);
        for (GuhVariant v : pot) {
            r -= v.weight;
            if (r < 0) return v;
        }
        // Never reached, because r is always below the sum of the weights in pot.
        return NORMAL;
    }
}
