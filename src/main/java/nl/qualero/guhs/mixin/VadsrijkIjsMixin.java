/*
 * Cancels IceBlock.randomTick at its start whenever Vadsrijk.in reports the level as the Vadsrijk,
 * so no random-tick work for ice runs there; in other levels the tick is untouched.
 */
package nl.qualero.guhs.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In het Vadsrijk smelt geen ijs: de willekeurige tik van ijs wordt daar overgeslagen.
 */
@Mixin(IceBlock.class)
public abstract class VadsrijkIjsMixin {

    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void guhs$nietSmeltenInVadsrijk(BlockState state, ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        // The check takes only the level, so it applies to every ice block in that level
        // regardless of position.
        if (Vadsrijk.in(level)) {
            ci.cancel();
        }
    }
}
