/*
 * Lists every building type with its base footprint, family, opent value, top level, class letter,
 * icon item id and a ten-entry table of counts indexed by hoeve level 1..10. Rotation-aware sizes,
 * count and level limits, unlock thresholds, display height and translation keys are all derived
 * from these constants. Limits that depend on the hoeve level clamp it to 1..10 first. van maps
 * saved ids back to constants and also accepts two older ids.
 */
package nl.qualero.guhs.feature.erfenis;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum GebouwType {
    /**
     * The arguments are id, width, depth, family, opent, top level, class letter, icon id and then
     * ten counts. AKKER, for example, allows 1 at hoeve level 1 and 6 at level 10.
     */
    HOEVE("hoeve", 11, 11, Familie.KERN, 1, 10, 'S', "minecraft:bell",
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    OPSLAGSCHUUR("opslagschuur", 7, 7, Familie.KERN, 1, 10, 'A', "minecraft:barrel",
            1, 1, 1, 2, 2, 2, 3, 3, 3, 3),
    TIMMERSCHUUR("timmerschuur", 6, 6, Familie.KERN, 3, 10, 'S', "minecraft:crafting_table",
            0, 0, 1, 1, 1, 1, 1, 1, 1, 1),

    KIPPENHOK("kippenhok", 8, 10, Familie.DIEREN, 1, 10, 'A', "minecraft:egg",
            1, 1, 1, 2, 2, 2, 3, 3, 3, 3),
    SCHAAPSKOOI("schaapskooi", 10, 12, Familie.DIEREN, 1, 10, 'A', "minecraft:white_wool",
            1, 1, 1, 2, 2, 2, 2, 3, 3, 3),
    KONIJNENREN("konijnenren", 8, 8, Familie.DIEREN, 3, 10, 'B', "minecraft:rabbit_hide",
            0, 0, 1, 1, 1, 2, 2, 2, 2, 2),
    EENDENVIJVER("eendenvijver", 10, 10, Familie.DIEREN, 3, 10, 'B', "minecraft:lily_pad",
            0, 0, 1, 1, 1, 1, 2, 2, 2, 2),
    KOEIENSTAL("koeienstal", 12, 12, Familie.DIEREN, 3, 10, 'B', "minecraft:milk_bucket",
            0, 0, 1, 1, 1, 2, 2, 2, 2, 2),
    BIJENHOF("bijenhof", 8, 8, Familie.DIEREN, 5, 10, 'C', "minecraft:beehive",
            0, 0, 0, 0, 1, 1, 1, 2, 2, 2),
    MAMMOETWEI("mammoetwei", 16, 16, Familie.DIEREN, 9, 3, 'S', "minecraft:brown_wool",
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1),
    AKKER("akker", 8, 8, Familie.AKKERS, 1, 10, 'A', "minecraft:wheat",
            1, 2, 2, 3, 3, 4, 4, 5, 5, 6),
    BOOMGAARD("boomgaard", 10, 10, Familie.AKKERS, 5, 10, 'C', "minecraft:apple",
            0, 0, 0, 0, 1, 1, 1, 2, 2, 2),
    MOLEN("molen", 7, 7, Familie.VERWERKING, 3, 10, 'B', "minecraft:sugar",
            0, 0, 1, 1, 1, 1, 1, 1, 1, 1),
    BAKKERIJ("bakkerij", 7, 7, Familie.VERWERKING, 3, 10, 'B', "minecraft:bread",
            0, 0, 1, 1, 1, 1, 1, 2, 2, 2),
    WEVERIJ("weverij", 7, 7, Familie.VERWERKING, 3, 10, 'B', "minecraft:loom",
            0, 0, 1, 1, 1, 1, 2, 2, 2, 2),
    KAASMAKERIJ("kaasmakerij", 7, 7, Familie.VERWERKING, 5, 10, 'C', "guhs:kaas_knabbels",
            0, 0, 0, 0, 1, 1, 1, 1, 1, 1),
    KAARSENMAKERIJ("kaarsenmakerij", 6, 6, Familie.VERWERKING, 7, 10, 'S', "minecraft:candle",
            0, 0, 0, 0, 0, 0, 1, 1, 1, 1),

    BOSJE("bosje", 10, 10, Familie.BULK, 1, 10, 'A', "minecraft:oak_log",
            1, 1, 1, 1, 2, 2, 2, 2, 2, 2),
    HOUTZAGERIJ("houtzagerij", 7, 7, Familie.BULK, 1, 10, 'A', "minecraft:oak_planks",
            1, 1, 1, 1, 1, 2, 2, 2, 2, 2),
    GROEVE("groeve", 10, 10, Familie.BULK, 3, 10, 'B', "minecraft:cobblestone",
            0, 0, 1, 1, 1, 2, 2, 2, 2, 2),
    STEENBAKKERIJ("steenbakkerij", 7, 7, Familie.BULK, 3, 10, 'B', "minecraft:bricks",
            0, 0, 1, 1, 1, 1, 2, 2, 2, 2),
    ZANDKUIL("zandkuil", 8, 8, Familie.BULK, 5, 10, 'C', "minecraft:sand",
            0, 0, 0, 0, 1, 1, 1, 2, 2, 2),
    GLASBLAZERIJ("glasblazerij", 7, 7, Familie.BULK, 5, 10, 'C', "minecraft:glass",
            0, 0, 0, 0, 1, 1, 1, 1, 2, 2),
    BOUWBLOKKENWERKPLAATS("bouwblokkenwerkplaats", 9, 9, Familie.BULK, 5, 10, 'C', "guhs:pastelbaksteen_roze",
            0, 0, 0, 0, 1, 1, 1, 1, 1, 2),

    GUHHUTJE("guhhutje", 5, 5, Familie.DORP, 1, 10, 'A', "minecraft:red_bed",
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10),
    MARKTPLEIN("marktplein", 9, 9, Familie.DORP, 1, 10, 'S', "minecraft:minecart",
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    SPEELTUIN("speeltuin", 8, 8, Familie.DORP, 3, 10, 'B', "minecraft:slime_ball",
            0, 0, 1, 1, 1, 1, 1, 1, 1, 1),
    GUHPENSION("guhpension", 8, 8, Familie.DORP, 3, 10, 'B', "minecraft:pink_bed",
            0, 0, 1, 1, 1, 1, 1, 1, 1, 1),
    DETECTIVEBUREAU("detectivebureau", 6, 6, Familie.DORP, 3, 10, 'S', "minecraft:spyglass",
            0, 0, 1, 1, 1, 1, 1, 1, 1, 1),
    DORPSCAFE("dorpscafe", 8, 8, Familie.DORP, 5, 10, 'S', "minecraft:cake",
            0, 0, 0, 0, 1, 1, 1, 1, 1, 1),
    MUZIEKTENT("muziektent", 9, 9, Familie.DORP, 5, 10, 'S', "minecraft:note_block",
            0, 0, 0, 0, 1, 1, 1, 1, 1, 1),
    LOKET("loket", 5, 5, Familie.KOPPELING, 6, 10, 'S', "minecraft:chest",
            0, 0, 0, 0, 0, 1, 1, 1, 1, 1),
    VADSMAST("vadsmast", 4, 4, Familie.KOPPELING, 7, 10, 'S', "minecraft:lightning_rod",
            0, 0, 0, 0, 0, 0, 1, 1, 1, 1);

    /**
     * The count tables and clamp both stop at 10.
     */
    public static final int MAX_HOEVE = 10;

    public enum Familie {
        KERN, DIEREN, AKKERS, VERWERKING, BULK, DORP, KOPPELING;

        /**
         * Builds the key from the lower-cased enum name, for example "erfenis.familie.dieren".
         */
        public String naamKey() {
            return "erfenis.familie." + name().toLowerCase(Locale.ROOT);
        }
    }

    public final String id;
    public final int breedte;
    public final int diepte;
    public final int maat;
    public final Familie familie;
    public final int opent;
    private final int top;
    public final char klasse;
    private final String icoonId;
    private final int[] aantal;

    GebouwType(String id, int breedte, int diepte, Familie familie, int opent, int top,
            char klasse, String icoonId, int... aantal) {
        this.id = id;
        this.breedte = breedte;
        this.diepte = diepte;
        // maat is the longer side, so KIPPENHOK at 8 by 10 gives 10.
        this.maat = Math.max(breedte, diepte);
        this.familie = familie;
        this.opent = opent;
        this.top = top;
        this.klasse = klasse;
        this.icoonId = icoonId;
        // The varargs array is stored as given, and maxAantal reads only its first ten slots.
        this.aantal = aantal;
    }

    /**
     * Rotations 0 and 2 keep breedte along x, while 1 and 3 swap it with diepte; d mirrors this.
     */
    public int b(int rot) {
        return (rot & 1) == 0 ? breedte : diepte;
    }

    public int d(int rot) {
        return (rot & 1) == 0 ? diepte : breedte;
    }

    public int topLevel() {
        return top;
    }

    /**
     * Clamping maps hoeve 0 to the first entry and 15 to the tenth, so the index stays in range.
     */
    public int maxAantal(int hoeve) {
        return aantal[clamp(hoeve) - 1];
    }

    /**
     * HOEVE always reaches its top. MAMMOETWEI gives 0 below hoeve 9, 2 at 9 and 3 from 10. Every
     * other type gets min(top, hoeve), so AKKER at hoeve 4 gives 4.
     */
    public int maxLevel(int hoeve) {
        if (this == HOEVE) {
            return top;
        }
        if (this == MAMMOETWEI) {
            return hoeve >= 10 ? 3 : hoeve >= 9 ? 2 : 0;
        }
        return Math.min(top, clamp(hoeve));
    }

    /**
     * A level of zero or less gives 0. Otherwise HOEVE gives 10 per level (level 3 gives 30) and
     * every other type 2 per level.
     */
    public int knus(int level) {
        if (level <= 0) {
            return 0;
        }
        return this == HOEVE ? 10 * level : 2 * level;
    }

    /**
     * Returns the first hoeve level whose count exceeds heeft, which is where one more is allowed.
     * OPSLAGSCHUUR with heeft 1 gives 4, and -1 means the table never allows more.
     */
    public int ontgrendeltAantal(int heeft) {
        for (int h = 1; h <= 10; h++) {
            if (aantal[h - 1] > heeft) {
                return h;
            }
        }
        return -1;
    }

    /**
     * Scans hoeve levels upward until maxLevel reaches level. MAMMOETWEI gives 10 for level 3 and
     * -1 for level 4, because its top is 3.
     */
    public int ontgrendeltLevel(int level) {
        for (int h = 1; h <= 10; h++) {
            if (maxLevel(h) >= level) {
                return h;
            }
        }
        return -1;
    }

    /**
     * Level 0 gives height 1. Otherwise the family picks a base, HOEVE and VADSMAST override it,
     * and integer level/2 is added. HOEVE at level 5 gives 7+2=9, and EENDENVIJVER at level 3
     * gives 3+1=4.
     */
    public int hoogte(int level) {
        if (level <= 0) {
            return 1;
        }
        int basis = switch (familie) {
            case DIEREN -> this == EENDENVIJVER ? 3 : 4;
            case AKKERS -> 2;
            default -> 5;
        };
        if (this == HOEVE) {
            basis = 7;
        } else if (this == VADSMAST) {
            basis = 8;
        }
        return basis + level / 2;
    }

    /**
     * True only when Productie.recepten lists at least one recipe for this type.
     */
    public boolean maakt() {
        return !Productie.recepten(this).isEmpty();
    }

    public int oppervlak() {
        return breedte * diepte;
    }

    /**
     * Falls back to paper when the id does not parse or is not in the item registry.
     */
    public ItemStack icoon() {
        Item i = Goed.item(icoonId);
        return new ItemStack(i == null ? Items.PAPER : i);
    }

    public String naamKey() {
        return "erfenis.gebouw." + id;
    }

    public String uitlegKey() {
        return "erfenis.gebouw." + id + ".uitleg";
    }

    /**
     * The constants are searched first, so a current id always wins over the aliases below.
     */
    @Nullable
    public static GebouwType van(String id) {
        for (GebouwType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        // older save ids
        return switch (id) {
            case "stadhuis" -> HOEVE;
            case "schuurtje" -> OPSLAGSCHUUR;
            default -> null;
        };
    }

    /**
     * Keeps a hoeve level within 1..10 for table lookups.
     */
    private static int clamp(int hoeve) {
        return Math.max(1, Math.min(10, hoeve));
    }
}
