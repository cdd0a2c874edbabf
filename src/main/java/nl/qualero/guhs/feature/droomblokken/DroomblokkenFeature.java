/*
 * Declares the droomzand item and five dream blocks in deferred registers under the guhs
 * namespace, pairing each block through blok with a BlockItem whose tooltip adds a gray lore line.
 * register attaches both registers to the mod event bus, and creative feeds all six items to a
 * creative tab output in a fixed order. Block behaviour lives in the DroomBlokken classes; this
 * class only sets their properties, for instance tying the maanbloemetje's light to its OPEN
 * state.
 */
package nl.qualero.guhs.feature.droomblokken;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * De droomblokken: droomzand, zeepbelglas, droomzandblok, slaapliedjesgras, maanbloemetje en droomzee.
 */
public final class DroomblokkenFeature {

    /**
     * Blocks and items share the guhs namespace, so each block and its item get the same registry
     * id.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * A plain item whose only extra is a gray tooltip line from the key item.guhs.droomzand.lore.
     */
    public static final DeferredItem<Item> DROOMZAND = ITEMS.registerItem("droomzand",
            p -> new Item(p) {
                @Override
                public void appendHoverText(ItemStack s, Item.TooltipContext c, TooltipDisplay d,
                                            Consumer<Component> out, TooltipFlag f) {
                    out.accept(Component.translatable("item.guhs.droomzand.lore").withStyle(ChatFormatting.GRAY));
                }
            }, Item.Properties::new);

    /**
     * A copy of glass behaviour, recoloured light blue on maps and with its own hardness.
     */
    public static final DeferredBlock<DroomBlokken.Zeepbelglas> ZEEPBELGLAS = blok("zeepbelglas",
            DroomBlokken.Zeepbelglas::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.4F));

    public static final DeferredBlock<DroomBlokken.Droomzandblok> DROOMZANDBLOK = blok("droomzandblok",
            DroomBlokken.Droomzandblok::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(0.6F).sound(SoundType.SAND).lightLevel(s -> 6));

    public static final DeferredBlock<DroomBlokken.Slaapliedjesgras> SLAAPLIEDJESGRAS = blok("slaapliedjesgras",
            DroomBlokken.Slaapliedjesgras::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.6F).sound(SoundType.WOOL));

    /**
     * The light function reads the OPEN property per state: an open flower gives light level 7, a
     * closed one gives 0.
     */
    public static final DeferredBlock<DroomBlokken.Maanbloemetje> MAANBLOEMETJE = blok("maanbloemetje",
            DroomBlokken.Maanbloemetje::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).noCollision().instabreak()
                    .sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)
                    .lightLevel(s -> s.getValue(DroomBlokken.Maanbloemetje.OPEN) ? 7 : 0));

    /** Onbreekbaar, zonder botsing, zonder buit en zonder spawnplek. */
    public static final DeferredBlock<DroomBlokken.Droomzee> DROOMZEE = blok("droomzee", DroomBlokken.Droomzee::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .noCollision().noOcclusion().strength(-1.0F, 3_600_000.0F).noLootTable().lightLevel(s -> 5)
                    .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false)
                    .isValidSpawn((s, l, p, e) -> false).pushReaction(PushReaction.BLOCK));

    /**
     * Registreert het blok samen met een BlockItem dat de lore-regel van het blok als tooltip toont.
     */
    private static <B extends Block> DeferredBlock<B> blok(String id, Function<BlockBehaviour.Properties, B> maak,
                                                                 Supplier<BlockBehaviour.Properties> props) {
        // The block is registered first because the item factory below needs the DeferredBlock
        // handle.
        DeferredBlock<B> b = BLOCKS.registerBlock(id, maak, props);
        // b.get() sits inside the factory, so it resolves only when items are built, after blocks
        // have been registered; useBlockDescriptionPrefix lets the item take its name from the
        // block's translation key.
        ITEMS.registerItem(id, p -> new BlockItem(b.get(), p) {
            @Override
            public void appendHoverText(ItemStack s, Item.TooltipContext c, TooltipDisplay d,
                                        Consumer<Component> out, TooltipFlag f) {
                // The lore key is built from the registry id, e.g. "zeepbelglas" gives
                // block.guhs.zeepbelglas.lore.
                out.accept(Component.translatable("block.guhs." + id + ".lore").withStyle(ChatFormatting.GRAY));
            }
        }, () -> new Item.Properties().useBlockDescriptionPrefix());
        return b;
    }

    public static void register(IEventBus modBus) {
        // Both registers must be attached to the mod bus; otherwise their entries are never
        // registered and their get() calls fail.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** Zet het droomzand en alle droomblokken in het creatieve tabblad. */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(DROOMZAND.get()));
        // Each block is turned into a stack through its registered item, which is the BlockItem
        // created in blok.
        for (var b : List.of(ZEEPBELGLAS, DROOMZANDBLOK, SLAAPLIEDJESGRAS, MAANBLOEMETJE, DROOMZEE)) {
            output.accept(new ItemStack(b.get()));
        }
    }

    private DroomblokkenFeature() {
    }
}
