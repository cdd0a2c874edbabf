/*
 * Provides an item and a block item that each add one gray tooltip line, translated from the
 * item's description key with .lore appended. Both override appendHoverText in the same way and
 * ignore the stack, context, display and flag. Every stack of a given item therefore shows the
 * same line.
 */
package nl.qualero.guhs.feature.kaasmijn;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Een voorwerp met een grijze regel uitleg: de vertaling van de eigen beschrijving plus ".lore". */
public class LoreItem extends Item {

    public LoreItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // For a description id of item.guhs.x the key becomes item.guhs.x.lore; without a
        // translation the raw key is shown.
        tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
    }

    /** Hetzelfde voor een blokvoorwerp. */
    public static class Block extends BlockItem {

        /**
         * The block parameter is fully qualified because this nested class is itself named Block.
         */
        public Block(net.minecraft.world.level.block.Block block, Properties properties) {
            super(block, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
        }
    }
}
