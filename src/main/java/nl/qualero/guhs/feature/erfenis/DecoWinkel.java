/*
 * Keeps a fixed catalogue of deco pieces, built once in a static initializer, and answers id
 * lookups, per-collection lists and purchase checks from it. Each piece has a collection, a kind
 * (path, fence or loose piece), a price in guhlden and the hoeve level from which it can be
 * bought. kanKopen checks a base against a piece. koop runs that same check first, then takes the
 * guhlden and adds one to the base's deco storage. The map behind everything is filled only during
 * class initialization, and the lists handed out cannot be modified.
 */
package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Decowinkel: alle deco-stukken, verdeeld over 9 collecties — paden, hekjes, bloemen,
 * zitjes, licht, water, beelden, boerderij en bijzondere deco. {@link #van(Categorie)}
 * voedt de winkel-GUI, {@link #stuk(String)} de validatie.
 */
public final class DecoWinkel {

    /** Soort stuk: pad, hekje of los stuk. */
    public enum Soort { PAD, HEK, STUK }

    /** De 9 DecoWinkel-collecties. */
    public enum Categorie {
        /**
         * The order of these constants is the order the collections have as enum values. naamKey
         * lowercases with Locale.ROOT, so BOERDERIJ always gives
         * "erfenis.decowinkel.cat.boerderij" whatever the server locale is.
         */
        PADEN, HEKJES, BLOEMEN, ZITJES, LICHT, WATER, BEELDEN, BOERDERIJ, BIJZONDER;

        /** Lang-key van de categorie-naam. */
        public String naamKey() { return "erfenis.decowinkel.cat." + name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Een deco-stuk, met zijn prijs in guhlden en het hoeve-level vanaf wanneer het
     * te koop is.
     */
    public record Stuk(String id, Categorie cat, Soort soort, int prijs, int vanaf, String icoon) {
        /** Lang-key van de naam. */
        public String naamKey() { return soort == Soort.PAD ? "erfenis.pad." + id : "erfenis.deco." + id; }

        /** Of dit stuk een pad of hekje is (geen los stuk). */
        public boolean getrokken() { return soort != Soort.STUK; }
    }

    /**
     * A LinkedHashMap keyed by id keeps registration order, so alle and van list pieces in the
     * order of the static block. Registering an id twice would replace the earlier piece but keep
     * its original position.
     */
    private static final Map<String, Stuk> STUKKEN = new LinkedHashMap<>();
    static {
        // The arguments after the id are price, level and icon. For example, zandpaadje costs 1
        // guhlden and is for sale from hoeve level 1, while sterrenpad costs 20 and needs level 9.
        Categorie c = Categorie.PADEN;
        registreerStuk(c, Soort.PAD, "zandpaadje", 1, 1, "minecraft:dirt_path");
        registreerStuk(c, Soort.PAD, "knarspad", 2, 1, "minecraft:gravel");
        registreerStuk(c, Soort.PAD, "stapsteentjes", 3, 2, "minecraft:polished_andesite");
        registreerStuk(c, Soort.PAD, "klinkguhpad", 4, 3, "guhs:knuffelklinkers");
        registreerStuk(c, Soort.PAD, "pootjespad", 6, 4, "guhs:tegel_pootjes");
        registreerStuk(c, Soort.PAD, "kinderkopjes", 6, 5, "minecraft:cobblestone");
        registreerStuk(c, Soort.PAD, "bloesemblaadjespad", 8, 6, "minecraft:pink_petals");
        registreerStuk(c, Soort.PAD, "vadsgoudpad", 12, 7, "minecraft:gold_block");
        registreerStuk(c, Soort.PAD, "sterrenpad", 20, 9, "guhs:glimtegel");

        c = Categorie.HEKJES;
        registreerStuk(c, Soort.HEK, "wilgenhekje", 3, 1, "minecraft:bamboo_fence");
        registreerStuk(c, Soort.HEK, "guhhekje_wit", 5, 2, "guhs:guh_hekje_wit");
        registreerStuk(c, Soort.HEK, "guhhekje_roze", 6, 3, "guhs:guh_hekje_roze");
        registreerStuk(c, Soort.HEK, "guhhekje_mint", 6, 3, "guhs:guh_hekje_mint");
        registreerStuk(c, Soort.HEK, "guhhekje_hemelsblauw", 6, 3, "guhs:guh_hekje_hemelsblauw");
        registreerStuk(c, Soort.HEK, "mosmuurtje", 8, 4, "minecraft:mossy_cobblestone_wall");
        registreerStuk(c, Soort.HEK, "knuffelhaag", 10, 5, "minecraft:flowering_azalea");
        registreerStuk(c, Soort.HEK, "vadshekje", 15, 7, "guhs:roosterijzer_tralies");
        // boogpoortje sits in the HEKJES collection but is a loose piece. Its getrokken is
        // therefore false, and kanKopen lets it be bought with a voucher.
        registreerStuk(c, Soort.STUK, "boogpoortje", 60, 3, "guhs:guh_poortje_wit");

        c = Categorie.BLOEMEN;
        registreerStuk(c, Soort.STUK, "bloembakje", 15, 1, "guhs:seizoensbloembak");
        registreerStuk(c, Soort.STUK, "tulpguhsperkje", 60, 2, "minecraft:pink_tulip");
        registreerStuk(c, Soort.STUK, "zonnebloemrij", 90, 3, "minecraft:sunflower");
        registreerStuk(c, Soort.STUK, "kaasbloemenperk", 150, 4, "guhs:kaasbloem");
        registreerStuk(c, Soort.STUK, "rozenboog", 400, 5, "minecraft:rose_bush");
        registreerStuk(c, Soort.STUK, "guhbloesempje", 700, 6, "guhs:guhbloesem_leaves");
        registreerStuk(c, Soort.STUK, "wolkenwilg", 2500, 8, "guhs:pluisbolletje");

        c = Categorie.ZITJES;
        registreerStuk(c, Soort.STUK, "boomstamkrukje", 20, 1, "minecraft:oak_log");
        registreerStuk(c, Soort.STUK, "guhbankje_hout", 50, 2, "guhs:guh_bankje_hout");
        registreerStuk(c, Soort.STUK, "guhbankje_roze", 80, 3, "guhs:guh_bankje_roze");
        registreerStuk(c, Soort.STUK, "picknicktafel", 250, 4, "guhs:picknickeilandje_mand");
        registreerStuk(c, Soort.STUK, "schommelbank", 900, 6, "guhs:lampion_roze");

        c = Categorie.LICHT;
        registreerStuk(c, Soort.STUK, "lantaarntje", 40, 2, "minecraft:lantern");
        registreerStuk(c, Soort.STUK, "guhlantaarnpaal", 120, 4, "guhs:guh_lantaarnpaal");
        registreerStuk(c, Soort.STUK, "lichtjesslinger", 200, 5, "guhs:vlaggetjes");
        registreerStuk(c, Soort.STUK, "vadsstraatlantaarn", 600, 7, "guhs:vadslamp");
        registreerStuk(c, Soort.STUK, "kristalsterlamp", 1500, 9, "guhs:guh_kristal_lamp");

        c = Categorie.WATER;
        registreerStuk(c, Soort.STUK, "drinkbak", 30, 1, "guhs:guh_wastobbe");
        registreerStuk(c, Soort.STUK, "pompguh", 150, 3, "minecraft:cauldron");
        registreerStuk(c, Soort.STUK, "badeendjesvijver", 500, 4, "guhs:guh_waterlelie");
        registreerStuk(c, Soort.STUK, "spuitguhfontein", 1800, 6, "minecraft:water_bucket");
        registreerStuk(c, Soort.STUK, "kristalfontein", 6000, 9, "guhs:guh_kristal_cluster");

        c = Categorie.BEELDEN;
        registreerStuk(c, Soort.STUK, "kaboeter", 70, 2, "minecraft:red_candle");
        registreerStuk(c, Soort.STUK, "gouden_guh", 4000, 8, "minecraft:gold_block");

        c = Categorie.BOERDERIJ;
        registreerStuk(c, Soort.STUK, "hooiguh", 10, 1, "guhs:roze_hooibaal");
        registreerStuk(c, Soort.STUK, "kruiguhwagen", 25, 1, "minecraft:composter");
        registreerStuk(c, Soort.STUK, "hooibalenstapel", 45, 2, "minecraft:hay_block");
        registreerStuk(c, Soort.STUK, "vogelverschriknjeg", 60, 2, "minecraft:wheat");
        registreerStuk(c, Soort.STUK, "melkbussen", 40, 3, "guhs:knabbelspelen_kaasmelkfles");
        registreerStuk(c, Soort.STUK, "vogelhuisje_paal", 60, 3, "guhs:vogelhuisje");
        registreerStuk(c, Soort.STUK, "windvaantje", 180, 4, "guhs:guh_molentje");
        registreerStuk(c, Soort.STUK, "hooiwagen", 450, 5, "minecraft:cherry_trapdoor");

        c = Categorie.BIJZONDER;
        registreerStuk(c, Soort.STUK, "terughekje", 5, 1, "guhs:erfhekje");
        registreerStuk(c, Soort.STUK, "guhballon", 50, 3, "guhs:mini_luchtballon");
        registreerStuk(c, Soort.STUK, "reuzengatenkaas", 300, 4, "guhs:gatenkaas");
        registreerStuk(c, Soort.STUK, "hangmat", 1000, 6, "minecraft:pink_carpet");
    }

    private static void registreerStuk(Categorie c, Soort soort, String id, int prijs, int vanaf, String icoon) {
        // The id is stored both as the map key and inside the record, so stuk(id).id() equals the
        // id that was looked up.
        STUKKEN.put(id, new Stuk(id, c, soort, prijs, vanaf, icoon));
    }

    private DecoWinkel() {}

    /** Het volledige, immutable deco-aanbod. */
    public static List<Stuk> alle() { return List.copyOf(STUKKEN.values()); }

    /** Het stuk voor een id; null als het niet bestaat. */
    @Nullable
    public static Stuk stuk(String id) { return id == null ? null : STUKKEN.get(id); }

    /** De stukken van één collectie, in volgorde. */
    public static List<Stuk> van(Categorie c) {
        // Each call scans every piece and builds a fresh list. A null category yields an empty
        // list, because every registered piece has a non-null category.
        List<Stuk> l = new ArrayList<>();
        for (Stuk s : STUKKEN.values()) if (s.cat() == c) l.add(s);
        return Collections.unmodifiableList(l);
    }

    /** Of dit stuk een pad is. */
    public static boolean isPad(String id) {
        // stuk already maps a null id to null, so isPad(null) returns false instead of throwing.
        Stuk s = stuk(id);
        return s != null && s.soort() == Soort.PAD;
    }

    /** Of dit stuk een hekje is. */
    public static boolean isHek(String id) {
        Stuk s = stuk(id);
        return s != null && s.soort() == Soort.HEK;
    }

    // ---- kopen ----

    /**
     * Of het stuk nu te koop is, met guhlden of met een bon: null als het kan, anders
     * de reden. Met een bon zijn alleen losse stukken te koop, geen paden of hekjes.
     */
    @Nullable
    public static Base.Fout kanKopen(Base b, String id, boolean bon, int bonnen) {
        // The checks run in a fixed order and the first failure wins: an unknown id, then a level
        // that is too low, then the voucher or guhlden rule. A locked piece therefore reports its
        // level even when the buyer could not pay for it anyway.
        Stuk s = stuk(id);
        if (s == null) return new Base.Fout("erfenis.decowinkel.fout.niet_te_koop");
        // For example, a level 1 base asking for stapsteentjes (vanaf 2) gets the slot error with
        // argument "2". At level 2 or higher it passes this check.
        if (b.hoeveLevel() < s.vanaf()) return new Base.Fout("erfenis.fout.slot", Integer.toString(s.vanaf()));
        if (bon) {
            // Paths and fences are refused with a voucher before the voucher count is looked at,
            // so this error appears even when bonnen is positive.
            if (s.soort() != Soort.STUK) return new Base.Fout("erfenis.decowinkel.fout.bon_pad");
            return bonnen > 0 ? null : new Base.Fout("erfenis.decowinkel.fout.geen_bon");
        }
        // Having exactly the price is enough. A base with 15 guhlden can buy bloembakje and is
        // left with 0.
        return b.guhlden >= s.prijs() ? null : new Base.Fout("erfenis.fout.guhlden", Integer.toString(s.prijs()));
    }

    /** Koop het stuk en leg het in de deco-opslag. Met een bon kost het geen guhlden. */
    @Nullable
    public static Base.Fout koop(Base b, String id, boolean bon, int bonnen) {
        // Because kanKopen returns null only for a known id, stuk(id) on the next line cannot be
        // null.
        Base.Fout f = kanKopen(b, id, bon, bonnen);
        if (f != null) return f;
        // With a voucher no guhlden are taken. The bonnen argument is only compared in kanKopen
        // and is not changed by this method.
        if (!bon) b.guhlden -= stuk(id).prijs();
        // merge stores 1 for an id not yet in storage and otherwise adds 1, so buying the same
        // piece twice gives a count of 2.
        b.decoOpslag.merge(id, 1, Integer::sum);
        return null;
    }
}
