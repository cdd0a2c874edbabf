/*
 * Registers the Roze Graan content under the guhs namespace: a crop block based on wheat, a pink
 * hay bale, and five items. These are the seeds that plant the crop, the grain, a bread, a snack
 * and the bale's block item. Every item except the bale's carries a grey tooltip line from a lore
 * translation key. The registers add nothing until register is given the mod event bus. creative
 * supplies the creative tab entries.
 */
package nl.qualero.guhs.feature.rozegraan;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HayBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * **Roze Graan**: een roze graangewas met zaadjes, een hooibaal, een broodje en een knabbelkoekje.
 */
public final class RozegraanFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    /**
     * Declared before every item field, because static initializers run in source order and lore
     * uses this register during class setup.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    // --- Blocks ---

    public static final DeferredBlock<RozeGraanBlock> GRAAN_PLANT = BLOCKS.registerBlock("roze_graan_plant", RozeGraanBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.WHEAT).mapColor(MapColor.COLOR_PINK));

    public static final DeferredBlock<HayBlock> HOOIBAAL = BLOCKS.registerBlock("roze_hooibaal", HayBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.HAY_BLOCK)
                    .mapColor(MapColor.COLOR_PINK)
                    .sound(SoundType.GRASS)
                    .pushReaction(PushReaction.NORMAL));

    // --- Items ---

    public static final DeferredItem<BlockItem> ZAADJES = ITEMS.registerItem("roze_zaadjes",
            p -> new BlockItem(GRAAN_PLANT.get(), p) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltip, TooltipFlag tooltipFlag) {
                    tooltip.accept(Component.translatable("item.guhs.roze_zaadjes.lore").withStyle(ChatFormatting.GRAY));
                }
            }, () -> new Item.Properties().useItemDescriptionPrefix());

    public static final DeferredItem<Item> GRAAN = lore("roze_graan", new Item.Properties());

    public static final DeferredItem<Item> BROODJE = lore("roze_broodje",
            new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build()));

    public static final DeferredItem<Item> KOEKJE = lore("roze_knabbelkoekje",
            new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).alwaysEdible().build()));

    public static final DeferredItem<BlockItem> HOOIBAAL_ITEM = ITEMS.registerSimpleBlockItem(HOOIBAAL);

    /**
     * Registers a plain item whose tooltip key is built from its name, so roze_broodje reads
     * item.guhs.roze_broodje.lore; the given properties are passed to the factory as they are.
     */
    private static DeferredItem<Item> lore(String naam, Item.Properties props) {
        return ITEMS.registerItem(naam,
                p -> new Item(p) {
                    @Override
                    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltip, TooltipFlag tooltipFlag) {
                        tooltip.accept(Component.translatable("item.guhs." + naam + ".lore").withStyle(ChatFormatting.GRAY));
                    }
                }, () -> props);
    }

    /** Of de stack een roze broodje is. */
    public static boolean isBroodje(ItemStack stack) {
        // An empty stack is ruled out first, so an empty slot never counts as bread.
        return !stack.isEmpty() && stack.is(BROODJE.get());
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    public static void creative(Consumer<ItemStack> output) {
        // Tab entries appear in this order, with the bale last.
        output.accept(new ItemStack(ZAADJES.get()));
        output.accept(new ItemStack(GRAAN.get()));
        output.accept(new ItemStack(BROODJE.get()));
        output.accept(new ItemStack(KOEKJE.get()));
        output.accept(new ItemStack(HOOIBAAL_ITEM.get()));
    }

    private RozegraanFeature() {
    }
}
