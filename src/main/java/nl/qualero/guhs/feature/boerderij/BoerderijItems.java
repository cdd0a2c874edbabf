package nl.qualero.guhs.feature.boerderij;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * Het blokvoorwerp met uitleg dat andere features ook gebruiken.
 */
public final class BoerderijItems {

    private BoerderijItems() {}

    /**
     * BlockItem met een grijze regel uitleg: de vertaling van de eigen beschrijving plus ".lore".
     */
    public static class LoreBlock extends BlockItem {

        public LoreBlock(Block block, Properties properties) {
            super(block, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            // The key is the description id with ".lore" appended; a missing translation shows the key.
            tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
        }
    }
}
