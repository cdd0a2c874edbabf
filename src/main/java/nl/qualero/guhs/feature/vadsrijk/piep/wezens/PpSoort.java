/*
 * Catalogues every PieppieWezens creature kind as an enum constant that bundles a Look record
 * (model, animation names, scale, size, rest animations, texture paths), a Gedrag, a sound key and
 * a pitch. The constant arguments are built with the static helpers lijst, texturen and
 * enkeleTextuur, which are usable inside the constant list because static methods need no
 * initialised state. Query methods derive flags either from the constant's identity or from its
 * gedrag or model. After the constants exist, the class builds a lookup map from lowercase id to
 * constant, which van uses to turn stored ids back into kinds.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

import nl.qualero.guhs.feature.vadsrijk.stadsleven.BlubLook;

/**
 * Alle PieppieWezens-soorten. Elke soort heeft een vaste uitstraling ({@link Look}), een {@link Gedrag},
 * een geluid en een toonhoogte.
 */
public enum PpSoort {
    /**
     * Texture names become full paths through texturen, so "pieppiepmuisje" becomes
     * "textures/entity/pieppiepmuisje.png"; the rest list is kept as given, order and duplicates
     * included.
     */
    MUISJE(new Look("pieppiepmuisje", "pieppiepmuisje", "idle", "walk", "blij", "zit", 1.0f, 0.5f, 0.4f,
            lijst("idle", "eet", "zit", "piep"),
            texturen("pieppiepmuisje")), Gedrag.MUIS, "entity.pieppiepmuisje.ambient", 1.1f),
    /**
     * The model "blubguh" makes verborgen return BlubLook.VERBORGEN for this kind; the six texture
     * entries give variant a range of 0 to 5.
     */
    BLUB(new Look("blubguh", "blubguh", "idle", "walk", "blij", "slaap", 0.7f, 0.6f, 0.6f,
            lijst("idle", "idle", "squish"),
            texturen("blubguh/blauw_0_35", "blubguh/blauw_1_35", "blubguh/blauw_2_35",
                    "blubguh/blauw_0_25", "blubguh/blauw_1_45", "blubguh/blauw_2_20")), Gedrag.LOOP, "blubguh.blij", 1.0f),
    /**
     * Model and anim differ here: the model sits under "vadsrijk/piep/guh" while the animation
     * file is the shared "guh", which BABYGUH and HERTGUHTJE reuse.
     */
    GUH(new Look("vadsrijk/piep/guh", "guh", "animation.guh.idle", "animation.guh.walk",
            "animation.guh.happy", "animation.guh.emote_slapen", 1.0f, 0.95f, 0.95f,
            lijst("animation.guh.idle", "animation.guh.sit", "animation.guh.idle"),
            texturen("guh", "guh_bloesemguh", "guh_choco")), Gedrag.LOOP, "entity.guh.happy", 1.0f),
    /**
     * Same animations as GUH at a scale of 0.42, with a higher pitch of 1.7.
     */
    BABYGUH(new Look("creche_babyguh", "guh", "animation.guh.idle", "animation.guh.walk",
            "animation.guh.happy", "animation.guh.emote_slapen", 0.42f, 0.45f, 0.45f,
            lijst("animation.guh.idle", "animation.guh.sit"),
            texturen("creche_babyguh")), Gedrag.LOOP, "entity.guh.happy", 1.7f),
    PLUISVINKJE(new Look("pluisvinkje", "pluisvinkje", "animation.pluisvinkje.idle", "animation.pluisvinkje.hop",
            "animation.pluisvinkje.blij", "animation.pluisvinkje.idle", 1.0f, 0.45f, 0.45f,
            lijst("animation.pluisvinkje.idle", "animation.pluisvinkje.peck"),
            texturen("pluisvinkje")), Gedrag.VOGEL, "vogels.pluisvinkje", 1.0f),
    PLUISEGELTJE(new Look("pluisegeltje", "pluisegeltje", "idle", "walk", "blij", "opgerold", 1.0f, 0.5f, 0.45f,
            lijst("idle", "eet", "zit"),
            texturen("pluisegeltje")), Gedrag.LOOP, "landdiertjes.egeltje", 1.0f),
    PLUISEEKHOORNTJE(new Look("pluiseekhoorntje", "pluiseekhoorntje", "idle", "walk", "blij", "zit", 1.0f, 0.5f, 0.55f,
            lijst("idle", "eet", "zit", "graaf"),
            texturen("pluiseekhoorntje")), Gedrag.LOOP, "landdiertjes.eekhoorntje", 1.0f),
    GUH_KONIJNTJE(new Look("guh_konijntje", "guh_konijntje", "idle", "walk", "blij", "zit", 0.9f, 0.5f, 0.6f,
            lijst("idle", "eet", "zit", "binky"),
            texturen("guh_konijntje", "guh_konijntje_choco", "guh_konijntje_grijs", "guh_konijntje_roze", "guh_konijntje_wit")),
            Gedrag.LOOP, "landdiertjes.konijntje", 1.0f),
    HERTGUHTJE(new Look("vadsrijk/piep/hertguhtje", "guh", "animation.guh.idle", "animation.guh.walk",
            "animation.guh.happy", "animation.guh.emote_slapen", 0.9f, 0.9f, 1.0f,
            lijst("animation.guh.idle", "animation.guh.idle", "animation.guh.sit"),
            texturen("guh_hertguhtje")), Gedrag.LOOP, "entity.guh.happy", 0.9f),
    /**
     * The idle and sleep animations are both "zit", and the rest list holds only that one name.
     */
    LIEVEHEERSBEESTJE(new Look("lieveheersbeestje", "lieveheersbeestje", "zit", "walk", "helpen", "zit", 0.8f, 0.45f, 0.35f,
            lijst("zit"),
            texturen("lieveheersbeestje")), Gedrag.LOOP, "waterdiertjes.lieveheersbeestje_zoem", 1.0f),
    KNABBELVLINDERTJE(new Look("knabbelvlindertje", "knabbelvlindertje", "fly", "fly", "fly", "zit", 0.8f, 0.45f, 0.4f,
            lijst("fly"),
            texturen("knabbelvlindertje_kaasgeel", "knabbelvlindertje_lila", "knabbelvlindertje_mint", "knabbelvlindertje_roze")),
            Gedrag.VLINDER, "vogels.fladder", 1.5f),
    KIKKERGUH(new Look("kikkerguh", "kikkerguh", "animation.kikkerguh.idle", "animation.kikkerguh.hop",
            "animation.kikkerguh.croak", "animation.kikkerguh.idle", 0.5f, 0.5f, 0.5f,
            lijst("animation.kikkerguh.idle", "animation.kikkerguh.croak"),
            texturen("kikkerguh_geel", "kikkerguh_mint", "kikkerguh_roze")), Gedrag.OEVER, "minecraft:entity.frog.ambient", 1.3f),
    SCHILLY(new Look("schilly", "schilly", "idle", "walk", "blij", "kruip", 0.8f, 0.8f, 0.5f,
            lijst("idle", "kruip"),
            texturen("schilly")), Gedrag.SLOOM, "minecraft:entity.turtle.ambient_land", 1.2f),
    POEPSCHILLY(new Look("poepschilly", "poepschilly", "idle", "walk", "blij", "kruip", 0.8f, 0.8f, 0.5f,
            lijst("idle", "kruip"),
            texturen("poepschilly")), Gedrag.SLOOM, "entity.poepschilly.plop", 1.0f),
    GUHXOLOTL(new Look("guhxolotl", "guhxolotl", "idle", "swim", "blij", "idle", 1.0f, 0.6f, 0.4f,
            lijst("idle"),
            texturen("guhxolotl_choco", "guhxolotl_mint", "guhxolotl_roze", "guhxolotl_wit")), Gedrag.ONDIEP,
            "waterdiertjes.guhxolotl_blub", 1.0f),
    /**
     * variant always returns 0 for this kind, so new ducks get "guh_eendje" and variant never
     * chooses the second texture.
     */
    GUH_EENDJE(new Look("guh_eendje", "guh_eendje", "zwem", "zwem", "blij", "idle", 1.0f, 0.55f, 0.6f,
            lijst("zwem"),
            texturen("guh_eendje", "guh_eendje_kuiken")), Gedrag.EEND, "waterdiertjes.eendje_kwak", 1.0f),
    KOI(new Look("koi", "koi", "drijf", "zwem", "hap", "drijf", 0.9f, 0.7f, 0.5f,
            lijst("drijf"),
            texturen("koi_blauw", "koi_driekleur", "koi_goud", "koi_roodwit", "koi_roze")), Gedrag.VIS,
            "waterdiertjes.guhxolotl_blub", 1.4f),
    /**
     * Shares the "koi" model and animations with KOI but is larger (scale 1.15) and has a single
     * texture.
     */
    KNABBELKOI(new Look("koi", "koi", "drijf", "zwem", "hap", "drijf", 1.15f, 0.8f, 0.6f,
            lijst("drijf"), texturen("knabbelkoi")), Gedrag.VIS, "waterdiertjes.guhxolotl_blub", 1.1f),
    STERRENVISJE(new Look("sterrenvisje", "sterrenvisje", "zwem", "zwem", "zwem", "zwem", 0.9f, 0.55f, 0.45f,
            lijst("zwem"),
            texturen("sterrenvisje_geel", "sterrenvisje_lila", "sterrenvisje_munt", "sterrenvisje_roze")), Gedrag.VIS,
            "waterdiertjes.glimguhtje_ting", 1.3f),
    WOLKENSCHAAPJE(new Look("wolkenschaapje", "wolkenschaapje", "drijf", "zweef", "blij", "drijf", 1.0f, 0.9f, 0.9f,
            lijst("drijf"),
            texturen("wolkenschaapje")), Gedrag.ZWEEF, "wolkenschaapje.bleh", 1.0f),
    /**
     * enkeleTextuur uses the folder "textures/vadsrijk/piep/" rather than "textures/entity/",
     * giving "textures/vadsrijk/piep/pluiseenhoorntje.png".
     */
    PLUISEENHOORNTJE(new Look("vadsrijk/piep/pluiseenhoorntje", "vadsrijk/piep/pluiseenhoorntje", "idle", "loop", "blij", "slaap",
            1.0f, 0.9f, 1.3f, lijst("idle", "eet", "idle"),
            enkeleTextuur("pluiseenhoorntje")), Gedrag.EENHOORN, "minecraft:entity.horse.ambient", 1.7f),
    BELLENDRAAKJE(new Look("vadsrijk/piep/bellendraakje", "vadsrijk/piep/bellendraakje", "idle", "hop", "blij", "slaap",
            0.85f, 0.8f, 1.2f, lijst("idle"),
            enkeleTextuur("bellendraakje")), Gedrag.DRAAK, "beroepen.bubbel", 1.2f),
    GLIMFEETJE(new Look("vadsrijk/piep/glimfeetje", "vadsrijk/piep/glimfeetje", "idle", "vlieg", "blij", "slaap",
            0.75f, 0.6f, 0.65f, lijst("idle"),
            enkeleTextuur("glimfeetje")), Gedrag.FEE, "minecraft:block.amethyst_block.chime", 1.6f),
    PLONSJE(new Look("vadsrijk/piep/plonsje", "vadsrijk/piep/plonsje", "idle", "zwem", "blij", "onder", 1.1f, 1.3f, 2.1f,
            lijst("idle"),
            enkeleTextuur("plonsje")), Gedrag.PLONS, "minecraft:entity.dolphin.ambient", 1.3f),
    /** een zeldzaam skinnetje van de muis. */
    GOUDEN_MUISJE(new Look("pieppiepmuisje", "pieppiepmuisje", "idle", "walk", "blij", "zit", 1.05f, 0.5f, 0.4f,
            lijst("idle", "eet", "zit", "piep"),
            enkeleTextuur("muisje_goud")), Gedrag.MUIS, "entity.pieppiepmuisje.ambient", 1.3f),
    /** een zeldzaam skinnetje van de blub. */
    REGENBOOG_BLUB(new Look("blubguh", "blubguh", "idle", "walk", "blij", "slaap",
            0.7f, 0.6f, 0.6f, lijst("idle", "squish"),
            enkeleTextuur("blub_regenboog")), Gedrag.LOOP, "blubguh.glinster", 1.0f),
    /** een zeldzaam skinnetje van het eenhoorntje. */
    BABY_EENHOORNTJE(new Look("vadsrijk/piep/pluiseenhoorntje", "vadsrijk/piep/pluiseenhoorntje", "idle", "loop", "blij", "slaap",
            0.55f, 0.6f, 0.75f, lijst("idle", "eet"),
            enkeleTextuur("baby_eenhoorntje")), Gedrag.EENHOORN, "minecraft:entity.horse.ambient", 2.0f);

