package nl.qualero.guhs.feature.einde2.spaudio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Einde 2 — het geluids- en muziekboek: registreert alle geluiden, de plek-regel, het commando
 * en de payloads.
 */
public final class E2SpAudioFeature {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** De geluiden, op naam — {@link SpAudio#holder} haalt ze hier op. */
    static final Map<String, Holder<SoundEvent>> SOUNDS_PER_NAAM;

    static {
        // A LinkedHashMap keeps the order of SpAudio.NAMEN. The map is read-only afterwards, so
        // only registered names can be looked up.
        Map<String, Holder<SoundEvent>> m = new LinkedHashMap<>();
        for (String naam : SpAudio.NAMEN) {
            // For example, "moment.plan_z" becomes the id "einde2_sp_audio.moment.plan_z", the
            // same id the tests look up in the registry.
            String id = "einde2_sp_audio." + naam;
            m.put(naam, SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(Guhs.id(id))));
        }
        SOUNDS_PER_NAAM = Collections.unmodifiableMap(m);
    }

    private E2SpAudioFeature() {}

    public static void register(IEventBus modBus) {
        // Touching SOUNDS runs the static block first, so all 28 entries are already queued when
        // the register is attached to the bus.
        SOUNDS.register(modBus);
        SpAudioPlek.register();
        NeoForge.EVENT_BUS.addListener(SpAudioCommando::register);
        SpAudioCommando.init();
    }

    public static void payloads(PayloadRegistrar registrar) {
        SpAudioPayloads.register(registrar);
    }

    /** Geen items: dit onderdeel voegt niets aan het creatieve tabblad toe. */
    public static void creative(Consumer<ItemStack> output) {}
}
