/*
 * Poepschilly pet on the Landdiertje base, fed with sweet berries and picked up as its own item.
 * This class overrides none of the shoulder settings.
 */
package nl.qualero.guhs.feature.piep;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.landdiertjes.Landdiertje;

/** De poepschilly: een schilly die je kunt oppakken. */
public class PoepschillyEntity extends Landdiertje {

    public PoepschillyEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    public Item oppakItem() {
        // Supplies the item this pet is carried in once it is picked up.
        return PiepFeature.POEPSCHILLY_ITEM.get();
    }

    @Override
    public boolean isVoer(ItemStack stack) {
        // Only sweet berries count as food for this pet.
        return stack.is(Items.SWEET_BERRIES);
    }
}
