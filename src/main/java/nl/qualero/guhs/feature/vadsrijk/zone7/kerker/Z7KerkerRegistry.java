/*
 * Registers the zone-7 dungeon bosses and the two target types, the harmful "gedempt" effect,
 * their attributes and three boss arenas. register(modBus) attaches both deferred registers and
 * the attribute listener to the mod bus. It then sets up access, arenas, the heart, the copper
 * mine, the no-city-life rule for both areas and the command. The arena factories call get() on
 * the deferred holders only when a boss is spawned, so the entity types are looked up after
 * registration has run. BAZEN gives the bosses by short name in a fixed order.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.StadsLeven;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Boorkop;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.GroteDemper;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Ketelsmoor;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Opperdemper;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Z7Baas;

/** Registratie van de kerkerbazen, doelen, het gedempt-effect en de baasarena's van zone 7. */
public final class Z7KerkerRegistry {

    /**
     * Entity ids are registered under the "guhs" namespace, while each builder's ResourceKey is
     * made with Guhs.id from the same id string.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "guhs");

    /**
     * Eye height is 80% of the height. For example, GROTE_DEMPER at 3.4 gets 2.72. The same helper
     * also builds the two target types.
     */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> baas(
            String id, EntityType.EntityFactory<T> f, float b, float h) {
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(b, h).eyeHeight(h * 0.80f).clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /** De bazen van de kerker. */
    public static final DeferredHolder<EntityType<?>, EntityType<Ketelsmoor>> KETELSMOOR = baas("vr_z7_baas_ketelsmoor", Ketelsmoor::new, 2.4f, 2.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<Opperdemper>> OPPERDEMPER = baas("vr_z7_baas_opperdemper", Opperdemper::new, 0.9f, 2.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<GroteDemper>> GROTE_DEMPER = baas("vr_z7_baas_grote_demper", GroteDemper::new, 1.5f, 3.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<Boorkop>> BOORKOP = baas("vr_z7_baas_boorkop", Boorkop::new, 2.8f, 2.6f);

    // ==== Doelen in de kerker ====
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KLEP = baas("vr_z7kerker_klep", Z3Doel::new, 0.9f, 1.2f);
    /**
     * KLEP and HAAK share the Z3Doel class and differ only in id and size.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> HAAK = baas("vr_z7kerker_dekenhaak", Z3Doel::new, 0.9f, 1.8f);

    /** Schadelijk effect "gedempt". */
    public static final DeferredHolder<MobEffect, MobEffect> GEDEMPT_EFFECT =
            EFFECTS.register("vr_z7_gedempt", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x8A8894) {});
    /**
     * GEDEMPT is the same holder as GEDEMPT_EFFECT, typed as a plain Holder for calls that take
     * one.
     */
    public static final Holder<MobEffect> GEDEMPT = GEDEMPT_EFFECT;

    /** Bazen op naam, in vaste volgorde. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z7Baas>>> BAZEN = new LinkedHashMap<>();
    static {
        // A LinkedHashMap keeps this insertion order. The keys "grote_demper" and "boorkop" are
        // the names that Z7KerkerLoot treats as end bosses.
        BAZEN.put("ketelsmoor", KETELSMOOR);
        BAZEN.put("opperdemper", OPPERDEMPER);
        BAZEN.put("grote_demper", GROTE_DEMPER);
        BAZEN.put("boorkop", BOORKOP);
    }
    /**
     * Only three arenas are defined, and boorkop has none here.
     */
    public static final String ARENA_KETEL = "z7kerker:ketelsmoor";
    public static final String ARENA_RADER = "z7kerker:opperdemper";
    public static final String ARENA_KERN = "z7kerker:grote_demper";

    /** Level per baas. */
    public static final int LV_KETELSMOOR = 66, LV_OPPERDEMPER = 67, LV_GROTE_DEMPER = 68;
    /**
     * Boorkop shares level 68 with the grote demper.
     */
    public static final int LV_BOORKOP = 68;

    private Z7KerkerRegistry() {}

    /**
     * Must be called with the mod event bus before registration runs. Otherwise the deferred
     * holders stay unbound and get() has nothing to return.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        EFFECTS.register(modBus);

        // Each boss and target type needs attributes before it can be created. The raw EntityType
        // cast gets past the wildcard holder types. Bosses get full knockback resistance, follow
        // range 48, speed 0.30 and step height 1.2. Targets get only full knockback resistance.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z7Baas>> t : List.of(KETELSMOOR,
                    OPPERDEMPER, GROTE_DEMPER, BOORKOP))
                e.put((EntityType) t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 48)
                        .add(Attributes.MOVEMENT_SPEED, 0.30)
                        .add(Attributes.STEP_HEIGHT, 1.2)
                        .build());
            for (DeferredHolder<EntityType<?>, EntityType<Z3Doel>> t : List.of(KLEP, HAAK))
                e.put((EntityType) t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
        });

        // These run at mod setup in this order. arenas() follows Z7Toegang.registreer and comes
        // before Hart and Kopermijn.
        Z7Toegang.registreer();
        arenas();
        Hart.registreer();
        Kopermijn.registreer();
        // geen stadsleven in de kerker en de mijn
        StadsLeven.GEEN_LEVEN.add((Predicate<Vec3>)
                v -> Z7KerkerPlekken.inKerker(v.x, v.y, v.z) || Z7KerkerPlekken.inMijn(v.x, v.y, v.z));
        // The command is added on the game event bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(Z7KerkerCommando::register);
    }

    // ==== De baasarena's ====

    private static void arena(Arena a, int lv, Element e,
                              Function<ServerLevel, ? extends Z7Baas> maak) {
        // The factory sets the fixed level and element on each new boss, with elite off and no
        // affixes. If creation yields null, null is passed on without setup.
        Arenas.registreer(a, sl -> {
            Z7Baas b = maak.apply(sl);
            if (b != null) b.stelIn(lv, e, false, Set.of());
            return b;
        });
    }

    /**
     * Returns early if the ketel arena already exists. Only that one id is checked, so the three
     * arenas are expected to be registered together.
     */
    static void arenas() {
        if (Arenas.van(ARENA_KETEL) != null) return;
        // With the fallback KETELZAAL, the offset (16, 0, 0) lands at (3826, 55, -1924).
        BlockPos k = Z7KerkerPlekken.KETELZAAL;
        arena(new Arena(ARENA_KETEL, k, Z7KerkerPlekken.KETEL_STRAAL + 2, k.offset(16, 0, 0), 300,
                k.offset(15, 2, 3), "vadsrijk.z7kerker.baas.ketelsmoor").met(14, 2, 8),
                LV_KETELSMOOR, Element.VUUR,
                sl -> (Z7Baas) ((EntityType) KETELSMOOR.get()).create(sl, EntitySpawnReason.SPAWNER));
        BlockPos r = Z7KerkerPlekken.RADERKAMER;
        // The rader arena uses RADER_STRAAL 9 without extra margin and the ROZE element.
        arena(new Arena(ARENA_RADER, r, Z7KerkerPlekken.RADER_STRAAL, r.offset(0, 0, 8), 300,
                r.offset(-6, 2, 5), "vadsrijk.z7kerker.baas.opperdemper").met(9, 2, 8),
                LV_OPPERDEMPER, Element.ROZE,
                sl -> (Z7Baas) ((EntityType) OPPERDEMPER.get()).create(sl, EntitySpawnReason.SPAWNER));
        BlockPos c = Z7KerkerPlekken.KERN;
        // The kern arena radius is KERN_STRAAL + 1 = 18.
        arena(new Arena(ARENA_KERN, c, Z7KerkerPlekken.KERN_STRAAL + 1, c.offset(-14, 0, 6), 300,
                c.offset(-13, 2, 9), "vadsrijk.z7kerker.baas.grote_demper").met(18, 2, 14),
                LV_GROTE_DEMPER, Element.ROZE,
                sl -> (Z7Baas) ((EntityType) GROTE_DEMPER.get()).create(sl, EntitySpawnReason.SPAWNER));
    }

    /**
     * Gets the dimension that Vadsrijk.level returns for this server.
     */
    static ServerLevel wereld(MinecraftServer s) {
        return Vadsrijk.level(s);
    }
}
