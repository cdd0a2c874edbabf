/*
 * Holds the items of the techquest. The recipe card adds one grey tooltip line, whose translation
 * key is the item's own description key with ".lore" added.
 */
package nl.qualero.guhs.feature.techquest;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Voorwerpen van de techquest. */
public final class TechquestBlocks {

    private TechquestBlocks() {}

    /** Een receptkaart: een kaart met uitleg, de vertaling van de eigen beschrijving plus ".lore". */
    public static class Receptkaart extends Item {

        public Receptkaart(Properties properties) {
            super(properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            // For the card registered in TechquestFeature, the key becomes
            // item.guhs.techquest_recept_machines.lore.
            tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
        }
    }
}
