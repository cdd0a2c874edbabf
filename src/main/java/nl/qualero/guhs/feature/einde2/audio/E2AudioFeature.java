/*
 * Wires the einde2 audio into the mod: one sound event per catalogued name, the game-bus listeners
 * for area tracking, the booklet, the developer commands and the network payloads. The
 * name-to-holder map is filled when the class loads. Every sound is therefore in the SOUNDS
 * register before register attaches that register to the mod bus.
 */
package nl.qualero.guhs.feature.einde2.audio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Registratie van de einde2-audio: geluiden, listeners, commando's en payloads.
 * {@link #creative} is leeg.
 */
public final class E2AudioFeature {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** Elk geluid uit {@link AudioNamen#alle()}, op naam. */
    static final Map<String, Holder<SoundEvent>> SOUNDS_PER_NAAM;

    static {
        Map<String, Holder<SoundEvent>> m = new LinkedHashMap<>();
        for (String naam : AudioNamen.alle()) {
            // For example, muziek.lucht_1 gets the id einde2_audio.muziek.lucht_1. The map keeps
            // the short full name as its key, in alle() order, for E2Audio.holder lookups.
            String id = "einde2_audio." + naam;
            m.put(naam, SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(Guhs.id(id))));
        }
        SOUNDS_PER_NAAM = Collections.unmodifiableMap(m);
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        SOUNDS.register(modBus);
        AudioPlek.register();
        Muziekboekje.register();
        AudioCommando.init();
        // Commands are added through the game-bus event, and AudioCommando.register itself skips
        // production.
        NeoForge.EVENT_BUS.addListener(AudioCommando::register);
    }

    /** Registreert de audio-payloads. */
    public static void payloads(PayloadRegistrar registrar) {
        E2AudioPayloads.register(registrar);
    }

    /** Geen creative-items. */
    public static void creative(Consumer<ItemStack> output) {}

    private E2AudioFeature() {}
}
