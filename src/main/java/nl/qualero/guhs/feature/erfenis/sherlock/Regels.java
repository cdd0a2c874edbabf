/*
 * Reads fixed text lines, grouped by key, from a JSON resource on the classpath and hands out one
 * group's list at a time. The map is built lazily under a class lock on the first call, and
 * whatever was read by then, possibly nothing, is kept for all later calls.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vaste tekstregels per groep, ingelezen uit {@code regels.json}.
 */
public final class Regels {
	private static final String PAD = "/data/guhs/erfenis/sherlock/regels.json";
	private static Map<String, List<String>> regels;

	private Regels() {}

	/** De regels van groep {@code wie}; leeg als die groep niet bestaat. */
	public static List<String> sprekers(String wie) {
		return alle().getOrDefault(wie, List.of());
	}

	/** Alle groepen; eenmalig ingelezen en gecachet. */
	public static synchronized Map<String, List<String>> alle() {
		// Null only means "not read yet"; it is set even after a failure, so reading is never
		// retried.
		if (regels == null) {
			Map<String, List<String>> m = new HashMap<>();
			try (var r = Regels.class.getResourceAsStream(PAD)) {
				if (r != null) {
					var obj = JsonParser.parseReader(new InputStreamReader(r, StandardCharsets.UTF_8)).getAsJsonObject();
					for (var e : obj.entrySet()) {
						List<String> lijst = new ArrayList<>();
						e.getValue().getAsJsonArray().forEach(x -> lijst.add(x.getAsString()));
						// Each stored list is unmodifiable.
						m.put(e.getKey(), List.copyOf(lijst));
					}
				}
			} catch (Exception e) {
				LogUtils.getLogger().error("Sherlock: could not read {}", PAD, e);
			}
			regels = m;
		}
		return regels;
	}
}
