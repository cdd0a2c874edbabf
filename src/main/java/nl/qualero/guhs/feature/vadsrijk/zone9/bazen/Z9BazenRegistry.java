/*
 * Holds the deferred entity and item registers for the "guhs" namespace and the constants for the
 * wolf fight. register(modBus) attaches both registers and supplies attributes for the four entity
 * types. It also registers loot types and effects, hooks a damage listener that wakes a sleeping
 * wolf, registers the arena if absent, and adds the command listener to the game bus. The static
 * block loads Z9BazenLoot so its items already sit in ITEMS when ITEMS is attached. payloads has
 * no payloads to register.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.bazen;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Registratie van de Zone 9-bazen: de entiteiten, de items, de attributen,
 * de wolfarena en het commando.
 */
public final class Z9BazenRegistry {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    /**
     * Builds a MONSTER-category type of width b and height h with eyes at 80% of the height. For
     * the wolf, 4.7 × 0.8 gives an eye height of 3.76.
     */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> baas(
            String id, EntityType.EntityFactory<T> f, float b, float h) {
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(b, h).eyeHeight(h * 0.8f).clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    public static final DeferredHolder<EntityType<?>, EntityType<GroteBozeWolf>> WOLF =
            baas("vr_z9_baas_wolf", GroteBozeWolf::new, 2.4f, 4.7f);

    // Bijkomende doelwitten in het gevecht, als Z3Doel.
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> DAKSTUK =
            baas("vr_z9_baas_dakstuk", Z3Doel::new, 1.2f, 0.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> ZAKDOEK =
            baas("vr_z9_baas_zakdoek", Z3Doel::new, 1.0f, 0.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KLUWEN =
            baas("vr_z9_baas_kluwen", Z3Doel::new, 1.2f, 1.2f);

    /**
     * The arena id equals Z9BazenLoot.TABEL. LV_WOLF is the level passed to stelIn, and RESPAWN is
     * handed to the Arena constructor.
     */
    public static final String ARENA = "z9bazen:wolf";
    public static final int LV_WOLF = 82;
    public static final int RESPAWN = 1200;

    // Laadt Z9BazenLoot, zodat de items in ITEMS staan voordat die registreert.
    static {
        Z9BazenLoot.TROFEE.getId();
    }

    private Z9BazenRegistry() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);

        // Monster types need an attribute entry to be created. The wolf adds full knockback
        // resistance, follow range 64, speed 0.3 and step height 1.6 on top of the base set, while
        // the three extra targets only add knockback resistance.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(WOLF.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .add(Attributes.FOLLOW_RANGE, 64.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.3)
                    .add(Attributes.STEP_HEIGHT, 1.6)
                    .build());
            for (var t : List.of(DAKSTUK, ZAKDOEK, KLUWEN)) {
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .build());
            }
        });

        // Must run before any chest is rolled, since maak and the first-kill fallback look up
        // these base types.
        Z9BazenLoot.typen();
        Z9BazenEffecten.register();

        // Een slapende wolf die echte schade van een speler krijgt (geen
        // status-schade), reageert daarop.
        Schade.NA_KLAP.add(u -> {
            // Comparing from the constant side means a null skill id still counts as real damage.
            if (u.klap().doel() instanceof GroteBozeWolf w && w.dut()
                    && u.klap().bron() instanceof ServerPlayer p
                    && u.schade() > 0
                    && !"status".equals(u.klap().skillId())) {
                w.geslagenInSlaap(p);
            }
        });

        // De wolfarena alleen registreren als die nog niet bestaat.
        if (Arenas.van(ARENA) == null) {
            // WOLF is resolved once at class load, from the world points or the fallback. With the
            // fallback centre (5792,102,-1240), c.offset(0,0,16) is (5792,102,-1224).
            BlockPos c = Z9BazenPlekken.WOLF;
            Arenas.registreer(new Arena(
                    ARENA, c, Z9BazenPlekken.WOLF_STRAAL,
                    c.offset(0, 0, 16), RESPAWN, c.offset(6, 1, 8),
                    "vadsrijk.z9bazen.baas.wolf")
                    .met(13, 10, 22),
                    sl -> {
                        // create may return null; stelIn is then skipped and null goes back to the
                        // arena.
                        GroteBozeWolf w = WOLF.get().create(sl, EntitySpawnReason.SPAWNER);
                        if (w != null) w.stelIn(LV_WOLF, null, false, Set.of());
                        return w;
                    });
        }

        // Commands register on the game bus, not the mod bus passed in.
        NeoForge.EVENT_BUS.addListener(Z9BazenCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {}
}
