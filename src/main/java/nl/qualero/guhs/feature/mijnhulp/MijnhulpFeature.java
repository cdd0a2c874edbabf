/*
 * Declares and wires up a content feature: the block, item and recipe-serializer registries, a
 * tool material and an armor material, and the items and blocks built from them. Static
 * initialisers run in declaration order and only queue entries; each property supplier runs later,
 * when the registry fires, so SUPER_TIER and SUPER_VADS already exist by then. The OPWAARDERING
 * map links each older item holder to its super counterpart, and both nieuweVads and creative read
 * it in insertion order. register must receive the mod bus before any queued entry becomes real;
 * payloads and creative are separate hooks that their callers invoke.
 */
package nl.qualero.guhs.feature.mijnhulp;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.item.PaxelItem;
import nl.qualero.guhs.item.VadsSchaarItem;
import nl.qualero.guhs.registry.ModArmorMaterials;
import nl.qualero.guhs.registry.ModItems;

/**
 * <b>MijnhulpFeature</b> buendelt die Super Vahoege Vads (Werkzeugmaterial,
 * Ruestung, Werkzeuge), die Mijnhulp-Bloecke mit ihren BlockItems, das
 * Vadsknakker-Rezept und das {@link Wolkenliftje.Rit}-Paket.
 */
public final class MijnhulpFeature {

