/*
 * Declares every core item in the ITEMS register, from food and plain materials to the Vahoege
 * Vads tools and armour, the block items, and one clothing item per GuhClothes constant. Static
 * initializers run in text order. The plain fields register first, then the block-item loop, then
 * the CLOTHES map and its filling loop. Every Properties supplier and every factory runs only when
 * the item registry is built. That is why other registries' holders, such as the fluid, blocks and
 * entity types, can be dereferenced inside them. The public helpers also let other registers reuse
 * the spawn-egg pattern.
 */
package nl.qualero.guhs.registry;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.Bees;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.item.GuhClothingItem;
import nl.qualero.guhs.item.PaxelItem;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.item.VadsSchaarItem;

/** De items van de kern: knabbels, de kleren, de Vahoege Vads en de blokitems van de kernblokken. */
public final class ModItems {
    // Guhs registers this on the mod bus: ModItems.ITEMS.register(modBus)
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(Guhs.MODID);

    // ---- eten ----

    /** Kaasknabbels: waar elke guh voor komt. Ook het betaalmiddel op de kermis. */
    public static final DeferredItem<Item> KAAS_KNABBELS = ITEMS.registerItem("kaas_knabbels", Item::new,
            () -> new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build()));
    /**
     * Frying more than doubles the value of a plain knabbel, from 2 nutrition at 0.3 saturation to
     * 5 at 0.6.
     */
    public static final DeferredItem<Item> GEFRITUURDE_KAASKNABBELS = ITEMS.registerItem("gefrituurde_kaasknabbels", Item::new,
            () -> new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build()));
    /**
     * The raw fish feeds as much as a plain knabbel but barely saturates (0.1). Baking raises it
     * to 6 nutrition at 0.8.
     */
    public static final DeferredItem<Item> GUH_VIS = ITEMS.registerItem("guh_vis", Item::new,
            () -> new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build()));
    public static final DeferredItem<Item> GEBAKKEN_GUH_VIS = ITEMS.registerItem("gebakken_guh_vis", Item::new,
            () -> new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.8F).build()));

    // ---- spullen ----

    public static final DeferredItem<Item> GUH_SLIMEBALL = ITEMS.registerSimpleItem("guh_slimeball");
    /**
     * registerSimpleItem uses default Item.Properties, so these items stack to 64 and carry no
     * special behaviour.
     */
    public static final DeferredItem<Item> KERMISBON = ITEMS.registerSimpleItem("kermisbon");
    public static final DeferredItem<Item> MIKA_VET = ITEMS.registerSimpleItem("mika_vet");
    public static final DeferredItem<Item> MIKA_TRAAN = ITEMS.registerSimpleItem("mika_traan");
    public static final DeferredItem<Item> GUH_KRISTAL = ITEMS.registerSimpleItem("guh_kristal");
    public static final DeferredItem<Item> GUH_KRISTAL_VERREKIJKER = ITEMS.registerSimpleItem("guh_kristal_verrekijker");
    public static final DeferredItem<Item> WOLKENWEIDE_KRISTAL = ITEMS.registerSimpleItem("wolkenweide_kristal");
    public static final DeferredItem<Item> WOLKENWEIDE_KRISTALPUNT = ITEMS.registerSimpleItem("wolkenweide_kristalpunt");
    public static final DeferredItem<Item> KNABBELBATTERIJ = ITEMS.registerSimpleItem("knabbelbatterij");
    /**
     * The mepper and the guhdex are plain Items limited to one per stack. Any behaviour they have
     * is attached elsewhere, by checking the item.
     */
    public static final DeferredItem<Item> MIKA_MEPPER = ITEMS.registerItem("mika_mepper", Item::new,
            () -> new Item.Properties().stacksTo(1));
    public static final DeferredItem<Item> GUHDEX = ITEMS.registerItem("guhdex", Item::new,
            () -> new Item.Properties().stacksTo(1));
    /** Een opgepakte guh: het item bewaart de hele guh. */
    public static final DeferredItem<PickedUpGuhItem> PICKED_UP_GUH = ITEMS.registerItem("picked_up_guh",
            PickedUpGuhItem::new, () -> new Item.Properties().stacksTo(1).fireResistant());
    /**
     * ModFluids.KAAS_SAUS.get() runs inside the factory, so the fluid must already be registered
     * when the item is built. Because of craftRemainder, using the bucket in a recipe gives back
     * an empty bucket.
     */
    public static final DeferredItem<BucketItem> KAAS_SAUS_BUCKET = ITEMS.registerItem("kaas_saus_bucket",
            p -> new BucketItem(ModFluids.KAAS_SAUS.get(), p),
            () -> new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1));

    // ---- de Vahoege Vads ----

    public static final DeferredItem<Item> VAHOEGE_VADS = ITEMS.registerItem("vahoege_vads", Item::new,
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));
    /**
     * The ingot has the same uncommon rarity as the raw Vads but, unlike the gear, no fire
     * resistance.
     */
    public static final DeferredItem<Item> VAHOEGE_VADS_INGOT = ITEMS.registerItem("vahoege_vads_ingot", Item::new,
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * The damage and speed values come on top of what VADS_TIER supplies. With the player's base
     * attack speed of 4.0, the -2.4 modifier gives 1.6 swings per second.
     */
    public static final DeferredItem<Item> VADS_SWORD = ITEMS.registerItem("vahoege_vads_sword", Item::new,
            () -> vads().sword(ModArmorMaterials.VADS_TIER, 3.0F, -2.4F));
    /**
     * The pickaxe hits lighter and slower than the sword, with 1.0 damage and -2.8 speed (1.2
     * swings per second).
     */
    public static final DeferredItem<Item> VADS_PICKAXE = ITEMS.registerItem("vahoege_vads_pickaxe", Item::new,
            () -> vads().pickaxe(ModArmorMaterials.VADS_TIER, 1.0F, -2.8F));
    /**
     * The axe, shovel and hoe are built as their own vanilla classes rather than through a
     * Properties helper, because those classes carry the right-click actions of stripping,
     * path-making and tilling. ModItems::vads supplies a fresh base Properties for each of them.
     */
    public static final DeferredItem<AxeItem> VADS_AXE = ITEMS.registerItem("vahoege_vads_axe",
            p -> new AxeItem(ModArmorMaterials.VADS_TIER, 5.0F, -3.0F, p), ModItems::vads);
    public static final DeferredItem<ShovelItem> VADS_SHOVEL = ITEMS.registerItem("vahoege_vads_shovel",
            p -> new ShovelItem(ModArmorMaterials.VADS_TIER, 1.5F, -3.0F, p), ModItems::vads);
    /**
     * The hoe's -3.5 damage cancels most of the tier bonus. Its 0.0 speed modifier leaves the full
     * base attack speed of 4.0.
     */
    public static final DeferredItem<HoeItem> VADS_HOE = ITEMS.registerItem("vahoege_vads_hoe",
            p -> new HoeItem(ModArmorMaterials.VADS_TIER, -3.5F, 0.0F, p), ModItems::vads);
    /**
     * PaxelItem.properties takes the Vads base together with the tier, damage 4.0 and speed -2.9.
     * The item itself is built with PaxelItem::new.
     */
    public static final DeferredItem<PaxelItem> VADS_PAXEL = ITEMS.registerItem("vahoege_vads_paxel", PaxelItem::new,
            () -> PaxelItem.properties(vads(), ModArmorMaterials.VADS_TIER, 4.0F, -2.9F));
    /**
     * The shears likewise get their properties from their own class's static helper, layered on
     * the Vads base.
     */
    public static final DeferredItem<VadsSchaarItem> VADS_SHEARS = ITEMS.registerItem("vahoege_vads_shears",
            VadsSchaarItem::new, () -> VadsSchaarItem.properties(vads()));

    /**
     * Each armour piece uses the same ModArmorMaterials.VADS material, and only the ArmorType slot
     * differs. humanoidArmor sets it up as wearable equipment for that slot.
     */
    public static final DeferredItem<Item> VADS_HELMET = ITEMS.registerItem("vahoege_vads_helmet", Item::new,
            () -> vads().humanoidArmor(ModArmorMaterials.VADS, ArmorType.HELMET));
    public static final DeferredItem<Item> VADS_CHESTPLATE = ITEMS.registerItem("vahoege_vads_chestplate", Item::new,
            () -> vads().humanoidArmor(ModArmorMaterials.VADS, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> VADS_LEGGINGS = ITEMS.registerItem("vahoege_vads_leggings", Item::new,
            () -> vads().humanoidArmor(ModArmorMaterials.VADS, ArmorType.LEGGINGS));
    public static final DeferredItem<Item> VADS_BOOTS = ITEMS.registerItem("vahoege_vads_boots", Item::new,
            () -> vads().humanoidArmor(ModArmorMaterials.VADS, ArmorType.BOOTS));

    // ---- blokitems ----

    /** Een bank-guh als item neemt zijn buik mee, en stapelt daarom niet. */
    public static final DeferredItem<BlockItem> BANK_GUH = ITEMS.registerItem("bank_guh",
            p -> new BlockItem(ModBlocks.BANK_GUH.get(), p), () -> new Item.Properties().stacksTo(1));
    /** Een rechte sleerail. */
    public static final DeferredItem<BlockItem> SLEERAIL_RECHT = ITEMS.registerItem("sleerail_recht",
            p -> new BlockItem(ModBlocks.SLEE_RAIL.get(), p), Item.Properties::new);

    static {
        // Each block in this list gets a block item with default properties and the block's own
        // id. Adding a block here is enough to make it placeable from the inventory.
        for (DeferredBlock<? extends Block> b : java.util.List.of(ModBlocks.BLOCK_OF_KAASKNABBELS, ModBlocks.GUH_KRISTAL_BLOK,
                ModBlocks.GUH_KRISTALSTEEN, ModBlocks.GUH_KRISTAL_LAMP, ModBlocks.GUH_KRISTAL_CLUSTER,
                ModBlocks.GUH_SPAWNER, ModBlocks.GUH_TAART, ModBlocks.FRYING_PAN,
                ModBlocks.GUH_WHEEL, ModBlocks.GUH_WIRE, ModBlocks.GUH_STOEL, ModBlocks.GUH_TAFEL, ModBlocks.GUH_BANK,
                ModBlocks.VLAGGETJES)) {
            ITEMS.registerSimpleBlockItem(b);
        }
        // Only the values of these maps are used, one block item per variant block. The keys are
        // ignored.
        for (Map<?, ? extends DeferredBlock<? extends Block>> m : java.util.List.of(ModBlocks.KUSSENS, ModBlocks.ZITZAKKEN,
                ModBlocks.LAMPIONNEN)) {
            m.values().forEach(ITEMS::registerSimpleBlockItem);
        }
        // Like the beehive, a fresh korf item already shows its (empty) bees.
        ITEMS.registerSimpleBlockItem(ModBlocks.KNABBELKORF, () -> new Item.Properties().component(DataComponents.BEES, Bees.EMPTY));
    }

    // ---- kleren ----

    /** Per kledingstuk zijn item. */
    public static final Map<GuhClothes, DeferredItem<GuhClothingItem>> CLOTHES = new EnumMap<>(GuhClothes.class);

    static {
        // The items are registered in enum order, one per GuhClothes constant, under the
        // constant's own id. This block must stay below the CLOTHES field: static code runs in
        // text order, and CLOTHES would still be null above its declaration.
        for (GuhClothes c : GuhClothes.values()) {
            // The lambda captures c, so each built GuhClothingItem knows which garment it is.
            CLOTHES.put(c, ITEMS.registerItem(c.id(), p -> new GuhClothingItem(c, p),
                    () -> new Item.Properties().stacksTo(1)));
        }
    }

    /** Het item van een kledingstuk. */
    public static Item clothingItem(GuhClothes c) {
        // Every constant has an entry, so any non-null c finds its holder. A null c gets null from
        // the EnumMap and then throws. The outer get() resolves the item, which only works after
        // the item registry is built.
        return CLOTHES.get(c).get();
    }

    /** Een spawn-ei voor een entiteittype, in het register van de feature. */
    public static <T extends Mob> DeferredItem<SpawnEggItem> spawnEgg(DeferredRegister.Items items, String id,
            Supplier<? extends EntityType<T>> type) {
        // Registers into the caller's register, not ITEMS, so each feature keeps its own eggs.
        // type.get() runs inside the Properties supplier, so the entity type only has to exist by
        // the time the item is built.
        return items.registerItem(id, SpawnEggItem::new, () -> new Item.Properties().spawnEgg(type.get()));
    }

    /**
     * Returns a new Properties on every call. The builder is mutable, so sharing one instance
     * would let settings such as sword(...) or humanoidArmor(...) leak between items.
     */
    private static Item.Properties vads() {
        return new Item.Properties().fireResistant().rarity(Rarity.UNCOMMON);
    }

    private ModItems() {}
}
