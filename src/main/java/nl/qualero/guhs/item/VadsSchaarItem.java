/*
 * Defines a shears item whose properties add the ordinary shears tool component plus the
 * unbreakable component, so it mines like shears and never wears out.
 */
package nl.qualero.guhs.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShearsItem;

/** De Vads-schaar: een schaar die niet slijt. */
public class VadsSchaarItem extends ShearsItem {

    public VadsSchaarItem(Item.Properties props) {
        super(props);
    }

    /** De eigenschappen van een Vads-schaar: de gewone schaar-regels, zonder slijtage. */
    public static Item.Properties properties(Item.Properties props) {
        // The constructor adds nothing itself; these properties must be the ones passed to it.
        return props.component(net.minecraft.core.component.DataComponents.TOOL, ShearsItem.createToolProperties())
                .component(net.minecraft.core.component.DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE);
    }
}
