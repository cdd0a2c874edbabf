package nl.qualero.guhs.feature.safari.kern;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Gebeurtenissen van de safari waar andere delen naar kunnen luisteren.
 */
public final class SafariEvents {

	private static final Logger LOGGER = LogUtils.getLogger();

	// Luisteraars, in de volgorde waarin ze zijn geregistreerd.
	private static final List<DexNieuw> DEX = new CopyOnWriteArrayList<>();
	private static final List<ZoneCompleet> ZONE = new CopyOnWriteArrayList<>();
	private static final List<Geheimpje> GEHEIM = new CopyOnWriteArrayList<>();
	private static final List<Munten> MUNTEN = new CopyOnWriteArrayList<>();

	/**
	 * There is no duplicate check and no removal. Registering the same listener twice makes it run
	 * twice.
	 */
	public static void opDexNieuw(DexNieuw l) {
		DEX.add(l);
	}

	public static void opZoneCompleet(ZoneCompleet l) {
		ZONE.add(l);
	}

	public static void opGeheimpje(Geheimpje l) {
		GEHEIM.add(l);
	}

	public static void opMunten(Munten l) {
		MUNTEN.add(l);
	}

	// Meldt een nieuwe stand in de dex van de speler.
	static void dexNieuw(MinecraftServer server, UUID speler, String soort, int sterren, int was) {
		for (DexNieuw l : DEX)
			veilig(() -> l.op(server, speler, soort, sterren, was));
	}

	static void zoneCompleet(MinecraftServer server, UUID speler, String zone) {
		for (ZoneCompleet l : ZONE)
			veilig(() -> l.op(server, speler, zone));
	}

	static void geheimpje(MinecraftServer server, UUID speler, String geheimpje) {
		for (Geheimpje l : GEHEIM)
			veilig(() -> l.op(server, speler, geheimpje));
	}

	/**
	 * verschil is positive when coins are earned and negative when they are paid.
	 */
	static void munten(MinecraftServer server, UUID speler, int verschil, String reden) {
		for (Munten l : MUNTEN)
			veilig(() -> l.op(server, speler, verschil, reden));
	}

	// Een fout in een luisteraar wordt gelogd en houdt de andere luisteraars niet tegen.
	private static void veilig(Runnable r) {
		try {
			r.run();
		} catch (RuntimeException e) {
			LOGGER.error("Safari: an event listener failed", e);
		}
	}

	private SafariEvents() {
	}

	/**
	 * Een speler heeft een soort gefotografeerd.
	 * {@code was} is het vorige aantal sterren voor die soort.
	 */
	public interface DexNieuw {
		void op(MinecraftServer server, UUID speler, String soort, int sterren, int was);
	}

	/**
	 * Een speler heeft een zone compleet gemaakt.
	 */
	public interface ZoneCompleet {
		void op(MinecraftServer server, UUID speler, String zone);
	}

	/**
	 * Een speler heeft een geheimpje gevonden.
	 */
	public interface Geheimpje {
		void op(MinecraftServer server, UUID speler, String geheimpje);
	}

	/**
	 * Het saldo van een speler is veranderd.
	 *
	 * @param verschil positief bij verdienen, negatief bij betalen
	 * @param reden waarom het saldo veranderde
	 */
	public interface Munten {
		void op(MinecraftServer server, UUID speler, int verschil, String reden);
	}
}
