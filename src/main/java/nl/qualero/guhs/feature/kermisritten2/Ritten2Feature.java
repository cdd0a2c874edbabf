/*
 * Registers the blocks, items, block-entity types and entity types for the bumper-car track and
 * the ghost house on four deferred registers, and hooks game-bus listeners that guard dismounting
 * and pull players out of the rides. The deferred registers only fill their holders once
 * `register` has attached them to the mod bus. Each anchor block reaches its block-entity type
 * through a method reference, so it can use a holder that is declared further down. The same id
 * string is used for each block and its block-entity type, and for each entity type and its
 * resource key.
 */
package nl.qualero.guhs.feature.kermisritten2;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Registraties en events voor de kermisritten botsbaan en spookhuis:
 * ankerblokken, hun block-entities en de rit-entiteiten.
 */
public final class Ritten2Feature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    // === BLOKKEN ===

    private static BlockBehaviour.Properties anker(MapColor kleur) {
        // A destroy time of -1 makes the anchor unbreakable by players, the huge resistance makes
        // it survive explosions, and `noLootTable` means it never drops anything.
        return BlockBehaviour.Properties.of()
                .mapColor(kleur)
                .strength(-1.0f, 3_600_000.0f) // onbreekbaar
                .sound(SoundType.STONE)
                .noLootTable();
    }

    /** Ankerblok van de botsbaan. */
    public static final DeferredBlock<AnkerBlock> BOTSBAAN = BLOCKS.registerBlock(
            "kermisrit_botsguhs",
            props -> new AnkerBlock(props,
                    BotsbaanBlockEntity::new, Ritten2Feature::botsbaanBe),
            () -> anker(MapColor.COLOR_PURPLE));

    /** Ankerblok van het spookhuis. */
    public static final DeferredBlock<AnkerBlock> SPOOKHUIS = BLOCKS.registerBlock(
            "kermisrit_spookhuis",
            props -> new AnkerBlock(props,
                    SpookhuisBlockEntity::new, Ritten2Feature::spookhuisBe),
            () -> anker(MapColor.COLOR_GRAY));

    /**
     * The block item takes the same registry name as the block it wraps.
     */
    public static final DeferredItem<BlockItem> BOTSBAAN_ITEM =
            ITEMS.registerSimpleBlockItem(BOTSBAAN);
    public static final DeferredItem<BlockItem> SPOOKHUIS_ITEM =
            ITEMS.registerSimpleBlockItem(SPOOKHUIS);

    // === BLOCK-ENTITY-TYPES ===

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BotsbaanBlockEntity>> BOTSBAAN_BE =
            BLOCK_ENTITIES.register("kermisrit_botsguhs", () -> new BlockEntityType<>(
                    BotsbaanBlockEntity::new, BOTSBAAN.get()));
    /**
     * The supplier only runs when the block-entity registry is filled, so `SPOOKHUIS.get()` is
     * read then and not during class initialisation.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpookhuisBlockEntity>> SPOOKHUIS_BE =
            BLOCK_ENTITIES.register("kermisrit_spookhuis", () -> new BlockEntityType<>(
                    SpookhuisBlockEntity::new, SPOOKHUIS.get()));

    /**
     * Passed as a method reference to `AnkerBlock`, because `BOTSBAAN_BE` is declared after
     * `BOTSBAAN` and is not filled yet when the block is built. The holder is only read when the
     * block asks for it.
     */
    private static BlockEntityType<?> botsbaanBe() {
        return BOTSBAAN_BE.get();
    }

    private static BlockEntityType<?> spookhuisBe() {
        return SPOOKHUIS_BE.get();
    }

    // === ENTITEITEN ===

    private static ResourceKey<EntityType<?>> sleutel(String naam) {
        // The key given to `build` must name the same id as the one `ENTITY_TYPES.register` uses.
        // Each entity type below passes matching strings.
        return ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(naam));
    }

    /**
     * A width of 1.7 equals twice `BotsguhEntity.STRAAL`, so the hitbox lines up with the
     * collision distance `raak` used in `bots`. An update interval of 1 sends the position every
     * tick, which feeds the client-side interpolation in `tick`.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BotsguhEntity>> BOTSGUH =
            ENTITY_TYPES.register("kermis_botsguh", () -> EntityType.Builder.of(BotsguhEntity::new, MobCategory.MISC)
                    .sized(1.7f, 0.9f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(sleutel("kermis_botsguh")));

    public static final DeferredHolder<EntityType<?>, EntityType<SpookkarEntity>> SPOOKKAR =
            ENTITY_TYPES.register("kermis_spookkar", () -> EntityType.Builder.of(SpookkarEntity::new, MobCategory.MISC)
                    .sized(1.3f, 0.9f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(sleutel("kermis_spookkar")));

    /**
     * No `updateInterval` is set here, so this type keeps the builder's default interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpookjeEntity>> SPOOKJE =
            ENTITY_TYPES.register("kermis_spookje", () -> EntityType.Builder.of(SpookjeEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.8f)
                    .clientTrackingRange(8)
                    .build(sleutel("kermis_spookje")));

    private Ritten2Feature() {
    }

    /**
     * Must be called with the mod event bus. The deferred registers attach there, while the
     * listeners go on the game bus `NeoForge.EVENT_BUS`.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        NeoForge.EVENT_BUS.addListener(Ritten2Feature::onMount);
        // Bij uitloggen of het stoppen van de server iedereen uit de ritten.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> eruit(e.getEntity()));
        // Every player still online passes through `eruit`, so nobody stays seated in a ride
        // entity that is not saved.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) ->
                e.getServer().getPlayerList().getPlayers().forEach(Ritten2Feature::eruit));
    }

    /** Shift mag niet uit een rijdende spookkar stappen. */
    private static void onMount(EntityMountEvent event) {
        // Only dismounts on the server are handled, and mounting always passes.
        if (!event.isDismounting() || event.getLevel().isClientSide()) return;
        if (!(event.getEntityBeingMounted() instanceof SpookkarEntity kar)) return;
        // When `kar.opWeg()` is false or `kar.uitstappen` is set, the dismount goes ahead
        // unchanged.
        if (!kar.opWeg() || kar.uitstappen) return;
        // Only a shift dismount by a living, present player is cancelled, so dismounts from death
        // or removal are not blocked.
        if (event.getEntityMounting() instanceof ServerPlayer p && p.isAlive()
                && !p.isRemoved() && p.isShiftKeyDown()) {
            event.setCanceled(true);
            p.sendOverlayMessage(Component.translatable("gui.guhs.spookhuis.blijf_zitten")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Haalt een speler uit een kermisrit. */
    private static void eruit(Player p) {
        // For the ghost cart, `allemaalEruit(null)` is called on the cart instead of only
        // unseating this player.
        if (p.getVehicle() instanceof SpookkarEntity kar) {
            kar.allemaalEruit(null);
        } else if (p.getVehicle() instanceof BotsguhEntity) {
            // The bumper-car rider only stops riding: `klaar` is not called, so no coupons are
            // paid out. The counters are reset by `interact` when the car is boarded again.
            p.stopRiding();
        }
    }

    /** Items voor de creative-tab. */
    public static void creative(Consumer<ItemStack> output) {
        // Only the two anchor block items are offered in the creative tab.
        output.accept(new ItemStack(BOTSBAAN_ITEM.get()));
        output.accept(new ItemStack(SPOOKHUIS_ITEM.get()));
    }
}
