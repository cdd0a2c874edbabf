/*
 * Registers the sleep-care blocks, each with a matching item, plus one block entity type for the
 * mobile, using deferred registers in the "guhs" namespace, and wires guh sleep behaviour into the
 * entity through GuhHooks. Every block goes through blok, which registers the block and a
 * BlockItem with a grey lore tooltip under the same id, then appends the block to ALLE. ALLE feeds
 * the creative tab and the recipe check in the game tests. Static fields initialise in declaration
 * order, so ALLE must stay declared above the first blok call or the add would hit null. register
 * must be called once with the mod event bus.
 */
package nl.qualero.guhs.feature.slaapzorg;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.knus.GuhHooks;

/**
 * Slaapzorg: de slaapblokken van de guhs en de aansluitingen voor slapen, moeheid,
 * ontbijt op bed en de krabpaal.
 *
 * <p>Slaapplekjes staan in de tag {@code #guhs:guh_slaapplekken}.
 */
public final class SlaapzorgFeature {

    /**
     * Private so this static holder is never instantiated.
     */
    private SlaapzorgFeature() {
    }

    // --- Blokken ---------------------------------------------------------

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    /**
     * Items share the block ids, so each block and its item use the same registry path.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /**
     * Holds MOBIEL_BE, the one block entity type defined here.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /** Alle slaapblokken, voor de creatieve-tab. */
    public static final List<DeferredBlock<? extends Block>> ALLE = new ArrayList<>();

    /**
     * Shared wooden base: strength 1.0 and wood sounds; noOcclusion keeps neighbouring faces
     * rendered, since these shapes do not fill the whole cube. Callers may chain further setters
     * to override values, as DROOMVANGER does.
     */
    private static BlockBehaviour.Properties hout(net.minecraft.world.level.material.MapColor kleur) {
        return BlockBehaviour.Properties.of()
                .mapColor(kleur)
                .strength(1.0F)
                .sound(SoundType.WOOD)
                .noOcclusion();
    }

    /**
     * Lampjes en maanlampjes: ze geven alleen licht als ze aan staan.
     */
    private static BlockBehaviour.Properties lamp(net.minecraft.world.level.material.MapColor kleur,
                                                  int licht) {
        // Light comes from the state's Lampje.LIT value: the given level when lit, 0 when off, so
        // a maanlampje passed 12 gives 12 or 0. getValue fails for states without that property,
        // so only Lampje blocks may use these properties.
        return BlockBehaviour.Properties.of()
                .mapColor(kleur)
                .strength(0.5F)
                .sound(SoundType.GLASS)
                .noOcclusion()
                .lightLevel(s -> s.getValue(SlaapBlokken.Lampje.LIT) ? licht : 0);
    }

