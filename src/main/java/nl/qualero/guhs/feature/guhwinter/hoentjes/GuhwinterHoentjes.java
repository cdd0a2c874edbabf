/*
 * Registers the two hoentje species, waterhoen and alpinehoen, under the "guhs" namespace, each
 * with an entity type, a spawn egg, sounds and a GuhDex creature page. register wires the deferred
 * registers, attributes, dex pages, event handlers and command onto the buses. Other code turns
 * loose names into a species through soort and type, and spawnScene uses them to place a
 * persistent hoentje on the ground that walks to a target. The sound, egg and type holders only
 * resolve after their registers are attached to the mod bus.
 */
package nl.qualero.guhs.feature.guhwinter.hoentjes;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModItems;

import org.slf4j.Logger;

/**
 * De hoentjes: twee soorten (waterhoen en alpinehoen), elk met een entity-type, een
 * spawn-egg, geluiden en een GuhDex-pagina.
 */
public final class GuhwinterHoentjes {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String WATERHOEN = "waterhoen";
    public static final String ALPINEHOEN = "alpinehoen";

    /** Bereik van de GuhDex-pagina's. */
    public static final double DEX_BEREIK = 10.0;

    /**
     * These three deferred registers only take effect once register hands them to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /**
     * Hitbox 0.5 wide by 0.65 high with eyes at 0.55; the alpinehoen below is slightly wider and
     * lower.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WaterhoenEntity>> WATERHOEN_TYPE =
            ENTITY_TYPES.register("guhwinter_waterhoen", () -> EntityType.Builder.of(WaterhoenEntity::new, MobCategory.CREATURE)
                    .sized(0.5F, 0.65F).eyeHeight(0.55F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("guhwinter_waterhoen"))));

    public static final DeferredHolder<EntityType<?>, EntityType<AlpinehoenEntity>> ALPINEHOEN_TYPE =
            ENTITY_TYPES.register("guhwinter_alpinehoen", () -> EntityType.Builder.of(AlpinehoenEntity::new, MobCategory.CREATURE)
                    .sized(0.55F, 0.6F).eyeHeight(0.5F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("guhwinter_alpinehoen"))));

    public static final DeferredItem<SpawnEggItem> WATERHOEN_SPAWN_EGG =
            ModItems.spawnEgg(ITEMS, "guhwinter_waterhoen_spawn_egg", WATERHOEN_TYPE);
    public static final DeferredItem<SpawnEggItem> ALPINEHOEN_SPAWN_EGG =
            ModItems.spawnEgg(ITEMS, "guhwinter_alpinehoen_spawn_egg", ALPINEHOEN_TYPE);

    // Registreert een geluid met variabel bereik onder dezelfde naam als id.
    private static DeferredHolder<SoundEvent, SoundEvent> geluid(String naam) {
        // The registry name doubles as the sound id, so "guhwinter_hoentjes.noway" maps to
        // guhs:guhwinter_hoentjes.noway.
        return SOUNDS.register(naam, () -> SoundEvent.createVariableRangeEvent(Guhs.id(naam)));
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> WATERHOEN_ROEP = geluid("guhwinter_hoentjes.waterhoen_roep");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATERHOEN_PIEP = geluid("guhwinter_hoentjes.waterhoen_piep");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALPINEHOEN_ROEP = geluid("guhwinter_hoentjes.alpinehoen_roep");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALPINEHOEN_PIEP = geluid("guhwinter_hoentjes.alpinehoen_piep");
    public static final DeferredHolder<SoundEvent, SoundEvent> NOWAY = geluid("guhwinter_hoentjes.noway");
    public static final DeferredHolder<SoundEvent, SoundEvent> NOWAY_EXTREEM = geluid("guhwinter_hoentjes.noway_extreem");

    /** De Dexpagina's van de hoentjes. */
    public static final List<GuhVariant> PAGINAS = List.of(
            GuhVariant.GUHWINTER_WATERHOEN,
            GuhVariant.GUHWINTER_ALPINEHOEN);

    private GuhwinterHoentjes() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        SOUNDS.register(modBus);
        // Both types get the same attribute set from Hoentje; a type without attributes here would
        // have none to spawn with.
        modBus.addListener((EntityAttributeCreationEvent event) -> {
            event.put(WATERHOEN_TYPE.get(), Hoentje.createAttributes().build());
            event.put(ALPINEHOEN_TYPE.get(), Hoentje.createAttributes().build());
        });

