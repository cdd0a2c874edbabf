/*
 * Defines the crystal kinds, one stackable item per kind and a quality component stored on the
 * stack, and init hooks them into loot and tooltips. A socket on equipment is stored as a string,
 * empty when open and "kind:quality" when filled. sokjes decides how many sockets new loot gets.
 * stats and ijsKans turn filled sockets into stat bonuses or an IJS chance, and gedragen collects
 * what counts as worn. regel, effect and the KristalItem overrides turn the same data into tooltip
 * text.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;

/**
 * De sokjes-eenheid. Loot krijgt een aantal sokjes (0–2), hoe zeldzamer
 * hoe vaker; kristallen vullen ze en geven een stat of de IJS-kans.
 */
public final class Kristallen {

    /** Item-registratie. */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Onze data-onderdelen. */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "guhs");

    /** De kwaliteitstrede (0=ruw … 2=stralend), op het item zelf. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            KWALITEIT = COMPONENTS.registerComponentType("vr_z2_kwaliteit",
                    b -> b.persistent(Codec.intRange(0, 2))
                            .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Indexed by quality step 0–2 to build translation keys, so any index used here must already
     * be clamped to that range.
     */
    public static final String[] KWALITEITEN = {"ruw", "geslepen", "stralend"};

    /** Waarde-factor per trede. */
    public static final double[] FACTOR = {1.0, 1.7, 2.6};

    /**
     * Een kristalsoort: de stat, de grondwaarde (bij ruw), de kleur en
     * het item-pad.
     */
    public record Soort(String id, @Nullable Stat stat, double waarde, int kleur,
                        String itemId) {
        /**
         * Derives the item path from the id: "zonnesteen" gives item "vr_z2_kristal_zonnesteen"
         * and name key "item.guhs.vr_z2_kristal_zonnesteen".
         */
        public Soort(String id, @Nullable Stat stat, double waarde, int kleur) {
            this(id, stat, waarde, kleur, "vr_z2_kristal_" + id);
        }
        /**
         * Clamps the step before indexing FACTOR. For zonnesteen (2.0), step 1 gives 2.0 × 1.7 =
         * 3.4, and step 5 is treated as 2, giving 5.2.
         */
        public double waarde(int kwaliteit) {
            return waarde * FACTOR[Math.max(0, Math.min(2, kwaliteit))];
        }
        public String naamKey() {
            return "item.guhs." + itemId();
        }
    }

    /**
     * Insertion-ordered, so item registration and every iteration follow the order of the soort
     * calls below. A repeated id would replace the earlier entry.
     */
    public static final Map<String, Soort> SOORTEN = new LinkedHashMap<>();

    private static void soort(Soort s) {
        SOORTEN.put(s.id(), s);
    }

    static {
        soort(new Soort("rozekwarts", Stat.VADS, 35, 0xFF8AC8));
        soort(new Soort("zonnesteen", Stat.KRITIEK, 2.0, 0xFFC84A));
        soort(new Soort("galmkristal", Stat.AANVALSSNELHEID, 3.0, 0x9AD8FF));
        soort(new Soort("spiegelkwarts", Stat.VERDEDIGING, 4.0, 0xE4E8F0));
        soort(new Soort("vonkkristal", Stat.ELEMENTSCHADE, 4.0, 0xFF7A4A));
        // ijsglans has no stat. Its waarde is read by ijsKans and effect as percentage points of
        // IJS chance.
        soort(new Soort("ijsglans", null, 6.0, 0x7AF0F0));
    }

    /** Stapelbare kristal-items per soort, met hun kwaliteit op het item. */
    public static final Map<String, DeferredItem<KristalItem>> ITEM = new LinkedHashMap<>();

    static {
        // This block must come after the SOORTEN block because static initializers run top to
        // bottom. Each item factory captures its kind's id.
        for (Soort s : SOORTEN.values()) {
            ITEM.put(s.id(), ITEMS.registerItem(s.itemId(), p -> new KristalItem(p, s.id()),
                    () -> new Item.Properties().stacksTo(64)));
        }
    }

    private Kristallen() {}

    /** Koppelt de sokjes aan de loot-rollen en de tooltip. */
    static void init() {
        // Must run before loot is rolled or tooltips are built. Until then these hooks do not
        // reach this class.
        Rollen.SOKJES = Kristallen::sokjes;
        Rollen.SOKJE_BONUS = Kristallen::stats;
        RijkItem.TOOLTIP_EXTRA.add(Kristallen::tooltip);
    }

    /** Aantal sokjes voor nieuwe loot; onder level 20 alleen één bij legendarisch of hoger. */
    public static int sokjes(BasisType t, int level, Zeldzaamheid z, RandomSource r) {
        // Below level 20 there is no roll: rarity from LEGENDARISCH upward yields one socket, and
        // anything lower yields none.
        if (level < 20) {
            return z.ordinal() >= Zeldzaamheid.LEGENDARISCH.ordinal() ? 1 : 0;
        }
        // Both arrays are indexed by rarity ordinal: een is the chance of any socket, and twee is
        // the chance that a socketed item gets a second. For ordinal 2, 60% pass the first roll
        // and 18% of those get two, so 10.8% end with two sockets and 49.2% with one.
        double[] een = {0.30, 0.45, 0.60, 0.80, 1.0, 1.0};
        double[] twee = {0.00, 0.08, 0.18, 0.35, 0.55, 1.0};
        int i = z.ordinal();
        if (r.nextDouble() >= een[i]) return 0;
        return r.nextDouble() < twee[i] ? 2 : 1;
    }

    /** Een gevuld sokje: "ijsglans:2". Null bij onbekende soort. */
    public static @Nullable Soort soort(String gem) {
        // The kind is the text before the first colon, or the whole string if there is no colon,
        // so "ijsglans" and "ijsglans:2" resolve alike.
        int c = gem.indexOf(':');
        return SOORTEN.get(c < 0 ? gem : gem.substring(0, c));
    }

    /**
     * A missing colon or a non-numeric suffix gives 0. Numbers are clamped, so "zonnesteen:7"
     * gives 2 and "zonnesteen:-1" gives 0.
     */
    public static int kwaliteit(String gem) {
        int c = gem.indexOf(':');
        try {
            return c < 0 ? 0 : Math.max(0, Math.min(2, Integer.parseInt(gem.substring(c + 1))));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The inverse of soort(String) and kwaliteit(String): gem("ijsglans", 2) gives "ijsglans:2".
     * No clamping happens here.
     */
    public static String gem(String soort, int kwaliteit) {
        return soort + ":" + kwaliteit;
    }

    /** De stats uit de gevulde sokjes van één stuk uitrusting. */
    public static Stats stats(Uitrusting u) {
        // Open sockets are skipped, and unknown kinds and the stat-less ijsglans add nothing. For
        // example, sockets "vonkkristal:1" and "" give ELEMENTSCHADE 4.0 × 1.7 = 6.8.
        Stats s = new Stats();
        for (String g : u.sokjes()) {
            Soort k = g.isEmpty() ? null : soort(g);
            if (k != null && k.stat() != null) s.plus(k.stat(), k.waarde(kwaliteit(g)));
        }
        return s;
    }

    /** De IJS-kans (procentpunten) uit de ijsglans-sokjes van één stuk. */
    public static double ijsKans(Uitrusting u) {
        // Sums only ijsglans sockets: "ijsglans:2" adds 6.0 × 2.6 = 15.6 points.
        double n = 0;
        for (String g : u.sokjes()) {
            Soort k = g.isEmpty() ? null : soort(g);
            if (k != null && k.id().equals(IJSGLANS)) n += k.waarde(kwaliteit(g));
        }
        return n;
    }

    /**
     * Alle uitrusting die de speler nu draagt: het wapen, en harnas en
     * sieraden alleen in het passende slot en niet boven het spelerslevel.
     */
    public static List<Uitrusting> gedragen(ServerPlayer p) {
        // The weapon is added without a level or slot check. Armour and jewellery count only in
        // the slot matching their base type and at or below the player's level.
        List<Uitrusting> l = new ArrayList<>();
        int lvl = Spelers.level(p);
        Uitrusting w = Spelers.wapen(p);
        if (w != null) l.add(w);
        for (EquipmentSlot es : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            Uitrusting u = Rollen.van(p.getItemBySlot(es));
            if (u != null && u.basisType() != null && u.basisType().slot().vanilla == es
                    && u.level() <= lvl) l.add(u);
        }
        for (Slot slot : Slot.SIERADEN) {
            Uitrusting u = Rollen.van(Sieraden.get(p, slot));
            if (u != null && u.basisType() != null && u.basisType().slot() == slot
                    && u.level() <= lvl) l.add(u);
        }
        return l;
    }

    /** De totale IJS-kans van alles wat de speler draagt (max 35%).
     *  Verpluisde stukken tellen niet mee. */
    public static double ijsKans(ServerPlayer p) {
        double n = 0;
        // Pieces marked verpluisd are skipped, and the sum is capped at IJS_MAX, so three pieces
        // of 15.6 each (46.8) report 35.
        for (Uitrusting u : gedragen(p)) if (!u.verpluisd()) n += ijsKans(u);
        return Math.min(IJS_MAX, n);
    }

    public static final String IJSGLANS = "ijsglans";
    public static final double IJS_MAX = 35;

    /** Een kristalstapel van een gegeven soort en kwaliteit. */
    public static ItemStack stack(String soort, int kwaliteit, int n) {
        // An unknown kind returns ItemStack.EMPTY. The quality is clamped before it is stored,
        // matching the component codec's 0–2 range.
        DeferredItem<KristalItem> it = ITEM.get(soort);
        if (it == null) return ItemStack.EMPTY;
        ItemStack s = new ItemStack(it.get(), n);
        s.set(KWALITEIT.get(), Math.max(0, Math.min(2, kwaliteit)));
        return s;
    }

    public static ItemStack stack(String gem) {
        Soort k = soort(gem);
        // Always builds a single stone; an unknown kind gives an empty stack.
        return k == null ? ItemStack.EMPTY : stack(k.id(), kwaliteit(gem), 1);
    }

    /** Het gem-ID van een losse kristalsteen, of null. */
    public static @Nullable String gem(ItemStack s) {
        // A stone without the quality component reads as step 0, so it comes back as "soort:0".
        if (s.getItem() instanceof KristalItem k)
            return gem(k.soort, s.getOrDefault(KWALITEIT.get(), 0));
        return null;
    }

    /** Kwaliteit van een gedropt kristal: baas stralend, elite geslepen, anders ruw. */
    public static int dropKwaliteit(boolean elite, boolean baas) {
        // The boss flag takes precedence when both flags are set.
        return baas ? 2 : elite ? 1 : 0;
    }

    /**
     * Builds a line from a diamond marker and the crystal name in the kind's colour, the quality
     * word in gray, then the effect. An unknown kind gives a bare "?". The quality from
     * kwaliteit(String) is already clamped for the KWALITEITEN index.
     */
    public static MutableComponent regel(String gem) {
        Soort k = soort(gem);
        if (k == null) return Component.literal("?");
        int q = kwaliteit(gem);
        MutableComponent c = Component.literal("◆ ")
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(k.kleur())))
                .append(Component.translatable(k.naamKey())
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(k.kleur()))))
                .append(Component.literal(" (").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("vadsrijk.z2.systemen.kwaliteit." + KWALITEITEN[q])
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("): ").withStyle(ChatFormatting.DARK_GRAY));
        return c.append(effect(k, q));
    }

    public static MutableComponent effect(Soort k, int q) {
        double v = k.waarde(q);
        // The chance is rounded to whole points, so 15.6 is shown as "16".
        if (k.stat() == null) { // ijsglans: een kans in plaats van een stat
            return Component.translatable("vadsrijk.z2.systemen.kristal.ijsglans.effect",
                    String.format(Locale.ROOT, "%.0f", v))
                    .withStyle(ChatFormatting.AQUA);
        }
        // Percentage stats show one decimal and a percent sign, and other stats a whole number:
        // 3.4 becomes "+3.4% " or "+3 ".
        String getal = k.stat().procent
                ? String.format(Locale.ROOT, "+%.1f%% ", v)
                : String.format(Locale.ROOT, "+%.0f ", v);
        return Component.literal(getal).withStyle(ChatFormatting.AQUA)
                .append(Component.translatable(k.stat().key()).withStyle(ChatFormatting.GRAY));
    }

    // == de sokjes op je uitrusting (client-tooltip) =========================

    static void tooltip(Uitrusting u, Consumer<Component> t) {
        // An empty string is an open socket and gets a gray placeholder line in place of a crystal
        // line.
        if (u.sokjes().isEmpty()) return;
        for (String g : u.sokjes()) {
            if (g.isEmpty()) {
                t.accept(Component.translatable("vadsrijk.z2.systemen.sokje.leeg")
                        .withStyle(ChatFormatting.DARK_GRAY));
                continue;
            }
            t.accept(regel(g));
        }
    }

    /** De kristalsteen als item — soort in het veld, kwaliteit op het item. */
    public static class KristalItem extends Item {
        /**
         * The kind is fixed per registered item, while the quality lives in the stack's KWALITEIT
         * component, so one item per kind covers all three steps.
         */
        public final String soort;

        public KristalItem(Item.Properties p, String soort) {
            super(p);
            this.soort = soort;
        }

        @Override public Component getName(ItemStack stack) {
            // A missing component reads as step 0. The quality adjective and the base name are
            // combined in one translatable pattern, coloured by kind, or white if the kind is not
            // in SOORTEN.
            int q = stack.getOrDefault(KWALITEIT.get(), 0);
            Soort k = SOORTEN.get(soort);
            return Component.translatable("vadsrijk.z2.systemen.kristal.naam",
                    Component.translatable("vadsrijk.z2.systemen.kwaliteit.bijv." + KWALITEITEN[q]),
                    super.getName(stack))
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(
                            k == null ? 0xFFFFFF : k.kleur())));
        }

        @Override public boolean isFoil(ItemStack stack) {
            // Only the top step gets the enchantment glint.
            return stack.getOrDefault(KWALITEIT.get(), 0) >= 2;
        }

        @Override public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                TooltipDisplay display, Consumer<Component> t, TooltipFlag flag) {
            // Adds the effect, a general explanation, and an italic flavour line keyed as the name
            // key plus ".flavour". Nothing is added if the kind is unknown.
            Soort k = SOORTEN.get(soort);
            if (k == null) return;
            int q = stack.getOrDefault(KWALITEIT.get(), 0);
            t.accept(effect(k, q));
            t.accept(Component.translatable("vadsrijk.z2.systemen.kristal.uitleg")
                    .withStyle(ChatFormatting.GRAY));
            t.accept(Component.translatable(k.naamKey() + ".flavour")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }
}
