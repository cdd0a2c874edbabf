/*
 * Mouse pet on the shared Landdiertje base. It is fed wheat seeds, picked up as its own item and
 * uses the PIEP sound. It can sit on the shoulder at reduced size.
 */
package nl.qualero.guhs.feature.piep;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.landdiertjes.Landdiertje;

/** Het pieppiepmuisje: een muisje dat van zaadjes houdt en op je schouder past. */
public class PieppiepmuisjeEntity extends Landdiertje {

    public PieppiepmuisjeEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    public Item oppakItem() {
        return PiepFeature.PIEPPIEPMUISJE_ITEM.get();
    }

    @Override
    public boolean isVoer(ItemStack stack) {
        return stack.is(Items.WHEAT_SEEDS);
    }

    @Override
    protected SoundEvent geluid() {
        return PiepFeature.PIEP.get();
    }

    @Override
    public boolean kanOpSchouder() {
        // Overrides the PiepMaatje default of false, so Schouder will take this pet.
        return true;
    }

    @Override
    public float schouderSchaal() {
        // Schouder.sync sends this as the "schaal" value, so the shoulder copy is drawn at 70%
        // size.
        return 0.7f;
    }
}