    /** De uitstraling van een soort: model, animaties, schaal, afmetingen, rust-animaties en texturen. */
    public record Look(String model, String anim, String idle, String loop, String blij, String slaap,
                       float schaal, float breedte, float hoogte,
                       List<String> rust, List<String> tex) {
    }

    /** Hoe een soort zich gedraagt. */
    public enum Gedrag {
        /**
         * Behaviour groups; several kinds can share one value, for example LOOP for most land
         * creatures.
         */
        LOOP, MUIS, SLOOM, OEVER, VOGEL, VLINDER, ZWEEF, EEND, VIS, ONDIEP, EENHOORN, DRAAK, FEE, PLONS;

        /** Beweegt dit gedrag in het water? */
        public boolean water() {
            // True for EEND, VIS, ONDIEP and PLONS, so GUH_EENDJE, KOI, KNABBELKOI, STERRENVISJE,
            // GUHXOLOTL and PLONSJE count as water creatures.
            return this == EEND || this == VIS || this == ONDIEP || this == PLONS;
        }
    }

    /**
     * Fixed per constant; the Look's lists come from List.of or Stream.toList and so are
     * unmodifiable.
     */
    public final Look look;
    public final Gedrag gedrag;
    /**
     * Sound event key; some values carry a "minecraft:" namespace and others have none.
     */
    public final String geluid;
    /**
     * Pitch value for the sound, for example 2.0 for BABY_EENHOORNTJE and 0.9 for HERTGUHTJE.
     */
    public final float toon;

