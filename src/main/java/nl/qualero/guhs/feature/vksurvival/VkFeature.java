/*
 * Registers, under the "guhs" namespace, the blocks, block items, loose items, block entity types
 * and one entity type of the vksurvival feature, and collects every item in a list for the
 * creative tab. Static fields are initialised top to bottom when the class loads. Each call to
 * blok, los, draai or deur queues a deferred registration and appends its item to TAB, and the
 * static block fills KOPER with eight copper variants per kind. register then attaches the queued
 * entries, the capability listener, the oven recipe and the server-stop listener, and the
 * registries run the Suppliers passed along only after that.
 */
package nl.qualero.guhs.feature.vksurvival;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.WeatheringCopperFullBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhoven.GuhovenBakken;
import nl.qualero.guhs.feature.vadskracht.BatterijBlock;
import nl.qualero.guhs.feature.vadskracht.BatterijBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/**
 * Vadskracht in koper: registreert de messing- en koperblokken, de knopen, de lift en de deuren
 * van dit gebiedje.
 */
public final class VkFeature {

    /** Oxidatietrede: naam, weersfase en kaartkleur. */
    public enum Fase {
        /**
         * NIEUW has an empty suffix, so the unoxidised variant's id has no phase part, e.g.
         * "vk_koperplaat"; declaration order also fixes ordinals 0 to 3, the first index into each
         * KOPER array.
         */
        NIEUW("", WeatheringCopper.WeatherState.UNAFFECTED, MapColor.COLOR_ORANGE),
        BLOOTGESTELD("_blootgesteld", WeatheringCopper.WeatherState.EXPOSED, MapColor.TERRACOTTA_LIGHT_GRAY),
        VERWEERD("_verweerd", WeatheringCopper.WeatherState.WEATHERED, MapColor.WARPED_STEM),
        GEOXIDEERD("_geoxideerd", WeatheringCopper.WeatherState.OXIDIZED, MapColor.WARPED_NYLIUM);

        /**
         * Appended to the kind name when building copper ids, before an optional "_gewaxt".
         */
        public final String suffix;
        /**
         * Passed to the weathering and pipe block constructors as the block's oxidation stage.
         */
        public final WeatheringCopper.WeatherState staat;
        /**
         * Map colour for every copper block of this phase, plate or pipe.
         */
        public final MapColor kleur;

        Fase(String suffix, WeatheringCopper.WeatherState staat, MapColor kleur) {
            this.suffix = suffix;
            this.staat = staat;
            this.kleur = kleur;
        }
    }

    /**
     * Blocks and items share ids, so each block made by blok has a BlockItem under the same name.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /** Alle items van dit gebiedje, voor de creative tab. */
    private static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

