/*
 * Registers the two sound events WIND and SNUIF under the "guhs" namespace and supplies the usual
 * payload and creative-tab hooks, which register nothing. The holders only get a value after
 * register has attached SOUNDS to the mod bus.
 */
package nl.qualero.guhs.feature.balto;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Ingangspunt van Balto: de wind en het snuiven.
 */
public final class BaltoFeature {

    /**
     * A deferred register: the suppliers below run only once the register is attached to the mod
     * bus.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /**
     * Variable-range events take their audible range from the volume they are played at. The
     * registry name and the event id are the same string.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> WIND = SOUNDS.register("balto.wind",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("balto.wind")));

    public static final DeferredHolder<SoundEvent, SoundEvent> SNUIF = SOUNDS.register("balto.snuif",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("balto.snuif")));

    private BaltoFeature() {}

    /**
     * Must run on the mod bus during mod setup; until then WIND and SNUIF have nothing bound.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