    PpSoort(Look look, Gedrag gedrag, String geluid, float toon) {
        this.look = look;
        this.gedrag = gedrag;
        this.geluid = geluid;
        this.toon = toon;
    }

    /** Het id, bijvoorbeeld {@code muisje}. */
    public String id() {
        // Lowercases the constant name with Locale.ROOT, so the result does not depend on the
        // system language: GUH_KONIJNTJE becomes "guh_konijntje".
        return name().toLowerCase(Locale.ROOT);
    }

    public String naamKey() {
        // Translation key built from the id, for example "vadsrijk.pp_wezens.soort.muisje".
        return "vadsrijk.pp_wezens.soort." + id();
    }

    public boolean zeldzaam() {
        // Checks identity only, so a new rare skin must be added here by hand.
        return this == GOUDEN_MUISJE || this == REGENBOOG_BLUB || this == BABY_EENHOORNTJE;
    }

    /** Verborgen delen van het blub-model; andere modellen hebben er geen. */
    public String[] verborgen() {
        // Goes by the model string, so both BLUB and REGENBOOG_BLUB get the hidden parts. The
        // other models return the shared empty array GEEN.
        return look.model().equals("blubguh") ? BlubLook.VERBORGEN : GEEN;
    }

    /** Straalt een gloed af (het glimfeetje, het sterrenvisje). */
    public boolean gloeit() {
        // Identity checks; GLIMFEETJE is the only kind that both glows and is see-through.
        return this == GLIMFEETJE || this == STERRENVISJE;
    }

