/*
 * Registers the raid's deferred items and entity types, gives each mob type its attribute set,
 * creates one arena for each floor from 1 to 4 with a boss factory, and adds raid callbacks to
 * shared systems: checkpoints, fainting, soft mode, stats, damage, titles and cosmetics.
 * register(modBus) runs all of this in a fixed order. payloads(r) is a separate entry point for
 * the payload registrar. Entity types are read through DeferredHolder.get() only in the attribute
 * event and in maak, after the registers have been filled.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.karakter.KarakterRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.world.TikWacht;

/**
 * De raid-registraties: items, entiteiten, het huisdier, de arena's, de
 * baas-fabriek en de haken.
 */
public final class Z6RaidRegistry {

    /**
     * Both registers use the "guhs" namespace and stay empty until register(modBus) attaches them
     * to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Registers a supplier, so the type is built only when the register fires. b is the hitbox
     * width, h the height and o the eye height. For example, Zandwachter is 2.4 wide and 4.2 tall,
     * with its eyes at 3.4.
     */
    private static <T extends VadsrijkMob> DeferredHolder<EntityType<?>, EntityType<T>> type(
            String id, EntityType.EntityFactory<T> f, float b, float h, float o) {
        // Every raid entity uses the MONSTER category and tracking range 16, and its resource key
        // comes from the same Guhs.id(id) as its registry name.
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(b, h).eyeHeight(o).clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    // De raid-bazen.
    public static final DeferredHolder<EntityType<?>, EntityType<Zandwachter>> ZANDWACHTER =
            type("vr_z6raid_baas_zandwachter", Zandwachter::new, 2.4F, 4.2F, 3.4F);
    public static final DeferredHolder<EntityType<?>, EntityType<Spiegelvizier>> SPIEGELVIZIER =
            type("vr_z6raid_baas_spiegelvizier", Spiegelvizier::new, 0.9F, 2.3F, 2.0F);
    /**
     * The three Sterrenbeeld types share one class and factory and differ only in id and size, so
     * the entity type tells them apart, not the Java class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Sterrenbeeld>> STER_KNUFFEL =
            type("vr_z6raid_baas_ster_knuffel", Sterrenbeeld::new, 2.2F, 3.0F, 2.4F);
    public static final DeferredHolder<EntityType<?>, EntityType<Sterrenbeeld>> STER_BULTGUH =
            type("vr_z6raid_baas_ster_bultguh", Sterrenbeeld::new, 2.0F, 2.4F, 2.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<Sterrenbeeld>> STER_PLUIS =
            type("vr_z6raid_baas_ster_pluis", Sterrenbeeld::new, 1.0F, 1.2F, 0.8F);
    public static final DeferredHolder<EntityType<?>, EntityType<Ringeling>> RINGELING =
            type("vr_z6raid_baas_ringeling", Ringeling::new, 0.9F, 2.4F, 2.1F);
    // De doelen (Z3Doel).
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> ZANDPILAAR =
            type("vr_z6raid_zandpilaar", Z3Doel::new, 1.4F, 3.4F, 2.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> DRAAISPIEGEL =
            type("vr_z6raid_draaispiegel", Z3Doel::new, 1.2F, 2.4F, 1.4F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> STERRENBAKEN =
            type("vr_z6raid_sterrenbaken", Z3Doel::new, 1.2F, 2.0F, 1.2F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> STERRENSCHERF =
            type("vr_z6raid_sterrenscherf", Z3Doel::new, 0.8F, 0.9F, 0.5F);

    /** Het sterrenpluisje als huisdier. */
    public static final nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier PET_STERRENPLUISJE =
            nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.registreer(new nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier(
                    "sterrenpluisje", "guhs:vr_z6raid_nooit",
                    "vr_z6raid_baas_ster_pluis", "textures/vadsrijk/z6raid/ster_pluis_blij.png",
                    "vr_z6raid_baas_ster_pluis",
                    0.45F,
                    "textures/vadsrijk/z6raid/ster_pluis_blij_glowmask.png"));

    private Z6RaidRegistry() {
    }

    /** Registreert de items, entiteiten, attributen, arena's en haken van de raid. */
    public static void register(IEventBus modBus) {
        // The returned size is discarded. The static field access makes Z6RaidLoot initialize
        // here, before ITEMS is attached to the bus.
        Z6RaidLoot.SET_ITEMS.size();
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        // Each mob type registered above gets its attribute set in this listener.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            // Zandwachter and Ringeling get full knockback resistance, a follow range of 64,
            // movement speed 0.28 and step height 1.2.
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z6RaidBaas>> t
                    : java.util.List.of(ZANDWACHTER, RINGELING)) {
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 64.0)
                        .add(Attributes.MOVEMENT_SPEED, 0.28).add(Attributes.STEP_HEIGHT, 1.2)
                        .build());
            }
            // Spiegelvizier gets the same set as the loop above, except its speed is 0.30.
            e.put(SPIEGELVIZIER.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .add(Attributes.FOLLOW_RANGE, 64.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.30).add(Attributes.STEP_HEIGHT, 1.2)
                    .build());
            // The three Sterrenbeeld variants share Spiegelvizier's values, including speed 0.30.
            for (DeferredHolder<EntityType<?>, EntityType<Sterrenbeeld>> t
                    : java.util.List.of(STER_KNUFFEL, STER_BULTGUH, STER_PLUIS)) {
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 64.0)
                        .add(Attributes.MOVEMENT_SPEED, 0.30).add(Attributes.STEP_HEIGHT, 1.2)
                        .build());
            }
            // Targets get only the base attributes plus full knockback resistance, with no speed,
            // follow range or step height.
            for (DeferredHolder<EntityType<?>, EntityType<Z3Doel>> t
                    : java.util.List.of(ZANDPILAAR, DRAAISPIEGEL, STERRENBAKEN, STERRENSCHERF)) {
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
            }
        });
        Z6RaidLoot.typen();
        arenas();
        haken();
        Z6RaidHeraut.init();
        // The lambda passes the event's server to Z6Raid.tick.
        TikWacht.post("Z6RaidRegistry:96", e -> Z6Raid.tick(e.getServer()));
        // This listener goes on the global NeoForge.EVENT_BUS, not on modBus.
        NeoForge.EVENT_BUS.addListener(Z6RaidCommando::register);
    }

    /** Registreert de Z6-raid-payloads. */
    public static void payloads(net.neoforged.neoforge.network.registration.PayloadRegistrar r) {
        // This only forwards the registrar. The Staat payload exists only after this call.
        Z6RaidPayloads.register(r);
    }

    private static void arenas() {
        // Only floors 1 to 4 get an arena. Floor 0 has none.
        for (int k = 1; k <= 4; k++) {
            // The lambda below cannot capture the loop variable k because k is not effectively
            // final, so it uses this copy.
            int verd = k;
            // For k=2, the centre is the anchor raised by dy(2)=12*(2-1)=12, and the landing is
            // the anchor offset by (25, 12, 1). The last argument is 17 on floor 4 and 10 on the
            // other floors.
            Arena a = new Arena(Z6Raid.arenaId(k), Z6RaidPlekken.midden(k), Z6RaidPlekken.STRAAL,
                    Z6RaidPlekken.landing(k), 5, Z6RaidPlekken.landing(k).above(2),
                    "vadsrijk.z6raid." + Z6Raid.BAZEN[k], 2, k == 4 ? 17 : 10);
            // When Z6Raid.magSpawnen(verd) is false, the factory returns null and no boss is
            // built.
            Arenas.registreer(a, sl -> Z6Raid.magSpawnen(verd) ? maak(sl, verd) : null);
        }
    }

    /** Maakt de baas van verdieping k. */
    public static VadsrijkBaas maak(ServerLevel sl, int k) {
        // Floor 1 gives Zandwachter, 2 gives Spiegelvizier and 3 gives Ster_Knuffel. Any other
        // value, including 4, 0 or a negative number, gives Ringeling. STER_BULTGUH and STER_PLUIS
        // are never chosen here.
        EntityType<? extends Z6RaidBaas> t = switch (k) {
            case 1 -> ZANDWACHTER.get();
            case 2 -> SPIEGELVIZIER.get();
            case 3 -> STER_KNUFFEL.get();
            default -> RINGELING.get();
        };
        // create can return null. stelIn runs only on an entity that was created, and a null
        // reaches the caller unchanged.
        Z6RaidBaas b = t.create(sl, EntitySpawnReason.SPAWNER);
        if (b != null) {
            b.stelIn(66, Element.ROZE, false, java.util.Set.of());
        }
        // The caller gets either a Z6RaidBaas set up with 66 and Element.ROZE, or null.
        return b;
    }

    // --- de haken van de Z6-raid ---

    private static void haken() {
        // checkpoint & flauwvallen
        Flauwvallen.CHECKPOINT_KIEZER.add(Z6Raid::checkpoint);
        Haken.FLAUW.add(Z6Raid::flauw);
        // zacht-modus in de raid
        KarakterRegistry.ZACHT_ALS.add(Z6Raid::zacht);
        // de raid-gear telt mee in de stats
        Spelers.EXTRA_STATS.add(Z6RaidLoot::stats);
        // met 4 of meer raid-stukken 10% extra schade tegen bazen (niet bij ware schade)
        Schade.VOOR_KLAP.add((s, uit) -> s.soort() != Schade.Soort.WAAR
                && s.bron() instanceof Player sp
                && s.doel() instanceof VadsrijkBaas
                && Z6RaidLoot.stukken(sp) >= 4
                ? uit * 1.1 : uit);

        // titels
        nl.qualero.guhs.feature.titels.Titels.registreer(new nl.qualero.guhs.feature.titels.Titels.Titel(
                "z6raid_ringbreker", "gui.guhs.titels.naam.z6raid_ringbreker",
                net.minecraft.ChatFormatting.LIGHT_PURPLE,
                "guhs:vr_z6raid_ringreplica",
                sp -> nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidLoot.heeftTitel(sp, "ringbreker")));
        // Each raid title's unlock test is Z6RaidLoot.heeftTitel with the title id minus its
        // "z6raid_" prefix. For this one that is "sterrenaansteker", and the fourth argument is
        // the item id "guhs:vr_z6raid_sterrenstaf".
        nl.qualero.guhs.feature.titels.Titels.registreer(new nl.qualero.guhs.feature.titels.Titels.Titel(
                "z6raid_sterrenaansteker", "gui.guhs.titels.naam.z6raid_sterrenaansteker",
                net.minecraft.ChatFormatting.GOLD,
                "guhs:vr_z6raid_sterrenstaf",
                sp -> nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidLoot.heeftTitel(sp, "sterrenaansteker")));

        // de geheime raid-vleugels
        nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica.registreer(
                new nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica.Ding("vleugel:sterrenring",
                        nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica.Soort.VLEUGEL,
                        "geheim:z6raid_vleugels",
                        nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica.Kracht.LUCHTDASH, 0, 6));
    }

}
