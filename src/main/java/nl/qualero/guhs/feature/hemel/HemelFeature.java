/*
 * Registers a single particle type, sterretje, in the "guhs" namespace. register must attach the
 * particle register to the mod bus before STERRETJE can be resolved. The empty payload and
 * creative hooks let callers treat this module like the others.
 */
package nl.qualero.guhs.feature.hemel;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Ingangspunt van de hemel: het sterretje-deeltje.
 */
public final class HemelFeature {

    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "guhs");

    /**
     * The false argument means the particle does not override the client's particle limit.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STERRETJE = PARTICLES.register("sterretje",
            () -> new SimpleParticleType(false));

    private HemelFeature() {}

    public static void register(IEventBus modBus) {
        PARTICLES.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
