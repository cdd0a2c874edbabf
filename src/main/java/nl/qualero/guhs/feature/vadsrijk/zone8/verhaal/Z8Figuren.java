/*
 * Declares zone 8 NPC entity types on a DeferredRegister under "guhs": the plain vr_z8_npc type
 * and one vr_z8_npc_<id> type per figure kind. The static block calls soort for each kind, filling
 * SOORTEN with sizes and TYPES with holders under the same id. maat later maps a type back to its
 * size. register attaches the register to the mod bus and supplies GuhEntity attributes for every
 * type.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;

/** Entity-types van de zone-8-NPC's: de gewone `Z8Guh` en de figuursoorten met eigen maat. */
public final class Z8Figuren {

    /** Schaal, breedte en hoogte van een soort. */
    public record Maat(float schaal, float breed, float hoog) {}

    /** Soortnaam -> maat. */
    public static final Map<String, Maat> SOORTEN = new LinkedHashMap<>();

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<Z8Figuur>>> TYPES =
            new LinkedHashMap<>();

    /** Maat voor types die geen figuursoort zijn. */
    private static final Maat GEWOON = new Maat(1.0f, 0.9f, 0.9f);

    /**
     * Static fields initialise in textual order, so GUH is registered before the five kinds in the
     * static block. SOORTEN, TYPES and GEWOON already exist when that block runs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z8Guh>> GUH = ENTITIES.register("vr_z8_npc",
            () -> EntityType.Builder.of(Z8Guh::new, MobCategory.MISC)
                    .sized(0.9f, 0.8f).eyeHeight(0.55f).clientTrackingRange(10)
                    .noSave().build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z8_npc"))));

    static {
        // Example: "harnas" stores Maat(0.8, 1.3, 3.0) and registers vr_z8_npc_harnas with a 1.3
        // by 3.0 hitbox and eye height 3.0 × 0.8 = 2.4.
        soort("streng_dicht", 0.9f, 1.4f, 1.3f);
        soort("piekenier",    0.85f, 1.0f, 2.0f);
        soort("dapper",       0.8f, 1.4f, 2.4f);
        soort("harnas",       0.8f, 1.3f, 3.0f);
        soort("gloei",        0.6f, 1.4f, 2.0f);
    }

    private Z8Figuren() {}

    private static void soort(String id, float s, float b, float h) {
        SOORTEN.put(id, new Maat(s, b, h));
        String naam = "vr_z8_npc_" + id;
        // The factory captures id, so every Z8Figuur built by this type carries its kind. The
        // scale s is only stored in SOORTEN, not used by the builder.
        TYPES.put(id, ENTITIES.register(naam, () -> EntityType.Builder
                .<Z8Figuur>of((t, lvl) -> new Z8Figuur(t, lvl, id), MobCategory.MISC)
                .sized(b, h).eyeHeight(h * 0.8f).clientTrackingRange(10)
                .noSave().build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(naam)))));
    }

    /** De maat van de soort bij dit type — `Z8Figuur.getDefaultDimensions` roept hem aan. */
    static Maat maat(EntityType<?> type) {
        // A linear scan that only compares holders already bound. GUH and any type not in TYPES
        // fall through to GEWOON.
        for (var e : TYPES.entrySet())
            if (e.getValue().isBound() && e.getValue().get() == type) return SOORTEN.get(e.getKey());
        return GEWOON;
    }

    static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(EntityAttributeCreationEvent.class,
                ev -> {
                    ev.put(GUH.get(), GuhEntity.createAttributes().build());
                    // Each figure kind gets the same attributes as the plain type.
                    TYPES.values().forEach(t -> ev.put(t.get(), GuhEntity.createAttributes().build()));
                });
    }
}
