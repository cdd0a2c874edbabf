/*
 * Registers nine creature entity types and one spawn egg per creature in the "guhs" namespace
 * through two deferred registers, then hooks them into the game. Each static holder field below
 * calls wezen while the class loads, so TYPES and EIEREN fill in field declaration order. register
 * must be given the mod event bus so both registers fire. It also supplies attributes per
 * creature, binds the villain NPC kinds to their role and adds command registration on the game
 * bus. creative hands out the eggs in the same order.
 */
package nl.qualero.guhs.feature.einde2.castschurk;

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
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.registry.ModItems;

/** Einde 2: de cast-schurk — zijn wezens en zijn NPC-rol. */
public final class E2CastSchurkFeature {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    public static final long SALT = 21402050L;

    /**
     * Filled only by wezen; type(w) looks creatures up here, so each Wezens value needs its own
     * wezen call among the fields below.
     */
    private static final Map<Wezens, DeferredHolder<EntityType<?>,
            ? extends EntityType<? extends CastWezen>>> TYPES =
            new EnumMap<>(Wezens.class);
    /**
     * Kept in registration order, which creative reuses as the tab order for the eggs.
     */
    private static final List<DeferredItem<SpawnEggItem>> EIEREN = new ArrayList<>();

    private static <T extends CastWezen> DeferredHolder<EntityType<?>, EntityType<T>> wezen(
            Wezens w, EntityType.EntityFactory<T> maker) {
        String id = w.id();
        // The supplier runs only when the entity registry fires, not at this call. Eye height is
        // 85% of the height, so hoog 2.0 gives 1.7. DRAAKGUH and LEEUWSCHILDPAD_GUH get a tracking
        // range of 12 chunks, and the others get 8.
        DeferredHolder<EntityType<?>, EntityType<T>> type = ENTITY_TYPES.register(id, () -> {
            EntityType.Builder<T> b = EntityType.Builder.of(maker, MobCategory.MISC).sized(w.breed, w.hoog)
                    .eyeHeight(w.hoog * 0.85f)
                    .clientTrackingRange(
                            w == Wezens.DRAAKGUH || w == Wezens.LEEUWSCHILDPAD_GUH ? 12 : 8);
            // vuurwezens branden niet
            if (w == Wezens.DRAAKGUH || w == Wezens.LEEUWSCHILDPAD_GUH)
                b = b.fireImmune();
            // The key is built from the same id as the register call, so it names the entry being
            // registered.
            return b.build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id)));
        });
        // Stores the unresolved holder, which is safe at class load because nothing calls get()
        // here.
        TYPES.put(w, type);
        // spawn-eieren, gegroepeerd in de creative-tab
        EIEREN.add(ModItems.spawnEgg(ITEMS, id + "_spawn_egg", type));
        return type;
    }

    public static final DeferredHolder<EntityType<?>, EntityType<CastWezen>> DRAAKGUH =
            wezen(Wezens.DRAAKGUH, CastWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<CastWezen>> BOSCO =
            wezen(Wezens.BOSCO, CastWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<CastWezen>> WAN_SHI_GUH =
            wezen(Wezens.WAN_SHI_GUH, CastWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<VosguhEntity>> VOSGUH =
            wezen(Wezens.VOSGUH, VosguhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<CastWezen>> LEEUWSCHILDPAD_GUH =
            wezen(Wezens.LEEUWSCHILDPAD_GUH, CastWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<CastWezen>> FLOPSIE =
            wezen(Wezens.FLOPSIE, CastWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<CastWezen>> LUCHTBIZON_GUH =
            wezen(Wezens.LUCHTBIZON_GUH, CastWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<CastVisEntity>> MAANVIS =
            wezen(Wezens.MAANVIS, CastVisEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<CastVisEntity>> OCEAANVIS =
            wezen(Wezens.OCEAANVIS, CastVisEntity::new);

    /** Het entity-type voor een wezen; altijd gelijk aan wat `wezen` registreerde. */
    public static EntityType<? extends CastWezen> type(Wezens w) {
        // Resolves the holder, so it only works once the entity types have been registered.
        return TYPES.get(w).get();
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        // Each creature gets a fresh instance of the same CastWezen attribute set, whatever its
        // subclass.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            for (Wezens w : Wezens.values()) e.put(type(w), CastWezen.createAttributes().build());
        });
        // Every kind that CastSchurk reports gets the same villain role.
        for (GuhNpcEntity.Kind kind : CastSchurk.kinds()) NpcRollen.zet(kind, CastSchurkRol.ROL);
        NeoForge.EVENT_BUS.addListener(E2CastSchurkCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {}

    public static void creative(Consumer<ItemStack> output) {
        // Builds a new stack on each call, so callers never share one ItemStack.
        for (DeferredItem<SpawnEggItem> ei : EIEREN) output.accept(new ItemStack(ei.get()));
    }

    private E2CastSchurkFeature() {}
}
