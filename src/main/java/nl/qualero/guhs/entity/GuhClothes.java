/*
 * Lists every wearable piece as an enum constant tied to one body slot. It answers what the model
 * and wardrobe need: which bones a piece draws, which bones a slot hides, its texture, and how to
 * find a piece by id. Each constant's id, texture path and default bone all come from its
 * lowercase constant name, so renaming a constant changes all three. Slot also fixes the
 * wardrobe's menu order through kleding, and its covers suffix links slots to variant bones
 * through slotCovers.
 */
package nl.qualero.guhs.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;

/**
 * Alle kledingstukken die een guh kan dragen. Elk stuk hoort in één {@link Slot} en tekent zijn
 * eigen botten in het guh-model (standaard één bot met de naam van het stuk).
 */
public enum GuhClothes {
    /**
     * No constant passes bone names, so each piece draws exactly one bone equal to its id, plus
     * that bone's variants.
     */
    AARDERIJK_HOED(Slot.HEAD),
    ASTRONAUTENHELM(Slot.HEAD),
    ASTRONAUTENPAKJE(Slot.BODY),
    BABYMUTSJE(Slot.HEAD),
    BADJASJE(Slot.BODY),
    BADMUTSJE(Slot.HEAD),
    BAKKERSMUTSJE(Slot.HEAD),
    BAKKERSSCHORTJE(Slot.BODY),
    BALLONBRIL(Slot.EYES),
    BALLONPET(Slot.HEAD),
    BALTO_SNEEUWMUTS(Slot.HEAD),
    BALTO_WANTJES(Slot.BODY),
    BALTO_WOLFSOORTJES(Slot.OREN),
    BESTAAND_WACHTERSHELM(Slot.HEAD),
    BESTAAND_WACHTERSMANTEL(Slot.BACK),
    BIEB_HOED(Slot.HEAD),
    BIEB_LEESBRIL(Slot.EYES),
    BIEB_VEST(Slot.BODY),
    BLACK_BOWTIE(Slot.NECK),
    BLAUWE_GEEST_MASKER(Slot.EYES),
    BLINDE_BANDIET_RIEM(Slot.BACK),
    BLOESEMKRANSJE(Slot.HEAD),
    BLUB_SLOFFEN(Slot.FEET),
    BOERDERIJ_HOEDJE(Slot.HEAD),
    BOERDERIJ_ZAKDOEK(Slot.NECK),
    BOSWACHTERSHOED(Slot.HEAD),
    BOSWACHTERSJAS(Slot.BODY),
    BUILDER_HELMET(Slot.HEAD),
    BURGEMEESTERSSJERP(Slot.NECK),
    BZG_OVERALL(Slot.BODY),
    BZG_STROHOED(Slot.HEAD),
    CAMPINGMARKT_HALSDOEK(Slot.NECK),
    CAMPINGMARKT_HOEDJE(Slot.HEAD),
    CAMPINGMARKT_RUGZAK(Slot.BACK),
    CHEF_HAT(Slot.HEAD),
    CHEF_JACKET(Slot.BODY),
    CHRISTMAS_SWEATER(Slot.BODY),
    CIRCUIT_RACEPAK(Slot.BODY),
    CIRCUIT_VLAGCAPE(Slot.BACK),
    DETECTIVE_JAS(Slot.BODY),
    DETECTIVE_PET(Slot.HEAD),
    DETECTIVE_VERGROOTGLAS(Slot.EYES),
    DISCO_KOPTELEFOONTJE(Slot.HEAD),
    DOCTOR_COAT(Slot.BODY),
    DOOLHOF_HOEDJE(Slot.HEAD),
    DOOLHOF_KOMPAS(Slot.BACK),
    DOOLHOF_RUGZAKJE(Slot.BACK),
    DUIKBRIL(Slot.EYES),
    EINDE2_SP_D2_WEG_SNOR(Slot.EYES),
    EINDE2_ZIJ_KYOSHI_SCHMINK(Slot.EYES),
    ELFTOCHT_OORWARMERS(Slot.OREN),
    ELFTOCHT_SCHAATSMUTS(Slot.HEAD),
    ELFTOCHT_SJAAL(Slot.NECK),
    ELFTOCHT_TRUITJE(Slot.BODY),
    EYEPATCH(Slot.EYES),
    FEESTHOEDJE(Slot.HEAD),
    GLIM_ANTENNETJES(Slot.HEAD),
    GLIM_VLINDERNETJE(Slot.BACK),
    GOLFSCHOENTJES(Slot.FEET),
    GOLF_PET(Slot.HEAD),
    GOLF_TRUI(Slot.BODY),
    GOUDEN_HARTJESHALSBANDJE(Slot.NECK),
    GRILL_HALSDOEK(Slot.NECK),
    GRILL_KOKSMUTS(Slot.HEAD),
    GRILL_SCHORT(Slot.BODY),
    GUHRIOBELONING_SCHILD(Slot.BACK),
    GUHVATAR_LUCHTNOMADE(Slot.BODY),
    GUHWAII_BLOEMENKRANS(Slot.NECK),
    GUHWAII_HULAROKJE(Slot.BODY),
    GUHWAII_SURFPLANKJE(Slot.BACK),
    GUH_BACKPACK(Slot.BACK),
    HANDDOEK_TULBAND(Slot.HEAD),
    HEART_GLASSES(Slot.EYES),
    HEMEL_AUREOOLTJE(Slot.HEAD),
    HEMEL_WOLKENVLEUGELTJES(Slot.BACK),
    JAPAN_HACHIMAKI(Slot.HEAD),
    JAPAN_KIMONO(Slot.BODY),
    JAPAN_STRIKJE(Slot.NECK),
    JOCKEY_JASJE(Slot.BODY),
    JOCKEY_PET(Slot.HEAD),
    KAASMIJN_HELM(Slot.HEAD),
    KAASMIJN_OVERALL(Slot.BODY),
    KAASMIJN_ZAKDOEK(Slot.NECK),
    KAASSAUSLOPERS(Slot.FEET),
    KAPPERSCAPE(Slot.BACK),
    KAPSEL_HANENKAM(Slot.HAAR),
    KAPSEL_KNOTJES(Slot.HAAR),
    KAPSEL_KRULLEN(Slot.HAAR),
    KAPSEL_KUIFJE(Slot.HAAR),
    KAPSEL_MATJE(Slot.HAAR),
    KAPSEL_PLUISBOL(Slot.HAAR),
    KAPSEL_STRIKJES(Slot.HAAR),
    KAPSEL_VLECHTJES(Slot.HAAR),
    KARRETJES_CONDUCTEURSPETJE(Slot.HEAD),
    KEGELGROT_BOWLINGSHIRTJE(Slot.BODY),
    KEGELGROT_ZWEETBANDJE(Slot.HEAD),
    KERMIS_HOED(Slot.HEAD),
    KERMIS_JASJE(Slot.BODY),
    KERMIS_STRIK(Slot.NECK),
    KNAAGDIER_MUTS(Slot.HEAD),
    KNAAGDIER_STAART(Slot.BACK),
    KNIGHT_ARMOUR(Slot.BODY),
    KNIGHT_HELMET(Slot.HEAD),
    KNUFFELTJE(Slot.BACK),
    KNUS_SJAALTJE(Slot.NECK),
    KONING_KETTING(Slot.NECK),
    KONING_KROON(Slot.HEAD),
    KONING_MANTEL(Slot.BACK),
    KOORSTRIKJE(Slot.NECK),
    LAVALOPERS(Slot.FEET),
    LICHTJES_PADDENSTOELHOEDJE(Slot.HEAD),
    MAANMUTSJE(Slot.HEAD),
    MEELSTRIKJE(Slot.NECK),
    MEW_BALLONNETJE(Slot.BACK),
    MIJNLAMPJE(Slot.HEAD),
    MIJNWERKERSLAARSJES(Slot.FEET),
    MIKAJAGER_HOED(Slot.HEAD),
    MIKAJAGER_VEST(Slot.BODY),
    MIKAMEPPER_MEDAILLE(Slot.NECK),
    MONOCLE(Slot.EYES),
    NACHTJAPONNETJE(Slot.BACK),
    OORSTRIKJE_GEEL(Slot.OREN),
    OORSTRIKJE_MINT(Slot.OREN),
    OORSTRIKJE_ROZE(Slot.OREN),
    OORWOLKJES(Slot.OREN),
    ORANGE_CROWN(Slot.HEAD),
    ORANGE_SHIRT(Slot.BODY),
    OVERALLS(Slot.BODY),
    PANDAPAKJE(Slot.BODY),
    PARTY_HAT(Slot.HEAD),
    PIET_BERET(Slot.HEAD),
    PINGUINPAKJE(Slot.BODY),
    PIRATE_HAT(Slot.HEAD),
    PLUISSLOFJES(Slot.FEET),
    PLUKMANDJE(Slot.BACK),
    PLUKMUTS(Slot.HEAD),
    POLICE_CAP(Slot.HEAD),
    PYJAMA_PAKJE(Slot.BODY),
    RACEBRIL(Slot.EYES),
    RAINCOAT(Slot.BODY),
    RAIN_HAT(Slot.HEAD),
    RED_BOWTIE(Slot.NECK),
    REGENLAARSJES(Slot.FEET),
    RING_ELFENMANTEL(Slot.BACK),
    ROMPERTJE(Slot.BODY),
    ROYAL_CAPE(Slot.BACK),
    ROYAL_CROWN(Slot.HEAD),
    RUGZAKZADEL(Slot.BACK),
    SAFARI_HOEDJE(Slot.HEAD),
    SAFARI_RANGERPET(Slot.HEAD),
    SAFARI_VERREKIJKER(Slot.EYES),
    SAFARI_VESTJE(Slot.BODY),
    SAFETY_VEST(Slot.BODY),
    SAMEN_HARTJESSPELDJE(Slot.NECK),
    SAMEN_KNUFFELTRUITJE(Slot.BODY),
    SANTA_HAT(Slot.HEAD),
    SCHAT_OOGKLEPJE(Slot.EYES),
    SCHAT_PIRATENHOEDJE(Slot.HEAD),
    SHOWSTER_SJERP(Slot.NECK),
    SHOWSTER_STRIK(Slot.NECK),
    SHOWSTER_TIARA(Slot.HEAD),
    SINT_MITRE(Slot.HEAD),
    SLAAPMASKER(Slot.EYES),
    SLAAPMUTSJE(Slot.HEAD),
    SLINGER_SJAALTJE(Slot.NECK),
    SMUL_BAKKERSMUTS(Slot.HEAD),
    SMUL_SCHORT(Slot.BODY),
    SMUL_SLABBETJE(Slot.NECK),
    SNORKEL(Slot.EYES),
    SPELEN_FLUITJE(Slot.NECK),
    SPELEN_SPORTSHIRTJE(Slot.BODY),
    SPELEN_ZWEETBANDJE(Slot.HEAD),
    SPONSGUH_ANTENNES(Slot.OREN),
    SPONSGUH_BLOEMETJESBROEK(Slot.BODY),
    SPONSGUH_HELDENCAPE(Slot.BACK),
    SPONSGUH_IJSHOEDJE(Slot.HEAD),
    SPONSGUH_KNABBELPETJE(Slot.HEAD),
    SPONSGUH_LUCHTHELM(Slot.HEAD),
    SPONSGUH_VIERKANTE_BROEK(Slot.BODY),
    STERRENCAPE(Slot.BACK),
    STERRENKIJKERSMUTS(Slot.HEAD),
    STRAW_HAT(Slot.HEAD),
    STRIPED_SWEATER(Slot.BODY),
    SUNGLASSES(Slot.EYES),
    THEEMUTSJE(Slot.HEAD),
    TIMMER_GEREEDSCHAPSRIEM(Slot.BACK),
    TIMMER_HELMPJE(Slot.HEAD),
    TUINHOEDJE(Slot.HEAD),
    TUINSCHORTJE(Slot.BODY),
    VADSPARADE_JASJE(Slot.BODY),
    VADSPARADE_SJAKO(Slot.HEAD),
    VADSPARADE_TROMMELTJE(Slot.BACK),
    VISSERSHOEDJE(Slot.HEAD),
    VISVEST(Slot.BODY),
    VIS_AAN_DE_HAAK(Slot.BACK),
    VR_ITEM_KLODDERKROONTJE(Slot.HEAD),
    VR_ITEM_RIDDERCAPE(Slot.BACK),
    VR_ITEM_RIDDERHELMPJE(Slot.HEAD),
    VR_ITEM_VADSRIJKSJAAL(Slot.NECK),
    VR_ITEM_ZWAMMENHOEDJE(Slot.HEAD),
    VUURNATIE_VERMOMMING(Slot.BODY),
    WATERSTAM_PARKA(Slot.BODY),
    WINTER_SCARF(Slot.NECK),
    WITCH_HAT(Slot.HEAD),
    WIZARD_HAT(Slot.HEAD),
    WIZARD_ROBE(Slot.BODY),
    WOLKENKRAAG(Slot.NECK),
    WOLKENMUTS(Slot.HEAD),
    ZEBRAPAKJE(Slot.BODY),
    ZONNEHOEDJE(Slot.HEAD),
    ZUKA_LITTEKEN(Slot.EYES),
    /**
     * byId walks these constants in this order and returns the first whose id matches.
     */
    ZWEMBAND(Slot.BACK);

