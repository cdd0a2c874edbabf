/*
 * A block item that adds one grey line to its tooltip, translated from its own description id plus
 * .lore.
 */
package nl.qualero.guhs.feature.guhpixel.blok;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** Blokitem met een extra grijze regel tooltiptekst ({@code .lore}). */
public class LoreBlockItem extends BlockItem {

    public LoreBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Only this line is added; with the description key block.guhs.x, the lookup key is
        // block.guhs.x.lore.
        tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
    }
}
