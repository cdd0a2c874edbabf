/*
 * Registers the crafting materials as items, each with an optional quality data component, plus
 * the cores, the core shard, the crate and the kite. The static block calls the small helpers
 * registerMateriaal, top, paradijs and registerVis, which all pass through voeg. voeg fills ALLE
 * and ITEM in registration order and queues a deferred item. The lookup helpers below scan ALLE in
 * that same order, so which entry counts as "first" depends on the order of the static block.
 * Quality is a stored integer from 0 to 2 that indexes KWALITEITEN for names and tooltip keys.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registratie van de ambachtsmaterialen, hun kwaliteit, de kernen en de losse ambachtsitems.
 */
public final class Materialen {

    private Materialen() {}

    /** Item voor één materiaal; naam en tooltip tonen kwaliteit en tier. */
    public static class MateriaalItem extends Item {
        /**
         * The material record this item stands for; van(ItemStack) reads it to map any stack back
         * to its material.
         */
        public final Materiaal materiaal;
        public MateriaalItem(Item.Properties p, Materiaal m) { super(p); this.materiaal = m; }

        /** De kwaliteit kleurt de naam: vadsig aqua, extra_vadsig lila. */
        @Override
        public net.minecraft.network.chat.Component getName(net.minecraft.world.item.ItemStack stack) {
            // A missing component reads as 0, and the codec only accepts 0 to 2, so q can safely
            // index KWALITEITEN.
            int q = kwaliteit(stack);
            net.minecraft.network.chat.Component basis = super.getName(stack);
            // Ordinary quality keeps the plain item name without a wrapper or colour.
            if (q <= 0) return basis;
            // The base name is passed as an argument to a quality key, so q = 1 uses
            // "vadsrijk.ambacht.kwaliteit.naam.vadsig" around the item's own name.
            net.minecraft.network.chat.MutableComponent naam = net.minecraft.network.chat.Component
                    .translatable("vadsrijk.ambacht.kwaliteit.naam." + KWALITEITEN[q], basis);
            // Only 2 gets LIGHT_PURPLE; the only other value that reaches here is 1, which gets
            // AQUA.
            return naam.withStyle(q == 2 ? net.minecraft.ChatFormatting.LIGHT_PURPLE
                    : net.minecraft.ChatFormatting.AQUA);
        }

        /** Tooltip: tier of zeldzaam, de kwaliteit, wanneer te vangen en de uitleg. */
        @Override
        public void appendHoverText(net.minecraft.world.item.ItemStack stack, TooltipContext ctx,
                net.minecraft.world.item.component.TooltipDisplay display,
                java.util.function.Consumer<net.minecraft.network.chat.Component> tooltip,
                net.minecraft.world.item.TooltipFlag flag) {
            // Tier 0 marks a rare material and uses the zeldzaam key instead of the tier key; both
            // keys get the craft's name and the tier number as arguments.
            tooltip.accept(net.minecraft.network.chat.Component.translatable(
                    materiaal.tier() == 0 ? "vadsrijk.ambacht.item.zeldzaam" : "vadsrijk.ambacht.item.tier",
                    net.minecraft.network.chat.Component.translatable(materiaal.ambacht().naamKey()),
                    materiaal.tier()).withStyle(net.minecraft.ChatFormatting.GRAY));
            // Every quality gets a line, including 0, which shows in DARK_GRAY; 1 and 2 use the
            // same colours as getName.
            int q = kwaliteit(stack);
            tooltip.accept(net.minecraft.network.chat.Component.translatable(
                    "vadsrijk.ambacht.kwaliteit." + KWALITEITEN[q])
                    .withStyle(q == 0 ? net.minecraft.ChatFormatting.DARK_GRAY
                            : q == 1 ? net.minecraft.ChatFormatting.AQUA
                                    : net.minecraft.ChatFormatting.LIGHT_PURPLE));
            // The key is built from the wanneer value, so "nacht" gives
            // "vadsrijk.ambacht.vis.nacht". Top, paradise and dive materials also set wanneer, so
            // they get a line too, for example "vadsrijk.ambacht.vis.top".
            if (!materiaal.wanneer().isEmpty()) {
                tooltip.accept(net.minecraft.network.chat.Component.translatable(
                        "vadsrijk.ambacht.vis." + materiaal.wanneer())
                        .withStyle(net.minecraft.ChatFormatting.BLUE));
            }
            // The explanation key is the item's description id with ".uitleg" appended, so each
            // material needs its own translation entry.
            tooltip.accept(net.minecraft.network.chat.Component.translatable(getDescriptionId() + ".uitleg")
                    .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
        }
    }

