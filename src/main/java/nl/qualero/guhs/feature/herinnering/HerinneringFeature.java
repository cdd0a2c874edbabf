/*
 * Hooks the memory island into the NeoForge event bus. register first loads the scenes, then adds
 * a tick listener that, twice a second, lets a server player on the island touch bubbles, and
 * three high-priority click listeners that swallow right-clicks on blocks around a bubble or on
 * the tagged NPC. hier is the shared gate: the player must be in the dream level and the nearest
 * island must be "herinnering". register must run before any of these events fire.
 */
package nl.qualero.guhs.feature.herinnering;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;

/**
 * De herinnering: het droomeiland met drie bubbels die elk een filmpje spelen.
 */
public final class HerinneringFeature {

	/** Entity-tag van de losse persoon op het herinneringseiland. */
	public static final String TAG = "guhs_herinnering";

	private HerinneringFeature() {
	}

	public static void register() {
		// laad loads HerinneringScenes, whose static fields build and register the three
		// cutscenes, so they exist before any bubble can play one.
		HerinneringScenes.laad();
		NeoForge.EVENT_BUS.addListener(HerinneringFeature::onTick);
		// HIGH priority lets these listeners cancel the interaction before normal-priority
		// handlers act on it.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, HerinneringFeature::onKlikBlok);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, HerinneringFeature::onKlikEntity);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, HerinneringFeature::onKlikEntitySpecifiek);
	}

	/** Is deze speler nu op het herinneringseiland? */
	static boolean hier(ServerPlayer p) {
		return DromenFeature.isDroom(p.level()) && "herinnering".equals(DroomEilanden.dichtstbij(p.position()));
	}

	private static void onTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) {
			return;
		}
		// tickCount % 10 == 5 runs the touch check on ticks 5, 15, 25 and so on, once every ten
		// ticks; spectators never touch bubbles.
		if (p.tickCount % 10 != 5 || p.isSpectator() || !hier(p)) {
			return;
		}
		HerinneringBellen.aanraken(p);
	}

	/** Een klik op een blok rond een bubbel speelt die bubbel en gaat niet verder. */
	private static void onKlikBlok(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer p) || !hier(p)) {
			return;
		}
		// klik also returns true near a bubble while a cutscene is running, so the click is
		// swallowed even when no film starts.
		if (HerinneringBellen.klik(p, event.getPos())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	private static void onKlikEntity(PlayerInteractEvent.EntityInteract event) {
		if (herinnering(event.getEntity(), event.getTarget())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	private static void onKlikEntitySpecifiek(PlayerInteractEvent.EntityInteractSpecific event) {
		if (herinnering(event.getEntity(), event.getTarget())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	static boolean herinnering(Player speler, Entity doel) {
		// Only a GuhNpcEntity carrying TAG counts; for a player that is not a ServerPlayer the
		// interaction is still reported as handled, just without the message.
		if (doel instanceof GuhNpcEntity && doel.entityTags().contains(TAG)) {
			if (speler instanceof ServerPlayer sp) {
				sp.sendOverlayMessage(Component.translatable("gui.guhs.herinnering.persoon_snoes")
						.withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
			}
			return true;
		}
		return false;
	}
}
