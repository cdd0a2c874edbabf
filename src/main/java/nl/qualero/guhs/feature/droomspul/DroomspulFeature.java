/*
 * Registers three box blocks, one block item for each box, and three plain items whose tooltip
 * adds one grey translated lore line. Each box is a SlaapplekBlock of the DOOS kind, with
 * brown-wool-based properties. The static block fills the two maps in the order of DOZEN. register
 * hands both deferred registers to the mod bus and also calls DroomBewoners.register. That must
 * happen before any get() on these entries, which creative relies on to list the boxes and then
 * the three items.
 */
package nl.qualero.guhs.feature.droomspul;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.dromen.SlaapplekBlock;

/**
 * Droomspul: drie doosjes om in te slapen en de instop-spullen zeepje, sterlampje en fotootje.
 */
public final class DroomspulFeature {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** De doosjes, elk een slaapplek. */
    public static final List<String> DOZEN = List.of("verhuisdoos", "schoenendoos", "pizzadoos");

    /**
     * A LinkedHashMap keeps the insertion order of DOZEN, so iteration yields verhuisdoos,
     * schoenendoos, pizzadoos in that order.
     */
    public static final Map<String, DeferredBlock<SlaapplekBlock>> DOOS_BLOKKEN = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<BlockItem>> DOOS_ITEMS = new LinkedHashMap<>();

    static {
        for (String doos : DOZEN) {
            // The properties come from a supplier, so Blocks.BROWN_WOOL is only copied when the
            // register fires; the result is then recoloured brown, softened to strength 0.6 and
            // made non-occluding.
            DeferredBlock<SlaapplekBlock> b = BLOCKS.registerBlock(doos,
                    p -> new SlaapplekBlock(p, SlaapplekBlock.DOOS),
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BROWN_WOOL)
                            .mapColor(MapColor.COLOR_BROWN).strength(0.6f).sound(SoundType.WOOL)
                            .noOcclusion());
            DOOS_BLOKKEN.put(doos, b);
            // The block item is registered under the same name as its block, e.g. guhs:pizzadoos
            // for both.
            DOOS_ITEMS.put(doos, ITEMS.registerSimpleBlockItem(b));
        }
    }

    public static final DeferredItem<Item> ZEEPJE = item("zeepje");
    public static final DeferredItem<Item> STERLAMPJE = item("sterlampje");
    public static final DeferredItem<Item> FOTOOTJE = item("fotootje");

    /** Droomspul: grijze lore-regel. */
    private static DeferredItem<Item> item(String naam) {
        // The anonymous subclass captures naam, so each item gets its own lore key; for example
        // zeepje looks up item.guhs.zeepje.lore.
        return ITEMS.registerItem(naam, p -> new Item(p) {
            @Override
            public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
                                        Consumer<Component> tooltip, TooltipFlag flag) {
                tooltip.accept(Component.translatable("item.guhs." + naam + ".lore")
                        .withStyle(ChatFormatting.GRAY));
            }
        });
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        DroomBewoners.register();
    }

    public static void creative(Consumer<ItemStack> output) {
        // Boxes come first, in map order, followed by zeepje, sterlampje and fotootje.
        for (var i : DOOS_ITEMS.values()) output.accept(new ItemStack(i.get()));
        output.accept(new ItemStack(ZEEPJE.get()));
        output.accept(new ItemStack(STERLAMPJE.get()));
        output.accept(new ItemStack(FOTOOTJE.get()));
    }

    private DroomspulFeature() {
    }
}
