/*
 * Registers the Piep entities, their carrying items and the squeak sound under the "guhs"
 * namespace, and hooks them into the game. register attaches the three registers to the mod bus
 * and gives each creature type the shared Landdiertje attributes. It also adds two game-bus
 * listeners: sneak-clicking a block with an empty main hand puts a shoulder creature down, and
 * logging in re-syncs the shoulder. payloads wires the Schouder message server to client. creative
 * lists the two carrying items.
 */
package nl.qualero.guhs.feature.piep;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.landdiertjes.Landdiertje;

/**
 * Ingangspunt van Piep: de piepdiertjes (het pieppiepmuisje, de schilly en de poepschilly),
 * hun voorwerpen om ze mee te dragen, het piepgeluid en de schouder.
 */
public final class PiepFeature {

    /**
     * The holders below are filled only once these registers are attached to the mod bus in
     * register.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /**
     * A small hitbox, 0.4 wide and 0.3 high, with the eye just below the top.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PieppiepmuisjeEntity>> PIEPPIEPMUISJE =
            ENTITY_TYPES.register("pieppiepmuisje", () -> EntityType.Builder.of(PieppiepmuisjeEntity::new, MobCategory.CREATURE)
                    .sized(0.4F, 0.3F).eyeHeight(0.2F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("pieppiepmuisje"))));

    /**
     * The schilly uses Landdiertje directly and gets no carrying item here; only the
     * pieppiepmuisje and the poepschilly do.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Landdiertje>> SCHILLY =
            ENTITY_TYPES.register("schilly", () -> EntityType.Builder.<Landdiertje>of(Landdiertje::new, MobCategory.CREATURE)
                    .sized(0.5F, 0.4F).eyeHeight(0.3F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("schilly"))));

    public static final DeferredHolder<EntityType<?>, EntityType<PoepschillyEntity>> POEPSCHILLY =
            ENTITY_TYPES.register("poepschilly", () -> EntityType.Builder.of(PoepschillyEntity::new, MobCategory.CREATURE)
                    .sized(0.5F, 0.4F).eyeHeight(0.3F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("poepschilly"))));

    /**
     * Its hearing range follows the volume it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PIEP = SOUNDS.register("piep.piep",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("piep.piep")));

    /**
     * The lambda defers PIEPPIEPMUISJE.get() until the item asks for its type, so building the
     * item never depends on the entity type being ready.
     */
    public static final DeferredItem<PiepDierItem> PIEPPIEPMUISJE_ITEM = ITEMS.registerItem("pieppiepmuisje_item",
            p -> new PiepDierItem(() -> PIEPPIEPMUISJE.get(), p));
    public static final DeferredItem<PiepDierItem> POEPSCHILLY_ITEM = ITEMS.registerItem("poepschilly_item",
            p -> new PiepDierItem(() -> POEPSCHILLY.get(), p));

    private PiepFeature() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        // Every living entity type needs attributes before it can spawn; all three share the same
        // Landdiertje set.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(PIEPPIEPMUISJE.get(), Landdiertje.createAttributes().build());
            e.put(SCHILLY.get(), Landdiertje.createAttributes().build());
            e.put(POEPSCHILLY.get(), Landdiertje.createAttributes().build());
        });
        // Sneaking with an empty hand against a block puts the shoulder creature down there.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            // The event fires once per hand, so only MAIN_HAND goes on. isSecondaryUseActive is
            // the sneak check, and the hand must be empty with something on the shoulder.
            if (!(e.getEntity() instanceof ServerPlayer p) || e.getHand() != InteractionHand.MAIN_HAND
                    || !p.isSecondaryUseActive() || !p.getMainHandItem().isEmpty() || !Schouder.heeft(p)) {
                return;
            }
            // Without a clicked face the creature goes on top of the block.
            BlockPos op = e.getPos().relative(e.getFace() == null ? Direction.UP : e.getFace());
            Schouder.eraf(p, Vec3.atBottomCenterOf(op));
            // Cancelling stops the clicked block's own use from running as well, and SUCCESS is
            // reported in its place.
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        });
        // Whoever logs in with a creature on the shoulder shows it to the others again.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // A player whose shoulder holds nothing sends nothing.
            if (e.getEntity() instanceof ServerPlayer p && Schouder.heeft(p)) Schouder.sync(p);
        });
    }

    public static void payloads(PayloadRegistrar registrar) {
        // playToClient allows this message only from server to client, and its handler runs on the
        // receiving client.
        registrar.playToClient(Schouder.Bericht.TYPE, Schouder.Bericht.STREAM_CODEC, Schouder.Bericht::handle);
    }

    public static void creative(Consumer<ItemStack> output) {
        // An item without stored data puts down a new creature of its kind.
        output.accept(new ItemStack(PIEPPIEPMUISJE_ITEM.get()));
        // A creative item with no stored data puts down a new creature.
        output.accept(new ItemStack(POEPSCHILLY_ITEM.get()));
    }
}