        // Each page uses a fixed range of 10.0 blocks.
        GuhDex.creaturePage(GuhVariant.GUHWINTER_WATERHOEN, WATERHOEN_TYPE, 10.0);
        GuhDex.creaturePage(GuhVariant.GUHWINTER_ALPINEHOEN, ALPINEHOEN_TYPE, 10.0);

        // Static handlers of HoentjesEvents go on the game bus, not the mod bus.
        NeoForge.EVENT_BUS.register(HoentjesEvents.class);
        HoentjesCommando.register();
    }

    /** Creatief-tab: de twee spawn-eggs. */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(WATERHOEN_SPAWN_EGG.get()));
        output.accept(new ItemStack(ALPINEHOEN_SPAWN_EGG.get()));
    }

    // ===================================================================== DEEL-API

    /** Bepaal de soort uit een naam (hoofdletters, spaties, underscores en "guhwinter" tellen
     *  niet): herkent ook afkortingen als "water"/"alpine". {@code null} als 't geen
     *  hoentje is. */
    @Nullable
    public static String soort(String naam) {
        // Example: "Guhwinter Water_Hoen" becomes "guhwinterwaterhoen" and then "waterhoen", which
        // starts with "water" and gives WATERHOEN; "Alpen Hoen" gives ALPINEHOEN. naam must not be
        // null, because toLowerCase is called on it.
        String s = naam.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "").replace("guhwinter", "");
        if (s.startsWith("water")) {
            return WATERHOEN;
        }
        if (s.startsWith("alpine") || s.startsWith("alpien") || s.startsWith("alpen")) {
            return ALPINEHOEN;
        }
        return null;
    }

    /** Het entity-type bij een soort, of {@code null} als 't geen hoentje is. */
    @Nullable
    public static EntityType<? extends Hoentje> type(String soort) {
        // The input goes through the same normalisation first, so abbreviations such as "alpine"
        // also resolve to a type.
        String s = soort(soort);
        if (WATERHOEN.equals(s)) {
            return WATERHOEN_TYPE.get();
        }
        if (ALPINEHOEN.equals(s)) {
            return ALPINEHOEN_TYPE.get();
        }
        return null;
    }

    /**
     * Spawn een hoentje op de grond bij {@code from} dat naar de grond bij {@code to} loopt
     * (alpinehoen iets sneller). Geeft de entity terug, of {@code null} bij een onbekende
     * soort of als het aanmaken mislukt.
     */
    @Nullable
    public static Hoentje spawnScene(ServerLevel level, String soort, Vec3 from, Vec3 to) {
        EntityType<? extends Hoentje> type = type(soort);
        if (type == null) {
            LOGGER.warn("GuhwinterHoentjes.spawnScene: unknown soort {}", soort);
            return null;
        }
        // create can return null, for example when the type cannot be built in this level, so
        // callers have to handle a null result.
        Hoentje h = type.create(level, EntitySpawnReason.TRIGGERED);
        if (h == null) {
            return null;
        }
        BlockPos a = BlockPos.containing(from);
        BlockPos b = BlockPos.containing(to);
        // Keeps x and z exact and takes y from Hoentje.grond for the block containing each point,
        // so both the start and the target sit at ground height.
        Vec3 start = new Vec3(from.x, Hoentje.grond(level, a), from.z);
        Vec3 doel = new Vec3(to.x, Hoentje.grond(level, b), to.z);
        // atan2 measures from +x, and Minecraft yaw 0 faces +z, hence the 90-degree offset.
        // Example: a target at dx 0, dz 5 gives atan2 90°, so yaw 0 (facing +z). A target straight
        // along +x gives yaw -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(doel.z - start.z, doel.x - start.x)) - 90.0);
        h.snapTo(start.x, start.y, start.z, yaw, 0.0F);
        h.setYHeadRot(yaw);
        h.setYBodyRot(yaw);
        // Stops the scene creature from despawning like a normal mob.
        h.setPersistenceRequired();
        // The alpinehoen walks at 1.15 times the base speed, and every other species at 1.0.
        h.startScene(doel, ALPINEHOEN.equals(h.soort()) ? 1.15 : 1.0);
        // The entity is added only after its position, rotation and scene are set, so it appears
        // already in place and facing its target.
        level.addFreshEntity(h);
        return h;
    }

    /** Zie {@link HoentjesEvents#noway}. */
    public static void noway(ServerPlayer player, String soort) {
        // Forwards to HoentjesEvents, so other features need not depend on that class.
        HoentjesEvents.noway(player, soort);
    }
}
