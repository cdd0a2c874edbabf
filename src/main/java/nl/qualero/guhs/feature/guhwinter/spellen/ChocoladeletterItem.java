/*
 * Makes a chocolate letter stack named through a translation key that receives the first letter of
 * a name.
 */
package nl.qualero.guhs.feature.guhwinter.spellen;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Een chocoladeletter: de eerste letter van een naam, om op te eten. */
public class ChocoladeletterItem extends Item {

    public ChocoladeletterItem(Item.Properties properties) {
        super(properties);
    }

    /** Een chocoladeletter met de eerste letter van {@code naam} (een G zonder naam). */
    public static ItemStack maak(String naam) {
        // Strip first so leading spaces are skipped: "  anna" gives "A"; null or blank gives "G".
        String letter = naam == null || naam.isBlank() ? "G"
                : naam.strip().substring(0, 1).toUpperCase(Locale.ROOT);
        ItemStack stack = new ItemStack(SpellenFeature.CHOCOLADELETTER.get());
        // The letter is a translation argument, so the text around it comes from the language
        // file.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable("item.guhs.guhwinter_chocoladeletter.letter", letter));
        return stack;
    }
}
