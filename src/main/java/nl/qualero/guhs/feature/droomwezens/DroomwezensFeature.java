/*
 * Registers the dream creatures' entity types, items, block and sounds under the "guhs" namespace
 * through four deferred registers, and wires them into the game. Every holder is only read with
 * get() inside suppliers, item factories or event listeners, so nothing is resolved while the
 * class loads. register(modBus) has to run before registration happens: it attaches the four
 * registers, sets up the NPC roles and their animation durations, and adds listeners for
 * attributes, spawn placement and the command. creative() adds the three player-facing items to a
 * creative tab output.
 */
package nl.qualero.guhs.feature.droomwezens;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModItems;

/** Bundles the dream creatures: the Sterrenvisje (with its spawn egg and bucket), the
 *  glas restje block, a <b>pillow projectile</b>, their sounds, the dream NPC roles and
 *  their animation lengths, and the feature's command. */
public final class DroomwezensFeature {
    /**
     * The four registers hold entries only; nothing is created until register() attaches them to
     * the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister
            .create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister
            .create(Registries.SOUND_EVENT, "guhs");

    /**
     * Water-ambient fish with a 0.35 wide, 0.3 high hitbox, eyes at 0.18 and a client tracking
     * range of 6.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SterrenvisjeEntity>> STERRENVISJE = ENTITY_TYPES
            .register("sterrenvisje", () -> EntityType.Builder.of(SterrenvisjeEntity::new, MobCategory.WATER_AMBIENT)
                    .sized(0.35f, 0.3f).eyeHeight(0.18f).clientTrackingRange(6)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("sterrenvisje"))));

    /**
     * Pillow projectile: a 0.4 cube in the MISC category, tracking range 4, sending position
     * updates every 10 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KussenProjectiel>> KUSSEN_PROJECTIEL = ENTITY_TYPES
            .register("kussen_projectiel",
                    () -> EntityType.Builder.<KussenProjectiel>of(KussenProjectiel::new, MobCategory.MISC)
                            .sized(0.4f, 0.4f).clientTrackingRange(4).updateInterval(10)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("kussen_projectiel"))));

    public static final DeferredItem<SpawnEggItem> STERRENVISJE_SPAWN_EGG =
            ModItems.spawnEgg(ITEMS, "sterrenvisje_spawn_egg", STERRENVISJE);
    /**
     * STERRENVISJE.get() sits inside the item factory, so the entity type is looked up only when
     * the item is built; the bucket stacks to 1 and empties water with the fish-bucket sound.
     */
    public static final DeferredItem<MobBucketItem> STERRENVISJE_EMMER = ITEMS.registerItem("sterrenvisje_emmer",
            p -> new MobBucketItem(STERRENVISJE.get(), Fluids.WATER, SoundEvents.BUCKET_EMPTY_FISH, p),
            () -> new Item.Properties().stacksTo(1));

    /**
     * noOcclusion keeps the small glass from hiding neighbouring block faces; strength 0.3 makes
     * it break almost at once.
     */
    public static final DeferredBlock<GlasRestjeBlock> GLAS_RESTJE = BLOCKS.registerBlock("glas_restje",
            GlasRestjeBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.NONE).strength(0.3f)
                    .sound(SoundType.GLASS).noOcclusion());
    /**
     * The block item shares the id "glas_restje" and, like the bucket, resolves its block lazily.
     */
    public static final DeferredItem<GlasRestjeBlock.GlasItem> GLAS_RESTJE_ITEM = ITEMS.registerItem("glas_restje",
            p -> new GlasRestjeBlock.GlasItem(GLAS_RESTJE.get(), p), Item.Properties::new);

    /**
     * Uses the same "droomwezens.<id>" path for the registry name and the sound location, so
     * "kussen" becomes guhs:droomwezens.kussen.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> geluid(String id) {
        return SOUNDS.register("droomwezens." + id,
                () -> SoundEvent.createVariableRangeEvent(Guhs.id("droomwezens." + id)));
    }

    /** Het plofje van een kussen, het rinkelen van de wekker en een slokje uit een glas. */
    public static final DeferredHolder<SoundEvent, SoundEvent> KUSSEN = geluid("kussen");
    public static final DeferredHolder<SoundEvent, SoundEvent> RINKEL = geluid("rinkel");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLOKJE = geluid("slokje");

    /** De animatieduren in ticks; -1 als dit wezen de animatie niet kent. */
    static int duur(GuhNpcEntity.Kind kind, String naam) {
        // Only three names are known: "happy" lasts 16 ticks for every kind, "rinkel" 20 only for
        // WEKKERGUH, "gooi" 14 only for KUSSENGEVECHT_GUH. For example, ZANDGUH with "rinkel"
        // gives -1, and so does any unknown name.
        return switch (naam) {
            case "happy" -> 16;
            case "rinkel" -> kind == GuhNpcEntity.Kind.WEKKERGUH ? 20 : -1;
            case "gooi" -> kind == GuhNpcEntity.Kind.KUSSENGEVECHT_GUH ? 14 : -1;
            default -> -1;
        };
    }

    /**
     * Must be called once with the mod event bus so the deferred entries and listeners are in
     * place before registry and setup events fire.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        ENTITY_TYPES.register(modBus);
        SOUNDS.register(modBus);

        DroomNpc.rollen();
        // Elk droomwezen krijgt zijn eigen animatieduren.
        for (GuhNpcEntity.Kind k : DroomNpc.KINDS) {
            // The lambda captures k, so each kind's lookup passes its own kind to duur.
            GuhNpcEntity.ANIMATIE_DUUR.put(k, naam -> duur(k, naam));
        }

        // The entity type exists by the time this event fires, so get() is safe here.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(STERRENVISJE.get(), SterrenvisjeEntity.createAttributes().build()));
        // Spawns in water using the surface water-animal rules; REPLACE overrides any placement
        // already registered for this type.
        modBus.addListener((RegisterSpawnPlacementsEvent e) ->
                e.register(STERRENVISJE.get(), SpawnPlacementTypes.IN_WATER,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, WaterAnimal::checkSurfaceWaterAnimalSpawnRules,
                        RegisterSpawnPlacementsEvent.Operation.REPLACE));

        // Command registration is a game event, so it goes on the NeoForge game bus, not the mod
        // bus.
        NeoForge.EVENT_BUS.addListener(DroomwezensCommando::register);
    }

    /**
     * Adds, in this order, the spawn egg, the bucket and the glass item.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(STERRENVISJE_SPAWN_EGG.get()));
        output.accept(new ItemStack(STERRENVISJE_EMMER.get()));
        output.accept(new ItemStack(GLAS_RESTJE_ITEM.get()));
    }

    /**
     * Static holder only; never instantiated.
     */
    private DroomwezensFeature() {
    }
}
