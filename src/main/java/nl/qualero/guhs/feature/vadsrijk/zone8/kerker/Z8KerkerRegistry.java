/*
 * Declares the dungeon's three boss entity types and three `Z3Doel` target types in a "guhs"
 * `DeferredRegister`. It also keeps the name-to-boss map that the commands use for suggestions and
 * info, and defines the three boss arenas. `register` has to be called with the mod bus. It
 * attaches the entity register and gives the bosses and targets their attributes. It then sets up
 * the quest access action, the arenas, `Kroonruine`, the zone without town life, and the command
 * listener on the game bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.kerker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.StadsLeven;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8Baas;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas.Deurwachters;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas.Kruimelwacht;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas.LegeHarnas;

/**
 * Entiteiten, arena's en commando's van de kerker.
 */
public final class Z8KerkerRegistry {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * The holders are bound only when the register fires, so `get()` is called only inside the
     * attribute listener and the arena factories.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Deurwachters>> DEURWACHTERS =
            Z8BazenRegistry.baas(ENTITIES, "vr_z8kerker_baas_deurwachters",
                    Deurwachters::new, 4.4f, 3.1f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kruimelwacht>> KRUIMELS =
            Z8BazenRegistry.baas(ENTITIES, "vr_z8kerker_baas_kruimels",
                    Kruimelwacht::new, 2.2f, 3.6f);
    public static final DeferredHolder<EntityType<?>, EntityType<LegeHarnas>> HARNAS =
            Z8BazenRegistry.baas(ENTITIES, "vr_z8kerker_baas_harnas",
                    LegeHarnas::new, 2.6f, 5.4f);

    /**
     * The three targets share the `Z3Doel` class and differ only in id and the two size arguments.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> DUWPLEK =
            Z8BazenRegistry.baas(ENTITIES, "vr_z8kerker_duwplek", Z3Doel::new, 1.5f, 1.5f);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KRUIMELHOOP =
            Z8BazenRegistry.baas(ENTITIES, "vr_z8kerker_kruimelhoop", Z3Doel::new, 1.5f, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KUSSEN =
            Z8BazenRegistry.baas(ENTITIES, "vr_z8kerker_zitkussen", Z3Doel::new, 0.8f, 0.5f);

    /** De bazen van de kerker, op naam. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z8Baas>>> BAZEN =
            new LinkedHashMap<>();

    static {
        // The keys double as command words, and "z8kerker:" plus a key must match a registered
        // arena id for `z8kerker baas` and `info` to find it.
        BAZEN.put("deurwachters", DEURWACHTERS);
        BAZEN.put("kruimels", KRUIMELS);
        BAZEN.put("harnas", HARNAS);
    }

    public static final String ARENA_DEURWACHTERS = "z8kerker:deurwachters";
    public static final String ARENA_KRUIMELS = "z8kerker:kruimels";
    public static final String ARENA_HARNAS = "z8kerker:harnas";

    /**
     * Each level is handed to `stelIn` for the boss its arena spawns.
     */
    public static final int LV_DEURWACHTERS = 79, LV_KRUIMELS = 79, LV_HARNAS = 80;

    /**
     * The same `RESPAWN` value is passed to all three arenas.
     */
    public static final int RESPAWN = 300;

    private Z8KerkerRegistry() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // Bosses get full knockback resistance, follow range 48, speed 0.3 and step height 1.2 on
        // top of `basisAttributen`. The targets add only full knockback resistance.
        modBus.addListener((EntityAttributeCreationEvent event) -> {
            for (var baas : List.of(DEURWACHTERS, KRUIMELS, HARNAS)) {
                event.put(baas.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                        .add(Attributes.FOLLOW_RANGE, 48)
                        .add(Attributes.MOVEMENT_SPEED, 0.3)
                        .add(Attributes.STEP_HEIGHT, 1.2)
                        .build());
            }
            for (var doel : List.of(DUWPLEK, KRUIMELHOOP, KUSSEN)) {
                event.put(doel.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1).build());
            }
        });
        // These setup steps run here at mod construction, while the command tree is only
        // registered when the game bus fires `RegisterCommandsEvent`.
        Z8KerkerToegang.registreer();
        arenas();
        Kroonruine.registreer();
        // Geen stadsleven binnen de kerker.
        StadsLeven.GEEN_LEVEN.add(v -> Z8KerkerPlekken.in(v.x, v.y, v.z));
        NeoForge.EVENT_BUS.addListener(Z8KerkerCommando::register);
    }

    /**
     * Registers no payloads; the dungeon has no network messages of its own.
     */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /**
     * Wraps the factory so that each spawned boss is configured with the arena's level. A null
     * from `create` is returned without setup.
     */
    private static void arena(Arena a, int level, Function<ServerLevel, ? extends Z8Baas> maak) {
        Arenas.registreer(a, sl -> {
            Z8Baas b = maak.apply(sl);
            if (b != null) {
                b.stelIn(level, null, false, Set.of());
            }
            return b;
        });
    }

    private static void arenas() {
        // If the harnas arena, the last one registered, already exists, all three are skipped, so
        // a repeated call does not register them twice.
        if (Arenas.van(ARENA_HARNAS) != null) {
            return;
        }
        // The door sits at `ZAAL_A` offset by (9, 1, 6), which is (5294, 50, -306); the kruimels
        // door works out to (5291, 41, -266).
        Arena a = new Arena(ARENA_DEURWACHTERS, Z8KerkerPlekken.ZAAL_A, 13,
                Z8KerkerPlekken.WAKKER_A, RESPAWN, Z8KerkerPlekken.ZAAL_A.offset(9, 1, 6),
                "vadsrijk.z8kerker.baas.deurwachters")
                .met(13, 2, 9);

        arena(a, LV_DEURWACHTERS,
                sl -> DEURWACHTERS.get().create(sl, EntitySpawnReason.SPAWNER));
        Arena b = new Arena(ARENA_KRUIMELS, Z8KerkerPlekken.ZAAL_B, 13,
                Z8KerkerPlekken.WAKKER_B, RESPAWN, Z8KerkerPlekken.ZAAL_B.offset(6, 1, -9),
                "vadsrijk.z8kerker.baas.kruimels")
                .met(13, 2, 9);
        arena(b, LV_KRUIMELS,
                sl -> KRUIMELS.get().create(sl, EntitySpawnReason.SPAWNER));
        // The hall arena uses 19 where the two halls use 13, and its door is `HAL` offset by (6,
        // 1, 14), which is (5336, 31, -286).
        Arena c = new Arena(ARENA_HARNAS, Z8KerkerPlekken.HAL, 19,
                Z8KerkerPlekken.WAKKER_HAL, RESPAWN, Z8KerkerPlekken.HAL.offset(6, 1, 14),
                "vadsrijk.z8kerker.baas.harnas")
                .met(19, 2, 16);
        arena(c, LV_HARNAS,
                sl -> HARNAS.get().create(sl, EntitySpawnReason.SPAWNER));
    }
}
