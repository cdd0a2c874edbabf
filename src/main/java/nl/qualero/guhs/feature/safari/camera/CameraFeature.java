/*
 * Registers the safari camera and photo items, and gives a camera to any non-spectator player who
 * arrives in or logs into the safari dimension without one. `register` must receive the mod bus so
 * the deferred items exist before `CAMERA.get()` runs in `geefCamera` or `creative`. It also adds
 * two game-bus listeners, and both lead to `geefCamera`. Payload registration is passed on to
 * `CameraPayloads`.
 */
package nl.qualero.guhs.feature.safari.camera;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.safari.Safari;

/**
 * De safaricamera en de safarifoto.
 */
public final class CameraFeature {
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

	/**
	 * A stack holds a single camera, so every camera takes its own inventory slot.
	 */
	public static final DeferredItem<SafariCameraItem> CAMERA = ITEMS.registerItem(
			"safaricamera",
			SafariCameraItem::new,
			() -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
	);

	public static final DeferredItem<SafariFotoItem> FOTO = ITEMS.registerItem(
			"safari_foto",
			SafariFotoItem::new,
			() -> new Item.Properties().stacksTo(16)
	);

	public static void register(IEventBus modBus) {
		ITEMS.register(modBus);
		// These listeners go on the game bus, not the mod bus passed in, because player events are
		// posted there.
		NeoForge.EVENT_BUS.addListener(CameraFeature::onDimensie);
		NeoForge.EVENT_BUS.addListener(CameraFeature::onLogin);
	}

	/** Wie de safari in komt zonder camera, krijgt er een nieuwe. */
	private static void onDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Only arriving in the safari counts; leaving it or moving between other dimensions does
		// nothing.
		if (event.getTo().equals(Safari.DIM) && event.getEntity() instanceof ServerPlayer p) {
			geefCamera(p);
		}
	}

	private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// This covers players who logged out inside the safari, since they come back without a
		// dimension change.
		if (event.getEntity() instanceof ServerPlayer p && p.level().dimension().equals(Safari.DIM)) {
			geefCamera(p);
		}
	}

	static void geefCamera(ServerPlayer p) {
		// The check matches by item class, so any stack holding a camera blocks a second one, and
		// spectators never get one.
		if (p.isSpectator() || p.getInventory().hasAnyMatching(s -> s.getItem() instanceof SafariCameraItem)) {
			return;
		}
		var camera = new ItemStack((ItemLike) CAMERA.get());
		// If the inventory cannot take the camera, it is dropped into the world so it is not lost;
		// the message is sent either way.
		if (!p.getInventory().add(camera)) {
			p.drop(camera, false);
		}
		p.sendSystemMessage(Component.translatable("gui.guhs.safari.camera.nieuw"));
	}

	public static void payloads(PayloadRegistrar registrar) {
		CameraPayloads.payloads(registrar);
	}

	public static void creative(Consumer<ItemStack> output) {
		output.accept(new ItemStack((ItemLike) CAMERA.get()));
	}

	private CameraFeature() {
	}
}
