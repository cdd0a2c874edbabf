/*
 * Intercepts a villager's trade update on the server. GuhVillagerHandel.addTrades reports whether
 * it supplied the trades, and a true answer cancels the game's own update.
 */
package nl.qualero.guhs.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

import nl.qualero.guhs.feature.guhvillagers.GuhVillagerHandel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Een guh-villager krijgt bij het bijwerken van zijn ruilen die van zijn beroep uit {@link GuhVillagerHandel}.
 */
@Mixin(Villager.class)
public abstract class GuhVillagerRuilenMixin {

    /**
     * At HEAD: a profession with its own table gets its trades from it and the game's own update is
     * skipped; any other profession updates as the game does.
     */
    @Inject(method = "updateTrades", at = @At("HEAD"), cancellable = true)
    private void guhs$guhRuilen(ServerLevel level, CallbackInfo ci) {
        // Every villager passes through here, and any villager for which addTrades returns false
        // keeps the game's normal trade update.
        if (GuhVillagerHandel.addTrades((Villager) (Object) this)) {
            ci.cancel();
        }
    }
}
