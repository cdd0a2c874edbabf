// Stand-in for Minecraft's EyeOfEnder: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A thrown eye that shows an item; the stand-in does not fly anywhere. */
public class EyeOfEnder extends Entity implements ItemSupplier {
    private ItemStack item = new ItemStack(Items.ENDER_EYE);

    public EyeOfEnder(EntityType<? extends EyeOfEnder> type, Level level) {
        super(type, level);
    }

    /**
     * An empty stack is stored as is here; Minecraft's falls back to an ender eye.
     */
    public void setItem(ItemStack stack) { this.item = stack.copyWithCount(1); }
    public ItemStack getItem() { return item; }
}