    /** Half doorzichtig (het glimfeetje). */
    public boolean doorzichtig() {
        return this == GLIMFEETJE;
    }

    public boolean bloemen() {
        // Follows from gedrag, so PLUISEENHOORNTJE and BABY_EENHOORNTJE both return true.
        return gedrag == Gedrag.EENHOORN;
    }

    /** Het skinnetje voor een nieuw wezen: het eendje altijd het eerste, de rest willekeurig. */
    public int variant(RandomSource willekeur) {
        // nextInt(size) gives an index from 0 to size minus 1, so KOI with five textures yields 0
        // to 4. Every tex list here has at least one entry, so the bound is never zero.
        return this == GUH_EENDJE ? 0 : willekeur.nextInt(look.tex().size());
    }

    /**
     * One shared zero-length array, so verborgen does not allocate an array on each call.
     */
    private static final String[] GEEN = new String[0];

    /**
     * Built after all constants exist, because enum static fields initialise after the constants.
     * Ids are unique because enum names are, and Collectors.toMap would throw on a duplicate key.
     */
    private static final Map<String, PpSoort> PER_ID = Stream.of(values())
            .collect(Collectors.toMap(PpSoort::id, Function.identity()));

    @Nullable
    public static PpSoort van(@Nullable String id) {
        // Returns null both for a null id and for an unknown one. The lookup is case-sensitive, so
        // "MUISJE" finds nothing and only "muisje" matches.
        return id == null ? null : PER_ID.get(id);
    }

    private static List<String> lijst(final String... namen) {
        // List.of gives an unmodifiable list and rejects null names with an exception.
        return List.of(namen);
    }

    private static List<String> texturen(final String... namen) {
        // Prefixes each name with "textures/entity/" and appends ".png"; toList returns an
        // unmodifiable list.
        return Stream.of(namen).map(naam -> "textures/entity/" + naam + ".png").toList();
    }

    private static List<String> enkeleTextuur(final String naam) {
        // One-element list for kinds with a single skin stored under the vadsrijk/piep texture
        // folder.
        return List.of("textures/vadsrijk/piep/" + naam + ".png");
    }
}
