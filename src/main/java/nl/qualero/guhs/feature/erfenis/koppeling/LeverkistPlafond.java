/*
 * Limits how much of certain item groups a player can move through leverkisten. soort maps an item
 * to a group name, or returns null for items that are not limited. Each player has a credit per
 * group and a timestamp, both kept in KoppelingData. bijvullen adds credit for the real time since
 * the last call, up to max. ruimte and tegoed only read the credit, while beperk splits a list
 * into what passes now and what stays behind, and deducts what passes.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.bouwhulp.blokken.BouwBlokken;
import nl.qualero.guhs.registry.ModItems;

/**
 * Plafond per soort voor wat door een leverkist gaat: een tegoed dat in
 * werkelijke tijd per uur aangroeit, tot hooguit {@link #SPAAR_UREN} uur.
 */
public final class LeverkistPlafond {

    /**
     * Hoeveel uur tegoed er hooguit opgespaard wordt.
     */
    public static final int SPAAR_UREN = 8;
    /**
     * One hour in milliseconds, the unit that bijvullen divides elapsed time by.
     */
    private static final long UUR = 3_600_000L;

    /**
     * Per soort, hoeveel er per uur bijkomt.
     */
    public static final Map<String, Integer> PER_UUR = new LinkedHashMap<>();
    static {
        PER_UUR.put("stammen", 150);
        PER_UUR.put("planken", 600);
        PER_UUR.put("steen_ruw", 900);          // cobblestone, steen, klei, grind
        PER_UUR.put("steen_bewerkt", 500);         // bakstenen, stenen bakstenen, gladde steen
        PER_UUR.put("zand", 900);
        PER_UUR.put("glas", 180);                  // glas, ruiten en glasscherven
        PER_UUR.put("bouwkeet", 500);               // alle BouwBlokken samen
        PER_UUR.put("kaasknabbels", 80);
    }

    /** Wat wel meegegeven wordt, en wat voorlopig blijft liggen. */
    public record Beperkt(List<ItemStack> mee, List<ItemStack> blijft) {}

    private LeverkistPlafond() {}

    /**
     * Bij welke soort dit voorwerp hoort; null als er geen plafond voor geldt.
     */
    @Nullable
    public static String soort(ItemStack s) {
        // The checks run in order and the first match wins. Wool is excluded before any other
        // test, and glass shards and glass come before the tag checks.
        if (s.isEmpty() || s.is(ItemTags.WOOL)) return null;
        if (s.is(ModItems.KAAS_KNABBELS.get())) return "kaasknabbels";
        if (s.is(KoppelingFeature.GLASSCHERF.get()) || s.is(Items.GLASS) || s.is(Items.GLASS_PANE)) return "glas";
        if (s.is(ItemTags.LOGS)) return "stammen";
        if (s.is(ItemTags.PLANKS)) return "planken";
        if (s.is(Items.SAND) || s.is(Items.RED_SAND)) return "zand";
        if (s.is(Items.COBBLESTONE) || s.is(Items.STONE) || s.is(Items.CLAY_BALL) || s.is(Items.CLAY) || s.is(Items.GRAVEL)) return "steen_ruw";
        if (s.is(Items.BRICK) || s.is(Items.BRICKS) || s.is(Items.STONE_BRICKS) || s.is(Items.SMOOTH_STONE)) return "steen_bewerkt";
        Identifier id = BuiltInRegistries.ITEM.getKey(s.getItem());
        // Only items in the guhs namespace whose path is a key of BouwBlokken.PER_ID share the
        // bouwkeet credit.
        if ("guhs".equals(id.getNamespace()) && BouwBlokken.PER_ID.containsKey(id.getPath())) return "bouwkeet";
        return null;
    }

    /**
     * Hoeveel van deze stapel er nu door mag.
     */
    public static int ruimte(MinecraftServer s, UUID eigenaar, ItemStack stack, long nuMillis) {
        String soort = soort(stack);
        if (soort == null) return stack.getCount();

        KoppelingData d = KoppelingData.get(s);
        bijvullen(d, eigenaar, nuMillis);
        // A group without an entry counts as having its full cap. Fractional credit is rounded
        // down, so 12.7 planken allows 12 of a 64 stack. Nothing is deducted here.
        return Math.min(stack.getCount(), (int) Math.floor(d.speler(eigenaar).tegoed.getOrDefault(soort, max(soort))));
    }

    public static Beperkt beperk(MinecraftServer s, UUID eigenaar, List<ItemStack> spul, long nuMillis) {
        KoppelingData d = KoppelingData.get(s);
        bijvullen(d, eigenaar, nuMillis);
        Map<String, Double> tegoed = d.speler(eigenaar).tegoed;

        List<ItemStack> mee = new ArrayList<>();
        List<ItemStack> blijft = new ArrayList<>();
        for (ItemStack st : spul) {
            if (st.isEmpty()) continue;
            String soort = soort(st);
            // Items without a group always pass in full.
            if (soort == null) { mee.add(st.copy()); continue; }

            // The first use of a group starts from the full cap and writes the entry. For example,
            // 64 logs leave 1200 − 64 = 1136, and from then on bijvullen refills that entry.
            double over = tegoed.getOrDefault(soort, max(soort));
            int n = Math.min(st.getCount(), (int) Math.floor(over));
            if (n > 0) {
                mee.add(st.copyWithCount(n));
                tegoed.put(soort, over - n);
            }
            // A stack can be split: the part covered by credit goes in mee and the rest goes in
            // blijft.
            if (n < st.getCount()) blijft.add(st.copyWithCount(st.getCount() - n));
        }
        d.setDirty();
        return new Beperkt(mee, blijft);
    }

    public static double tegoed(MinecraftServer s, UUID eigenaar, String soort, long nuMillis) {
        KoppelingData d = KoppelingData.get(s);
        bijvullen(d, eigenaar, nuMillis);
        return d.speler(eigenaar).tegoed.getOrDefault(soort, max(soort));
    }

    static double max(String soort) {
        // A name not in PER_UUR gets a cap of 0.
        return PER_UUR.getOrDefault(soort, 0) * (double) SPAAR_UREN;
    }

    static void bijvullen(KoppelingData d, UUID eigenaar, long nu) {
        KoppelingData.Speler sp = d.speler(eigenaar);
        // A first call, or a clock earlier than the stored time, only sets the timestamp without
        // adding credit.
        if (sp.tegoedTijd <= 0 || nu < sp.tegoedTijd) { sp.tegoedTijd = nu; d.setDirty(); return; }

        // Fractional hours count. After 30 minutes, planken at 600 an hour go from 100 to 400, and
        // never above the cap of 4800.
        double uren = (nu - sp.tegoedTijd) / (double) UUR;
        if (uren <= 0) return;

        for (var e : PER_UUR.entrySet()) {
            Double was = sp.tegoed.get(e.getKey());
            if (was == null) continue;   // soort waarvan nog niets is opgenomen
            sp.tegoed.put(e.getKey(), Math.min(max(e.getKey()), was + e.getValue() * uren));
        }
        sp.tegoedTijd = nu;
        d.setDirty();
    }
}
