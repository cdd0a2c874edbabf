package nl.qualero.guhs.feature.safari.momenten;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.lobby.Beleving;
import nl.qualero.guhs.feature.safari.rit.Pad;
import nl.qualero.guhs.feature.safari.rit.RitData;

import org.slf4j.Logger;

/**
 * De routes van de parade: het ijskust-stuk van de rit-route en de dorp-route
 * uit parade.json of de beleving.
 */
public final class ParadeRoute {
	private static final Logger LOGGER = LogUtils.getLogger();
	static final String BESTAND = "/data/guhs/safari/parade.json";
	/**
	 * Filled on the first call and then kept for the rest of the run.
	 */
	private static List<Vec3> dorp;

	/**
	 * Het langste aaneengesloten stuk van de rit-route binnen de ijskust-zone, in
	 * stappen van 1.5. Leeg als er geen route of zone is.
	 */
	static List<Vec3> ijskust() {
		List<Vec3> uit = new ArrayList<>();
		Pad route = RitData.get().route;
		ParkData d = ParkData.get();
		int zone = d.zoneIndex("ijskust");
		if (route == null || zone < 0 || route.lengte() <= 0) {
			return uit;
		}
		/*
		 * De route wordt twee keer afgelopen, zodat een stuk dat over het
		 * beginpunt heen loopt heel blijft; het langste stuk in de zone wint.
		 */
		int n = (int) Math.floor(route.lengte() / 1.5);
		List<Vec3> run = new ArrayList<>();
		// The 6000 cap limits work on very long routes, cutting the second lap short. If the whole
		// route is in the zone, the result holds both laps.
		for (int i = 0; i < n * 2 && i < 6000; i++) {
			Vec3 p = route.op((i % n) * 1.5);
			if (d.zone((int) Math.floor(p.x), (int) Math.floor(p.z)) == zone) {
				run.add(p);
			} else {
				if (run.size() > uit.size()) uit = run;
				run = new ArrayList<>();
			}
		}
		// The last run may still be open when the loop ends.
		return run.size() > uit.size() ? run : uit;
	}

	/** Het dorp-rondje uit parade.json, anders uit de parade-route van de beleving. */
	static synchronized List<Vec3> dorp() {
		if (dorp == null) {
			dorp = laad();
			// Fewer than two points cannot make a Pad, so the beleving route is used instead.
			if (dorp.size() < 2) {
				dorp = new ArrayList<>();
				for (BlockPos p : Beleving.get().paradeDorp) dorp.add(Vec3.atBottomCenterOf(p));
			}
		}
		return dorp;
	}

	private static List<Vec3> laad() {
		List<Vec3> uit = new ArrayList<>();
		try (InputStream in = ParadeRoute.class.getResourceAsStream(BESTAND)) {
			if (in == null) return uit;
			JsonElement el = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			if (el.isJsonObject() && el.getAsJsonObject().has("dorp")) {
				for (JsonElement p : el.getAsJsonObject().getAsJsonArray("dorp")) uit.add(punt(p));
			}
		} catch (Exception e) {
			LOGGER.error("Safari parade: {} is broken, using the village loop of beleving.json", BESTAND, e);
			uit.clear();
		}
		return uit;
	}

	/** Een punt: [x,y,z] of {x,y,z}. */
	static Vec3 punt(JsonElement p) {
		if (p.isJsonArray()) {
			JsonArray a = p.getAsJsonArray();
			// Block coordinates become block centres in x and z; y stays on the block bottom.
			return new Vec3(a.get(0).getAsInt() + 0.5, a.get(1).getAsInt(), a.get(2).getAsInt() + 0.5);
		}
		JsonObject o = p.getAsJsonObject();
		return new Vec3(o.get("x").getAsInt() + 0.5, o.get("y").getAsInt(), o.get("z").getAsInt() + 0.5);
	}

	private ParadeRoute() {
	}
}
