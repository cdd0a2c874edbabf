/*
 * Declares the build helper's sound events in a deferred register under the guhs namespace. Each
 * constant is added to that register by sound() when the class initialises, and register must hand
 * the register to the mod event bus so the holders can be filled during registration.
 */
package nl.qualero.guhs.feature.bouwhulp;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * De geluiden van de bouwhulp.
 */
public final class BouwGeluid {
    /**
     * Declared before the holder constants because static fields initialise in textual order;
     * placed later, sound() would find SOUNDS still null.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /**
     * Each name, such as bouwhulp.spook, is both the registry path and the id passed to Guhs.id;
     * with a variable-range event, how far the sound carries depends on the volume it is played
     * at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SPOOK = sound("bouwhulp.spook");
    public static final DeferredHolder<SoundEvent, SoundEvent> PLONK = sound("bouwhulp.plonk");
    public static final DeferredHolder<SoundEvent, SoundEvent> KRAAN = sound("bouwhulp.kraan");
    public static final DeferredHolder<SoundEvent, SoundEvent> POF = sound("bouwhulp.pof");
    public static final DeferredHolder<SoundEvent, SoundEvent> FEEST = sound("bouwhulp.feest");
    public static final DeferredHolder<SoundEvent, SoundEvent> ZWIEP = sound("bouwhulp.zwiep");
    public static final DeferredHolder<SoundEvent, SoundEvent> PAPIER = sound("bouwhulp.papier");
    public static final DeferredHolder<SoundEvent, SoundEvent> KNAAG = sound("bouwhulp.knaag");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAAF = sound("bouwhulp.graaf");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLUIT = sound("bouwhulp.fluit");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(final String name) {
        return SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(Guhs.id(name)));
    }

    /**
     * Package-private, so it is meant to be called from code in this package.
     */
    static void register(final IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    private BouwGeluid() {
    }
}
