/*
 * A holder for this ending's item classes. Lore adds one gray tooltip line, and the two subclasses
 * add nothing beyond it, so each one's description id alone picks its lore text.
 */
package nl.qualero.guhs.feature.einde2.zij;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * De items van het ZIJ-einde: elk met een grijze lore-regel in de tooltip.
 */
public final class ZijItems {

    /** Item met een grijze lore-regel in de tooltip. */
    public static class Lore extends Item {
        public Lore(Item.Properties properties) {
            super(properties);
        }

        /**
         * Context, display and flag are ignored, so the lore line shows in every tooltip mode,
         * advanced or not.
         */
        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
            // Every Lore item needs a "<description id>.lore" translation, or the raw key shows in the
            // tooltip.
            tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
        }
    }

    /** De kristalsnoep-ring, de prijs van Omashguh's glijbaanrace. */
    public static class KristalsnoepRing extends Lore {
        /**
         * Behaves exactly like Lore; only the registered item and its description id set it apart.
         */
        public KristalsnoepRing(Item.Properties properties) {
            super(properties);
        }
    }

    /**
     * De zegenschub van de leeuwschildpad: wie hem draagt, vangt het eiland op als hij in de
     * Guheinde onder de bodem valt (zie {@link Leeuwschildpad}).
     */
    public static class Zegenschub extends Lore {
        /**
         * Adds no code beyond Lore; the protective effect is not implemented in this class.
         */
        public Zegenschub(Item.Properties properties) {
            super(properties);
        }
    }

    /**
     * Not instantiable; the class is only a container for the nested item classes.
     */
    private ZijItems() {
    }
}