    /** Waar een stuk zit. Een guh draagt per slot hooguit één stuk. */
    public enum Slot {
        /**
         * The string after each slot is the suffix slotCovers looks for; HEAD covers bones ending
         * in _hoofd.
         */
        HEAD("hoofd"),
        EYES("ogen"),
        NECK("nek"),
        BODY("lijf"),
        BACK("rug"),
        OREN("oren"),
        /**
         * HAAR holds the hairstyles and is left out of the wardrobe slots by kleding.
         */
        HAAR("haar"),
        // FEET came last, so the wardrobe index of the older slots stays the same.
        FEET("poten");

        /** Het lichaamsdeel waarop de variantbotten eindigen die dit slot bedekt. */
        private final String covers;

        Slot(String covers) {
            this.covers = covers;
        }

        /** De slots van de kledingkast, in menuvolgorde: alles behalve het haar. */
        public static List<Slot> kleding() {
            // Built fresh from values() on each call: HEAD, EYES, NECK, BODY, BACK, OREN, FEET.
            // FEET is at index 6 in this list, while its ordinal is 7.
            List<Slot> uit = new ArrayList<>();
            for (Slot s : values()) {
                if (s != HAAR) uit.add(s);
            }
            return uit;
        }
    }

    /**
     * The one slot this piece occupies.
     */
    public final Slot slot;
    /** De botten die dit stuk tekent. */
    public final List<String> bones;

