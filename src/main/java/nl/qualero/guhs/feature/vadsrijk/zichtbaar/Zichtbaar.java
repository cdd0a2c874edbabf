package nl.qualero.guhs.feature.vadsrijk.zichtbaar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;

/**
 * Zichtbare uitrusting, server-kant: welke item-ids een speler in zijn
 * sieraden-slots draagt. Het ruwe item-id reist; de sleutel-logica staat in
 * {@link Looks}.
 *
 * Sync-momenten:
 * - tick: elke ELKE ticks, alleen bij verandering
 * - start-tracking: een nieuwe kijker krijgt meteen de laatste lijst
 * - login/logout: de dedup-stand wordt gewist
 */
public final class Zichtbaar {

	private Zichtbaar() {
	}

	/** Om de hoeveel ticks de looks gepolld worden. */
	public static final int ELKE = 10;

	// Laatst verstuurde look per speler: dedup-kaart.
	static final Map<UUID, List<String>> LAATST = new ConcurrentHashMap<>();

	/**
	 * Item-id per slot in VOLGORDE; leeg slot of buiten het Vadsrijk: "".
	 */
	public static List<String> looks(ServerPlayer p, boolean binnen) {
		// Always one entry per VOLGORDE slot, so indexes line up with Looks.van on the reading
		// side.
		List<String> l = new ArrayList<>(Looks.VOLGORDE.size());
		for (Slot s : Looks.VOLGORDE) {
			ItemStack st = binnen ? Sieraden.get(p, s) : ItemStack.EMPTY;
			// Sends the raw registry id; key and colour are derived later by Looks.
			l.add(st.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
		}
		return l;
	}

	public static List<String> looks(ServerPlayer p) {
		return looks(p, Vadsrijk.in(p));
	}

	/**
	 * Alleen sturen als er iets veranderd is.
	 * @return true als er echt is gestuurd
	 */
	public static boolean ververs(ServerPlayer p, List<String> nu) {
		List<String> oud = LAATST.get(p.getUUID());
		// A player never sent to has no entry; null never equals a list, so the first call always
		// sends.
		if (nu.equals(oud)) {
			return false;
		}
		// A copy is stored so later changes to the caller's list cannot alter the dedup state.
		LAATST.put(p.getUUID(), List.copyOf(nu));
		// The entry is stored before sending and stuurRond swallows send errors, so a failed send
		// still counts as sent.
		ZichtbaarPayloads.stuurRond(p, new ZichtbaarPayloads.Uitrusting(p.getUUID(), List.copyOf(nu)));
		return true;
	}

	public static boolean ververs(ServerPlayer p) {
		return ververs(p, looks(p));
	}

	/**
	 * Wat een nieuwe kijker meteen moet zien: de laatst verstuurde lijst, anders de huidige.
	 */
	public static ZichtbaarPayloads.Uitrusting voorKijker(ServerPlayer doel) {
		List<String> l = LAATST.get(doel.getUUID());
		// The fallback list is not stored, so the next tick poll still sends it.
		return new ZichtbaarPayloads.Uitrusting(doel.getUUID(), l != null ? l : looks(doel));
	}

	/**
	 * Wist de dedup-stand van een speler.
	 */
	public static void vergeet(UUID u) {
		LAATST.remove(u);
	}

	/** Elke ELKE ticks: ververs alle spelers. */
	static void tick(ServerTickEvent.Post e) {
		MinecraftServer s = e.getServer();
		// Polls only on every ELKE-th server tick; other ticks do nothing.
		if (s.getTickCount() % ELKE != 0) {
			return;
		}
		for (ServerPlayer p : s.getPlayerList().getPlayers()) {
			ververs(p);
		}
	}

	/** Een nieuwe kijker krijgt meteen de look van het doel. */
	static void startTracking(PlayerEvent.StartTracking e) {
		// Only a player watching another player gets a look.
		if (e.getTarget() instanceof ServerPlayer doel
				&& e.getEntity() instanceof ServerPlayer kijker) {
			ZichtbaarPayloads.stuur(kijker, voorKijker(doel));
		}
	}

	static void login(PlayerEvent.PlayerLoggedInEvent e) {
		// nieuwe client: dedup-stand wissen
		if (e.getEntity() instanceof ServerPlayer p) {
			// A new client has seen nothing yet, so clearing makes the next poll send again.
			vergeet(p.getUUID());
		}
	}

	static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		vergeet(e.getEntity().getUUID());
	}

}
