/*
 * Registers one unbreakable block and block item per ride kind, a single block entity type shared
 * by all those blocks, and a seat entity type, then hooks three game events that govern riders.
 * The static initialiser fills the deferred registers when the class loads, and register must then
 * attach them to the mod bus before any holder is read. While a ride is running, sneaking off a
 * seat is cancelled. On logout or server stop every rider is handed to the ride to be let off, or
 * unseated directly when the seat has no ride.
 */
package nl.qualero.guhs.feature.kermisritten;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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

/** De draaiende ritten op de kermis. Ze worden geregeld
 * door een {@link KermisritBlock} en een {@link KermisritBlockEntity}. */
public final class KermisrittenFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * EnumMap keyed by ride kind, so iteration follows the enum's declaration order; that order
     * sets both the creative tab order and the block list of the block entity type.
     */
    public static final Map<KermisritSoort, DeferredBlock<KermisritBlock>> BLOKKEN =
            new EnumMap<>(KermisritSoort.class);
    public static final Map<KermisritSoort, DeferredItem<BlockItem>> BLOK_ITEMS =
            new EnumMap<>(KermisritSoort.class);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KermisritBlockEntity>> RIT_BE;
    public static final DeferredHolder<EntityType<?>, EntityType<KermisritStoel>> STOEL;

    static {
        for (KermisritSoort soort : KermisritSoort.values()) {
            // Each kind's blokId serves as the registry name of both its block and its item, so
            // the two share one id.
            final String naam = soort.blokId();
            DeferredBlock<KermisritBlock> blok = BLOCKS.registerBlock(naam,
                    p -> new KermisritBlock(soort, p),
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
                            .mapColor(MapColor.COLOR_PINK)
                            .strength(-1.0F, 3600000.0F) // ritten kun je niet breken
                            .noLootTable()); // en ze laten niets vallen
            BLOKKEN.put(soort, blok);
            // The item factory reads blok.get() lazily, when items are created after the block
            // registry has been filled, not while this loop runs.
            BLOK_ITEMS.put(soort, ITEMS.registerItem(naam, p -> new BlockItem(blok.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix()));
        }

        // One block entity type serves every ride kind; its valid blocks are gathered from BLOKKEN
        // when the supplier runs, so each kind in the enum is covered automatically.
        RIT_BE = BLOCK_ENTITIES.register("kermisrit", () -> new BlockEntityType<>(
                KermisritBlockEntity::new,
                BLOKKEN.values().stream().map(h -> (Block) h.get()).toArray(Block[]::new)));

        STOEL = ENTITIES.register("kermisrit_stoel", () -> EntityType.Builder
                .<KermisritStoel>of(KermisritStoel::new, MobCategory.MISC)
                .sized(1.0F, 1.0F)
                .noSave().noSummon() // verschijnt aan de hand van het blokje
                .clientTrackingRange(10).updateInterval(20)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("kermisrit_stoel"))));
    }

    /**
     * Call once with the mod event bus; the three listeners go on the game bus because mounting,
     * logging out and server stopping are game events.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);

        NeoForge.EVENT_BUS.addListener(KermisrittenFeature::onMount);
        NeoForge.EVENT_BUS.addListener(KermisrittenFeature::onLogout);
        NeoForge.EVENT_BUS.addListener(KermisrittenFeature::onStopping);
    }

    /**
     * Never finds a missing entry, since the static loop puts every enum constant, but get() needs
     * block registration to have run already.
     */
    public static KermisritBlock blok(KermisritSoort soort) {
        return BLOKKEN.get(soort).get();
    }

    /**
     * Adds one stack per ride kind, in enum order.
     */
    public static void creative(Consumer<ItemStack> output) {
        for (DeferredItem<BlockItem> item : BLOK_ITEMS.values()) {
            output.accept(new ItemStack(item.get()));
        }
    }

    // --- zitten en stappen -----------------------------------------------------------------

    /** Tijdens de rit kun je er niet af sluipen. */
    private static void onMount(EntityMountEvent event) {
        // Only server-side dismounts are considered; mounting and client-side events pass
        // untouched.
        if (!event.isDismounting() || event.getLevel().isClientSide()) return;
        if (!(event.getEntityBeingMounted() instanceof KermisritStoel stoel)) return;
        // een vanzelf afstappen is geen sluipen
        if (stoel.uitstappen) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer speler)) return;
        // Only a living, present player holding sneak is blocked, so dismounts caused by death,
        // removal or the ride itself still go through.
        if (!speler.isAlive() || speler.isRemoved() || !speler.isShiftKeyDown()) return;

        KermisritBlockEntity rit = stoel.rit();
        // A seat whose ride is missing or idle lets the player leave normally; when cancelled, the
        // player stays seated and an action-bar message says why.
        if (rit != null && rit.rijdt()) {
            event.setCanceled(true);
            speler.sendOverlayMessage(Component.translatable("gui.guhs.kermisrit.blijf_zitten")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer speler) {
            zetUit(speler);
        }
    }

    /**
     * Releases every online player before shutdown, so no one stays mounted on a seat that noSave
     * keeps out of the world save.
     */
    private static void onStopping(ServerStoppingEvent event) {
        for (ServerPlayer speler : event.getServer().getPlayerList().getPlayers()) {
            zetUit(speler);
        }
    }

    /**
     * Players not in a ride seat are ignored; a seated player is released through the ride's
     * laatUit, and only a seat with no ride falls back to a plain stopRiding.
     */
    private static void zetUit(ServerPlayer speler) {
        if (speler.getVehicle() instanceof KermisritStoel stoel) {
            KermisritBlockEntity rit = stoel.rit();
            if (rit != null) {
                rit.laatUit(speler);
            } else {
                speler.stopRiding(); // een stoel zonder rit is een wees
            }
        }
    }

    private KermisrittenFeature() {}
}