    GuhClothes(Slot slot, String... bones) {
        this.slot = slot;
        // With no bones given, the list holds just the lowercase name, so KAPSEL_MATJE draws the
        // bone kapsel_matje; both branches give immutable lists.
        this.bones = bones.length == 0 ? List.of(name().toLowerCase(Locale.ROOT)) : List.of(bones);
    }

    public String id() {
        // Lowercased with the root locale so the id does not change with the system language;
        // MONOCLE becomes monocle.
        return name().toLowerCase(Locale.ROOT);
    }

    /** De textuur van dit stuk. */
    public Identifier texture() {
        // Example: SANTA_HAT gives textures/entity/guh_clothes/santa_hat.png under the mod's
        // namespace.
        return Guhs.id("textures/entity/guh_clothes/" + id() + ".png");
    }

    /** Tekent dit stuk het bot met deze naam (ook de varianten als {@code bot_al}). */
    public boolean shows(String bone) {
        for (String b : bones) {
            // Matches the bone itself or any name that is the bone plus an underscore and more:
            // santa_hat matches the bones santa_hat and santa_hat_al but not santa_hats.
            if (bone.equals(b) || bone.startsWith(b + "_")) return true;
        }
        return false;
    }

    /** Bedekt kleding in dit slot het (variant)bot met deze naam. */
    public static boolean slotCovers(Slot slot, String bone) {
        // Any bone ending in an underscore plus the slot's body part is covered, whatever piece it
        // belongs to; for BODY that is every name ending in _lijf.
        return bone.endsWith("_" + slot.covers);
    }

    /** Het stuk met dit id (of naam), of null. */
    @Nullable
    public static GuhClothes byId(String id) {
        // Null or empty ids give null without scanning.
        if (id == null || id.isEmpty()) return null;
        for (GuhClothes c : values()) {
            // Case is ignored, so both the id and the constant name find the piece; an unknown id
            // falls through to null rather than throwing.
            if (c.id().equalsIgnoreCase(id)) return c;
        }
        return null;
    }
}
