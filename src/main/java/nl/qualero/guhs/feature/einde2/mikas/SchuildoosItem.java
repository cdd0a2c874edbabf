/*
 * The box's block item, which reports that it cannot go inside container items; both the box's
 * slots and its menu check exactly this.
 */
package nl.qualero.guhs.feature.einde2.mikas;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/** Het item van de schuildoos: draagt de inhoud mee, maar past zelf nooit in een doos. */
public class SchuildoosItem extends BlockItem {

    public SchuildoosItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }
}
