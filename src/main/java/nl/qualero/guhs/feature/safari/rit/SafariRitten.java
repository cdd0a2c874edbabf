/*
 * Gathers the "guhs" deferred registers for the safari ride entities, the gate and schedule-board
 * blocks with their items, the gate's block entity type and three FM sounds, and attaches them to
 * the mod bus in register. register also puts Ritten and Momenten on the game event bus, adds the
 * command listeners of this class and SafariQuiz, and sets SafariDier.KALM. The holder fields are
 * filled during class initialization, before register hands the registers to the bus. POORT_BE
 * reads POORT.get() only inside its supplier, when the registry actually runs it. The /guhs safari
 * commands show the feeding schedule and a summary of RitData.
 */
package nl.qualero.guhs.feature.safari.rit;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.momenten.Momenten;
import nl.qualero.guhs.feature.safari.momenten.SchemabordBlock;

/**
 * Registraties voor de safariritten: de voertuigen, de poort, het schemabord,
 * de FM-zenders en de commando's.
 */
public final class SafariRitten {

    /**
     * These registers only collect entries until register(modBus) attaches them. The
     * SafariPoortBlockEntity constructor reads POORT_BE.get(), so it works only after that
     * registration.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** De safaritruck. */
    public static final DeferredHolder<EntityType<?>, EntityType<TruckEntity>> TRUCK =
            ENTITY_TYPES.register("safari_truck", () -> EntityType.Builder.of(TruckEntity::new, MobCategory.MISC)
                    .sized(3.4F, 2.0F)
                    .clientTrackingRange(12).updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("safari_truck"))));

    /** Een kano. */
    public static final DeferredHolder<EntityType<?>, EntityType<KanoEntity>> KANO =
            ENTITY_TYPES.register("safari_kano", () -> EntityType.Builder.of(KanoEntity::new, MobCategory.MISC)
                    .sized(1.2F, 0.6F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("safari_kano"))));

    /** Een gondel aan de kabel. */
    public static final DeferredHolder<EntityType<?>, EntityType<GondelEntity>> GONDEL =
            ENTITY_TYPES.register("safari_gondel", () -> EntityType.Builder.of(GondelEntity::new, MobCategory.MISC)
                    .sized(1.9F, 1.9F).clientTrackingRange(16).updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("safari_gondel"))));

    /** De glasboot. */
    public static final DeferredHolder<EntityType<?>, EntityType<BootEntity>> BOOT =
            ENTITY_TYPES.register("safari_glasboot", () -> EntityType.Builder.of(BootEntity::new, MobCategory.MISC)
                    .sized(2.8F, 1.2F).clientTrackingRange(12).updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("safari_glasboot"))));

    /** Een race-struisvogel. Zie {@link RaceStruisvogelEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<RaceStruisvogelEntity>> STRUISVOGEL =
            ENTITY_TYPES.register("safari_race_struisvogel", () -> EntityType.Builder.of(RaceStruisvogelEntity::new, MobCategory.MISC)
                    .sized(0.9F, 1.8F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("safari_race_struisvogel"))));

    /** Het schemabord. */
    public static final DeferredBlock<SchemabordBlock> SCHEMABORD =
            BLOCKS.registerBlock("safari_schemabord", SchemabordBlock::new,
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_PLANKS)
                            .mapColor(MapColor.WOOD).strength(2.0F, 6.0F).noOcclusion().sound(SoundType.WOOD));

    /** De safaripoort. */
    public static final DeferredBlock<SafariPoortBlock> POORT =
            BLOCKS.registerBlock("safaripoort", SafariPoortBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.WOOD).strength(3.0F, 1200.0F).noOcclusion().sound(SoundType.WOOD)
                            .pushReaction(PushReaction.BLOCK));

    /**
     * This type accepts only the POORT block, so the block entity belongs to that block alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SafariPoortBlockEntity>> POORT_BE =
            BLOCK_ENTITIES.register("safaripoort", () -> new BlockEntityType<>(
                    SafariPoortBlockEntity::new, POORT.get()));

    /**
     * Called three times from the FM initializer, which registers "safari.fm.1" to "safari.fm.3"
     * in that order as variable-range sounds.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> fm(int i) {
        return SOUNDS.register("safari.fm." + i,
                () -> SoundEvent.createVariableRangeEvent(Guhs.id("safari.fm." + i)));
    }

    /** De drie FM-zenders. */
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> FM =
            List.of(fm(1), fm(2), fm(3));

    static {
        // This static block comes after the SCHEMABORD and POORT fields because static
        // initialization runs top to bottom, and both holders must already be assigned before
        // block items are made from them.
        ITEMS.registerSimpleBlockItem(SCHEMABORD);
        ITEMS.registerSimpleBlockItem(POORT);
    }

    /**
     * Each register and listener is added once per call, so this should run once, with the mod's
     * own event bus.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // Ritten and Momenten are registered as classes, so only their static event handlers are
        // picked up.
        NeoForge.EVENT_BUS.register(Ritten.class);
        NeoForge.EVENT_BUS.register(Momenten.class);
        NeoForge.EVENT_BUS.addListener(SafariRitten::commando);
        NeoForge.EVENT_BUS.addListener(SafariQuiz::commando);
        // An animal counts as calm only when its block position lies in a park zone, where a
        // negative zone means it is in none, and Momenten.voedertijd reports feeding time for that
        // zone's name in the animal's level.
        SafariDier.KALM = dier -> {
            int zone = ParkData.get().zone(
                    dier.getBlockX(), dier.getBlockZ());
            return zone >= 0 && Momenten.voedertijd(dier.level(),
                    ParkData.get().zoneNaam(zone));
        };
    }

    /** Registreert /guhs safari schema en /guhs safari ritten. */
    private static void commando(RegisterCommandsEvent event) {
        // "schema" is voor iedereen; "ritten" alleen voor gamemasters.
        var safari = Commands.literal("safari");
        // Any command source may use this. The text comes from Momenten.schema for the source's
        // own level.
        safari.then(Commands.literal("schema").executes(ctx -> {
            ctx.getSource().sendSuccess(
                    () -> Momenten.schema(ctx.getSource().getLevel()), false);
            return 1;
        }));
        safari.then(Commands.literal("ritten").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(ctx -> {
            RitData d = RitData.get();
            // The truck count is worked out only when a route exists, otherwise it is 0. Each
            // missing path reports length 0, and the lengths are cut to whole numbers, so 57.8
            // shows as 57.
            int trucks = d.route == null ? 0 : RitSchema.trucks(d.route.lengte(), d.haltes.size());
            // The night-safari flag uses the level from Safari.level when that is not null and the
            // source's level otherwise, and it is shown as "ja" or "nee".
            ctx.getSource().sendSuccess(() -> Component.translatable("commands.guhs.safari.ritten",
                    d.route == null ? 0 : (int) d.route.lengte(), d.haltes.size(),
                    trucks, d.kano == null ? 0 : (int) d.kano.lengte(),
                    d.kabel == null ? 0 : (int) d.kabel.lengte(),
                    d.race == null ? 0 : (int) d.race.lengte(), Momenten.jarigeSoort(),
                    Momenten.nachtsafari(Safari.level(ctx.getSource().getServer()) == null
                            ? ctx.getSource().getLevel() : Safari.level(ctx.getSource().getServer())) ? "ja" : "nee"), false);
            return 1;
        }));
        // Hanging safari under the "guhs" root gives the full paths /guhs safari schema and /guhs
        // safari ritten.
        event.getDispatcher().register(Commands.literal("guhs").then(safari));
    }

    private SafariRitten() {}
}
