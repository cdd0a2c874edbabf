/*
 * Registers three entity types in one deferred register. The first is a parade guh built on
 * GuhEntity. The other two are falling objects that reuse the vanilla Snowball class and differ
 * only in hitbox size and tracking range. register must receive the mod bus, both to fill the
 * register and to supply the parade guh's attributes, which a living entity type needs before it
 * can be spawned. The payload and creative hooks are empty.
 */
package nl.qualero.guhs.feature.evenementen;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;

/**
 * Ingangspunt van de evenementen: de guhs van de parade, en de vallende knabbels en sterren, die
 * vallen zoals een gegooid voorwerp.
 */
public final class EvenementenFeature {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * A player-sized hitbox of 0.6 by 1.8 blocks, tracked by clients within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhEntity>> PARADE_GUH =
            ENTITY_TYPES.register("parade_guh", () -> EntityType.Builder.of(GuhEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("parade_guh"))));
    /**
     * Built from the Snowball class, so it moves and hits as a snowball does; only its type id,
     * its 0.25 hitbox and its 8-chunk tracking range differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Snowball>> VALLENDE_KNABBEL =
            ENTITY_TYPES.register("vallende_knabbel", () -> EntityType.Builder.<Snowball>of(Snowball::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vallende_knabbel"))));
    /**
     * Double the knabbel's hitbox at 0.5, and tracked at 16 chunks, so clients track it from twice
     * as far away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Snowball>> VALLENDE_STER =
            ENTITY_TYPES.register("vallende_ster", () -> EntityType.Builder.<Snowball>of(Snowball::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(16)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vallende_ster"))));

    private EvenementenFeature() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        // Every living entity type needs its attributes registered. The parade guh gets the set
        // built from GuhEntity.createAttributes.
        modBus.addListener((EntityAttributeCreationEvent e) -> e.put(PARADE_GUH.get(), GuhEntity.createAttributes().build()));
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
