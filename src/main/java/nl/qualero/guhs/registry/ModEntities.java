/*
 * Registers the entity types, each with its hitbox size, eye height and client tracking range, and
 * supplies attribute sets for the living types through the attributes listener. The guh fish
 * reuses the vanilla Cod class under its own id. Attribute sets come from the mod's own classes or
 * from the vanilla ones these types borrow.
 */
package nl.qualero.guhs.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.fish.Cod;
import net.minecraft.world.entity.monster.Slime;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhBeeEntity;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhSeatEntity;
import nl.qualero.guhs.entity.GuhSlimeEntity;
import nl.qualero.guhs.entity.MikaEntity;

/** De eigen entiteittypes: de guh, de guh-NPC, en hun vriendjes en vijanden. */
public final class ModEntities {
    // Guhs registers this on the mod bus: ModEntities.ENTITY_TYPES.register(modBus),
    // and modBus.addListener(ModEntities::attributes) for their attributes.
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, Guhs.MODID);

    /**
     * sized gives width and height in blocks; clientTrackingRange is in chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhEntity>> GUH =
            ENTITY_TYPES.register("guh", () -> EntityType.Builder.of(GuhEntity::new, MobCategory.CREATURE)
                    .sized(0.8F, 0.9F).eyeHeight(0.7F).clientTrackingRange(10)
                    .build(key("guh")));

    /**
     * Same size as the guh but in the MISC category; Reisguh.place spawns its travel NPCs from
     * this type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhNpcEntity>> GUH_NPC =
            ENTITY_TYPES.register("guh_npc", () -> EntityType.Builder.of(GuhNpcEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.9F).eyeHeight(0.7F).clientTrackingRange(10)
                    .build(key("guh_npc")));

    /**
     * The explicit type witness fixes the builder's type parameter to GuhSlimeEntity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhSlimeEntity>> GUH_SLIME =
            ENTITY_TYPES.register("guh_slime", () -> EntityType.Builder.<GuhSlimeEntity>of(GuhSlimeEntity::new, MobCategory.CREATURE)
                    .sized(0.52F, 0.52F).eyeHeight(0.325F).clientTrackingRange(10)
                    .build(key("guh_slime")));

    public static final DeferredHolder<EntityType<?>, EntityType<GuhBeeEntity>> GUH_BEE =
            ENTITY_TYPES.register("guh_bee", () -> EntityType.Builder.<GuhBeeEntity>of(GuhBeeEntity::new, MobCategory.CREATURE)
                    .sized(0.7F, 0.6F).eyeHeight(0.3F).clientTrackingRange(8)
                    .build(key("guh_bee")));

    /**
     * MONSTER category, with a taller 1.2 block hitbox and eye height 1.0.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MikaEntity>> MIKA =
            ENTITY_TYPES.register("mika", () -> EntityType.Builder.of(MikaEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 1.2F).eyeHeight(1.0F).clientTrackingRange(8)
                    .build(key("mika")));

    /** De guhvis, die in vijvers zwemt. */
    public static final DeferredHolder<EntityType<?>, EntityType<Cod>> GUH_VIS =
            ENTITY_TYPES.register("guh_vis", () -> EntityType.Builder.of(Cod::new, MobCategory.WATER_AMBIENT)
                    .sized(0.5F, 0.3F).eyeHeight(0.2F).clientTrackingRange(4)
                    .build(key("guh_vis")));

    /**
     * A 0.01 block hitbox that the summon command cannot create; attributes puts nothing for this
     * type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhSeatEntity>> GUH_SEAT =
            ENTITY_TYPES.register("guh_seat", () -> EntityType.Builder.<GuhSeatEntity>of(GuhSeatEntity::new, MobCategory.MISC)
                    .sized(0.01F, 0.01F).noSummon().clientTrackingRange(10)
                    .build(key("guh_seat")));

    /**
     * Builds the registry key each build() call needs, from Guhs.id.
     */
    private static ResourceKey<EntityType<?>> key(String id) {
        return ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id));
    }

    /** Levende entiteittypes hebben hun attributen nodig, anders kunnen ze niet bestaan. */
    public static void attributes(EntityAttributeCreationEvent event) {
        // One put per living type: the slime gets the generic mob set from
        // Slime.createMobAttributes, and the bee and fish use the vanilla Bee and Cod sets.
        event.put(GUH.get(), GuhEntity.createAttributes().build());
        event.put(GUH_NPC.get(), GuhNpcEntity.createAttributes().build());
        event.put(GUH_SLIME.get(), Slime.createMobAttributes().build());
        event.put(GUH_BEE.get(), Bee.createAttributes().build());
        event.put(MIKA.get(), MikaEntity.createAttributes().build());
        event.put(GUH_VIS.get(), Cod.createAttributes().build());
    }

    private ModEntities() {}
}
