/*
 * Eating this item raises the player's Vetste Hap counter by one, then runs the normal
 * finish-eating behaviour.
 */
package nl.qualero.guhs.feature.frituur;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.knus.KnusVoortgang;

/** De Vetste Hap: wie hem opeet, krijgt dat bijgeschreven in zijn knus-voortgang. */
public class VetsteHapItem extends Item {

    public VetsteHapItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity eter) {
        // Only server players are counted, so the client-side call and non-player eaters change
        // nothing. The value passed on is the current counter plus one.
        if (eter instanceof ServerPlayer p) {
            KnusVoortgang.hoogste(p, SnackRecepten.TELLER_HAP, KnusVoortgang.teller(p, SnackRecepten.TELLER_HAP) + 1);
        }
        return super.finishUsingItem(stack, level, eter);
    }
}
