/*
 * Lists the goods that map orders can ask for. Each has a text id, a value per piece, a tier from
 * 1 to 5 and an item id used for its icon. Lookups by id and by tier scan values() in declaration
 * order, so lists come back in the order the constants are written.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Het assortiment van de kaart, met een waarde per stuk en een tier.
 */
public enum BestelGoed {

    // ---- Tier 1 ------------------------------------------------------------
    EI("ei", 1, 1, "minecraft:egg"),
    VEER("veer", 1, 1, "minecraft:feather"),
    WOL("wol", 2, 1, "minecraft:white_wool"),
    GRAAN("graan", 1, 1, "minecraft:wheat"),
    WORTEL("wortel", 1, 1, "minecraft:carrot"),
    BLOEM("bloem", 1, 1, "minecraft:poppy"),
    STAM("stam", 1, 1, "minecraft:oak_log"),
    /**
     * Values are doubles, so a piece can be worth a fraction, here 0.3.
     */
    PLANK("plank", 0.3, 1, "minecraft:oak_planks"),

    // ---- Tier 2 ------------------------------------------------------------
    MEEL("meel", 3, 2, "minecraft:sugar"),
    BROOD("brood", 8, 2, "minecraft:bread"),
    STOF("stof", 6, 2, "minecraft:white_carpet"),
    MELK("melk", 2, 2, "minecraft:milk_bucket"),
    ANGORA("angora", 3, 2, "minecraft:pink_wool"),
    EENDENEI("eendenei", 2, 2, "minecraft:blue_egg"),
    DONS("dons", 4, 2, "minecraft:string"),
    MEST("mest", 1, 2, "minecraft:bone_meal"),
    ROZEGRAAN("rozegraan", 1, 2, "minecraft:pink_petals"),
    STEEN("steen", 0.5, 2, "minecraft:cobblestone"),
    BAKSTEEN("baksteen", 2, 2, "minecraft:brick"),
    KLEI("klei", 1, 2, "minecraft:clay_ball"),

    // ---- Tier 3 ------------------------------------------------------------
    KAAS("kaas", 9, 3, "guhs:kaasbrok"),
    HONING("honing", 4, 3, "minecraft:honey_bottle"),
    WAS("was", 3, 3, "minecraft:honeycomb"),
    GLAS("glas", 2, 3, "minecraft:glass"),
    KOEK("koek", 14, 3, "minecraft:cookie"),
    WORTELCAKE("wortelcake", 16, 3, "minecraft:cake"),
    KNABBELBES("knabbelbes", 2, 3, "minecraft:sweet_berries"),
    FRUIT("fruit", 2, 3, "minecraft:apple"),
    PLUISBOLLETJE("pluisbolletje", 2, 3, "minecraft:dandelion"),
    ZAND("zand", 0.5, 3, "minecraft:sand"),

    // ---- Tier 4 ------------------------------------------------------------
    KAARS("kaars", 8, 4, "minecraft:candle"),
    KNUFFELSTOF("knuffelstof", 9, 4, "minecraft:pink_carpet"),
    BOUWBLOK("bouwblok", 5, 4, "guhs:bouwkeet"),
    KNABBELKOEK("knabbelkoek", 14, 4, "minecraft:pumpkin_pie"),
    ROZEMEEL("rozemeel", 3, 4, "minecraft:pink_dye"),

    // ---- Tier 5 ------------------------------------------------------------
    LANTAARN("lantaarn", 15, 5, "minecraft:lantern"),
    REUZENWOL("reuzenwol", 30, 5, "minecraft:brown_wool");

    /**
     * Used for both the translation key and van lookups; if two constants shared an id, van would
     * return the first.
     */
    public final String id;
    public final double waarde;
    public final int tier;
    /**
     * Kept as text and resolved only when icoon() runs, so building the enum never touches the
     * item registry.
     */
    private final String icoon;

    BestelGoed(String id, double waarde, int tier, String icoon) {
        this.id = id;
        this.waarde = waarde;
        this.tier = tier;
        this.icoon = icoon;
    }

    /**
     * For MEEL this gives erfenis.kaart.goed.meel.
     */
    public String naamKey() {
        return "erfenis.kaart.goed." + id;
    }

    /** Valt terug op een bundel als het item niet bestaat. */
    public ItemStack icoon() {
        // An item id that is not found yields a bundle, and a result of air is replaced by a
        // bundle as well.
        Item i = BuiltInRegistries.ITEM
            .getOptional(Identifier.parse(icoon))
            .orElse(Items.BUNDLE);
        return new ItemStack(
            i == Items.AIR ? Items.BUNDLE : i);
    }

    /**
     * Exact tier only: vanTier(5) gives LANTAARN and REUZENWOL.
     */
    public static List<BestelGoed> vanTier(int tier) {
        List<BestelGoed> l = new ArrayList<>();
        for (BestelGoed g : values()) if (g.tier == tier) l.add(g);
        return l;
    }

    /**
     * Cumulative: totTier(2) returns the 8 tier-1 goods followed by the 12 tier-2 goods, 20 in
     * all; a tier below 1 gives an empty list.
     */
    public static List<BestelGoed> totTier(int tier) {
        List<BestelGoed> l = new ArrayList<>();
        for (BestelGoed g : values()) if (g.tier <= tier) l.add(g);
        return l;
    }

    /**
     * Linear, case-sensitive match on id; an unknown id returns null, so callers must check.
     */
    @Nullable
    public static BestelGoed van(String id) {
        for (BestelGoed g : values()) if (g.id.equals(id)) return g;
        return null;
    }
}
