/*
 * Keeps a static registry of loot tables by id, in registration order: registreer stores a table,
 * van looks one up (null if absent), and alle gives a read-only view of the map.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** Alle loot-tabellen, op id. */
public final class LootTabellen {
    private static final Map<String, LootTabel> ALLE = new LinkedHashMap<>();

    private LootTabellen() {}

    public static synchronized void registreer(String id, LootTabel t) {
        // A repeated id replaces the table but keeps its first position in the order.
        ALLE.put(id, t);
    }

    @Nullable public static LootTabel van(String id) {
        return ALLE.get(id);
    }

    public static Map<String, LootTabel> alle() {
        return Collections.unmodifiableMap(ALLE);
    }
}
