/*
 * Defines the fixed table of cooking and smithing recipes, keeps it in ALLE in registration order,
 * and turns any recipe into the item stack it produces. Static fields and static blocks run in
 * text order, so ALLE, VERHAAL, WAREN and POST exist and POST and WAREN are filled before the big
 * block registers the built-in recipes through reg. Code outside the class can add more recipes
 * through verhaalRecept, which also stores the item supplier those recipes need. Each recipe names
 * its output as "soort:doel": toon switches on the soort and resolves the doel against the maps
 * here or item maps in other classes. Ingredient.past gives the per-ingredient stack test.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8LevenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.Z9Sier;
import nl.qualero.guhs.registry.ModItems;

/**
 * Not instantiable, and all state lives in static maps. Touching any member runs class
 * initialisation, so the whole built-in recipe table exists before any lookup.
 */
public final class Recepten {

    /**
     * One ingredient of a recipe: a stack named by any one of the option ids may fill it, and
     * aantal is how many are needed. past checks only the kind of stack, never its count; eenheden
     * sums aantal over a recipe.
     */
    public record Ingredient(List<String> opties, int aantal) {
        /**
         * The returned predicate reads the option list at test time and holds no state of its own,
         * so one instance can be reused for many stacks.
         */
        public Predicate<ItemStack> past() {
            return s -> {
                Materialen.Materiaal m = Materialen.van(s);
                // A stack that Materialen recognises is decided by its material id alone, and the
                // kern checks below are never reached for it. For example, a stack whose id is
                // "pluisijzer" passes only if "pluisijzer" is among the options.
                if (m != null) return opties.contains(m.id());
                // Only stacks without a Materiaal get here. Each option is tried as a kern name in
                // Materialen.KERN, which is how "zwamkern" in meester_ring_t1 matches the item
                // made by kern_zwam, or as the literal "kernsplinter" that the kern recipes
                // consume.
                for (String o : opties) {
                    if (Materialen.KERN.containsKey(o) && s.is(Materialen.KERN.get(o).get())) return true;
                    if (o.equals("kernsplinter") && s.is(Materialen.KERNSPLINTER.get())) return true;
                }
                // No option matched. This includes an ingredient built with an empty option list,
                // which then accepts nothing.
                return false;
            };
        }
    }

    public record Recept(String id, Ambacht ambacht, int level, int tier,
                         List<Ingredient> in, String uit, int aantal) {
        // uit has the form "soort:doel"
        public String soort() { return uit.substring(0, uit.indexOf(':')); }
        /**
         * soort and doel both split at the first colon only, so "slijp:0" gives soort "slijp" and
         * doel "0". Any later colons stay inside doel. Without any colon, soort throws because
         * indexOf returns -1, while doel returns the whole string, so every uit needs one.
         */
        public String doel() { return uit.substring(uit.indexOf(':') + 1); }
        /**
         * The key is the fixed prefix plus the recipe id, for example
         * "vadsrijk.ambacht.recept.feestmaal".
         */
        public String naamKey() { return "vadsrijk.ambacht.recept." + id; }
        /**
         * Sums the counts of all ingredients, for example feestmaal gives 2+2+2+1 = 7. A slijp
         * recipe always reports 3, whatever its ingredients: 3 for slijp_geslepen with none (sum
         * 0) and 3 for slijp_stralend (sum 1).
         */
        public int eenheden() {
            int n = 0; for (Ingredient i : in) n += i.aantal();
            return soort().equals("slijp") ? 3 : n;
        }
        /**
         * True for exactly the three kinds that toon resolves through Maatwerk.ITEM.
         */
        public boolean kiest() {
            return soort().equals("gear") || soort().equals("sieraad") || soort().equals("meester");
        }
        /**
         * The meester test comes first because kiest is also true for meester. As a result,
         * meester gives 3, gear and sieraad give 2, and every other kind gives 0.
         */
        public int keuzes() { return soort().equals("meester") ? 3 : kiest() ? 2 : 0; }
    }

    /**
     * Keyed by recipe id. Because it is a LinkedHashMap, van(Ambacht) returns recipes in
     * registration order. Putting an id that is already present replaces its recipe but keeps the
     * old position.
     */
    public static final Map<String, Recept> ALLE = new LinkedHashMap<>();
    private Recepten() {}

    /**
     * Shared option lists for fish and honey ingredients. The digit in a name matches the tier of
     * every recipe that uses it; for example, VIS4 appears only in tier 4 recipes and HONING7 only
     * in tier 7 ones. VIS1_HONING is VIS1 plus klaverhoning and serves only klodderpudding.
     */
    static final List<String> VIS1 = List.of("kloddervisje", "maanbaarsje", "plonsguppie");
    static final List<String> VIS1_HONING = List.of("kloddervisje", "maanbaarsje", "plonsguppie", "klaverhoning");
    static final List<String> VIS2 = List.of("spiegelforel", "sterrenzalm", "sneeuwsnoek");
    static final List<String> VIS3 = List.of("wortelpaling", "lantaarnvis", "honingkarper");
    static final List<String> HONING = List.of("bloesemhoning", "schemerhoning", "wortelhoning");
    static final List<String> VIS4 = List.of("koraalbaars", "maanrog", "regenboogmakreel");
    static final List<String> VIS5 = List.of("wolkenvis", "sterrenspiering", "donderforel");
    static final List<String> HONING4 = List.of("lampionhoning", "duinhoning");
    static final List<String> HONING5 = List.of("wolkenhoning", "hemelhoning");
    static final List<String> VIS6 = List.of("oasekarper", "sterrenschubvis", "zandaal");
    static final List<String> VIS7 = List.of("koperbaars", "gloeipaling", "stoommeerval");
    static final List<String> HONING7 = List.of("dakhoning", "molenhoning");

