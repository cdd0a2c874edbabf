/*
 * Registers every koepel kind as a block, a block item with a two-line tooltip, and a block entity
 * type. The static initializer fills BLOKKEN and ITEMS_PER_SOORT from Soort.values(), then
 * registers one block entity type per kind from those blocks. register attaches the three deferred
 * registers to the mod bus, adds vadskracht capabilities for each block entity type and chains the
 * weerstation's radius into WeerZones. vraag supplies the power demand shown in tooltips, and
 * creative lists the items for a creative tab.
 */
package nl.qualero.guhs.feature.koepel;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.ToIntBiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.feature.weer.WeerZones;

/**
 * De koepels (zie {@link KoepelBlock}): geregistreerd als blok + item + blok-entiteit, met
 * vadskracht-capabilities.
 */
public final class KoepelFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * EnumMap keeps the kinds in declaration order, which is also the order in which creative adds
     * the items.
     */
    public static final Map<KoepelBlock.Soort, DeferredBlock<KoepelBlock>> BLOKKEN =
            new EnumMap<>(KoepelBlock.Soort.class);
    public static final Map<KoepelBlock.Soort, DeferredItem<BlockItem>> ITEMS_PER_SOORT =
            new EnumMap<>(KoepelBlock.Soort.class);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MegaOvenBlockEntity>> MEGA_OVEN_BE;
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WeerstationBlockEntity>> WEERSTATION_BE;
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SterrenkoepelBlockEntity>> STERRENKOEPEL_BE;
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DraaimolenBlockEntity>> DRAAIMOLEN_BE;
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WolkenvangerBlockEntity>> WOLKENVANGER_BE;

    static {
        // Every block goes into BLOKKEN before any block entity type is registered, because the
        // type suppliers below look their block up there.
        for (KoepelBlock.Soort s : KoepelBlock.Soort.values()) {
            // All kinds share iron-block properties with a pink map colour and their own strength;
            // noOcclusion stops the block from hiding neighbouring faces.
            DeferredBlock<KoepelBlock> blok = BLOCKS.registerBlock(s.id,
                    p -> new KoepelBlock(s, p),
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                            .mapColor(MapColor.COLOR_PINK)
                            .strength(3.0f, 6.0f)
                            .noOcclusion());
            BLOKKEN.put(s, blok);
            ITEMS_PER_SOORT.put(s,
                    ITEMS.registerItem(s.id, p -> new BlockItem(blok.get(), p) {
                        @Override
                        public void appendHoverText(ItemStack stack, TooltipContext context,
                                                    TooltipDisplay display,
                                                    Consumer<Component> tooltip, TooltipFlag flag) {
                            // The lore key is built from the id, for example
                            // block.guhs.draaimolen.lore for DRAAIMOLEN; the second line shows
                            // vraag(s).
                            tooltip.accept(Component.translatable("block.guhs." + s.id + ".lore")
                                    .withStyle(ChatFormatting.GRAY));
                            tooltip.accept(Component.translatable("block.guhs.koepel.lore.kracht", vraag(s))
                                    .withStyle(ChatFormatting.DARK_PURPLE));
                        }
                    }, () -> new Item.Properties().useBlockDescriptionPrefix()));
        }

        // Each supplier resolves its block only when the registry calls it, so BLOKKEN must
        // already hold every kind by then.
        MEGA_OVEN_BE = BLOCK_ENTITIES.register("mega_oven", () -> new BlockEntityType<>(
                MegaOvenBlockEntity::new, BLOKKEN.get(KoepelBlock.Soort.MEGA_OVEN).get()));
        WEERSTATION_BE = BLOCK_ENTITIES.register("knabbel_weerstation", () -> new BlockEntityType<>(
                WeerstationBlockEntity::new, BLOKKEN.get(KoepelBlock.Soort.WEERSTATION).get()));
        STERRENKOEPEL_BE = BLOCK_ENTITIES.register("sterrenkoepel", () -> new BlockEntityType<>(
                SterrenkoepelBlockEntity::new, BLOKKEN.get(KoepelBlock.Soort.STERRENKOEPEL).get()));
        DRAAIMOLEN_BE = BLOCK_ENTITIES.register("draaimolen", () -> new BlockEntityType<>(
                DraaimolenBlockEntity::new, BLOKKEN.get(KoepelBlock.Soort.DRAAIMOLEN).get()));
        WOLKENVANGER_BE = BLOCK_ENTITIES.register("wolkenvanger", () -> new BlockEntityType<>(
                WolkenvangerBlockEntity::new, BLOKKEN.get(KoepelBlock.Soort.WOLKENVANGER).get()));
    }

    public static KoepelBlock blok(KoepelBlock.Soort s) {
        // Resolves the deferred block, so it only works after block registration; every Soort has
        // an entry from the static initializer.
        return BLOKKEN.get(s).get();
    }

    /** Vadskracht die elke koepel vraagt. */
    public static int vraag(KoepelBlock.Soort s) {
        // The demand for DRAAIMOLEN, 10, matches the figure its block entity shows when it lacks
        // power.
        return switch (s) {
            case MEGA_OVEN -> 24;
            case WEERSTATION -> 16;
            case STERRENKOEPEL -> 6;
            case DRAAIMOLEN -> 10;
            case WOLKENVANGER -> 12;
        };
    }

    /** Koppelt de registers en capabilities aan de mod-bus en breidt de weerstraal uit met het weerstation. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // The holders are read inside the event, after registration has filled them, not when
        // register is called.
        modBus.addListener((RegisterCapabilitiesEvent event) -> {
            VadskrachtFeature.machineCapabilities(event, MEGA_OVEN_BE.get());
            VadskrachtFeature.machineCapabilities(event, WEERSTATION_BE.get());
            VadskrachtFeature.machineCapabilities(event, STERRENKOEPEL_BE.get());
            VadskrachtFeature.machineCapabilities(event, DRAAIMOLEN_BE.get());
            VadskrachtFeature.machineCapabilities(event, WOLKENVANGER_BE.get());
        });
        // weerstation-straal meenemen in de weerzones
        ToIntBiFunction<ServerLevel, BlockPos> eerder = WeerZones.STRAAL_VOOR;
        WeerZones.STRAAL_VOOR = (level, pos) -> Math.max(eerder.applyAsInt(level, pos),
                WeerstationBlockEntity.straalVoor(level, pos));
    }

    /** Creatieve tab: alle koepel-items. */
    public static void creative(Consumer<ItemStack> output) {
        // A fresh stack is made for each item on every call.
        ITEMS_PER_SOORT.values().forEach(i -> output.accept(new ItemStack(i.get())));
    }

    /**
     * Holds only static members, and the private constructor prevents instances.
     */
    private KoepelFeature() {
    }
}
