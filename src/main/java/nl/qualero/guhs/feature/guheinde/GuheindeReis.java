/*
 * Decides whether a stack counts as a nibble: it must be non-empty and hold either the loose
 * cheese-nibble item or the item of the nibble block.
 */
package nl.qualero.guhs.feature.guheinde;

import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModItems;

/** De reis door het Guheinde: wat daar als knabbel telt (kaasknabbels, los of als blok). */
public final class GuheindeReis {

    private GuheindeReis() {}

    public static boolean isKnabbel(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(ModItems.KAAS_KNABBELS.get())
                || stack.is(ModBlocks.BLOCK_OF_KAASKNABBELS.get().asItem()));
    }
}
