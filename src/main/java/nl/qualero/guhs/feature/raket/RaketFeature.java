/*
 * Holds the deferred registers for the rocket feature's blocks, items and block entity type. It
 * declares the platform, capsule, ore and flag blocks, the crystal item and the platform's block
 * entity type. blok gives each block a matching item with a grey lore tooltip. register must be
 * called with the mod event bus so these entries are created. It also loads the launch cutscene,
 * lists the astronaut suit and helmet as clothing with a rocket price hint, hands the moon tick to
 * TikWacht, and attaches the moon and command listeners to the game event bus. creative feeds the
 * feature's items, plus both astronaut clothing items, to a creative tab output.
 */
package nl.qualero.guhs.feature.raket;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.TikWacht;

/**
 * De raket-feature: het lanceerplatform, de terugkeercapsule, het
 * kaasmaankristal en het maanvlaggetje, plus de commando's, de lanceerscène
 * en de luisteraars voor de kaasmaan.
 */
public final class RaketFeature {

    /**
     * All three registers use the guhs namespace, so ids such as lanceerplatform become
     * guhs:lanceerplatform.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Passed as the source key when the astronaut clothing is listed in register.
     */
    public static final String BRON = "raket";

    /** Het platform waarop de raket gebouwd wordt. */
    public static final DeferredBlock<LanceerplatformBlock> LANCEERPLATFORM =
            blok("lanceerplatform", LanceerplatformBlock::new, () -> BlockBehaviour.Properties
                    .ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_PINK).strength(4.0F)
                    .sound(SoundType.METAL));

    /** De terugkeercapsule; onbreekbaar en licht gevend. */
    public static final DeferredBlock<TerugkeercapsuleBlock> TERUGKEERCAPSULE =
            blok("terugkeercapsule", TerugkeercapsuleBlock::new, () -> BlockBehaviour.Properties
                    .ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.SNOW).strength(-1.0F, 3600000.0F)
                    .noOcclusion().lightLevel(s -> 7));

    /** Erts waar het kaasmaankristal in zit; geeft zacht licht. */
    public static final DeferredBlock<Block> KAASMAANKRISTAL_ERTS =
            blok("kaasmaankristal_erts", Block::new, () -> BlockBehaviour.Properties
                    .ofFullCopy(Blocks.AMETHYST_BLOCK).mapColor(MapColor.GOLD).strength(2.0F)
                    .lightLevel(s -> 5).sound(SoundType.AMETHYST));

    /**
     * Copies the white banner's properties. noCollision lets entities pass through the flag, and
     * strength 0.5 makes it quick to break.
     */
    public static final DeferredBlock<MaanvlaggetjeBlock> MAANVLAGGETJE =
            blok("maanvlaggetje", MaanvlaggetjeBlock::new, () -> BlockBehaviour.Properties
                    .ofFullCopy(Blocks.WHITE_BANNER).mapColor(MapColor.COLOR_PINK).noCollision()
                    .strength(0.5F).sound(SoundType.WOOL));

    /** Het kristal zelf, met een lore-regel in de tooltip. */
    public static final DeferredItem<Item> KAASMAANKRISTAL = ITEMS.registerItem("kaasmaankristal",
            p -> new Item(p) {
                // The lore line is read from the translation key item.guhs.kaasmaankristal.lore
                // and shown in grey under the item's name.
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context,
                                            TooltipDisplay display, Consumer<Component> tooltip,
                                            TooltipFlag flag) {
                    tooltip.accept(Component.translatable("item.guhs.kaasmaankristal.lore")
                            .withStyle(ChatFormatting.GRAY));
                }
            }, Item.Properties::new);

    /**
     * The type is bound to the platform block only. LANCEERPLATFORM.get() sits inside the
     * supplier, so it is resolved at registration time, when the block already exists.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LanceerplatformBlockEntity>>
            LANCEERPLATFORM_BE = BLOCK_ENTITIES.register("lanceerplatform",
            () -> new BlockEntityType<>(LanceerplatformBlockEntity::new, LANCEERPLATFORM.get()));

    /** Registreert een blok met een bijbehorend item dat een lore-regel toont. */
    private static <B extends Block> DeferredBlock<B> blok(String id,
                                                           Function<BlockBehaviour.Properties, B> maak,
                                                           Supplier<BlockBehaviour.Properties> props) {
        // The block and its item share the same id. The item's b.get() runs inside the factory,
        // after the block has been registered.
        DeferredBlock<B> b = BLOCKS.registerBlock(id, maak, props);
        ITEMS.registerItem(id, p -> new BlockItem(b.get(), p) {
                    @Override
                    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                                TooltipDisplay display, Consumer<Component> tooltip,
                                                TooltipFlag flag) {
                        // The key is built from the id, so lanceerplatform reads
                        // block.guhs.lanceerplatform.lore.
                        tooltip.accept(Component.translatable("block.guhs." + id + ".lore")
                                .withStyle(ChatFormatting.GRAY));
                    }
                },
                () -> new Item.Properties().useBlockDescriptionPrefix());
        // useBlockDescriptionPrefix makes the item use the block's translation key for its name.
        return b;
    }

    private RaketFeature() {}

    public static void register(IEventBus modBus) {
        // Until these three registers are attached to the mod bus, none of the static holders
        // above can be resolved.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);

        // init() is empty. Calling it loads RaketScene, which builds and registers the LANCERING
        // cutscene held in its static field.
        RaketScene.init();      // laadt de lanceerscène

        // The suit and the helmet share one price hint key and the same source.
        KledingBronnen.bron(GuhClothes.ASTRONAUTENPAKJE, BRON, KledingBronnen.prijs("gui.guhs.kleding.prijs.hint.raket"));
        KledingBronnen.bron(GuhClothes.ASTRONAUTENHELM, BRON, KledingBronnen.prijs("gui.guhs.kleding.prijs.hint.raket"));

        TikWacht.post("KaasMaan.tick", KaasMaan::tick);

        // The event types for the two moon listeners come from the parameter types of KaasMaan's
        // methods.
        NeoForge.EVENT_BUS.addListener(KaasMaan::opKlik);
        NeoForge.EVENT_BUS.addListener(KaasMaan::opNeerzetten);
        // The explicit RegisterCommandsEvent parameter type tells addListener which event this
        // lambda handles.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> RaketCommando.register(e));
    }

    /**
     * Items are added in this order, so the creative tab lists them in the same sequence.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(LANCEERPLATFORM.get()));
        output.accept(new ItemStack(MAANVLAGGETJE.get()));
        output.accept(new ItemStack(KAASMAANKRISTAL_ERTS.get()));
        output.accept(new ItemStack(KAASMAANKRISTAL.get()));
        output.accept(new ItemStack(ModItems.clothingItem(GuhClothes.ASTRONAUTENPAKJE)));
        output.accept(new ItemStack(ModItems.clothingItem(GuhClothes.ASTRONAUTENHELM)));
    }
}