    /**
     * Een blok + het bijbehorende item IN ÉÉN, zodat er nooit een blok zonder item-vorm is.
     * Het item toont de `.lore`-regel als tooltip.
     */
    private static <B extends Block> DeferredBlock<B> blok(String id,
                                                          java.util.function.Function<BlockBehaviour.Properties, B> maker,
                                                          java.util.function.Supplier<BlockBehaviour.Properties> eigenschappen) {
        // The maker receives the supplied properties when the deferred block is actually created,
        // not now.
        DeferredBlock<B> block = BLOCKS.registerBlock(id, maker, eigenschappen);
        // block.get() is only resolved inside the item factory, which runs during item
        // registration, after blocks exist; calling it earlier would fail.
        ITEMS.registerItem(id, p -> new BlockItem(block.get(), p) {
            @Override
            public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                        TooltipDisplay display, java.util.function.Consumer<Component> tooltip,
                                        TooltipFlag flag) {
                // The key is built from the id, so "krabpaal" looks up "block.guhs.krabpaal.lore";
                // each block needs that entry in the language files.
                tooltip.accept(Component.translatable("block.guhs.%s.lore".formatted(id))
                        .withStyle(ChatFormatting.GRAY));
            }
        }, () -> new Item.Properties().useBlockDescriptionPrefix());
        // Appending here keeps ALLE in declaration order, which is the order of the creative tab.
        ALLE.add(block);
        return block;
    }

    // --- De slaapblokken --------------------------------------------------

    public static final DeferredBlock<SlaapBlokken.Speeldoos> MUZIEKDOOSJE = blok("muziekdoosje", p -> new SlaapBlokken.Speeldoos(
            p,
            8, 0.9F, false,
            new double[]{4, 0, 5, 12, 6, 11}, // bakje
            new double[]{12, 2, 7, 14, 4, 9} // kruk
    ), () -> hout(MapColor.COLOR_PINK));

    /**
     * A single box with noCollision, so entities pass through the mobile.
     */
    public static final DeferredBlock<SlaapBlokken.Speeldoos> MOBIEL = blok("mobiel", p -> new SlaapBlokken.Speeldoos(
            p,
            6, 0.6F, true,
            new double[]{4, 4, 4, 12, 16, 12}
    ), () -> hout(MapColor.COLOR_LIGHT_BLUE).noCollision());

    /**
     * Uses hout instead of lamp, so it keeps wood strength and sound, and lights at 10 instead of
     * 12 when LIT is true.
     */
    public static final DeferredBlock<SlaapBlokken.Lampje> NACHTKASTJE = blok("nachtkastje", p -> new SlaapBlokken.Lampje(
            p,
            new double[]{1, 0, 1, 15, 13, 15}, // kastje
            new double[]{5, 13, 5, 11, 16, 11} // peertje
    ), () -> hout(MapColor.COLOR_PINK).lightLevel(s -> s.getValue(SlaapBlokken.Lampje.LIT) ? 10 : 0));

    /**
     * The setters chained after hout replace its values: strength drops to 0.3, sound becomes
     * wool, and collision is removed.
     */
    public static final DeferredBlock<SlaapBlokken.Wand> DROOMVANGER = blok("droomvanger", p -> new SlaapBlokken.Wand(
            p,
            new double[]{2.0D, 1.0D, 15.0D, 14.0D, 15.0D, 16.0D}
    ), () -> hout(MapColor.COLOR_PINK).noCollision().strength(0.3F).sound(SoundType.WOOL));

    /**
     * Three boxes together form the decorative shape: foot, post and the mask on its hook.
     */
    public static final DeferredBlock<SlaapBlokken.Deco> SLAAPMASKER_KAPSTOK = blok("slaapmasker_kapstok", p -> new SlaapBlokken.Deco(
            p,
            new double[]{4, 0, 4, 12, 1, 12}, // voetje
            new double[]{7, 1, 7, 9, 15, 9}, // poot
            new double[]{3, 12, 7, 13, 13, 9}  // masker aan de haak
    ), () -> hout(MapColor.COLOR_PINK));

    /**
     * The four maanlampjes all use lamp at level 12 and differ only in map colour and shape; moon
     * and star share the same box.
     */
    public static final DeferredBlock<SlaapBlokken.Lampje> MAANLAMPJE_MAAN = blok("maanlampje_maan", p -> new SlaapBlokken.Lampje(
            p,
            new double[]{4, 0, 5, 12, 9, 11} // maan
    ), () -> lamp(MapColor.COLOR_YELLOW, 12));

    public static final DeferredBlock<SlaapBlokken.Lampje> MAANLAMPJE_STER = blok("maanlampje_ster", p -> new SlaapBlokken.Lampje(
            p,
            new double[]{4, 0, 5, 12, 9, 11} // ster
    ), () -> lamp(MapColor.COLOR_YELLOW, 12));

    public static final DeferredBlock<SlaapBlokken.Lampje> MAANLAMPJE_WOLKJE = blok("maanlampje_wolkje", p -> new SlaapBlokken.Lampje(
            p,
            new double[]{3, 0, 5, 13, 7, 11} // wolk
    ), () -> lamp(MapColor.SNOW, 12));

    public static final DeferredBlock<SlaapBlokken.Lampje> MAANLAMPJE_GUH = blok("maanlampje_guh", p -> new SlaapBlokken.Lampje(
            p,
            new double[]{4, 0, 5, 12, 8, 11} // guhhoofdje
    ), () -> lamp(MapColor.COLOR_PINK, 12));

    /**
     * De KRABPAAL: een voet, een paal en een plateau bovenop waar een guh op kan zitten.
     */
    public static final DeferredBlock<SlaapBlokken.Deco> KRABPAAL = blok("krabpaal", p -> new SlaapBlokken.Deco(
            p,
            new double[]{2, 0, 2, 14, 2, 14},   // voet
            new double[]{6, 2, 6, 10, 13, 10},   // paal
            new double[]{2, 13, 2, 14, 16, 14}   // plateau bovenop
    ), () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_PINK).strength(0.8F)
            .sound(SoundType.WOOL).noOcclusion());

    /** Blauwe versie. */
    public static final DeferredBlock<SlaapBlokken.Deco> KRABPAAL_BLAUW = blok("krabpaal_blauw", p -> new SlaapBlokken.Deco(
            p,
            new double[]{2, 0, 2, 14, 2, 14},   // voet
            new double[]{6, 2, 6, 10, 13, 10},   // paal
            new double[]{2, 13, 2, 14, 16, 14}   // plateau bovenop
    ), () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.8F)
            .sound(SoundType.WOOL).noOcclusion());

    /** Is dit een krabpaal (roze of blauw)? */
    public static boolean isKrabpaal(net.minecraft.world.level.block.state.BlockState s) {
        // Any new krabpaal colour has to be added here too, or code that checks for a krabpaal
        // through this method will ignore it.
        return s.is(KRABPAAL.get()) || s.is(KRABPAAL_BLAUW.get());
    }

    /**
     * Bound only to MOBIEL; MOBIEL.get() runs inside the supplier, so it resolves at block entity
     * registration time.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MobielBlockEntity>> MOBIEL_BE =
            BLOCK_ENTITIES.register("mobiel",
                    () -> new BlockEntityType<>(MobielBlockEntity::new, MOBIEL.get()));

    // --- Registratie en aansluitingen ------------------------------------

    public static void register(IEventBus modBus) {
        // The three registers must be attached to the mod bus before registration runs, or none of
        // these entries exist and every get() fails.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);

        // In a goal selector the lower number goes first, so InslaapGoal at 2 wins over the
        // spot-seeking and krabpaal goals, which share priority 4.
        nl.qualero.guhs.feature.knus.GuhHooks.doelen((costumier, doelen) -> {
            doelen.addGoal(2, new InslaapGoal(costumier));
            doelen.addGoal(4, new SlaapplekGoal(costumier));
            doelen.addGoal(4, new KrabpaalGoal(costumier));
        });
        // Fatigue is updated on every guh tick, and breakfast in bed is handled on every click on
        // a guh.
        GuhHooks.tick(Moeheid::tick);
        GuhHooks.klik(OntbijtOpBed::klik);

        // Command registration listens on the NeoForge game bus, not on modBus, because
        // RegisterCommandsEvent is fired there.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> SlaapzorgCommando.register(event));
    }

    /** Voor de creatieve-tab: alle slaapblokken als item. */
    public static void creative(Consumer<ItemStack> output) {
        // One stack per block in ALLE, in registration order.
        for (DeferredBlock<? extends Block> b : ALLE) {
            output.accept(new ItemStack(b.get()));
        }
    }
}
