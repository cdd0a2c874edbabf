/*
 * Sets up the thirteen spirit creature entity types, each with a spawn egg, through deferred
 * registers in the guhs namespace. The static holder fields call wezen as the class loads, and
 * wezen fills TYPES and EIEREN. register then binds both registers to the mod bus, gives every
 * GeestWezens value the shared attributes, gives each spirit NPC kind its role and animation
 * durations, adds GuhDex pages and hooks the game event listeners. creative hands the eggs to a
 * creative tab once the items exist.
 */
package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModItems;

/**
 * Registreert de dertien geestwezens met hun spawn-eieren, attributen, rollen voor de
 * geestkarakters, GuhDex-pagina's en event-listeners.
 */
public final class E2GeestWezensFeature {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Lets type look up a holder by enum value. The attribute listener calls type for every
     * GeestWezens constant, so each constant needs a matching wezen call below, or TYPES.get
     * returns null.
     */
    private static final Map<GeestWezens, DeferredHolder<EntityType<?>, ? extends EntityType<? extends GeestWezen>>>
            TYPES = new EnumMap<>(GeestWezens.class);

    /** De spawn-eieren, om in de creatieve tab te leggen. */
    private static final List<DeferredItem<SpawnEggItem>> EIEREN = new ArrayList<>();

    /**
     * Static fields initialize in textual order, so TYPES and EIEREN must stay declared above
     * these holders; otherwise wezen would write into maps that are still null.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KohEntity>> KOH = wezen(GeestWezens.KOH, KohEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<HeiBaiGuhEntity>> HEI_BAI_GUH =
            wezen(GeestWezens.HEI_BAI_GUH, HeiBaiGuhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<FangEntity>> FANG =
            wezen(GeestWezens.FANG, FangEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<GeestKoiEntity>> GEEST_KOI =
            wezen(GeestWezens.GEEST_KOI, GeestKoiEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<LibelkonijnguhEntity>> LIBELKONIJNGUH =
            wezen(GeestWezens.LIBELKONIJNGUH, LibelkonijnguhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<LantaarngeestEntity>> LANTAARNGEEST =
            wezen(GeestWezens.LANTAARNGEEST, LantaarngeestEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SchaduwgeestEntity>> SCHADUWGEEST =
            wezen(GeestWezens.SCHADUWGEEST, SchaduwgeestEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<KennisvosjeEntity>> KENNISVOSJE =
            wezen(GeestWezens.KENNISVOSJE, KennisvosjeEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<MistreigerEntity>> MISTREIGER =
            wezen(GeestWezens.MISTREIGER, MistreigerEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<OudeReigerguhEntity>> OUDE_REIGERGUH =
            wezen(GeestWezens.OUDE_REIGERGUH, OudeReigerguhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<WanGuhEntity>> WAN_GUH =
            wezen(GeestWezens.WAN_GUH, WanGuhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<GeestreusEntity>> GEESTREUS =
            wezen(GeestWezens.GEESTREUS, GeestreusEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<KijkmaskerEntity>> KIJKMASKER =
            wezen(GeestWezens.KIJKMASKER, KijkmaskerEntity::new);

    /**
     * Only the registration supplier is deferred; the holder, the TYPES entry and the spawn egg
     * are all created at once, in field order.
     */
    private static <T extends GeestWezen> DeferredHolder<EntityType<?>, EntityType<T>> wezen(
            GeestWezens w, EntityType.EntityFactory<T> maker) {
        String id = w.id();
        // Grote wezens worden van verder weg gevolgd door de client.
        int bereik = switch (w) {
            case GEESTREUS -> 16;
            case KOH, FANG, GEEST_KOI, WAN_GUH, OUDE_REIGERGUH -> 12;
            default -> 8;
        };
        // Eye height is 85 percent of the height, so a creature 2.0 high gets 1.7. Fang syncs its
        // position every tick and the others every 3 ticks.
        DeferredHolder<EntityType<?>, EntityType<T>> type = ENTITY_TYPES.register(id, () ->
                EntityType.Builder.of(maker, MobCategory.MISC)
                        .sized(w.breed, w.hoog).eyeHeight(w.hoog * 0.85f)
                        .clientTrackingRange(bereik)
                        .updateInterval(w == GeestWezens.FANG ? 1 : 3)
                        .fireImmune().build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
        TYPES.put(w, type);
        EIEREN.add(ModItems.spawnEgg(ITEMS, id + "_spawn_egg", type));
        return type;
    }

    /**
     * Resolves the registered type, so it works only after entity type registration has run.
     */
    public static EntityType<? extends GeestWezen> type(GeestWezens w) {
        return TYPES.get(w).get();
    }

    /**
     * Binding both registers to the mod bus is what makes the deferred items and entity types
     * actually register.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);

        modBus.addListener((EntityAttributeCreationEvent event) -> {
            for (GeestWezens w : GeestWezens.values()) {
                // Every creature gets the same base attributes from GeestWezen.createAttributes.
                event.put(type(w), GeestWezen.createAttributes().build());
            }
        });

        // Elk geestkarakter krijgt de geestrol en zijn eigen animatieduren.
        for (GuhNpcEntity.Kind kind : GeestKinds.kinds()) {
            NpcRollen.zet(kind, GeestRol.ROL);
            // Durations are looked up per kind and name; the anim command treats a duration of 0
            // or more as meaning the animation exists.
            GuhNpcEntity.ANIMATIE_DUUR.put(kind, naam -> GeestKinds.duur(kind, naam));
        }

        // De GuhDex-pagina's.
        GuhDex.creaturePage(GuhVariant.KOH, KOH, 6.0);
        GuhDex.creaturePage(GuhVariant.HEI_BAI_GUH, HEI_BAI_GUH);
        GuhDex.creaturePage(GuhVariant.FANG, FANG, 6.0);
        GuhDex.creaturePage(GuhVariant.GEEST_KOI, GEEST_KOI, 10.0);
        GuhDex.creaturePage(GuhVariant.LIBELKONIJNGUH, LIBELKONIJNGUH, 5.0);
        GuhDex.creaturePage(GuhVariant.LANTAARNGEEST, LANTAARNGEEST);
        GuhDex.creaturePage(GuhVariant.SCHADUWGEEST, SCHADUWGEEST);
        GuhDex.creaturePage(GuhVariant.KENNISVOSJE, KENNISVOSJE);
        GuhDex.creaturePage(GuhVariant.MISTREIGER, MISTREIGER, 8.0);
        GuhDex.creaturePage(GuhVariant.OUDE_REIGERGUH, OUDE_REIGERGUH, 8.0);

        // Fang- en libelkonijnguh-listeners, en het testcommando.
        NeoForge.EVENT_BUS.addListener(Fang::opAfstappen);
        NeoForge.EVENT_BUS.addListener(Fang::opUitloggen);
        NeoForge.EVENT_BUS.addListener(Fang::opDimensie);
        NeoForge.EVENT_BUS.addListener(Fang::opDood);
        NeoForge.EVENT_BUS.addListener(Libelkonijnguh::opSpelerTick);
        NeoForge.EVENT_BUS.addListener(E2GeestWezensCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        // Eggs are offered in field declaration order; ei.get() needs the items registered, so
        // this runs only when the tab is built.
        for (DeferredItem<SpawnEggItem> ei : EIEREN) output.accept(new ItemStack(ei.get()));
    }

    private E2GeestWezensFeature() {
    }
}