    /**
     * The four jewellery targets. They are the doel values of the sieraad and meester recipes in
     * each of the seven smithing tiers.
     */
    public static final List<String> SIERADEN = List.of("ring", "ketting", "oorbel", "armband");
    /**
     * Indexed by tier. MEESTER_LEVEL[t] equals the level of the four meester recipes and the kern
     * recipe of tier t, so MEESTER_LEVEL[3] = 28 matches meester_ring_t3 and kern_wortel. Index 0
     * belongs to no tier.
     */
    public static final int[] MEESTER_LEVEL = {0, 8, 18, 28, 37, 46, 54, 64};

    /**
     * Count comes first and the options follow. The varargs form builds a new immutable list,
     * while the List form reuses a shared constant such as VIS1 as it is.
     */
    private static Ingredient i(int n, String... opties) { return new Ingredient(List.of(opties), n); }
    private static Ingredient i(int n, List<String> opties) { return new Ingredient(opties, n); }

    /**
     * List.of keeps the ingredients in argument order and makes the list immutable. A recipe given
     * no ingredients, like slijp_geslepen, gets an empty list. A second reg with the same id
     * replaces the first.
     */
    private static void reg(String id, Ambacht a, int level, int tier, String uit, int aantal,
                            Ingredient... in) {
        ALLE.put(id, new Recept(id, a, level, tier, List.of(in), uit, aantal));
    }

    /**
     * Public route to the private i helper, so callers outside the class can build ingredients,
     * for example to pass to verhaalRecept.
     */
    public static Ingredient ingredient(int n, String... opties) { return i(n, opties); }

    /**
     * Stores the supplier under the id first, then registers a recipe whose doel is that same id,
     * so toon's verhaal case finds the supplier. The recipe count is fixed at 1, but toon returns
     * the supplier's stack unchanged, so the stack size comes from the supplier. Reusing an
     * existing id replaces both the supplier and the recipe in ALLE.
     */
    public static Recept verhaalRecept(String id, Ambacht a, int level, int tier,
                                       Supplier<ItemStack> item,
                                       Ingredient... in) {
        VERHAAL.put(id, item);
        Recept r = new Recept(id, a, level, tier, List.of(in), "verhaal:" + id, 1);
        ALLE.put(id, r);
        return r;
    }

    /**
     * Filled only by verhaalRecept, never during class initialisation. Recipes of kind "verhaal"
     * therefore show as empty until it has run for their id.
     */
    public static final Map<String, Supplier<ItemStack>> VERHAAL =
            new LinkedHashMap<>();
    /**
     * Suppliers for the "item" kind, keyed by doel. toon copies each result to the recipe's count.
     */
    public static final Map<String, Supplier<ItemStack>> WAREN =
            new LinkedHashMap<>();

