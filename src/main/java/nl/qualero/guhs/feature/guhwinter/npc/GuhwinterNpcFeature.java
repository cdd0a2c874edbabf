package nl.qualero.guhs.feature.guhwinter.npc;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.world.TikWacht;

/**
 * Wires the Guhwinter NPCs into the game: their entity type and attributes, the shared tick, the join guard
 * (an NPC entity that isn't the registered living instance of its name is refused), the click hooks, chat
 * cleanup on logout, and the commands.
 */
public final class GuhwinterNpcFeature {
	public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

	/**
	 * noSave keeps NPCs out of chunk saves, so after a restart or unload they are gone;
	 * GuhwinterNpcs.zorgVoor spawns missing ones again.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WinterGuh>> GUH =
			ENTITIES.register("guhwinter_guh", () -> EntityType.Builder.of(WinterGuh::new, MobCategory.MISC)
					.sized(0.9f, 0.8f)
					.eyeHeight(0.55f)
					.clientTrackingRange(10)
					.noSave()
					.build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("guhwinter_guh"))));

	private GuhwinterNpcFeature() {}

	public static void register(IEventBus modBus) {
		ENTITIES.register(modBus);
		// A living entity type needs its attribute set put here before an instance can be created.
		modBus.addListener((EntityAttributeCreationEvent event) -> event.put(GUH.get(), GuhEntity.createAttributes().build()));

		// GuhwinterNpcs.tick throttles itself to once a second, so it can be posted for every
		// tick.
		TikWacht.post("GuhwinterNpcs", e -> GuhwinterNpcs.tick(e.getServer()));
		NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
			// Server side only. An NPC entity whose UUID is not the one recorded for its name is
			// refused, such as a replaced instance.
			if (!e.getLevel().isClientSide() && !GuhwinterNpcs.magErbij(e.getEntity())) {
				e.setCanceled(true);
			}
		});

		// Clicks on an NPC are intercepted at the highest priority and consumed, for both interact events.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.EntityInteract e) -> {
			// Both interact events can fire for one click. The short click pause in
			// GuhwinterNpcs.klik keeps this from counting twice.
			if (onderschep(e.getEntity(), e.getTarget(), e.getHand())) {
				e.setCanceled(true);
				e.setCancellationResult(InteractionResult.SUCCESS);
			}
		});
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.EntityInteractSpecific e) -> {
			if (onderschep(e.getEntity(), e.getTarget(), e.getHand())) {
				e.setCanceled(true);
				e.setCancellationResult(InteractionResult.SUCCESS);
			}
		});

		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> NpcPraat.vergeet(e.getEntity().getUUID()));
		NpcCommando.register();
	}

	/** Whether the interaction targets an NPC; on the server a main-hand click is passed on to the NPC. */
	private static boolean onderschep(Player wie, Entity doel, net.minecraft.world.InteractionHand hand) {
		// On the client only the WinterGuh type is recognised. A tagged entity such as the horse
		// is only intercepted on the server.
		if (!(doel instanceof WinterGuh) && (wie.level().isClientSide() || !GuhwinterNpcs.isNpc(doel))) {
			return false;
		}
		// Only the main hand reaches the NPC, so the off-hand event for the same click does not
		// talk a second time.
		if (!wie.level().isClientSide() && hand == net.minecraft.world.InteractionHand.MAIN_HAND
				&& wie instanceof ServerPlayer sp) {
			GuhwinterNpcs.klik(sp, doel);
		}
		// Consumed on both sides, also for the off hand.
		return true;
	}
}
