package nl.qualero.guhs.feature.einde2.h3aarde;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

import org.slf4j.Logger;

/**
 * Schijnblokken voor Ba Sing Guh: tralies voor de appa-kamer en de appa-poort,
 * en de koolkramen, heel of kapot. Alleen waar nu lucht staat; niets bestaands
 * wordt vervangen.
 */
public final class H3Schijn {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Vlag: de tralies voor de appa-poort zijn open. */
	public static final String V_TRALIES = "tralies";

	/** Tralies in de appa-kamer: x 22, y 46..53, z 125..131 vanaf de oorsprong van de stad. */
	static final int POORT_X = 22;
	static final int POORT_Y0 = 46;
	static final int POORT_Y1 = 53;
	static final int POORT_Z0 = 125;
	static final int POORT_Z1 = 131;

	/** Halve breedte van de poorttralies, vanuit het midden. */
	static final int TRALIES_HALF = 3;
	/** Hoogte van de poorttralies. */
	static final int TRALIES_HOOG = 5;

	/**
	 * Offset from the stall's corner, plus the block state to show there.
	 */
	private record Blok(int dx, int dy, int dz, BlockState state) {
		// Verschuiving vanaf de hoek van de kraam, met de blokstaat.
	}

	/**
	 * Both lists stay null until the first kraam call fills them. If the file is missing or
	 * unreadable they stay empty, or partly filled, and are never read again.
	 */
	private static List<Blok> heel;
	private static List<Blok> kapot;

	private H3Schijn() {
	}

	static void registreer() {
		Schijn.registreer(H3Schijn::vul);
	}

	static void ververs(ServerPlayer p) {
		Schijn.straks(p);
	}

	/**
	 * Provider registered with Schijn. It adds overlay blocks only in the GUHEINDE dimension, only
	 * within the 80-block box around the city, and only while H3Verloop.open holds for this
	 * player.
	 */
	private static void vul(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
		if (p.level().dimension() != GuheindeFeature.GUHEINDE) return;
		// Alleen binnen 80 blokken rond de stad.
		E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(p.level());
		if (stad == null || !stad.doos(80).contains(p.position())) return;
		// En alleen als de laag voor deze speler open staat.
		if (!H3Verloop.open.test(p)) return;
		vul(p, stad, gewenst);
	}

	/** De overlay van de stad voor deze speler. */
	static void vul(ServerPlayer p, E2H3Aarde.Stad stad, Map<BlockPos, BlockState> gewenst) {
		ServerLevel level = stad.level();
		int stap = E2H3Aarde.stap(p);
		// Tralies voor de appa-kamer, alleen in de eerste stappen.
		if (stap <= 1) {
			for (int y = POORT_Y0; y <= POORT_Y1; y++) for (int z = POORT_Z0; z <= POORT_Z1; z++) {
				BlockPos b = stad.o().offset(POORT_X, y, z);
				if (!Schijn.dichtbij(p, b)) continue;
				// Only air is overlaid, so a real block at that spot is never hidden.
				if (level.getBlockState(b).isAir()) gewenst.put(b, tralie(true, false));
			}
		}
		// Koolkramen: kapot zodra de kool-vlag staat, tot stap 15; anders heel.
		for (int nr = 1; nr <= 3; nr++) {
			BlockPos hoek = stad.pos("koolkraam_" + nr);
			if (hoek == null || !Schijn.dichtbij(p, hoek)) continue;
			// From stap 15 onward the stalls show whole again, even with the kool flag set.
			boolean stuk = stap < 15 && E2H3Aarde.LIJN.vlag(p, "kool_" + nr);
			for (Blok k : kraam(stuk)) {
				BlockPos b = hoek.offset(k.dx(), k.dy(), k.dz());
				if (level.getBlockState(b).isAir()) gewenst.put(b, k.state());
			}
		}
		// De appa-poort: tralies voor de opening.
		BlockPos poort = stad.pos("appa_poort");
		if (poort != null && Schijn.dichtbij(p, poort)) {
			// Open zodra de tralies-vlag staat, of na stap 11.
			boolean open = E2H3Aarde.LIJN.vlag(p, V_TRALIES) || stap > 11;
			for (int dx = -TRALIES_HALF; dx <= TRALIES_HALF; dx++) for (int dy = 0; dy < TRALIES_HOOG; dy++) {
				BlockPos b = poort.offset(dx, dy, 0);
				// Open: alleen de onderste delen van de twee buitenste palen blijven staan.
				if (open && (Math.abs(dx) != TRALIES_HALF || dy >= TRALIES_HOOG - 2)) continue;
				// The gate spans dx along X, so the bars connect east and west. The room bars at
				// fixed x use tralie(true, ...) to connect along Z.
				if (level.getBlockState(b).isAir()) gewenst.put(b, tralie(false, false));
			}
		}
	}