    // messing
    public static final DeferredItem<Item> MESSINGMENGSEL = los("messingmengsel");
    /**
     * Every item field here relies on TAB being initialised above it, because los and blok add to
     * TAB during class initialisation; this item is also the result of the oven recipe added in
     * register.
     */
    public static final DeferredItem<Item> MESSINGSTAAF = los("messingstaaf");
    /**
     * The four brass blocks copy gold block behaviour with copper sounds and carry no block
     * entity.
     */
    public static final DeferredBlock<Block> MESSINGBLOK = blok("vk_messingblok", Block::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK).mapColor(MapColor.GOLD)
                    .sound(SoundType.COPPER));
    public static final DeferredBlock<Block> MESSINGPLAAT = blok("vk_messingplaat", Block::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK).mapColor(MapColor.GOLD)
                    .sound(SoundType.COPPER));
    public static final DeferredBlock<Block> MESSING_KLINKPLAAT = blok("vk_messing_klinkplaat", Block::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK).mapColor(MapColor.GOLD)
                    .sound(SoundType.COPPER));
    /**
     * Differs from the other brass blocks only by pink map colour and a constant light level of
     * 10.
     */
    public static final DeferredBlock<Block> MESSING_GLOEIPLAAT = blok("vk_messing_gloeiplaat", Block::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK).mapColor(MapColor.COLOR_PINK)
                    .sound(SoundType.COPPER).lightLevel(s -> 10));

    // koper — per soort een blok per oxidatiefase, ruw/gewaxt
    public static final String[] KOPER_SOORTEN =
            {"koperplaat", "koperklinkplaat", "koperbuis", "koperbuis_bocht", "koperbuis_klep"};
    /**
     * Maps each kind to a [phase ordinal][0 raw, 1 waxed] array; LinkedHashMap keeps the
     * KOPER_SOORTEN order.
     */
    public static final Map<String, DeferredBlock<?>[][]> KOPER = new LinkedHashMap<>();

    static {
        // Runs after KOPER_SOORTEN and KOPER exist and before KIJKER_BE, whose block list reads
        // KOPER; it also sets the creative tab order: per kind, phase by phase, raw before waxed.
        for (String soort : KOPER_SOORTEN) {
            // Four rows for the four Fase constants, two columns for raw and waxed.
            DeferredBlock<?>[][] f = new DeferredBlock[4][2];
            for (Fase fase : Fase.values()) {
                for (int w = 0; w < 2; w++) {
                    boolean gewaxt = w == 1;
                    // Example: kind "koperbuis", phase VERWEERD, waxed gives
                    // "vk_koperbuis_verweerd_gewaxt"; kind "koperplaat", NIEUW, raw gives
                    // "vk_koperplaat".
                    String id = "vk_" + soort + fase.suffix + (gewaxt ? "_gewaxt" : "");
                    // Five kinds times eight variants make 40 copper blocks, each with its item.
                    f[fase.ordinal()][w] = koper(id, soort, fase, gewaxt);
                }
            }
            KOPER.put(soort, f);
        }
    }

    /**
     * false selects the plain meter; DRUKMETER_DISPLAY passes true, and both share METER_BE.
     */
    public static final DeferredBlock<MeterBlock> DRUKMETER = blok("vk_drukmeter",
            p -> new MeterBlock(p, false), () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(1.5F, 6.0F).sound(SoundType.COPPER).noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    // overbrenging: assen, tandwielen, masten en de kabel
    public static final DeferredBlock<DraaiBlock> AS = draai("vk_as", DraaiBlock.Soort.AS);
    public static final DeferredBlock<DraaiBlock> TANDWIEL = draai("vk_tandwiel", DraaiBlock.Soort.KLEIN);
    public static final DeferredBlock<DraaiBlock> TANDWIEL_GROOT = draai("vk_tandwiel_groot", DraaiBlock.Soort.GROOT);
    public static final DeferredBlock<DraaiBlock> TANDWIEL_REUS = draai("vk_tandwiel_reus", DraaiBlock.Soort.REUS);
    /**
     * MASTPAAL passes false and is in the Kijker block list; VADSMAST passes true and gets its own
     * MAST_BE.
     */
    public static final DeferredBlock<MastBlock> MASTPAAL = blok("vk_mastpaal", p -> new MastBlock(p, false),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(2.0F, 6.0F)
                    .sound(SoundType.COPPER).noOcclusion());
    /**
     * The light function reads VkKnoopBlock.AAN, so every state of this block needs that property:
     * 6 while on, 0 otherwise.
     */
    public static final DeferredBlock<MastBlock> VADSMAST = blok("vk_vadsmast", p -> new MastBlock(p, true),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(2.0F, 6.0F)
                    .sound(SoundType.COPPER).noOcclusion()
                    .lightLevel(s -> s.getValue(VkKnoopBlock.AAN) ? 6 : 0));
    /**
     * Registered directly on ITEMS rather than through los, so it has no lore tooltip, but tab
     * still adds it to the creative list.
     */
    public static final DeferredItem<VadskabelItem> VADSKABEL = tab(ITEMS.registerItem("vadskabel",
            VadskabelItem::new, () -> new Item.Properties()));

    // energie: de vadscel
    public static final DeferredBlock<BatterijBlock> VADSCEL = blok("vk_vadscel",
            p -> new BatterijBlock(p, VkGetallen.VADSCEL, () -> VkFeature.VADSCEL_BE.get()),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(2.0F, 6.0F)
                    .sound(SoundType.COPPER).pushReaction(PushReaction.BLOCK));

    // vervoer en deuren: de lift, zijn knop en de stroomdeuren
    public static final DeferredBlock<LiftBlock> VADSLIFT = blok("vk_vadslift", LiftBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK).mapColor(MapColor.COLOR_PINK)
                    .pushReaction(PushReaction.BLOCK));
    public static final DeferredBlock<LiftknopBlock> LIFTKNOP = blok("vk_liftknop", LiftknopBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).strength(1.0F, 6.0F)
                    .sound(SoundType.COPPER).noOcclusion().noCollision()
                    .pushReaction(PushReaction.DESTROY)
                    .lightLevel(s -> 3));
    /**
     * The three doors share the deur properties, differ only by StroomDeurBlock.Soort, and
     * together form VERBRUIK_BE's block list.
     */
    public static final DeferredBlock<StroomDeurBlock> SLUISDEUR = deur("vk_sluisdeur", StroomDeurBlock.Soort.SLUISDEUR);
    public static final DeferredBlock<StroomDeurBlock> VADSPOORT = deur("vk_vadspoort", StroomDeurBlock.Soort.POORT);
    public static final DeferredBlock<StroomDeurBlock> OPHAALBRUG = deur("vk_ophaalbrug", StroomDeurBlock.Soort.OPHAALBRUG);

    // het display — een meterblok met weergave
    public static final DeferredBlock<MeterBlock> DRUKMETER_DISPLAY = blok("vk_drukmeter_display",
            p -> new MeterBlock(p, true), () -> BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                    .strength(1.5F, 6.0F).sound(SoundType.COPPER).noOcclusion().lightLevel(s -> 7)
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Called only from the KIJKER_BE Supplier, when the registry builds that type and every
     * DeferredBlock read here is registered. The three kinds starting with "koperbuis" give 3
     * times 8 = 24 blocks, plus MASTPAAL, 25 in all.
     */
    private static Block[] kijkerBlokken() {
        List<Block> uit = new ArrayList<>();
        for (String soort : KOPER_SOORTEN) {
            // alleen de buisstukken zijn knopen, de platen niet
            if (soort.startsWith("koperbuis")) {
                // Walks every row and column, so all four phases in raw and waxed form are
                // included.
                for (DeferredBlock<?>[] fase : KOPER.get(soort)) {
                    for (DeferredBlock<?> b : fase) {
                        uit.add(b.get());
                    }
                }
            }
        }
        uit.add(MASTPAAL.get());
        return uit.toArray(Block[]::new);
    }

    // blockentities
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VkKern.Kijker>> KIJKER_BE =
            BLOCK_ENTITIES.register("vk_kijker", () -> new BlockEntityType<>(VkKern.Kijker::new, kijkerBlokken()));
    /**
     * Each type is valid only on the blocks in its list, so a block added to one of the groups
     * above also belongs in the matching list.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VkKern.Verbruik>> VERBRUIK_BE =
            BLOCK_ENTITIES.register("vk_verbruik", () -> new BlockEntityType<>(VkKern.Verbruik::new,
                    new Block[]{SLUISDEUR.get(), VADSPOORT.get(), OPHAALBRUG.get()}));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DraaiBlock.Kern>> DRAAI_BE =
            BLOCK_ENTITIES.register("vk_draai", () -> new BlockEntityType<>(DraaiBlock.Kern::new,
                    new Block[]{AS.get(), TANDWIEL.get(), TANDWIEL_GROOT.get(), TANDWIEL_REUS.get()}));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MeterBlock.Kern>> METER_BE =
            BLOCK_ENTITIES.register("vk_meter", () -> new BlockEntityType<>(MeterBlock.Kern::new,
                    new Block[]{DRUKMETER.get(), DRUKMETER_DISPLAY.get()}));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MastBlock.Kern>> MAST_BE =
            BLOCK_ENTITIES.register("vk_mast", () -> new BlockEntityType<>(MastBlock.Kern::new,
                    new Block[]{VADSMAST.get()}));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LiftBlock.Kern>> LIFT_BE =
            BLOCK_ENTITIES.register("vk_lift", () -> new BlockEntityType<>(LiftBlock.Kern::new,
                    new Block[]{VADSLIFT.get()}));
    /**
     * The factory names VADSCEL_BE through the class because an initialiser may not refer to its
     * own field by simple name; the lambda runs only after registration, when get returns the
     * type. VADSCEL's block factory reaches it the same way.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BatterijBlockEntity>> VADSCEL_BE =
            BLOCK_ENTITIES.register("vk_vadscel", () -> new BlockEntityType<>(
                    (pos, st) -> new BatterijBlockEntity(VkFeature.VADSCEL_BE.get(), pos, st),
                    new Block[]{VADSCEL.get()}));

    // de kooi van de lift
    public static final DeferredHolder<EntityType<?>, EntityType<LiftkooiEntity>> LIFTKOOI =
            ENTITY_TYPES.register("vk_liftkooi", () -> EntityType.Builder.of(LiftkooiEntity::new, MobCategory.MISC)
                    .sized(0.95F, 2.2F).clientTrackingRange(10).updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vk_liftkooi"))));

    /**
     * Takes the mod event bus and attaches the four deferred registers and the capability
     * listener. It adds the oven recipe that bakes a MESSINGMENGSEL for 200 ticks into one
     * MESSINGSTAAF. The server-stop listener goes on the NeoForge game bus instead and calls
     * VadskabelItem.vergeet whenever a server stops.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITY_TYPES.register(modBus);
        modBus.addListener(VkFeature::capabilities);
        // The result is a Supplier, so MESSINGSTAAF.get is not called before items are registered.
        GuhovenBakken.voegToe(MESSINGMENGSEL, () -> new ItemStack(MESSINGSTAAF.get()), 200);
        NeoForge.EVENT_BUS.addListener(
                (ServerStoppedEvent e) -> VadskabelItem.vergeet());
    }

    /** Geeft de blockentities van dit gebiedje de knoop-capability van vadskracht. */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Seven block entity types get the capability; a new type defined above is not covered
        // unless it is added here.
        VadskrachtFeature.knoopCapability(event, KIJKER_BE.get());
        VadskrachtFeature.knoopCapability(event, VERBRUIK_BE.get());
        VadskrachtFeature.knoopCapability(event, DRAAI_BE.get());
        VadskrachtFeature.knoopCapability(event, METER_BE.get());
        VadskrachtFeature.knoopCapability(event, MAST_BE.get());
        VadskrachtFeature.knoopCapability(event, LIFT_BE.get());
        VadskrachtFeature.knoopCapability(event, VADSCEL_BE.get());
    }

    /** Vult de creative tab met alle items van dit gebiedje. */
    public static void creative(Consumer<ItemStack> output) {
        for (DeferredItem<? extends Item> item : TAB) {
            // Each entry becomes a fresh single-item stack, in registration order.
            output.accept(new ItemStack(item.get()));
        }
    }

    /** Het koperen blok voor een soort en fase. */
    public static Block koper(String soort, Fase fase, boolean gewaxt) {
        // Valid only after registration; an unknown kind makes KOPER.get return null and the
        // indexing throw a NullPointerException. Example: ("koperbuis_klep", GEOXIDEERD, true)
        // reads row 3, column 1.
        return KOPER.get(soort)[fase.ordinal()][gewaxt ? 1 : 0].get();
    }

    /**
     * The three pipe kinds get KoperbuisBlock variants with the phase's weather state and waxed
     * flag; any other kind is built as a plate.
     */
    private static DeferredBlock<?> koper(String id, String soort, Fase fase, boolean gewaxt) {
        // Plates copy the copper block's properties and take the phase colour.
        Supplier<BlockBehaviour.Properties> plaat = () -> BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK)
                .mapColor(fase.kleur);
        // Pipes drop only with the correct tool, and since their light reads VkKnoopBlock.AAN each
        // pipe state needs that property.
        Supplier<BlockBehaviour.Properties> buis = () -> BlockBehaviour.Properties.of()
                .mapColor(fase.kleur).strength(3.0F, 6.0F).sound(SoundType.COPPER)
                .requiresCorrectToolForDrops().noOcclusion()
                // een buis geeft licht zolang hij aan staat
                .lightLevel(s -> s.getValue(VkKnoopBlock.AAN) ? 4 : 0);
        // One lore key per kind, shared by all eight variants, e.g.
        // "block.guhs.vk_koperplaat.lore", unlike blok's per-id default.
        String lore = "block.guhs.vk_" + soort + ".lore";
        return switch (soort) {
            case "koperbuis" -> blok(id, p -> new KoperbuisBlock.Recht(p, fase.staat, gewaxt), buis, lore);
            case "koperbuis_bocht" -> blok(id, p -> new KoperbuisBlock.BochtBlok(p, fase.staat, gewaxt), buis, lore);
            case "koperbuis_klep" -> blok(id, p -> new KoperbuisBlock.Klep(p, fase.staat, gewaxt), buis, lore);
            // gewaxte platen verweren niet, ruwe wel
            default -> gewaxt ? blok(id, Block::new, plaat, lore)
                    : blok(id, p -> new WeatheringCopperFullBlock(fase.staat, p), plaat, lore);
        };
    }

    /**
     * Axle and gears share one property set and differ only by DraaiBlock.Soort;
     * PushReaction.BLOCK stops pistons from moving them.
     */
    private static DeferredBlock<DraaiBlock> draai(String id, DraaiBlock.Soort soort) {
        return blok(id, p -> new DraaiBlock(p, soort), () -> BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                .strength(2.0F, 6.0F).sound(SoundType.COPPER).noOcclusion()
                .pushReaction(PushReaction.BLOCK));
    }

    /**
     * Doors drop only with the correct tool and cannot be moved by pistons.
     */
    private static DeferredBlock<StroomDeurBlock> deur(String id, StroomDeurBlock.Soort soort) {
        return blok(id, p -> new StroomDeurBlock(p, soort), () -> BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_ORANGE).strength(4.0F, 9.0F).sound(SoundType.COPPER)
                .noOcclusion().requiresCorrectToolForDrops()
                .pushReaction(PushReaction.BLOCK));
    }

    /**
     * Default lore key from the id, e.g. "vk_messingblok" gives "block.guhs.vk_messingblok.lore".
     */
    private static <B extends Block> DeferredBlock<B> blok(String id, Function<BlockBehaviour.Properties, B> f,
            Supplier<BlockBehaviour.Properties> p) {
        return blok(id, f, p, "block.guhs." + id + ".lore");
    }

    private static <B extends Block> DeferredBlock<B> blok(String id, Function<BlockBehaviour.Properties, B> f,
            Supplier<BlockBehaviour.Properties> p, String lore) {
        // block.get is called inside the item factory below, so it resolves at item registration,
        // not during class initialisation.
        DeferredBlock<B> block = BLOCKS.registerBlock(id, f, p);
        // An anonymous BlockItem adds the lore key as one grey translated tooltip line, and
        // useBlockDescriptionPrefix names the item after the block's translation key.
        tab(ITEMS.registerItem(id, props -> new BlockItem(block.get(), props) {
            @Override
            public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                               Consumer<Component> onLine, TooltipFlag flag) {
                onLine.accept(Component.translatable(lore).withStyle(ChatFormatting.GRAY));
            }
        }, () -> new Item.Properties().useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * Loose items without a block; their lore key is "item.guhs.<id>.lore", e.g.
     * "item.guhs.messingstaaf.lore".
     */
    private static DeferredItem<Item> los(String id) {
        return tab(ITEMS.registerItem(id, props -> new Item(props) {
            @Override
            public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                               Consumer<Component> onLine, TooltipFlag flag) {
                onLine.accept(Component.translatable("item.guhs." + id + ".lore").withStyle(ChatFormatting.GRAY));
            }
        }, () -> new Item.Properties()));
    }

    /** Zet een item in de tab van dit gebiedje. */
    private static <I extends Item> DeferredItem<I> tab(DeferredItem<I> item) {
        // No duplicate check: an item passed twice appears twice in the creative list.
        TAB.add(item);
        return item;
    }

    /**
     * No instances; everything here is static.
     */
    private VkFeature() {
    }
}
