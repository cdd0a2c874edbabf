/*
 * Registers the race ghost entity type through a deferred register and gives it the guh attribute
 * set. The other static hooks, payloads, creative and role, are deliberately empty.
 */
package nl.qualero.guhs.feature.race;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.NpcRole;

/** Ingangspunt van de race: de spookguh ({@link RaceGhostEntity}). */
public final class RaceFeature {

    /**
     * Entries in this register exist only after register has attached it to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * A MISC-category entity 0.6 wide and 1.8 tall with a client tracking range of 10. Its
     * resource key is built with Guhs.id, matching the registered name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RaceGhostEntity>> RACE_GHOST =
            ENTITY_TYPES.register("race_ghost", () -> EntityType.Builder.of(RaceGhostEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("race_ghost"))));

    private RaceFeature() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        // Attributes come from GuhEntity, which RaceGhostEntity extends. A living entity type
        // needs attributes registered through this event before it can be created.
        modBus.addListener((EntityAttributeCreationEvent e) -> e.put(RACE_GHOST.get(), GuhEntity.createAttributes().build()));
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** No NPC code for the race guh: no role of its own. */
    @Nullable
    public static NpcRole role() {
        // Null tells callers that the race ghost has no NPC role.
        return null;
    }
}