	// Per wereld en poort: hier zijn de echte tralies al weggehaald.
	private static final Set<String> OPEN = ConcurrentHashMap.newKeySet();

	/**
	 * Haal de echte ijzeren tralies voor de appa-poort weg, eenmaal per poort.
	 */
	static void traliesWeg(E2H3Aarde.Stad stad) {
		BlockPos poort = stad.pos("appa_poort");
		if (poort == null) return;
		// Key is dimension plus packed position, so the same gate in another world is tracked
		// separately.
		String sleutel = stad.level().dimension().identifier() + "@" + poort.asLong();
		if (OPEN.contains(sleutel)) return; // al gedaan
		// Returns without marking, so a later call tries again once the chunk is loaded.
		if (!stad.level().isLoaded(poort)) return; // nog niet geladen, later opnieuw
		for (int dx = -TRALIES_HALF; dx <= TRALIES_HALF; dx++) for (int dy = 0; dy < TRALIES_HOOG; dy++) {
			BlockPos b = poort.offset(dx, dy, 0);
			// Only iron bars are removed; any other block in the 7x5 frame stays.
			if (stad.level().getBlockState(b).getBlock() instanceof IronBarsBlock) {
				// Flag 2 sends the change to clients without neighbour block updates.
				stad.level().setBlock(b, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
			}
		}
		OPEN.add(sleutel);
	}

	/**
	 * Vergeet welke poorten al open zijn.
	 */
	static void vergeetOpen() {
		// After this, the next traliesWeg call removes real bars again.
		OPEN.clear();
	}

	// IJzeren tralies, verbonden langs Z of langs X; los = nergens verbonden.
	static BlockState tralie(boolean langsZ, boolean los) {
		// With los set, all four sides are false.
		return net.minecraft.world.level.block.Blocks.IRON_BARS.defaultBlockState()
				.setValue(CrossCollisionBlock.NORTH, langsZ && !los)
				.setValue(CrossCollisionBlock.SOUTH, langsZ && !los)
				.setValue(CrossCollisionBlock.EAST, !langsZ && !los)
				.setValue(CrossCollisionBlock.WEST, !langsZ && !los);
	}

	/**
	 * De koolkramen, heel of kapot; eenmalig gelezen uit koolkraam.json.
	 */
	static synchronized List<Blok> kraam(boolean stuk) {
		// Synchronized lazy load, so the file is read once even with concurrent callers.
		if (heel == null) {
			heel = new ArrayList<>();
			kapot = new ArrayList<>();
			String pad = "/data/guhs/einde2/h3_aarde/koolkraam.json";
			try (InputStream in = H3Schijn.class.getResourceAsStream(pad)) {
				if (in == null) {
					LOGGER.warn("einde2 h3_aarde: no {} (the stalls stay as they are)", pad);
				} else {
					JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
					lees(root.getAsJsonArray("heel"), heel);
					lees(root.getAsJsonArray("kapot"), kapot);
				}
			} catch (Exception e) {
				LOGGER.warn("einde2 h3_aarde: could not read {}: {}", pad, e.toString());
			}
		}
		return stuk ? kapot : heel;
	}

	private static void lees(JsonArray lijst, List<Blok> uit) {
		if (lijst == null) return;
		for (JsonElement el : lijst) {
			JsonObject o = el.getAsJsonObject();
			// An entry whose state does not parse is skipped. A missing x, y or z throws, and the
			// catch in kraam keeps only the entries read before it.
			BlockState s = BlockState.CODEC.parse(JsonOps.INSTANCE, o.get("state")).result().orElse(null);
			if (s != null) uit.add(new Blok(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt(), s));
		}
	}
}
