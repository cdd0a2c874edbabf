package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * De zichtafstand van alleen de Vadsrijk-dimensie. De waarde staat in een properties-bestand in
 * de configmap en is live te zetten met /guhs vadsrijk luchtschip zicht &lt;n&gt;.
 */
public final class Zicht {

	/** Standaard zichtafstand in het Vadsrijk, in chunks. */
	public static final int STANDAARD = 20;

	/** Naam van het configbestand in de configmap. */
	static final String BESTAND = "guhs-vadsrijk-zicht.properties";

	/**
	 * This state is static, so it is shared by everything in the process. laatsteServer -1 means
	 * no radius has been sent yet.
	 */
	private static int ingesteld = STANDAARD;
	private static int laatsteServer = -1;
	private static boolean gelezen;

	private Zicht() {
	}

	public static int ingesteld() {
		if (!gelezen) lees();
		return ingesteld;
	}

	/**
	 * De view distance (in chunks) die het Vadsrijk krijgt: de ingestelde waarde, hoogstens 32
	 * en nooit minder dan die van de server; 0 betekent die van de server.
	 */
	public static int effectief(MinecraftServer server) {
		int basis = server.getPlayerList().getViewDistance();
		int z = ingesteld(); // 0 of minder: de normale van de server
		// With a server value of 10: 20 gives 20, 40 gives 32, 6 gives 10, and 0 gives 10. A
		// server value above 32 is returned unchanged.
		return z <= 0 ? basis : Math.max(basis, Math.min(32, z));
	}

	// Ontbreekt het bestand, dan wordt het geschreven; is het onleesbaar, dan geldt de standaard.
	static void lees() {
		// The flag is set first, so a missing or broken file is handled once instead of on every
		// call.
		gelezen = true;
		Path p = FMLPaths.CONFIGDIR.get().resolve(BESTAND);
		if (!Files.exists(p)) {
			// A missing file is created holding the current in-memory value.
			schrijf();
			return;
		}
		Properties pr = new Properties();
		try (Reader r = Files.newBufferedReader(p)) {
			pr.load(r);
			// A missing key falls back to STANDAARD, and the result is clamped to 0..32.
			ingesteld = Math.max(0, Math.min(32, Integer.parseInt(pr.getProperty("zichtafstand", "" + STANDAARD).trim())));
		} catch (IOException | NumberFormatException e) {
			ingesteld = STANDAARD;
		}
	}

	static void schrijf() {
		Properties pr = new Properties();
		pr.setProperty("zichtafstand", "" + ingesteld);
		// Schrijffouten worden genegeerd.
		Path p = FMLPaths.CONFIGDIR.get().resolve(BESTAND);
		try {
			java.nio.file.Files.createDirectories(p.getParent());
			try (Writer w = java.nio.file.Files.newBufferedWriter(p)) {
				pr.store(w, "Guhs 1.10 Het Vadsrijk: view distance (chunks, 2..32) of the Vadsrijk dimension only; 0 = the server's normal one. Live: /guhs vadsrijk luchtschip zicht <n>");
			}
		} catch (IOException e) {
			// niet opgeslagen; de waarde blijft in het geheugen gelden
		}
	}

	/**
	 * Set een nieuwe, en pas 'm nu toe aan al wie in het Vadsrijk is.
	 * @param server voor de serverwaarde
	 * @param n de nieuwe chunk-radius, begrensd op 0..32
	 */
	static void zet(MinecraftServer server, int n) {
		gelezen = true; // het bestand niet meer inlezen over deze waarde heen
		ingesteld = Math.max(0, Math.min(32, n));
		schrijf();
		laatsteServer = -1; // zodat pas() de radius zeker opnieuw stuurt
		pas(server);
	}

	/**
	 * Zet de view distance van de Vadsrijk-dimensie en stuurt de spelers daar de nieuwe radius
	 * als die veranderd is.
	 */
	static void pas(MinecraftServer server) {
		ServerLevel sl = Vadsrijk.level(server);
		if (sl == null) return;
		int z = effectief(server);
		int basis = server.getPlayerList().getViewDistance();
		// The level's view distance is set on every call, but packets go out only when the key
		// changes.
		sl.getChunkSource().setViewDistance(z);

		// For example, z 20 and basis 10 give 2010. Each pair keeps its own key while basis stays
		// below 100.
		int sleutel = z * 100 + basis; // basis telt mee, zodat ook een andere serverwaarde opnieuw verstuurd wordt
		if (sleutel != laatsteServer) {
			laatsteServer = sleutel;
			// Only players in the Vadsrijk level get the new radius.
			for (ServerPlayer p : sl.players()) {
				p.connection.send(new ClientboundSetChunkCacheRadiusPacket(z));
			}
		}
	}

	/**
	 * Stuurt een speler de radius die bij zijn dimensie hoort: in het Vadsrijk de effectieve,
	 * anders die van de server.
	 */
	static void binnen(ServerPlayer p) {
		MinecraftServer server = p.level().getServer();
		// Outside the Vadsrijk this sends the server's own radius, undoing a larger Vadsrijk one.
		int r = Vadsrijk.in(p) ? effectief(server) : server.getPlayerList().getViewDistance();
		p.connection.send(new ClientboundSetChunkCacheRadiusPacket(r));
	}
}