    /** Item met alleen een uitlegregel in de tooltip (kernen, kernsplinter, vlieger). */
    public static class Uitleg extends Item {
        public Uitleg(Item.Properties p) { super(p); }

        @Override
        public void appendHoverText(net.minecraft.world.item.ItemStack stack, TooltipContext ctx,
                net.minecraft.world.item.component.TooltipDisplay display,
                java.util.function.Consumer<net.minecraft.network.chat.Component> tooltip,
                net.minecraft.world.item.TooltipFlag flag) {
            // The only tooltip line, using the same description id plus ".uitleg" pattern as the
            // material items.
            tooltip.accept(net.minecraft.network.chat.Component.translatable(getDescriptionId() + ".uitleg")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }

    /** De ambachtskist: gebruiken verbruikt er één en opent de kist via het bestelbord. */
    public static class Ambachtskist extends Uitleg {
        public Ambachtskist(Item.Properties p) { super(p); }

        @Override
        public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level,
                net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
            // The crate is only used up and opened on the server; on the client nothing is shrunk.
            if (player instanceof ServerPlayer sp) {
                // One crate is removed before the crate opens, so the cost has already been paid
                // while openKist runs.
                player.getItemInHand(hand).shrink(1);
                Bestelbord.openKist(sp);
            }
            // SUCCESS is returned on both sides, including when the player is not a ServerPlayer.
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
    }

    /** Een materiaal met zijn soort, tier, kleur en wanneer het te vangen is. */
    public record Materiaal(String id, NodeSoort soort, int tier, int kleur, String wanneer) {
        /**
         * The craft is not stored in the record; it is derived from the node type's ambacht field.
         */
        public Ambacht ambacht() { return soort.ambacht; }
        /** Het registry-pad van het item. */
        public String itemId() { return "vr_amb_" + id; }
        /** De vertaal-sleutel van de naam. */
        public String naamKey() { return "item.guhs." + itemId(); }
        /**
         * Tier 0 is reserved for the rare material of a node type; the ordinary tiers start at 1.
         */
        public boolean zeldzaam() { return tier == 0; }
        /** Een duikmateriaal, van een duik-node. */
        public boolean duik() { return soort == NodeSoort.DUIK; }
        /** Een top-materiaal. */
        public boolean top() { return "top".equals(wanneer); }
        /** Een paradijsmateriaal. */
        public boolean paradijs() { return "paradijs".equals(wanneer); }
        /** Een vis met een gewone tier (niet de zeldzame). */
        public boolean vis() { return soort == NodeSoort.VIS && tier > 0; }
    }

    /**
     * Both registers use the "guhs" namespace. These declarations and ALLE, ITEM and KWALITEIT
     * must stay above the static block, because static initialisers run in source order and voeg
     * would otherwise see null.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "guhs");

    /** Alle materialen, op volgorde van registratie. */
    public static final Map<String, Materiaal> ALLE = new LinkedHashMap<>();
    /** Het item per materiaal-id. */
    public static final Map<String, DeferredItem<MateriaalItem>> ITEM = new LinkedHashMap<>();

    /** Kwaliteit 0 tot en met 2: gewoon, vadsig of extra_vadsig. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> KWALITEIT =
            COMPONENTS.registerComponentType("vr_amb_kwaliteit", b -> b
                    .persistent(Codec.intRange(0, 2))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Indexed directly by the quality value, so the order must match 0, 1 and 2.
     */
    public static final String[] KWALITEITEN = {"gewoon", "vadsig", "extra_vadsig"};

    /** De wanneer-waarde van top-materialen. */
    public static final String TOP = "top";
    /** De wanneer-waarde van paradijsmaterialen. */
    public static final String PARADIJS = "paradijs";

    /** Een gewoon materiaal zonder wanneer-waarde. */
    private static void registerMateriaal(String id, NodeSoort soort, int tier, int kleur) {
        // An empty wanneer means no catch-condition line in the tooltip, and top() and paradijs()
        // are both false.
        voeg(new Materiaal(id, soort, tier, kleur, ""));
    }

    /** Een top-materiaal; altijd tier 7. */
    private static void top(String id, NodeSoort soort, int kleur) {
        // Top materials always get tier 7 and the "top" wanneer value, which also makes them RARE
        // in voeg.
        voeg(new Materiaal(id, soort, 7, kleur, TOP));
    }

    /** Een paradijsmateriaal. */
    private static void paradijs(String id, NodeSoort soort, int tier, int kleur) {
        // Paradise materials keep their given tier but are left out of both van lists.
        voeg(new Materiaal(id, soort, tier, kleur, PARADIJS));
    }

    /** Voer een vis in met zijn wanneer-waarde; `duik` maakt er een duikmateriaal van. */
    private static void registerVis(String id, int tier, int kleur, String wanneer) {
        // The value "duik" switches the node type to DUIK, so roze_koraal becomes a dive material
        // for which vis() is false. Any other value, including "", keeps VIS.
        voeg(new Materiaal(id, "duik".equals(wanneer) ? NodeSoort.DUIK : NodeSoort.VIS, tier, kleur, wanneer));
    }

    /**
     * Single entry point for every material; the id is the key in both maps, and the item path
     * gets the "vr_amb_" prefix.
     */
    private static void voeg(Materiaal m) {
        ALLE.put(m.id(), m);
        // Rarity follows from the record, so glinstergruis (tier 0) and gloeibrons (top) become
        // RARE, while a paradise material at tier 6 stays COMMON. All stacks hold up to 64.
        ITEM.put(m.id(), ITEMS.registerItem(m.itemId(),
                p -> new MateriaalItem(p, m),
                // zeldzame en top-materialen zijn RARE, de rest COMMON
                () -> new Item.Properties().stacksTo(64).rarity(
                        (m.zeldzaam() || m.top()) ? Rarity.RARE : Rarity.COMMON)));
    }

    // ---------------------------------------------------------------- kernen en losse items

    public static final List<String> KERNEN;
    /**
     * These final fields are assigned exactly once in the static block below, after every material
     * has been registered.
     */
    public static final Map<String, DeferredItem<Item>> KERN;
    public static final DeferredItem<Item> KERNSPLINTER;
    public static final DeferredItem<Ambachtskist> AMBACHTSKIST;
    public static final DeferredItem<Item> VLIEGER;

    static {
        // The order here is the order of ALLE and ITEM, and so the order of results from van, top
        // and zeldzaam.
        registerMateriaal("pluisijzer", NodeSoort.ERTS, 1, 13152448);
        registerMateriaal("kandijzilver", NodeSoort.ERTS, 2, 14215416);
        registerMateriaal("amberkoper", NodeSoort.ERTS, 3, 15241290);
        registerMateriaal("glinstergruis", NodeSoort.ERTS, 0, 16769136);
        registerMateriaal("zwamsteel", NodeSoort.HOUT, 1, 15259840);
        registerMateriaal("kristalden", NodeSoort.HOUT, 2, 9095384);
        registerMateriaal("schemerhout", NodeSoort.HOUT, 3, 6965882);
        registerMateriaal("roze_hars", NodeSoort.HOUT, 3, 16747184);
        registerMateriaal("oerbast", NodeSoort.HOUT, 0, 9071162);
        registerMateriaal("klodderklaver", NodeSoort.KRUID, 1, 7002218);
        registerMateriaal("pluiskatoen", NodeSoort.KRUID, 1, 16773368);
        registerMateriaal("ijsbloem", NodeSoort.KRUID, 2, 11069695);
        registerMateriaal("kristalvlas", NodeSoort.KRUID, 2, 13162751);
        registerMateriaal("lichtkeverkruid", NodeSoort.KRUID, 3, 14221162);
        registerMateriaal("schemerzijde", NodeSoort.KRUID, 3, 12098280);
        registerMateriaal("gouden_klaver", NodeSoort.KRUID, 0, 16767050);
        // Fish with "" can be caught at any time; "nacht" and "regen" only add a tooltip condition
        // line.
        registerVis("kloddervisje", 1, 8042751, "");
        registerVis("maanbaarsje", 1, 13158655, "nacht");
        registerVis("plonsguppie", 1, 16751304, "regen");
        registerVis("spiegelforel", 2, 14741759, "");
        registerVis("sterrenzalm", 2, 16758938, "nacht");
        registerVis("sneeuwsnoek", 2, 15792895, "regen");
        registerVis("wortelpaling", 3, 9071178, "");
        registerVis("lantaarnvis", 3, 16765034, "nacht");
        registerVis("honingkarper", 3, 16758832, "regen");
        // Registered with registerMateriaal because it is not a catch and has no wanneer value. It
        // is the only tier-0 VIS entry, so zeldzaam returns it for both VIS and DUIK.
        registerMateriaal("parelschelp", NodeSoort.VIS, 0, 16773375);
        registerMateriaal("bloesemhoning", NodeSoort.KORF, 3, 16759000);
        registerMateriaal("schemerhoning", NodeSoort.KORF, 3, 15245376);
        registerMateriaal("wortelhoning", NodeSoort.KORF, 3, 11037226);
        registerMateriaal("bijenwas", NodeSoort.KORF, 3, 16771232);
        registerMateriaal("koninginnengelei", NodeSoort.KORF, 0, 16775392);
        registerMateriaal("lampionbrons", NodeSoort.ERTS, 4, 15769680);
        registerMateriaal("hemelzilver", NodeSoort.ERTS, 5, 15266047);
        registerMateriaal("drijfhout", NodeSoort.HOUT, 4, 13153434);
        registerMateriaal("vliegerbamboe", NodeSoort.HOUT, 4, 12114026);
        registerMateriaal("wolkenhout", NodeSoort.HOUT, 5, 15788792);
        registerMateriaal("zeekraal", NodeSoort.KRUID, 4, 5945466);
        registerMateriaal("zeegaren", NodeSoort.KRUID, 4, 10150112);
        registerMateriaal("wolkbes", NodeSoort.KRUID, 5, 12110079);
        registerMateriaal("wolkenwol", NodeSoort.KRUID, 5, 16448255);
        registerVis("koraalbaars", 4, 16743050, "");
        registerVis("maanrog", 4, 9079520, "nacht");
        registerVis("regenboogmakreel", 4, 8052936, "regen");
        // These two "duik" entries become DUIK materials through registerVis.
        registerVis("roze_koraal", 4, 16740264, "duik");
        registerVis("zeesponsje", 4, 16767098, "duik");
        registerVis("wolkenvis", 5, 15267071, "");
        registerVis("sterrenspiering", 5, 16773280, "nacht");
        registerVis("donderforel", 5, 9085144, "regen");
        registerMateriaal("lampionhoning", NodeSoort.KORF, 4, 16751162);
        registerMateriaal("duinhoning", NodeSoort.KORF, 4, 15784096);
        registerMateriaal("wolkenhoning", NodeSoort.KORF, 5, 16775408);
        registerMateriaal("hemelhoning", NodeSoort.KORF, 5, 16769136);
        registerMateriaal("sterrengoud", NodeSoort.ERTS, 6, 16767088);
        registerMateriaal("dadelpalmhout", NodeSoort.HOUT, 6, 13146730);
        registerMateriaal("wierookhars", NodeSoort.HOUT, 6, 15255712);
        registerMateriaal("saffraan", NodeSoort.KRUID, 6, 16747050);
        registerMateriaal("zijdedraad", NodeSoort.KRUID, 6, 16771316);
        registerVis("oasekarper", 6, 4901048, "");
        registerVis("sterrenschubvis", 6, 3816074, "nacht");
        registerVis("zandaal", 6, 14203016, "regen");
        registerMateriaal("saffraanhoning", NodeSoort.KORF, 6, 16751146);
        // A tier 1 honey registered after the tier 6 and 7 entries. It still appears in
        // van(NodeSoort.KORF, 1), because that list filters on tier and not on position.
        registerMateriaal("klaverhoning", NodeSoort.KORF, 1, 16771226);
        registerMateriaal("vadskoper", NodeSoort.ERTS, 7, 15239258);
        registerMateriaal("stoomeikhout", NodeSoort.HOUT, 7, 9071178);
        registerMateriaal("smeerhars", NodeSoort.HOUT, 7, 13145658);
        registerMateriaal("dakmunt", NodeSoort.KRUID, 7, 7002280);
        registerMateriaal("poetskatoen", NodeSoort.KRUID, 7, 16051424);
        registerVis("koperbaars", 7, 14189642, "");
        registerVis("gloeipaling", 7, 16740296, "nacht");
        registerVis("stoommeerval", 7, 9083560, "regen");
        registerMateriaal("dakhoning", NodeSoort.KORF, 7, 15773792);
        registerMateriaal("molenhoning", NodeSoort.KORF, 7, 15255672);
        // Exactly one top material each for ERTS, HOUT, KRUID and VIS; top(NodeSoort) returns null
        // for KORF and DUIK.
        top("gloeibrons", NodeSoort.ERTS, 16747192);
        top("ketelhout", NodeSoort.HOUT, 6961706);
        top("vonkenbloem", NodeSoort.KRUID, 16758858);
        top("tandwielkarper", NodeSoort.VIS, 15251536);
        // Paradise materials for KRUID, KORF and VIS, all at tier 6.
        paradijs("paradijsbloesem", NodeSoort.KRUID, 6, 16756952);
        paradijs("piepkers", NodeSoort.KRUID, 6, 16730746);
        paradijs("piepkaasje", NodeSoort.KRUID, 6, 16767072);
        paradijs("paradijshoning", NodeSoort.KORF, 6, 16763040);
        paradijs("parelkoi", NodeSoort.VIS, 6, 16773364);
        // Seven core names. Their item ids become "vr_amb_kern_" plus the name, for example
        // "vr_amb_kern_zwamkern".
        KERNEN = List.of("zwamkern", "splinterkern", "wortelkern", "lampionkern", "wolkkern", "sterrenkern",
                "raderkern");
        // LinkedHashMap keeps the KERNEN order for anyone who iterates over KERN.
        KERN = new LinkedHashMap<>();
        for (String k : KERNEN) {
            // Cores stack to 16 and are EPIC. They use Uitleg, so they carry no quality and no
            // material record.
            KERN.put(k, ITEMS.registerItem("vr_amb_kern_" + k, Uitleg::new,
                    () -> new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
        }
        // The shard is not in KERN; stack() reaches it only through the literal id "kernsplinter".
        KERNSPLINTER = ITEMS.registerItem("vr_amb_kernsplinter", Uitleg::new,
                () -> new Item.Properties().stacksTo(64).rarity(Rarity.RARE));
        // The crate uses Ambachtskist, so using it in hand consumes one and opens the order
        // board's crate.
        AMBACHTSKIST = ITEMS.registerItem("vr_amb_ambachtskist", Ambachtskist::new,
                () -> new Item.Properties().stacksTo(16).rarity(Rarity.EPIC));
        VLIEGER = ITEMS.registerItem("vr_amb_vlieger", Uitleg::new,
                () -> new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    }

    // ---------------------------------------------------------------- hulp

    /** Een stapel van een materiaal, een kern of de kernsplinter; leeg bij een onbekende id. */
    public static ItemStack stack(String id, int kwaliteit, int n) {
        // The lookup order is material, then core, then the literal "kernsplinter", otherwise
        // EMPTY. Quality only applies in the material branch, so stack("zwamkern", 2, 1) gives a
        // core without quality.
        DeferredItem<MateriaalItem> i = ITEM.get(id);
        if (i == null) {
            DeferredItem<Item> k = KERN.get(id);
            return k == null ? (id.equals("kernsplinter") ? new ItemStack(KERNSPLINTER.get(), n) : ItemStack.EMPTY)
                    : new ItemStack(k.get(), n);
        }
        ItemStack s = new ItemStack(i.get(), n);
        // Quality is capped at 2, and 0 or below sets nothing. So stack("ijsbloem", 5, 3) gives 3
        // ijsbloem at quality 2, and -1 gives ordinary ones.
        if (kwaliteit > 0) s.set(KWALITEIT.get(), Math.min(2, kwaliteit));
        return s;
    }

    /**
     * A stack without the component counts as ordinary (0), as do stacks of items that are not
     * materials.
     */
    public static int kwaliteit(ItemStack s) { Integer q = s.get(KWALITEIT.get()); return q == null ? 0 : q; }

    /** Welk materiaal dit is, of `null` als het geen materiaal-item is. */
    @javax.annotation.Nullable
    public static Materiaal van(ItemStack s) {
        // MateriaalTas.geef uses a non-null result to decide whether a given stack first goes to
        // the extra storage.
        return s.getItem() instanceof MateriaalItem m ? m.materiaal : null;
    }

    /** Het top-materiaal van deze soort, of `null`. */
    @javax.annotation.Nullable
    public static Materiaal top(NodeSoort soort) {
        // This is a linear scan that returns the first match in registration order; with one top
        // material per type, that is the only one.
        for (Materiaal m : ALLE.values()) if (m.soort() == soort && m.top()) return m;
        return null;
    }

    /** De materialen van deze soort en tier. */
    public static List<Materiaal> van(NodeSoort soort, int tier) {
        List<Materiaal> r = new ArrayList<>();
        for (Materiaal m : ALLE.values()) {
            if (m.soort() != soort || m.tier() != tier) continue;
            // Without this line, van(NodeSoort.ERTS, 7) would also return gloeibrons next to
            // vadskoper.
            if (m.top() || m.paradijs()) continue; // top- en paradijsmaterialen tellen hier niet mee
            r.add(m);
        }
        return r;
    }

    /** De materialen van dit ambacht en deze tier, zonder top- en paradijsmaterialen. */
    public static List<Materiaal> van(Ambacht ambacht, int tier) {
        // Same filter as van(NodeSoort, int), but it groups every node type whose ambacht matches,
        // so DUIK and VIS materials can fall together if their types share a craft.
        List<Materiaal> r = new ArrayList<>();
        for (Materiaal m : ALLE.values()) if (m.ambacht() == ambacht && m.tier() == tier
                && !m.top() && !m.paradijs()) r.add(m);
        return r;
    }

    /** Het zeldzame (tier 0) materiaal van deze soort; een duik-node telt als vis. */
    @javax.annotation.Nullable
    public static Materiaal zeldzaam(NodeSoort soort) {
        // DUIK is mapped to VIS before the lookup, because no tier-0 DUIK material is registered.
        // The first tier-0 entry wins, so VIS gives parelschelp and KORF gives koninginnengelei.
        List<Materiaal> l = van(soort == NodeSoort.DUIK ? NodeSoort.VIS : soort, 0);
        // Returns null when a node type has no tier-0 material, instead of letting get(0) fail on
        // an empty list.
        return l.isEmpty() ? null : l.get(0);
    }
}
