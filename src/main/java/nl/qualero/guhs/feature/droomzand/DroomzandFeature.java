/*
 * Registers the scoopable droomzand heap block and its item under the "guhs" namespace, and hooks
 * both registers plus the heap tick onto the mod event bus through register(). The item factory
 * reads ZANDHOOPJE.get() only when the item is built, so it relies on the block already existing
 * by then. creative() supplies the stack for a creative tab.
 */
package nl.qualero.guhs.feature.droomzand;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Droomzand: the dream-world currency. Physically: the ZANDHOOPJE block —
 * find it on the dream islands, scoop it, once per dream (zandhoopjes.json).
 */
public final class DroomzandFeature {

    /**
     * Both registers use the same namespace, so the block and the item share the id
     * guhs:droomzandhoopje.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** The scoopable heap: unbreakable, without loot, with a soft glow. */
    public static final DeferredBlock<Zandhoopje> ZANDHOOPJE = BLOCKS.registerBlock(
            "droomzandhoopje",
            Zandhoopje::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.QUARTZ)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .noOcclusion()
                    .sound(SoundType.SAND)
                    .lightLevel(state -> 4));

    static {
        // Registration happens in the class initializer, so the item entry exists before
        // register() hands ITEMS to the bus.
        ITEMS.registerItem("droomzandhoopje",
                properties -> new BlockItem(DroomzandFeature.ZANDHOOPJE.get(), properties) {
                    @Override
                    public void appendHoverText(ItemStack stack, TooltipContext context,
                            TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
                        // Every stack gets one gray translated lore line, whatever the tooltip
                        // flag.
                        tooltip.accept(Component.translatable("block.guhs.droomzandhoopje.lore")
                                .withStyle(ChatFormatting.GRAY));
                    }
                },
                () -> new Item.Properties().useBlockDescriptionPrefix());
    }

    private DroomzandFeature() {}

    /**
     * Must receive the mod bus; Zandhoopjes.register() also installs the server tick that places
     * and sparkles the heaps.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        Zandhoopjes.register();
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(ZANDHOOPJE.get()));
    }
}
