/*
 * Registers the two land-animal entity types and one sound through deferred registers, and gives
 * both types the attribute set from Landdiertje.createAttributes. The shuckle uses Landdiertje
 * itself; the guh_konijntje uses its own subclass. register must run on the mod bus during
 * startup, before any holder's get is called; payloads and creative are empty hooks.
 */
package nl.qualero.guhs.feature.landdiertjes;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Ingangspunt van de landdiertjes: de shuckle met zijn geluid en het guhkonijntje.
 */
public final class LanddiertjesFeature {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /**
     * Sized 0.6 by 0.6 blocks and tracked by clients up to 8 chunks away; the key built here uses
     * the same name as the registry entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Landdiertje>> SHUCKLE =
            ENTITY_TYPES.register("shuckle", () -> EntityType.Builder.<Landdiertje>of(Landdiertje::new, MobCategory.CREATURE)
                    .sized(0.6F, 0.6F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("shuckle"))));

    public static final DeferredHolder<EntityType<?>, EntityType<GuhKonijntjeEntity>> GUH_KONIJNTJE =
            ENTITY_TYPES.register("guh_konijntje", () -> EntityType.Builder.<GuhKonijntjeEntity>of(GuhKonijntjeEntity::new, MobCategory.CREATURE)
                    .sized(0.4F, 0.5F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("guh_konijntje"))));

    /**
     * Created with a variable range, so how far the sound carries follows the volume it is played
     * at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SHUCKLE_GELUID = SOUNDS.register("landdiertjes.shuckle",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("landdiertjes.shuckle")));

    private LanddiertjesFeature() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        SOUNDS.register(modBus);
        // Every living entity type needs attributes before it can spawn, so both types are put
        // here, each with a freshly built copy of the same values.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(SHUCKLE.get(), Landdiertje.createAttributes().build());
            e.put(GUH_KONIJNTJE.get(), Landdiertje.createAttributes().build());
        });
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
