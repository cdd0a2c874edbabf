/*
 * Runs after GolemSensor.checkForNearbyGolem and marks a golem as detected for the entity when its
 * brain remembers an IJzerguhlem among its nearest living entities.
 */
package nl.qualero.guhs.mixin;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.GolemSensor;

import nl.qualero.guhs.feature.guhvillagers.GuhVillagersFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Laat {@link GolemSensor} ook een IJzerguhlem in de buurt als golem herkennen.
 */
@Mixin(GolemSensor.class)
public abstract class GuhGolemSensorMixin {

    @Inject(method = "checkForNearbyGolem(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("TAIL"))
    private static void guhs$ijzerguhlem(LivingEntity body, CallbackInfo ci) {
        Optional<List<LivingEntity>> nearby =
                body.getBrain().getMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES);
        // With no memory present nothing happens; injecting at TAIL lets vanilla's own check run
        // first, so this can only add a detection, never remove one.
        if (nearby.isPresent() && nearby.get().stream()
                .anyMatch(e -> e.getType() == GuhVillagersFeature.IJZERGUHLEM.get())) {
            GolemSensor.golemDetected(body);
        }
    }
}
