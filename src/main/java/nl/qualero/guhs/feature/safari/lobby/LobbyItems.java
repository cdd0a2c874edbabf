/*
 * Registers the safari lobby's items on one deferred item register: two plain foods, five ice
 * creams made through the ijsje helper, and one badge item per zone, which a static loop creates.
 * Java runs static initialisers in textual order. ITEMS must therefore stay first, and BADGES must
 * stay above the static block that fills it. The creative method reads the same fields to list
 * every item in a fixed order.
 */
package nl.qualero.guhs.feature.safari.lobby;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/* Alle items van de safari-lobby, allemaal via {@link DeferredRegister.Items}.
 * De badges worden bij het laden uit de zone-lijst gebouwd; de ijsjes zijn
 * {@link IJsjeItem}s met een effect. */
public final class LobbyItems {

    /**
     * Every registration below calls this register while the class is being initialised, so moving
     * any of them above this field would use a register that is still null.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    // Groente: gewoon eten.
    public static final DeferredItem<Item> KOMKOMMER = ITEMS.registerItem("safari_komkommer", Item::new,
            () -> new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build()));
    public static final DeferredItem<Item> PAPRIKA = ITEMS.registerItem("safari_paprika", Item::new,
            () -> new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.4f).build()));

    // De ijsjes: elk geeft een effect voor het gegeven aantal ticks.
    public static final DeferredItem<IJsjeItem> PANDAIJSJE = ijsje("safari_pandaijsje",
            () -> MobEffects.SPEED, 1200);
    public static final DeferredItem<IJsjeItem> ZEBRASTREEP = ijsje("safari_zebrastreep",
            () -> MobEffects.JUMP_BOOST, 1200);
    public static final DeferredItem<IJsjeItem> PINGUINIJSJE = ijsje("safari_pinguinijsje",
            () -> MobEffects.DOLPHINS_GRACE, 1200);
    /**
     * Durations are game ticks at 20 per second, so 2400 is two minutes, against one minute (1200)
     * for the other three flavours.
     */
    public static final DeferredItem<IJsjeItem> FLAMINGOSORBET = ijsje("safari_flamingosorbet",
            () -> MobEffects.NIGHT_VISION, 2400);
    /**
     * The marshmallow goes through the same helper with no effect supplier and zero ticks, and is
     * left out of IJSJES.
     */
    public static final DeferredItem<IJsjeItem> MARSHMALLOW = ijsje("safari_marshmallow", null, 0);

    /* De vier smaken met een effect; de marshmallow hoort er niet bij. */
    public static final List<DeferredItem<IJsjeItem>> IJSJES = List.of(PANDAIJSJE,
            ZEBRASTREEP, PINGUINIJSJE, FLAMINGOSORBET);

    /**
     * Every ice cream gets the same food values, 2 nutrition and 0.3 saturation, and alwaysEdible
     * lets it be eaten at full hunger; the effect is handed on as a supplier and not read here.
     */
    private static DeferredItem<IJsjeItem> ijsje(String id, Supplier<Holder<MobEffect>> effect, int ticks) {
        return ITEMS.registerItem(id, p -> new IJsjeItem(p, effect, ticks),
                () -> new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f)
                        .alwaysEdible().build()));
    }

    /* Een badge per zone: uncommon, stapelt niet. */
    public static final Map<String, DeferredItem<Item>> BADGES = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps these nine zones in this order, and that order sets the badge order
        // in the creative tab.
        for (String zone : List.of("savanne", "delta", "regenwoud", "bamboe", "ijskust", "oertijd", "europa",
                "australie", "kriebelhuis")) {
            // Registry names come out as safari_badge_ plus the zone, e.g. safari_badge_delta,
            // while the map key is the bare zone name.
            BADGES.put(zone, ITEMS.registerItem("safari_badge_" + zone, Item::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
        }
    }

    /* Vult de creative-tab met alle lobby-items. */
    static void creative(Consumer<ItemStack> out) {
        out.accept(new ItemStack((ItemLike) KOMKOMMER.get()));
        out.accept(new ItemStack((ItemLike) PAPRIKA.get()));
        // Badges follow map insertion order, then come the four flavours of IJSJES, and the
        // marshmallow is added on its own because the list does not hold it.
        BADGES.values().forEach(b -> out.accept(new ItemStack((ItemLike) b.get())));
        IJSJES.forEach(i -> out.accept(new ItemStack((ItemLike) i.get())));
        out.accept(new ItemStack((ItemLike) MARSHMALLOW.get()));
    }

    private LobbyItems() {
    }
}