    /**
     * Block and item deferred registers in the "guhs" namespace. Every static field below that
     * calls into them queues an entry here, and nothing is created until register attaches them to
     * the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    /**
     * Holds the items of this class, including the three block items further down that wrap blocks
     * from BLOCKS.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Kept private because the only serializer is added in the static block right below and
     * nothing outside this class needs the register.
     */
    private static final DeferredRegister<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECEPTEN =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "guhs");

    static {
        // The supplier returns the static SERIALIZER instance from VadsknakkerRecept, so each
        // lookup of this registry entry yields that same object.
        RECEPTEN.register("vadsknakker", () -> VadsknakkerRecept.SERIALIZER);
    }

    // ----------------------------------------------------------------------------
    // DIE SUPER VAHOEGE VADS — Material und Ausstattung.
    // ----------------------------------------------------------------------------

    /** Das Werkzeugmaterial der Super Vads, mit Netherite-Abbaustufe. */
    public static final ToolMaterial SUPER_TIER =
            new ToolMaterial(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2031, 9.0F, 4.0F,
                    15, ModArmorMaterials.VADS_REPAIR);

    /** Der Ausstattungs-Schluessel fuer die Super-Vads-Ruestung. */
    public static final ResourceKey<EquipmentAsset> SUPER_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, Guhs.id("super_vahoege_vads"));

    /** Das Ruestungsmaterial der Super Vahoege Vads. */
    public static final ArmorMaterial SUPER_VADS;

    static {
        // Defense points per armor type. The EnumMap is handed to the ArmorMaterial constructor
        // below, and humanoidArmor reads the matching entry, so a chestplate gets 8 and boots get
        // 3.
        Map<ArmorType, Integer> afweer = new EnumMap<>(ArmorType.class);
        afweer.put(ArmorType.BOOTS, 3);
        afweer.put(ArmorType.LEGGINGS, 6);
        afweer.put(ArmorType.CHESTPLATE, 8);
        afweer.put(ArmorType.HELMET, 3);
        afweer.put(ArmorType.BODY, 11);
        // In order, the arguments are the durability multiplier, the defense map, enchantability,
        // equip sound, toughness, knockback resistance, repair items and the equipment asset key
        // SUPER_ASSET from above, which ties worn pieces to that asset.
        SUPER_VADS = new ArmorMaterial(
                37,
                afweer,
                15, SoundEvents.ARMOR_EQUIP_NETHERITE, 3.0F, 0.1F,
                ModArmorMaterials.VADS_REPAIR, SUPER_ASSET);
    }

    // ----------------
    // Sonderartikel
    // ----------------
    public static final DeferredItem<VadsknakkerItem> VADSKNAKKER =
            ITEMS.registerItem("vahoege_vadsknakker", VadsknakkerItem::new,
                    () -> VadsknakkerItem.properties(onbreekbaar(), ModArmorMaterials.VADS_TIER,
                            4.0F, -2.9F));
    /**
     * A plain Item with no own behavior. It only resists fire and has uncommon rarity.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> VAHOEGIETSTAAF =
            ITEMS.registerItem("vahoegietstaaf",
                    net.minecraft.world.item.Item::new,
                    () -> new net.minecraft.world.item.Item.Properties()
                            .fireResistant().rarity(Rarity.UNCOMMON));
    /**
     * Built the same way as VAHOEGIETSTAAF: a plain fire-resistant, uncommon Item without its own
     * class.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> SJABLOON =
            ITEMS.registerItem("super_vads_sjabloon",
                    net.minecraft.world.item.Item::new,
                    () -> new net.minecraft.world.item.Item.Properties()
                            .fireResistant().rarity(Rarity.UNCOMMON));

    // ----------------------------------------------------------------
    // Super Vads Werkzeuge.
    // ----------------------------------------------------------------

    public static final DeferredItem<net.minecraft.world.item.Item> SUPER_SWORD =
            ITEMS.registerItem("super_vahoege_vads_sword", net.minecraft.world.item.Item::new,
                    () -> superVads().sword(SUPER_TIER, 3.0F, -2.4F));
    /**
     * Item.Properties.pickaxe applies SUPER_TIER's mining rules and attributes to a plain Item, so
     * no pickaxe subclass is needed. The last two numbers are the attack damage and attack speed
     * handed to the material.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> SUPER_PICKAXE =
            ITEMS.registerItem("super_vahoege_vads_pickaxe", net.minecraft.world.item.Item::new,
                    () -> superVads().pickaxe(SUPER_TIER, 1.0F, -2.8F));
    /**
     * Axes, shovels and hoes use their vanilla classes because behavior such as stripping or
     * tilling lives there. The registry calls superVads for the properties and passes them into
     * the lambda as p.
     */
    public static final DeferredItem<net.minecraft.world.item.AxeItem> SUPER_AXE =
            ITEMS.registerItem("super_vahoege_vads_axe",
                    p -> new net.minecraft.world.item.AxeItem(SUPER_TIER, 5.0F, -3.0F, p),
                    MijnhulpFeature::superVads);
    /**
     * The same pattern as the axe. Only the damage and speed differ, and the material's bonus is
     * added on top of them.
     */
    public static final DeferredItem<net.minecraft.world.item.ShovelItem> SUPER_SHOVEL =
            ITEMS.registerItem("super_vahoege_vads_shovel",
                    p -> new net.minecraft.world.item.ShovelItem(SUPER_TIER, 1.5F, -3.0F, p),
                    MijnhulpFeature::superVads);
    /**
     * The material adds its attack damage bonus of 4.0 to the -4.0 given here, so the hoe gains no
     * extra damage from it: -4.0 + 4.0 = 0.
     */
    public static final DeferredItem<net.minecraft.world.item.HoeItem> SUPER_HOE =
            ITEMS.registerItem("super_vahoege_vads_hoe",
                    p -> new net.minecraft.world.item.HoeItem(SUPER_TIER, -4.0F, 0.0F, p),
                    MijnhulpFeature::superVads);

    /** Super Vads Paxel. */
    public static final DeferredItem<PaxelItem> SUPER_PAXEL =
            ITEMS.registerItem("super_vahoege_vads_paxel", PaxelItem::new,
                    () -> PaxelItem.properties(superVads(), SUPER_TIER, 4.0F, -2.9F));

    /** Super Vads Schere. */
    public static final DeferredItem<VadsSchaarItem> SUPER_SHEARS =
            ITEMS.registerItem("super_vahoege_vads_shears", VadsSchaarItem::new,
                    () -> VadsSchaarItem.properties(new net.minecraft.world.item.Item.Properties()
                            .fireResistant().rarity(Rarity.RARE)));

    /** Super Vads Vadsknakker. */
    public static final DeferredItem<VadsknakkerItem> SUPER_VADSKNAKKER =
            ITEMS.registerItem("super_vahoege_vadsknakker", VadsknakkerItem::new,
                    () -> VadsknakkerItem.properties(superVads(), SUPER_TIER, 5.0F, -2.9F));

    // -------------------------------------------------------------------
    // Super Vads Ruestung.
    // -------------------------------------------------------------------
    public static final DeferredItem<net.minecraft.world.item.Item> SUPER_HELMET =
            ITEMS.registerItem("super_vahoege_vads_helmet", net.minecraft.world.item.Item::new,
                    () -> superVads().humanoidArmor(SUPER_VADS, ArmorType.HELMET));
    /**
     * Every armor piece shares SUPER_VADS and differs only in ArmorType, which picks the defense
     * value from the afweer map.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> SUPER_CHESTPLATE =
            ITEMS.registerItem("super_vahoege_vads_chestplate", net.minecraft.world.item.Item::new,
                    () -> superVads().humanoidArmor(SUPER_VADS, ArmorType.CHESTPLATE));
    /**
     * With the map above, leggings get 6 defense points.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> SUPER_LEGGINGS =
            ITEMS.registerItem("super_vahoege_vads_leggings", net.minecraft.world.item.Item::new,
                    () -> superVads().humanoidArmor(SUPER_VADS, ArmorType.LEGGINGS));
    /**
     * The last armor piece. Its holder is also a value in OPWAARDERING and is listed in the
     * creative tab through that map.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> SUPER_BOOTS =
            ITEMS.registerItem("super_vahoege_vads_boots", net.minecraft.world.item.Item::new,
                    () -> superVads().humanoidArmor(SUPER_VADS, ArmorType.BOOTS));

    /**
     * Die "Opwaarderungen" — eine Map "alt → neu" von den Vads-Artikeln zu
     * ihren Super-Varianten (LinkedHashMap erhaelt die Einfuegereihenfolge).
     */
    public static final Map<java.util.function.Supplier<? extends net.minecraft.world.item.Item>,
            java.util.function.Supplier<? extends net.minecraft.world.item.Item>> OPWAARDERING;

    static {
        // The map is keyed by item suppliers, not Item instances. It can be built during class
        // initialisation, before registration, but calling get on its entries only works once the
        // item registry has run.
        OPWAARDERING = new LinkedHashMap<>();
        // Each put pairs an older holder from ModItems with the super holder declared above. The
        // order of the puts is the order in which creative and nieuweVads list the super items.
        OPWAARDERING.put(ModItems.VADS_SWORD,    SUPER_SWORD);
        OPWAARDERING.put(ModItems.VADS_PICKAXE,  SUPER_PICKAXE);
        OPWAARDERING.put(ModItems.VADS_AXE,      SUPER_AXE);
        OPWAARDERING.put(ModItems.VADS_SHOVEL,   SUPER_SHOVEL);
        OPWAARDERING.put(ModItems.VADS_HOE,      SUPER_HOE);
        OPWAARDERING.put(ModItems.VADS_PAXEL,    SUPER_PAXEL);
        OPWAARDERING.put(ModItems.VADS_SHEARS,   SUPER_SHEARS);
        // VADSKNAKKER comes from this class and appears here only as a key. So nieuweVads can
        // append it after the values without listing it twice.
        OPWAARDERING.put(VADSKNAKKER,            SUPER_VADSKNAKKER);
        OPWAARDERING.put(ModItems.VADS_HELMET,   SUPER_HELMET);
        OPWAARDERING.put(ModItems.VADS_CHESTPLATE, SUPER_CHESTPLATE);
        OPWAARDERING.put(ModItems.VADS_LEGGINGS, SUPER_LEGGINGS);
        // The armor entries come last, so the super armor follows the super tools in the creative
        // tab.
        OPWAARDERING.put(ModItems.VADS_BOOTS,    SUPER_BOOTS);
    }

    // -----------------
    // Mijnhulpen Bloecke
    // -----------------

    /** Das Wolkenliftje — ein rosa Woll-Block mit Lichtstufe 6. */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> WOLKENLIFTJE =
            BLOCKS.registerSimpleBlock("wolkenliftje", () -> net.minecraft.world.level.block.state
                    .BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK)
                    .strength(0.8F)
                    .sound(net.minecraft.world.level.block.SoundType.WOOL)
                    .lightLevel(s -> 6));

    /** Die Pluisladder — eine rosa Woll-Leiter, die beim Verschieben zerstoert wird. */
    public static final DeferredBlock<PluisladderBlock> PLUISLADDER =
            BLOCKS.registerBlock("pluisladder", PluisladderBlock::new,
                    () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK)
                            .strength(0.4F)
                            .sound(net.minecraft.world.level.block.SoundType.WOOL)
                            .noOcclusion()
                            .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY));

    /**
     * Der Mijnlampje-Licht-Block — ersetzbar, ohne Kollision und ohne Loot,
     * Lichtstufe 13, mit Zufalls-Ticks; wird beim Verschieben zerstoert.
     */
    public static final DeferredBlock<Mijnlampje.Licht> MIJNLAMP_LICHT =
            BLOCKS.registerBlock("mijnlampje_licht", Mijnlampje.Licht::new,
                    () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .replaceable()
                            .noCollision()
                            .noOcclusion()
                            .noLootTable()
                            .instabreak()
                            .lightLevel(s -> 13)
                            .randomTicks()
                            .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY));

    /** Der Terrariumbodem — Eigenschaften von Glas, mit Haerte 0.5. */
    public static final DeferredBlock<TerrariumRuimte.Bodem> TERRARIUMBODEM =
            BLOCKS.registerBlock("terrariumbodem", TerrariumRuimte.Bodem::new,
                    () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(
                            net.minecraft.world.level.block.Blocks.GLASS)
                            .strength(0.5F));

    /* BlockItems fuer Wolkenliftje, Pluisladder und Terrariumbodem. */
    public static final DeferredItem<?> WOLKENLIFTJE_ITEM =
            ITEMS.registerSimpleBlockItem(WOLKENLIFTJE);
    /**
     * Registered with default item properties. Calling get on it only works after the block
     * registry has produced PLUISLADDER.
     */
    public static final DeferredItem<?> PLUISLADDER_ITEM =
            ITEMS.registerSimpleBlockItem(PLUISLADDER);
    /**
     * The three block items are queued after their blocks. The creative tab reads these holders
     * rather than the blocks.
     */
    public static final DeferredItem<?> TERRARIUMBODEM_ITEM =
            ITEMS.registerSimpleBlockItem(TERRARIUMBODEM);

    /** Helfer. Unzerbrechliche Item-Eigenschaften. */
    private static net.minecraft.world.item.Item.Properties onbreekbaar() {
        // UNBREAKABLE takes Unit as its value, so the component's presence alone stops durability
        // loss.
        return new net.minecraft.world.item.Item.Properties()
                .component(net.minecraft.core.component.DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE);
    }

    /** Helfer. Super-Vads-Standard: unzerbrechlich, feuerfest, selten. */
    private static net.minecraft.world.item.Item.Properties superVads() {
        // Starts from onbreekbaar, so every item built with superVads is also unbreakable.
        // SUPER_SHEARS builds fresh Properties instead, so it is fire resistant and rare but has
        // no UNBREAKABLE component.
        return onbreekbaar().fireResistant().rarity(Rarity.RARE);
    }

    /** Alle neuen Vads-Artikel: die Werte der {@link #OPWAARDERING}-Map
     *  in deren Reihenfolge, dahinter der Vadsknakker. */
    public static List<java.util.function.Supplier<? extends net.minecraft.world.item.Item>> nieuweVads() {
        // Each call builds a new ArrayList from the map values, so callers can change the returned
        // list without touching OPWAARDERING.
        List<java.util.function.Supplier<? extends net.minecraft.world.item.Item>> uit =
                new ArrayList<>(OPWAARDERING.values());
        // Appended last, so the list holds the super items in map order followed by the plain
        // Vadsknakker.
        uit.add(VADSKNAKKER);
        // The list holds suppliers, so callers resolve items themselves, and only after
        // registration.
        return uit;
    }

    // -------------------
    // Einhaengen
    // -------------------

    public static void register(IEventBus modBus) {
        // Attaching each deferred register to the mod bus makes its queued entries real during the
        // registry events. NeoForge rejects attaching the same register to a bus twice, so this
        // method must run only once.
        BLOCKS.register(modBus);
        // Items are attached after blocks, but the registry events decide the real order. Block
        // items resolve their block holder when their own supplier runs.
        ITEMS.register(modBus);
        // Attaches the recipe serializer queued in the static block at the top of the class.
        RECEPTEN.register(modBus);

        /* Die Super-Vads-Schere bekommt im Dispenser das Scheren-Verhalten;
         * registriert im gemeinsamen Setup. */
        modBus.addListener((net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent ereignis) -> ereignis.enqueueWork(() -> {
            // Common setup can run off the main thread, so enqueueWork defers this write into the
            // dispenser's behavior map to the main thread. SUPER_SHEARS.get() is safe to call here
            // because item registration is finished by setup.
            net.minecraft.world.level.block.DispenserBlock.registerBehavior(
                    SUPER_SHEARS.get(), new net.minecraft.core.dispenser.ShearsDispenseItemBehavior());
        }));

        // Mijnlampje: Tick- und Leave-Handler.
        NeoForge.EVENT_BUS.addListener(Mijnlampje::onTick);
        // The game bus picks the event type from each method's parameter, so both Mijnlampje
        // handlers are registered without naming their event classes.
        NeoForge.EVENT_BUS.addListener(Mijnlampje::onLeave);
        // Terrarium-Raum: Block-Ereignisse.
        NeoForge.EVENT_BUS.addListener(TerrariumRuimte::onBlok);
        // Kleidungsquelle "crafting" fuer GuhClothes.MIJNLAMPJE.
        KledingBronnen.bron(GuhClothes.MIJNLAMPJE, "crafting");
    }

    /**
     * Registriert das Wolkenliftje-Rit-Paket (Client → Server).
     */
    public static void payloads(PayloadRegistrar registrar) {
        // playToServer accepts the packet only from client to server. The registrar must come from
        // the caller's payload registration hook, and Rit.handle runs on receipt.
        registrar.playToServer(Wolkenliftje.Rit.TYPE, Wolkenliftje.Rit.STREAM_CODEC,
                Wolkenliftje.Rit::handle);
    }

    /** Im Kreativ-Tab. */
    public static void creative(java.util.function.Consumer<ItemStack> output) {
        // The tab order is fixed by these calls: first the plain Vadsknakker and the two crafting
        // items, then the super items in map order, then the block items, then the clothing item.
        // Each get requires registration to have finished.
        output.accept(new ItemStack(VADSKNAKKER.get()));
        output.accept(new ItemStack(VAHOEGIETSTAAF.get()));
        output.accept(new ItemStack(SJABLOON.get()));
        // Only the map values are added, so the older Vads items used as keys are not put into
        // this tab here.
        for (var s : OPWAARDERING.values()) output.accept(new ItemStack(s.get()));
        output.accept(new ItemStack(WOLKENLIFTJE_ITEM.get()));
        output.accept(new ItemStack(PLUISLADDER_ITEM.get()));
        output.accept(new ItemStack(TERRARIUMBODEM_ITEM.get()));
        // This item comes from ModItems.clothingItem and is the only entry not declared through
        // this class's registers.
        output.accept(new ItemStack(ModItems.clothingItem(GuhClothes.MIJNLAMPJE)));
    }

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private MijnhulpFeature() {}
}