    /**
     * Suppliers for the "post" kind, keyed by the doel of each post recipe. The entries written
     * out here build a new ItemStack on every call, so no caller shares a stack with another.
     */
    public static final Map<String, Supplier<ItemStack>> POST =
            new LinkedHashMap<>();
    static {
        POST.put("kokschort", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.GRILL_SCHORT)));
        POST.put("vissershoedje", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.VISSERSHOEDJE)));
        POST.put("tuinhoedje", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.TUINHOEDJE)));
        POST.put("imkershoed", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.STRAW_HAT)));
        POST.put("mijnhelm", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.KAASMIJN_HELM)));
        POST.put("vaandel", () -> new ItemStack(EcoSpul.VADSRIJK_VAANDEL.get()));
        POST.put("klodderknuffel", () -> new ItemStack(EcoSpul.KLODDERREUS_KNUFFEL.get()));
        POST.put("opperzwambeeld", () -> new ItemStack(EcoSpul.OPPERZWAM_BEELD.get()));
        POST.put("mini_koning", () -> new ItemStack(EcoSpul.MINI_KONING_KLODDER.get()));
        POST.put("vlieger", () -> new ItemStack(Materialen.VLIEGER.get()));
        POST.put("plukmandje", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.PLUKMANDJE)));
        POST.put("visvest", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.VISVEST)));
        POST.put("mijnoverall", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.KAASMIJN_OVERALL)));
        POST.put("mijnzakdoek", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.KAASMIJN_ZAKDOEK)));
        POST.put("koksmuts", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.GRILL_KOKSMUTS)));
        POST.put("racebril", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.RACEBRIL)));
        POST.put("ballonbril", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.BALLONBRIL)));
        POST.put("ballonpet", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.BALLONPET)));
        POST.put("duikbril", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.DUIKBRIL)));
        POST.put("oorstrikje", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.OORSTRIKJE_ROZE)));
        POST.put("sterrencape", () -> new ItemStack(
                ModItems.clothingItem(GuhClothes.STERRENCAPE)));
        // Each name d from Z8LevenRegistry.SIER becomes the key "z8_" + d. That is the form the
        // post:z8_... recipes below use as doel. The lambda captures d, which the enhanced for
        // loop makes effectively final for each pass.
        for (String d : Z8LevenRegistry.SIER) {
            POST.put("z8_" + d, () -> Z8LevenRegistry.sier(d));
        }
        // Same prefix scheme with "z9_", asking Z9Sier for a stack of one of the named piece.
        for (String d : Z9Sier.RECEPTEN) {
            POST.put("z9_" + d, () -> Z9Sier.stapel(d, 1));
        }
    }
    static {
        // These two keys are the doel values of the item: recipes snelpootjesdrankje and
        // vahoegdrankje.
        WAREN.put("snelpootjesdrankje", () -> new ItemStack(EcoSpul.SNELPOOTJESDRANKJE.get()));
        WAREN.put("vahoegdrankje", () -> new ItemStack(EcoSpul.VAHOEGDRANKJE.get()));
    }

    public static final List<String> GESCHRAPT = List.of(
            "zwaard", "boog", "staf", "helm", "borstplaat", "broek", "schoentjes");
    static {

        // Argument order for reg is id, craft, required level, tier, output "soort:doel", output
        // count, then the ingredients. This group is tier 1 cooking at levels 1 to 6, and most of
        // it yields 2 per craft.
        reg("klodderpudding",  Ambacht.KOKEN, 1, 1, "eten:klodderpudding", 2, i(2, "klodderklaver"), i(1, VIS1_HONING));
        reg("vadsdrankje",     Ambacht.KOKEN, 1, 1, "drank:vadsdrankje", 2, i(2, "klodderklaver"));
        reg("visstoofje",      Ambacht.KOKEN, 3,  1, "eten:visstoofje", 2, i(2, VIS1), i(1, "zwamsteel"));
        reg("energiedrankje",  Ambacht.KOKEN, 3,  1, "drank:energiedrankje", 2, i(1, "klodderklaver"), i(1, "zwamsteel", "klaverhoning"));
        reg("snelpootjesdrankje", Ambacht.KOKEN, 4, 1, "item:snelpootjesdrankje", 2, i(2, "klodderklaver"), i(1, VIS1));
        reg("vahoegdrankje",   Ambacht.KOKEN, 5,  1, "item:vahoegdrankje", 2, i(1, "klodderklaver"), i(1, "pluiskatoen"), i(1, "zwamsteel"));
        reg("verzamelaarshapje", Ambacht.KOKEN, 6, 1, "eten:verzamelaarshapje", 2, i(2, "klodderklaver"), i(1, "pluiskatoen"), i(1, VIS1));

        // The only recipe with no ingredients. toon turns doel "0" into
        // Kristallen.stack("rozekwarts", 0 + 1, 1), and eenheden reports 3 for it.
        reg("slijp_geslepen",  Ambacht.KOKEN, 9,  2, "slijp:0", 1);
        reg("kandijsoep",      Ambacht.KOKEN, 12, 2, "eten:kandijsoep", 2, i(2, "ijsbloem"), i(1, VIS2), i(1, "kristalden"));
        reg("grote_vadsdrank", Ambacht.KOKEN, 12, 2, "drank:grote_vadsdrank", 2, i(2, "ijsbloem"), i(1, "klodderklaver"));
        reg("grote_energiedrank", Ambacht.KOKEN, 13, 2, "drank:grote_energiedrank", 2, i(1, "ijsbloem"), i(1, VIS2));
        reg("forelbroodje",    Ambacht.KOKEN, 15, 2, "eten:forelbroodje", 2, i(2, "spiegelforel"), i(1, "ijsbloem"));
        reg("ridderontbijt",   Ambacht.KOKEN, 19, 2, "eten:ridderontbijt", 2, i(2, VIS2), i(1, "ijsbloem"), i(2, "klodderklaver"));

        // Tier 3 cooking. feestmaal yields 1 rather than 2, like the other feestmaal recipes in
        // later tiers.
        reg("honingpannenkoek", Ambacht.KOKEN, 22, 3, "eten:honingpannenkoek", 2, i(1, HONING), i(2, "lichtkeverkruid"));
        reg("reuzen_vadsdrank", Ambacht.KOKEN, 22, 3, "drank:reuzen_vadsdrank", 2, i(2, "lichtkeverkruid"), i(1, HONING));
        reg("reuzen_energiedrank", Ambacht.KOKEN, 23, 3, "drank:reuzen_energiedrank", 2, i(1, "lichtkeverkruid"), i(1, "roze_hars"));
        reg("wortelstamppot",  Ambacht.KOKEN, 24, 3, "eten:wortelstamppot", 2, i(2, "wortelpaling"), i(1, "lichtkeverkruid"), i(1, "schemerhout"));
        // Doel "1" makes toon call Kristallen.stack with second argument 2.
        reg("slijp_stralend",  Ambacht.KOKEN, 25, 3, "slijp:1", 1, i(1, "glinstergruis"));
        reg("feestmaal",       Ambacht.KOKEN, 27, 3, "eten:feestmaal", 1, i(2, VIS3), i(2, HONING), i(2, "lichtkeverkruid"), i(1, "schemerhout"));
        reg("honingelixer",    Ambacht.KOKEN, 27, 3, "drank:honingelixer", 2, i(1, "koninginnengelei"), i(2, HONING));

        // Every smithing tier repeats one jewellery pattern, with levels rising by one across the
        // four: ring takes 5 of the tier metal plus 1 other, ketting 4 plus 2, oorbel 4 plus 1,
        // and armband 3 plus 2 plus 1. The four meester recipes share one level, MEESTER_LEVEL of
        // the tier, and share identical ingredients.
        reg("ring_t1",     Ambacht.SMEDEN, 1, 1, "sieraad:ring", 1, i(5, "pluisijzer"), i(1, "zwamsteel"));
        reg("ketting_t1",  Ambacht.SMEDEN, 2, 1, "sieraad:ketting", 1, i(4, "pluisijzer"), i(2, "pluiskatoen"));
        reg("oorbel_t1",   Ambacht.SMEDEN, 3, 1, "sieraad:oorbel", 1, i(4, "pluisijzer"), i(1, "klodderklaver"));
        reg("armband_t1",  Ambacht.SMEDEN, 4, 1, "sieraad:armband", 1, i(3, "pluisijzer"), i(2, "zwamsteel"), i(1, "pluiskatoen"));
        // The kern option "zwamkern" is matched through Materialen.KERN in past, unless Materialen
        // recognises the stack as a Materiaal first.
        reg("meester_ring_t1",    Ambacht.SMEDEN, 8, 1, "meester:ring", 1, i(4, "pluisijzer"), i(1, "glinstergruis"), i(1, "zwamkern"));
        reg("meester_ketting_t1", Ambacht.SMEDEN, 8, 1, "meester:ketting", 1, i(4, "pluisijzer"), i(1, "glinstergruis"), i(1, "zwamkern"));
        reg("meester_oorbel_t1",  Ambacht.SMEDEN, 8, 1, "meester:oorbel", 1, i(4, "pluisijzer"), i(1, "glinstergruis"), i(1, "zwamkern"));
        reg("meester_armband_t1", Ambacht.SMEDEN, 8, 1, "meester:armband", 1, i(4, "pluisijzer"), i(1, "glinstergruis"), i(1, "zwamkern"));

        // The glinstergruis count in meester recipes rises with tier: 1 in tier 1, 2 in tier 2, 3
        // in tiers 3 and 4, and 4 in tiers 5 to 7.
        reg("ring_t2",     Ambacht.SMEDEN, 12, 2, "sieraad:ring", 1, i(5, "kandijzilver"), i(1, "kristalden"));
        reg("ketting_t2",  Ambacht.SMEDEN, 13, 2, "sieraad:ketting", 1, i(4, "kandijzilver"), i(2, "kristalvlas"));
        reg("oorbel_t2",   Ambacht.SMEDEN, 14, 2, "sieraad:oorbel", 1, i(4, "kandijzilver"), i(1, "ijsbloem"));
        reg("armband_t2",  Ambacht.SMEDEN, 15, 2, "sieraad:armband", 1, i(3, "kandijzilver"), i(2, "kristalden"), i(1, "kristalvlas"));
        reg("meester_ring_t2",    Ambacht.SMEDEN, 18, 2, "meester:ring", 1, i(4, "kandijzilver"), i(2, "glinstergruis"), i(1, "splinterkern"));
        reg("meester_ketting_t2", Ambacht.SMEDEN, 18, 2, "meester:ketting", 1, i(4, "kandijzilver"), i(2, "glinstergruis"), i(1, "splinterkern"));
        reg("meester_oorbel_t2",  Ambacht.SMEDEN, 18, 2, "meester:oorbel", 1, i(4, "kandijzilver"), i(2, "glinstergruis"), i(1, "splinterkern"));
        reg("meester_armband_t2", Ambacht.SMEDEN, 18, 2, "meester:armband", 1, i(4, "kandijzilver"), i(2, "glinstergruis"), i(1, "splinterkern"));

        reg("ring_t3",     Ambacht.SMEDEN, 22, 3, "sieraad:ring", 1, i(5, "amberkoper"), i(1, "schemerhout"));
        reg("ketting_t3",  Ambacht.SMEDEN, 23, 3, "sieraad:ketting", 1, i(4, "amberkoper"), i(2, "schemerzijde"));
        reg("oorbel_t3",   Ambacht.SMEDEN, 24, 3, "sieraad:oorbel", 1, i(4, "amberkoper"), i(1, "lichtkeverkruid"));
        reg("armband_t3",  Ambacht.SMEDEN, 25, 3, "sieraad:armband", 1, i(3, "amberkoper"), i(2, "schemerhout"), i(1, "schemerzijde"));
        reg("meester_ring_t3",    Ambacht.SMEDEN, 28, 3, "meester:ring", 1, i(4, "amberkoper"), i(3, "glinstergruis"), i(1, "wortelkern"));
        reg("meester_ketting_t3", Ambacht.SMEDEN, 28, 3, "meester:ketting", 1, i(4, "amberkoper"), i(3, "glinstergruis"), i(1, "wortelkern"));
        reg("meester_oorbel_t3",  Ambacht.SMEDEN, 28, 3, "meester:oorbel", 1, i(4, "amberkoper"), i(3, "glinstergruis"), i(1, "wortelkern"));
        reg("meester_armband_t3", Ambacht.SMEDEN, 28, 3, "meester:armband", 1, i(4, "amberkoper"), i(3, "glinstergruis"), i(1, "wortelkern"));

        reg("ring_t4",     Ambacht.SMEDEN, 32, 4, "sieraad:ring", 1, i(5, "lampionbrons"), i(1, "drijfhout"));
        reg("ketting_t4",  Ambacht.SMEDEN, 33, 4, "sieraad:ketting", 1, i(4, "lampionbrons"), i(2, "zeegaren"));
        reg("oorbel_t4",   Ambacht.SMEDEN, 34, 4, "sieraad:oorbel", 1, i(4, "lampionbrons"), i(1, "zeekraal"));
        reg("armband_t4",  Ambacht.SMEDEN, 35, 4, "sieraad:armband", 1, i(3, "lampionbrons"), i(2, "drijfhout"), i(1, "zeegaren"));
        // From tier 4 on, meester recipes may carry a fourth ingredient: roze_koraal here,
        // wierookhars in tier 6 and smeerhars in tier 7. Tier 5 has none.
        reg("meester_ring_t4",    Ambacht.SMEDEN, 37, 4, "meester:ring", 1, i(4, "lampionbrons"), i(3, "glinstergruis"), i(2, "roze_koraal"), i(1, "lampionkern"));
        reg("meester_ketting_t4", Ambacht.SMEDEN, 37, 4, "meester:ketting", 1, i(4, "lampionbrons"), i(3, "glinstergruis"), i(2, "roze_koraal"), i(1, "lampionkern"));
        reg("meester_oorbel_t4",  Ambacht.SMEDEN, 37, 4, "meester:oorbel", 1, i(4, "lampionbrons"), i(3, "glinstergruis"), i(2, "roze_koraal"), i(1, "lampionkern"));
        reg("meester_armband_t4", Ambacht.SMEDEN, 37, 4, "meester:armband", 1, i(4, "lampionbrons"), i(3, "glinstergruis"), i(2, "roze_koraal"), i(1, "lampionkern"));

        reg("ring_t5",     Ambacht.SMEDEN, 40, 5, "sieraad:ring", 1, i(5, "hemelzilver"), i(1, "wolkenhout"));
        reg("ketting_t5",  Ambacht.SMEDEN, 41, 5, "sieraad:ketting", 1, i(4, "hemelzilver"), i(2, "wolkenwol"));
        reg("oorbel_t5",   Ambacht.SMEDEN, 42, 5, "sieraad:oorbel", 1, i(4, "hemelzilver"), i(1, "wolkbes"));
        reg("armband_t5",  Ambacht.SMEDEN, 43, 5, "sieraad:armband", 1, i(3, "hemelzilver"), i(2, "wolkenhout"), i(1, "wolkenwol"));
        reg("meester_ring_t5",    Ambacht.SMEDEN, 46, 5, "meester:ring", 1, i(4, "hemelzilver"), i(4, "glinstergruis"), i(1, "wolkkern"));
        reg("meester_ketting_t5", Ambacht.SMEDEN, 46, 5, "meester:ketting", 1, i(4, "hemelzilver"), i(4, "glinstergruis"), i(1, "wolkkern"));
        reg("meester_oorbel_t5",  Ambacht.SMEDEN, 46, 5, "meester:oorbel", 1, i(4, "hemelzilver"), i(4, "glinstergruis"), i(1, "wolkkern"));
        reg("meester_armband_t5", Ambacht.SMEDEN, 46, 5, "meester:armband", 1, i(4, "hemelzilver"), i(4, "glinstergruis"), i(1, "wolkkern"));

        // Each kern recipe turns 5 kernsplinter into one named kern at the level of the meester
        // recipes that consume that kern. For example, kern_zwam is at level 8 and yields the
        // zwamkern that the meester_*_t1 recipes need.
        reg("kern_zwam",   Ambacht.SMEDEN, 8,  1, "kern:zwamkern", 1, i(5, "kernsplinter"));
        reg("kern_splinter", Ambacht.SMEDEN, 18, 2, "kern:splinterkern", 1, i(5, "kernsplinter"));
        reg("kern_wortel", Ambacht.SMEDEN, 28, 3, "kern:wortelkern", 1, i(5, "kernsplinter"));
        reg("kern_lampion", Ambacht.SMEDEN, 37, 4, "kern:lampionkern", 1, i(5, "kernsplinter"));
        reg("kern_wolk",   Ambacht.SMEDEN, 46, 5, "kern:wolkkern", 1, i(5, "kernsplinter"));

        // From tier 6 on, the kern recipe is registered right after its own meester recipes. The
        // tier 1 to 5 kern recipes all follow tier 5, so list order here does not follow tier.
        reg("ring_t6",     Ambacht.SMEDEN, 48, 6, "sieraad:ring", 1, i(5, "sterrengoud"), i(1, "dadelpalmhout"));
        reg("ketting_t6",  Ambacht.SMEDEN, 49, 6, "sieraad:ketting", 1, i(4, "sterrengoud"), i(2, "zijdedraad"));
        reg("oorbel_t6",   Ambacht.SMEDEN, 50, 6, "sieraad:oorbel", 1, i(4, "sterrengoud"), i(1, "saffraan"));
        reg("armband_t6",  Ambacht.SMEDEN, 51, 6, "sieraad:armband", 1, i(3, "sterrengoud"), i(2, "dadelpalmhout"), i(1, "zijdedraad"));
        reg("meester_ring_t6",    Ambacht.SMEDEN, 54, 6, "meester:ring", 1, i(4, "sterrengoud"), i(4, "glinstergruis"), i(2, "wierookhars"), i(1, "sterrenkern"));
        reg("meester_ketting_t6", Ambacht.SMEDEN, 54, 6, "meester:ketting", 1, i(4, "sterrengoud"), i(4, "glinstergruis"), i(2, "wierookhars"), i(1, "sterrenkern"));
        reg("meester_oorbel_t6",  Ambacht.SMEDEN, 54, 6, "meester:oorbel", 1, i(4, "sterrengoud"), i(4, "glinstergruis"), i(2, "wierookhars"), i(1, "sterrenkern"));
        reg("meester_armband_t6", Ambacht.SMEDEN, 54, 6, "meester:armband", 1, i(4, "sterrengoud"), i(4, "glinstergruis"), i(2, "wierookhars"), i(1, "sterrenkern"));
        reg("kern_sterren", Ambacht.SMEDEN, 54, 6, "kern:sterrenkern", 1, i(5, "kernsplinter"));

        reg("ring_t7",     Ambacht.SMEDEN, 56, 7, "sieraad:ring", 1, i(5, "vadskoper"), i(1, "stoomeikhout"));
        reg("ketting_t7",  Ambacht.SMEDEN, 57, 7, "sieraad:ketting", 1, i(4, "vadskoper"), i(2, "poetskatoen"));
        reg("oorbel_t7",   Ambacht.SMEDEN, 58, 7, "sieraad:oorbel", 1, i(4, "vadskoper"), i(1, "dakmunt"));
        reg("armband_t7",  Ambacht.SMEDEN, 59, 7, "sieraad:armband", 1, i(3, "vadskoper"), i(2, "stoomeikhout"), i(1, "poetskatoen"));
        reg("meester_ring_t7",    Ambacht.SMEDEN, 64, 7, "meester:ring", 1, i(4, "vadskoper"), i(4, "glinstergruis"), i(2, "smeerhars"), i(1, "raderkern"));
        reg("meester_ketting_t7", Ambacht.SMEDEN, 64, 7, "meester:ketting", 1, i(4, "vadskoper"), i(4, "glinstergruis"), i(2, "smeerhars"), i(1, "raderkern"));
        reg("meester_oorbel_t7",  Ambacht.SMEDEN, 64, 7, "meester:oorbel", 1, i(4, "vadskoper"), i(4, "glinstergruis"), i(2, "smeerhars"), i(1, "raderkern"));
        reg("meester_armband_t7", Ambacht.SMEDEN, 64, 7, "meester:armband", 1, i(4, "vadskoper"), i(4, "glinstergruis"), i(2, "smeerhars"), i(1, "raderkern"));
        reg("kern_rader",  Ambacht.SMEDEN, 64, 7, "kern:raderkern", 1, i(5, "kernsplinter"));

        // Each post recipe yields POST.get(doel). toon has no fallback for this kind, so every
        // doel here needs a matching POST key. Levels within this block are not sorted, and the z8
        // entries at level 60 come after level 78.
        reg("post_kokschort", Ambacht.SMEDEN, 3, 1, "post:kokschort", 1, i(5, "pluiskatoen"));
        reg("post_mijnhelm", Ambacht.SMEDEN, 7, 1, "post:mijnhelm", 1, i(4, "pluisijzer"), i(1, "glinstergruis"));
        reg("post_vaandel", Ambacht.SMEDEN, 7, 1, "post:vaandel", 1, i(4, "pluiskatoen"), i(2, "zwamsteel"));
        reg("post_vissershoedje", Ambacht.SMEDEN, 11, 1, "post:vissershoedje", 1, i(4, "pluiskatoen"), i(1, VIS1));
        reg("post_tuinhoedje", Ambacht.SMEDEN, 15, 2, "post:tuinhoedje", 1, i(4, "kristalvlas"), i(1, "ijsbloem"));
        reg("post_opperzwambeeld", Ambacht.SMEDEN, 20, 2, "post:opperzwambeeld", 1, i(6, "kandijzilver"), i(1, "oerbast"));
        reg("post_imkershoed", Ambacht.SMEDEN, 23, 3, "post:imkershoed", 1, i(4, "schemerzijde"), i(2, "bijenwas"));
        reg("post_mini_koning", Ambacht.SMEDEN, 27, 3, "post:mini_koning", 1, i(6, "amberkoper"), i(2, "glinstergruis"));
        reg("post_klodderknuffel", Ambacht.SMEDEN, 27, 3, "post:klodderknuffel", 1,
                i(6, "schemerzijde"), i(4, "pluiskatoen"), i(1, "gouden_klaver"));
        reg("post_vlieger", Ambacht.SMEDEN, 35, 4, "post:vlieger", 1, i(3, "zeegaren"), i(2, "vliegerbamboe"));
        reg("post_plukmandje", Ambacht.SMEDEN, 61, 7, "post:plukmandje", 1, i(4, "poetskatoen"), i(2, "stoomeikhout"));
        reg("post_visvest", Ambacht.SMEDEN, 63, 7, "post:visvest", 1, i(5, "poetskatoen"), i(1, VIS7));
        reg("post_mijnoverall", Ambacht.SMEDEN, 66, 7, "post:mijnoverall", 1, i(5, "poetskatoen"), i(2, "vadskoper"));
        reg("post_mijnzakdoek", Ambacht.SMEDEN, 68, 7, "post:mijnzakdoek", 1, i(4, "poetskatoen"), i(2, "dakmunt"));
        reg("post_koksmuts", Ambacht.SMEDEN, 70, 7, "post:koksmuts", 1, i(6, "poetskatoen"), i(1, "dakmunt"));
        reg("post_racebril", Ambacht.SMEDEN, 72, 7, "post:racebril", 1,
                i(2, "gloeibrons"), i(4, "vadskoper"), i(1, "smeerhars"));
        reg("post_ballonbril", Ambacht.SMEDEN, 74, 7, "post:ballonbril", 1,
                i(2, "gloeibrons"), i(2, "ketelhout"), i(2, "smeerhars"));
        reg("post_ballonpet", Ambacht.SMEDEN, 76, 7, "post:ballonpet", 1,
                i(2, "gloeibrons"), i(4, "poetskatoen"), i(1, "ketelhout"));
        reg("post_duikbril", Ambacht.SMEDEN, 78, 7, "post:duikbril", 1,
                i(3, "gloeibrons"), i(2, "smeerhars"), i(1, "tandwielkarper"));
        // Doel values with the "z8_" prefix resolve only through the keys built from
        // Z8LevenRegistry.SIER in the POST block, not through the entries written out there.
        reg("post_z8_vaandel_hert", Ambacht.SMEDEN, 60, 7, "post:z8_vaandel_hert", 1,
                i(4, "poetskatoen"), i(2, "stoomeikhout"), i(1, "dakmunt"));
        reg("post_z8_vaandel_zwaan", Ambacht.SMEDEN, 60, 7, "post:z8_vaandel_zwaan", 1,
                i(4, "poetskatoen"), i(2, "stoomeikhout"), i(1, "zijdedraad"));
        reg("post_z8_vaandel_beer", Ambacht.SMEDEN, 60, 7, "post:z8_vaandel_beer", 1,
                i(4, "poetskatoen"), i(2, "stoomeikhout"), i(1, HONING7));
        reg("post_z8_soepkom", Ambacht.SMEDEN, 65, 7, "post:z8_soepkom", 1, i(5, "vadskoper"), i(2, "dakmunt"));
        reg("post_z8_schild", Ambacht.SMEDEN, 67, 7, "post:z8_schild", 1, i(4, "vadskoper"), i(3, "stoomeikhout"));
        reg("post_z8_wapenrek", Ambacht.SMEDEN, 69, 7, "post:z8_wapenrek", 1, i(6, "stoomeikhout"), i(2, "smeerhars"));
        reg("post_z8_molshoop", Ambacht.SMEDEN, 71, 7, "post:z8_molshoop", 1,
                i(3, "poetskatoen"), i(3, "dakmunt"), i(1, "stoomeikhout"));
        reg("post_z8_harnasje", Ambacht.SMEDEN, 75, 7, "post:z8_harnasje", 1,
                i(8, "vadskoper"), i(2, "smeerhars"), i(1, "gloeibrons"));
        // The "z9_" doel values resolve through the keys built from Z9Sier.RECEPTEN.
        reg("post_z9_leeslint", Ambacht.SMEDEN, 62, 7, "post:z9_leeslint", 1, i(4, "poetskatoen"), i(2, "zijdedraad"));
        reg("post_z9_boekensteun", Ambacht.SMEDEN, 66, 7, "post:z9_boekensteun", 1,
                i(4, "stoomeikhout"), i(3, "vadskoper"));
        reg("post_z9_kaftgordijn", Ambacht.SMEDEN, 70, 7, "post:z9_kaftgordijn", 1,
                i(6, "poetskatoen"), i(1, "smeerhars"));
        reg("post_z9_inktpotlamp", Ambacht.SMEDEN, 77, 7, "post:z9_inktpotlamp", 1,
                i(3, "vadskoper"), i(1, "gloeibrons"), i(1, "gloeipaling"));
        reg("post_sterrencape", Ambacht.SMEDEN, 80, 7, "post:sterrencape", 1,
                i(4, "gloeibrons"), i(6, "poetskatoen"), i(4, "glinstergruis"), i(2, "vonkenbloem"));

        // Cooking tiers 4 to 7 are registered after all smithing, and van(Ambacht) keeps that
        // order. A caller that needs them sorted by level must sort them itself.
        reg("zeekraalsalade", Ambacht.KOKEN, 32, 4, "eten:zeekraalsalade", 2,
                i(2, "zeekraal"), i(1, VIS4));
        reg("zee_vadsdrank",  Ambacht.KOKEN, 32, 4, "drank:zee_vadsdrank", 2,
                i(2, "zeekraal"), i(1, "zeesponsje"));
        reg("koraalvissoep",  Ambacht.KOKEN, 34, 4, "eten:koraalvissoep", 2,
                i(2, VIS4), i(1, "zeekraal"), i(1, "roze_koraal"));
        reg("zee_energiedrank", Ambacht.KOKEN, 35, 4, "drank:zee_energiedrank", 2,
                i(1, "zeekraal"), i(1, HONING4));
        reg("zeemanshapje",   Ambacht.KOKEN, 37, 4, "eten:zeemanshapje", 2,
                i(2, "zeekraal"), i(1, HONING4), i(1, VIS4));
        reg("lampionspiesjes", Ambacht.KOKEN, 38, 4, "eten:lampionspiesjes", 2,
                i(2, "koraalbaars"), i(1, HONING4), i(1, "vliegerbamboe"));
        reg("wolkbessentaart", Ambacht.KOKEN, 40, 5, "eten:wolkbessentaart", 2,
                i(3, "wolkbes"), i(1, HONING5));
        reg("wolken_vadsdrank", Ambacht.KOKEN, 40, 5, "drank:wolken_vadsdrank", 2,
                i(2, "wolkbes"), i(1, HONING5));
        reg("donderstoofpot", Ambacht.KOKEN, 43, 5, "eten:donderstoofpot", 2,
                i(2, "donderforel"), i(1, "wolkbes"), i(1, "wolkenhout"));
        reg("wolken_energiedrank", Ambacht.KOKEN, 43, 5, "drank:wolken_energiedrank", 2,
                i(1, "wolkbes"), i(1, VIS5));
        reg("hemelfeestmaal", Ambacht.KOKEN, 46, 5, "eten:hemelfeestmaal", 1,
                i(2, VIS5), i(2, HONING5), i(2, "wolkbes"), i(1, "wolkenhout"));
        reg("hemelelixer",    Ambacht.KOKEN, 47, 5, "drank:hemelelixer", 2,
                i(1, "koninginnengelei"), i(2, HONING5), i(1, "wolkbes"));

        reg("saffraanrijst", Ambacht.KOKEN, 48, 6, "eten:saffraanrijst", 2,
                i(3, "saffraan"), i(1, VIS6));
        reg("saffraan_vadsdrank", Ambacht.KOKEN, 48, 6, "drank:saffraan_vadsdrank", 2,
                i(2, "saffraan"), i(1, "saffraanhoning"));
        reg("dadelstoofpot", Ambacht.KOKEN, 51, 6, "eten:dadelstoofpot", 2,
                i(2, "oasekarper"), i(1, "saffraan"), i(1, "dadelpalmhout"));
        reg("saffraan_energiedrank", Ambacht.KOKEN, 51, 6, "drank:saffraan_energiedrank", 2,
                i(1, "saffraan"), i(1, VIS6));
        reg("sterrenfeestmaal", Ambacht.KOKEN, 54, 6, "eten:sterrenfeestmaal", 1,
                i(2, VIS6), i(2, "saffraanhoning"), i(2, "saffraan"), i(1, "dadelpalmhout"));
        reg("sterrenelixer",  Ambacht.KOKEN, 56, 6, "drank:sterrenelixer", 2,
                i(1, "koninginnengelei"), i(2, "saffraanhoning"), i(1, "wierookhars"));

        reg("dakmuntsoep", Ambacht.KOKEN, 56, 7, "eten:dakmuntsoep", 2,
                i(3, "dakmunt"), i(1, VIS7));
        reg("stoom_vadsdrank", Ambacht.KOKEN, 56, 7, "drank:stoom_vadsdrank", 2,
                i(2, "dakmunt"), i(1, HONING7));
        reg("ketelstoofpot", Ambacht.KOKEN, 59, 7, "eten:ketelstoofpot", 2,
                i(2, "stoommeerval"), i(1, "dakmunt"), i(1, "stoomeikhout"));
        reg("stoom_energiedrank", Ambacht.KOKEN, 59, 7, "drank:stoom_energiedrank", 2,
                i(1, "dakmunt"), i(1, VIS7));
        reg("raderfeestmaal", Ambacht.KOKEN, 62, 7, "eten:raderfeestmaal", 1,
                i(2, VIS7), i(2, HONING7), i(2, "dakmunt"), i(1, "stoomeikhout"));
        reg("vonkelixer",  Ambacht.KOKEN, 64, 7, "drank:vonkelixer", 2,
                i(1, "koninginnengelei"), i(2, HONING7), i(1, "smeerhars"));

        // A second tier 7 cooking group, not in level order: koperbaarssoep at 58 follows
        // vonkelixer at 64, and neuzensoep at 63 follows koperlimonade at 74.
        reg("koperbaarssoep", Ambacht.KOKEN, 58, 7, "eten:koperbaarssoep", 2,
                i(2, "koperbaars"), i(1, "dakmunt"));
        reg("muntsiroop",  Ambacht.KOKEN, 61, 7, "drank:muntsiroop", 2,
                i(2, "dakmunt"), i(1, HONING7));
        reg("gloeipalingspies", Ambacht.KOKEN, 66, 7, "eten:gloeipalingspies", 2,
                i(2, "gloeipaling"), i(1, "dakmunt"), i(1, "stoomeikhout"));
        reg("machinistenhapje", Ambacht.KOKEN, 68, 7, "eten:machinistenhapje", 2,
                i(2, "dakmunt"), i(1, HONING7), i(1, VIS7));
        reg("vonkenthee", Ambacht.KOKEN, 70, 7, "drank:vonkenthee", 2,
                i(1, "vonkenbloem"), i(1, HONING7));
        reg("vonkbloemsalade", Ambacht.KOKEN, 72, 7, "eten:vonkbloemsalade", 2,
                i(1, "vonkenbloem"), i(2, "dakmunt"));
        reg("koperlimonade", Ambacht.KOKEN, 74, 7, "drank:koperlimonade", 2,
                i(1, "vonkenbloem"), i(2, "dakmunt"));
        reg("neuzensoep", Ambacht.KOKEN, 63, 7, "eten:neuzensoep", 2,
                i(3, "dakmunt"), i(1, "koperbaars"), i(1, VIS7));
        reg("zesuurthee", Ambacht.KOKEN, 67, 7, "drank:zesuurthee", 2,
                i(2, "dakmunt"), i(1, HONING7));
        reg("honderdjaarpannenkoek", Ambacht.KOKEN, 75, 7, "eten:honderdjaarpannenkoek", 2,
                i(2, HONING7), i(2, "dakmunt"), i(1, "vonkenbloem"));
        reg("ketelkarper", Ambacht.KOKEN, 76, 7, "eten:ketelkarper", 2,
                i(1, "tandwielkarper"), i(1, "dakmunt"), i(1, "ketelhout"));
        reg("vonkenfeestmaal", Ambacht.KOKEN, 78, 7, "eten:vonkenfeestmaal", 1,
                i(1, "tandwielkarper"), i(2, "vonkenbloem"), i(2, HONING7),
                i(1, "dakmunt"));
        reg("topelixer", Ambacht.KOKEN, 80, 7, "drank:topelixer", 2,
                i(1, "vonkenbloem"), i(1, "koninginnengelei"),
                i(2, HONING7));

        // A mixed tail group. paradijstaartje is tier 6 and the others are tier 7, and
        // post_oorstrikje is a smithing recipe, so it comes last in van(Ambacht.SMEDEN) despite
        // its level of 53.
        reg("paradijstaartje", Ambacht.KOKEN, 50, 6, "eten:paradijstaartje", 2,
                i(2, "piepkers"), i(1, "paradijshoning"));
        reg("bloesemthee", Ambacht.KOKEN, 58, 7, "drank:bloesemthee", 2,
                i(2, "paradijsbloesem"), i(1, "paradijshoning"));
        reg("piepkaasfondue", Ambacht.KOKEN, 64, 7, "eten:piepkaasfondue", 2,
                i(2, "piepkaasje"), i(1, "parelkoi"), i(1, "piepkers"));
        reg("post_oorstrikje", Ambacht.SMEDEN, 53, 6, "post:oorstrikje", 1,
                i(4, "paradijsbloesem"), i(3, "zijdedraad"));
    }

    /**
     * Returns null for an id that was never registered. It also returns recipes added later
     * through verhaalRecept.
     */
    @Nullable
    public static Recept van(String id) { return ALLE.get(id); }

    /**
     * Builds a new ArrayList on each call by scanning all of ALLE in registration order. Changing
     * the returned list does not touch the table, and the result includes any recipes added
     * through verhaalRecept before the call.
     */
    public static List<Recept> van(Ambacht a) {
        List<Recept> l = new ArrayList<>();
        for (Recept r : ALLE.values()) if (r.ambacht() == a) l.add(r);
        return l;
    }

    /**
     * Resolves the output stack by the recipe's soort, using its doel as the lookup key and, for
     * some kinds, its aantal as the stack size.
     */
    public static ItemStack toon(Recept r) {
        return switch (r.soort()) {
            // Food and drink build a stack of the looked-up item with the recipe count, so
            // klodderpudding shows as a stack of 2.
            case "eten" -> new ItemStack(Eten.ITEM.get(r.doel()).get(), r.aantal());
            case "drank" -> new ItemStack(Brouwsels.ITEM.get(r.doel()).get(), r.aantal());
            // The three chosen kinds always build a stack of one, whatever aantal says. Every
            // sieraad and meester recipe here has aantal 1 anyway.
            case "gear", "sieraad", "meester" ->
                    new ItemStack(Maatwerk.ITEM.get(r.doel()).get());
            // If verhaalRecept has not registered the id, the result is ItemStack.EMPTY instead of
            // an exception.
            case "verhaal" -> VERHAAL.containsKey(r.doel())
                    ? VERHAAL.get(r.doel()).get() : ItemStack.EMPTY;
            // copyWithCount sets the size of the copied stack to the recipe count:
            // snelpootjesdrankje has aantal 2, so it shows a stack of 2.
            case "item" -> WAREN.containsKey(r.doel())
                    ? WAREN.get(r.doel()).get().copyWithCount(r.aantal())
                    : ItemStack.EMPTY;
            // Doel is parsed as an int and raised by one: "0" passes 1 and "1" passes 2 to
            // Kristallen.stack, always with a final argument of 1.
            case "slijp" -> Kristallen.stack("rozekwarts", Integer.parseInt(r.doel()) + 1, 1);
            // The kern named by doel, as a single item. This is the same KERN map that
            // Ingredient.past uses to match kern options.
            case "kern" -> new ItemStack(Materialen.KERN.get(r.doel()).get());
            // No containsKey guard here, so the doel of every post recipe must exist in POST.
            case "post" -> POST.get(r.doel()).get();
            // Any other soort shows as ItemStack.EMPTY rather than failing.
            default -> ItemStack.EMPTY;
        };
    }
}
