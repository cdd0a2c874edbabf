/*
 * Intercepts every Inventory.add(ItemStack) call and lets Thuispost.omleiden decide whether the
 * stack goes elsewhere. When it does, the add is cancelled and reported as a success.
 */
package nl.qualero.guhs.mixin;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.scheiding.Thuispost;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wat Guhs-code een speler aan de Rijkskant in de inventaris stopt, gaat via {@link Thuispost} naar
 * haar thuisspullen.
 */
@Mixin(Inventory.class)
public abstract class ThuispostMixin {

    /**
     * At HEAD, before anything is put in a slot. A redirected stack has been emptied, so the add
     * reports true and the inventory is left as it was.
     */
    @Inject(method = "add(Lnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true)
    private void guhs$naarThuis(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // This applies to every add on an inventory, including the bank's take and GuhQuests.give;
        // a false answer lets the normal add run unchanged.
        if (Thuispost.omleiden((Inventory) (Object) this, stack)) {
            cir.setReturnValue(true);
        }
    }
}
