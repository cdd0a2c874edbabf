/*
 * Lists the goods buildings can hold, each with an id, a value, an icon item id, an optional
 * thuisItem and an hourly cap. opslagDeel picks a share per good, using a fixed set of
 * building-material ids or else a value threshold. item resolves item ids through the built-in
 * registry, both for icons here and for GebouwType icons. van turns saved ids back into constants.
 */
package nl.qualero.guhs.feature.erfenis;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum Goed {
    /**
     * The constructor order is id, value, icon id, thuisItem (null for none) and capPerUur, which
     * differs from the field order.
     */
    EI("ei", 1, "minecraft:egg", "minecraft:egg", 0),
    VEER("veer", 1, "minecraft:feather", "minecraft:feather", 0),
    WOL("wol", 2, "minecraft:white_wool", "minecraft:white_wool", 0),
    PLUIS("pluis", 2, "minecraft:white_dye", null, 0),
    ANGORA("angora", 3, "minecraft:rabbit_hide", null, 0),
    MEST("mest", 1, "minecraft:bone_meal", "minecraft:bone_meal", 0),
    DONS("dons", 4, "minecraft:white_carpet", null, 0),
    EENDENEI("eendenei", 2, "minecraft:blue_egg", null, 0),
    MELK("melk", 2, "minecraft:milk_bucket", "minecraft:milk_bucket", 0),
    HONING("honing", 4, "minecraft:honey_bottle", "minecraft:honey_bottle", 0),
    WAS("was", 3, "minecraft:honeycomb", "minecraft:honeycomb", 0),
    REUZENWOL("reuzenwol", 30, "minecraft:brown_wool", null, 0),

    GRAAN("graan", 1, "minecraft:wheat", "minecraft:wheat", 0),
    ROZEGRAAN("rozegraan", 1, "minecraft:pink_petals", null, 0),
    WORTEL("wortel", 1, "minecraft:carrot", "minecraft:carrot", 0),
    BLOEM("bloem", 1, "minecraft:pink_tulip", "minecraft:pink_tulip", 0),
    PLUISBOLLETJE("pluisbolletje", 2, "guhs:pluisbolletje", "guhs:pluisbolletje", 0),
    KNABBELBES("knabbelbes", 2, "guhs:knabbelbessen", "guhs:knabbelbessen", 0),
    FRUIT("fruit", 2, "minecraft:apple", "minecraft:apple", 0),

    STAM("stam", 1, "minecraft:oak_log", "minecraft:oak_log", 150),

    STEEN("steen", 0.5, "minecraft:cobblestone", null, 0),
    KLEI("klei", 1, "minecraft:clay_ball", "minecraft:clay_ball", 900),
    ZAND("zand", 0.5, "minecraft:sand", "minecraft:sand", 900),
    PLANK("plank", 0.3, "minecraft:oak_planks", null, 0),
    BALK("balk", 1, "minecraft:stripped_oak_log", null, 0),
    BAKSTEEN("baksteen", 2, "minecraft:bricks", null, 0),
    GLADSTEEN("gladsteen", 1, "minecraft:smooth_stone", null, 0),
    GLAS("glas", 2, "minecraft:glass", null, 0),
    GLASSCHERF("glasscherf", 1, "guhs:glasscherf", "guhs:glasscherf", 180),

    MEEL("meel", 3, "minecraft:sugar", null, 0),
    ROZEMEEL("rozemeel", 3, "minecraft:pink_dye", null, 0),
    BROOD("brood", 8, "minecraft:bread", "minecraft:bread", 0),
    KOEK("koek", 14, "minecraft:cookie", "minecraft:cookie", 0),
    WORTELCAKE("wortelcake", 16, "minecraft:pumpkin_pie", null, 0),
    KNABBELKOEK("knabbelkoek", 14, "guhs:knabbelbessentaartje", null, 0),
    STOF("stof", 6, "minecraft:white_carpet", null, 0),
    KNUFFELSTOF("knuffelstof", 9, "minecraft:pink_wool", null, 0),
    KAAS("kaas", 9, "guhs:gatenkaas", "guhs:gatenkaas", 0),
    KAASKNABBEL("kaasknabbel", 2, "guhs:kaas_knabbels", "guhs:kaas_knabbels", 80),
    KAARS("kaars", 8, "minecraft:candle", "minecraft:candle", 0),
    LANTAARN("lantaarn", 15, "minecraft:lantern", "minecraft:lantern", 0),
    /**
     * thuisItem is the non-null string "*", so naarHuis is true for BOUWBLOK.
     */
    BOUWBLOK("bouwblok", 5, "guhs:bouwkeet", "*", 500);

    public final String id;
    public final int capPerUur;
    public final double waarde;
    private final String icoonId;
    @Nullable
    public final String thuisItem;

    Goed(String id, double waarde, String icoonId, @Nullable String thuisItem, int capPerUur) {
        this.id = id;
        this.waarde = waarde;
        this.icoonId = icoonId;
        this.thuisItem = thuisItem;
        this.capPerUur = capPerUur;
    }

    /**
     * Matching is on id strings, so renaming a good above also requires changing this set.
     */
    private static final Set<String> BOUWSPUL =
            Set.of("stam", "steen", "klei", "zand", "plank", "balk",
                    "baksteen", "gladsteen", "glas", "glasscherf");

    /**
     * Building materials always get 0.37, even PLANK with value 0.3. Other goods split at value 6:
     * BROOD (8) and KAAS (9) get 0.11, while WOL (2) gets 0.25.
     */
    public double opslagDeel() {
        if (BOUWSPUL.contains(id)) {
            return 0.37;
        }
        return waarde >= 6 ? 0.11 : 0.25;
    }

    /**
     * Any non-null thuisItem counts, including "*".
     */
    public boolean naarHuis() {
        return thuisItem != null;
    }

    public String naamKey() {
        return "guhs.erfenis.goed." + id;
    }

    public ItemStack icoon() {
        Item i = item(icoonId);
        return new ItemStack(i == null ? Items.PAPER : i);
    }

    /**
     * tryParse yields null for a malformed id, and an id missing from the registry also yields
     * null.
     */
    @Nullable
    public static Item item(String id) {
        Identifier r = Identifier.tryParse(id);
        return r == null ? null : BuiltInRegistries.ITEM.getOptional(r).orElse(null);
    }

    /**
     * Unlike GebouwType.van this has no aliases, so an unknown id gives null and Gebouw.load drops
     * that buffer entry.
     */
    @Nullable
    public static Goed van(String id) {
        for (Goed g : values()) {
            if (g.id.equals(id)) {
                return g;
            }
        }
        return null;
    }
}
