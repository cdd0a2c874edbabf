/*
 * Replaces the weather renderer's precipitation lookup for a position with WeerClient's answer
 * when it has one. The rain or snow drawn at a position therefore follows WeerClient first and the
 * biome otherwise.
 */
package nl.qualero.guhs.mixin;

import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import nl.qualero.guhs.feature.weer.client.WeerClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Laat de neerslag op de client de weer-regels van {@link WeerClient} volgen.
 */
@Mixin(WeatherEffectRenderer.class)
public abstract class WeerNeerslagMixin {

    /**
     * At HEAD: where WeerClient gives an answer it replaces the biome's precipitation; null leaves it
     * to the real weather.
     */
    @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true)
    private void guhs$neerslag(Level level, BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        // The renderer asks for each position it checks, so WeerClient.neerslag runs often; null
        // is how it defers to the biome.
        Biome.Precipitation neerslag = WeerClient.neerslag(level, pos);
        if (neerslag != null) {
            cir.setReturnValue(neerslag);
        }
    }
}
