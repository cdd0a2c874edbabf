/*
 * A consumable item that fully thaws whoever finishes using it.
 */
package nl.qualero.guhs.feature.elftocht;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Een warm drankje: wie het opdrinkt, is meteen ontdooid. */
public class WarmDrankjeItem extends Item {

    public WarmDrankjeItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The freeze counter is reset before the normal finish runs, so the usual effects of
        // finishing still apply afterwards.
        entity.setTicksFrozen(0);
        return super.finishUsingItem(stack, level, entity);
    }
}
