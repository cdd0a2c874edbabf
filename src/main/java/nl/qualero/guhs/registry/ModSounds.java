/*
 * Registers the guh and mika sound events in one deferred register through a shared helper, each
 * under the id string its field passes in.
 */
package nl.qualero.guhs.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/** De geluiden van de guhs en de mika's. */
public final class ModSounds {
    // Guhs registers this on the mod bus: ModSounds.SOUND_EVENTS.register(modBus)
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, Guhs.MODID);

    public static final DeferredHolder<SoundEvent, SoundEvent> GUH_AMBIENT = geluid("guh_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUH_HAPPY = geluid("guh_happy");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUH_EAT = geluid("guh_eat");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUH_HURT = geluid("guh_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIKA_AMBIENT = geluid("mika_ambient");

    /**
     * The same id string serves as the registry name and is passed to Guhs.id to build the event's
     * location. A variable-range event's hearing distance scales with the volume it is played at,
     * rather than using a fixed range.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> geluid(String id) {
        return SOUND_EVENTS.register(id, () -> SoundEvent.createVariableRangeEvent(Guhs.id(id)));
    }

    private ModSounds() {}
}
