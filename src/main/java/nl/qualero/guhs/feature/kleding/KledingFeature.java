/*
 * Registers the clothing unlock sound and the confetti particle type on the mod bus. It also puts
 * a listener on the game event bus that fills in a tailor villager's trade offers whenever a
 * player interacts with him on the server. payloads and creative add nothing.
 */
package nl.qualero.guhs.feature.kleding;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Ingangspunt van de kleding: het ontgrendelgeluid en de confetti, en het aanbod van de
 * {@linkplain KledingKleermaker kleermaker}.
 */
public final class KledingFeature {

    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "guhs");

    public static final DeferredHolder<SoundEvent, SoundEvent> ONTGRENDEL_SOUND = SOUNDS.register("kleding.ontgrendel",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("kleding.ontgrendel")));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CONFETTI = PARTICLES.register("confetti",
            () -> new SimpleParticleType(false));

    private KledingFeature() {}

    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
        PARTICLES.register(modBus);
        // The tailor's offers are filled in when a player first talks to him.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) -> {
            // Only the server changes offers; every interaction calls zorgVoorAanbod again, which
            // skips pieces already on offer, so repeated clicks add nothing.
            if (!e.getLevel().isClientSide() && e.getTarget() instanceof Villager v && KledingKleermaker.is(v)) {
                KledingKleermaker.zorgVoorAanbod(v);
            }
        });
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** The clothes themselves are in the mod's clothing items: nothing of its own for the tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
