/*
 * Registers RingH3's scene sounds and the barbecue-rog entity type, then loads the scenes. Each
 * sound and the entity type are added to their deferred registers as static fields, so they
 * already exist when `register` attaches those registers to the mod bus. `register` must therefore
 * be called during mod construction, before the registry events fire. `payloads` and `creative`
 * are empty.
 */
package nl.qualero.guhs.feature.ringh3;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.wereld.Plaatshouder;

/** Ring H3: de geluiden van zijn scènes ({@link Scenes}) en de barbecuerog die erin meespeelt. */
public final class RingH3Feature {
    /**
     * Both registers use Guhs.MODID, so every id below ends up in the mod's namespace.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, Guhs.MODID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, Guhs.MODID);

    /**
     * Each holder only resolves to a SoundEvent after the registry event has run; calling get()
     * before that fails.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STAP = geluid("stap");
    public static final DeferredHolder<SoundEvent, SoundEvent> TROMMEL = geluid("trommel");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAF = geluid("staf");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRUL = geluid("brul");
    public static final DeferredHolder<SoundEvent, SoundEvent> ONTBRAND = geluid("ontbrand");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMMER = geluid("emmer");
    public static final DeferredHolder<SoundEvent, SoundEvent> ZWEEP = geluid("zweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> VAL = geluid("val");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREUK = geluid("breuk");

    /** De barbecuerog: alleen een acteur in de scènes. */
    public static final DeferredHolder<EntityType<?>, EntityType<Plaatshouder>> BARBECUEROG =
            Plaatshouder.type(ENTITY_TYPES, "ringh3_barbecuerog");

    private RingH3Feature() {
    }

    /**
     * The registry name and the sound id are the same string, for example "ringh3.stap".
     * Variable-range events carry no fixed range, so how far they are heard depends on the volume
     * they are played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> geluid(String naam) {
        String id = "ringh3." + naam;
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(Guhs.id(id)));
    }

    /**
     * The registers are attached before the scenes load, so scenes that register themselves can
     * refer to the holders above.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
        ENTITY_TYPES.register(modBus);
        // Laadt de scènes, die zich daarbij registreren.
        Scenes.registreer();
    }

    /** Geen eigen berichten. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** Geen eigen items. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
