/*
 * Holds the sounds of the guhkade pixel games in a register of its own, which GuhpixelFeature
 * attaches to the mod bus. Four sounds are created through geluid. The coin sound instead points
 * at the holder GuhpixelFeature already registered, rather than registering a second one.
 */
package nl.qualero.guhs.feature.guhpixel.guhkade;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhpixel.GuhpixelFeature;

/**
 * De guhkade: de pixelspelletjes ({@link nl.qualero.guhs.feature.guhpixel.guhkade.spel.Sim}) en
 * hun geluidjes. Het muntje is dat van Guhpixel zelf.
 */
public final class GuhkadeSlice {

    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** Een muntje erin: het spel begint. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUNTJE = GuhpixelFeature.MUNTJE;
    /** Een nieuw record. */
    public static final DeferredHolder<SoundEvent, SoundEvent> RECORD = geluid("record");
    /** Af: het spel is voorbij. */
    public static final DeferredHolder<SoundEvent, SoundEvent> AF = geluid("af");
    /** Een punt gescoord. */
    public static final DeferredHolder<SoundEvent, SoundEvent> PUNT = geluid("punt");
    /** Een piepje (bewegen, springen). */
    public static final DeferredHolder<SoundEvent, SoundEvent> PIEP = geluid("piep");

    /**
     * Only usable while the static fields are being initialised, before register attaches SOUNDS
     * to the bus.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> geluid(String id) {
        // The register name and the sound id are both "guhkade." + id.
        return SOUNDS.register("guhkade." + id, () -> SoundEvent.createVariableRangeEvent(Guhs.id("guhkade." + id)));
    }

    public static void register(IEventBus modBus) {
        // Attaches only this slice's four sounds; MUNTJE is attached through GuhpixelFeature's own
        // register.
        SOUNDS.register(modBus);
    }

    private GuhkadeSlice() {}
}
