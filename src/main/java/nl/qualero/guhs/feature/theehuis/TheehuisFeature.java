/*
 * Registers a beneficial mob effect and a particle type through two deferred registers, both under
 * the literal namespace "guhs". register attaches both registers to the mod bus. payloads and
 * creative add nothing, and role reports that there is no NPC role. Nothing here applies the
 * effect or spawns the particle.
 */
package nl.qualero.guhs.feature.theehuis;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.NpcRole;

/**
 * Ingangspunt van het theehuis: het effect gezellig en zijn hartjes.
 */
public final class TheehuisFeature {

    /**
     * Entries exist only after register attaches this register to the mod bus.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "guhs");
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "guhs");

    /**
     * The anonymous subclass is needed because MobEffect's constructor is protected. The int is
     * the effect's colour.
     */
    public static final DeferredHolder<MobEffect, MobEffect> GEZELLIG = EFFECTS.register("gezellig",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xF5A3C7) {});

    /**
     * The particle type has no options of its own.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GEZELLIG_HARTJE = PARTICLES.register("gezellig_hartje",
            () -> new SimpleParticleType(false));

    private TheehuisFeature() {}

    public static void register(IEventBus modBus) {
        PARTICLES.register(modBus);
        EFFECTS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** No NPC code for this feature: its NPC has no role of its own. */
    @Nullable
    public static NpcRole role() {
        // A null return means no role, as the @Nullable annotation tells callers.
        return null;
    }
}
