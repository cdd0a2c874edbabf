package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Waar het doel van een quest in de wereld ligt.
 *
 * Zo gaat de sleutel: `npc:<id>` · `poi:<naam>` · `gebied:<naam>` · `baas:<naam>`.
 */
public final class QuestPlek {
    private QuestPlek() {
    }

    /** Toegevoegde plekken; voor POI's gaan deze voor op NpcPlekken. */
    public static final Map<String, BlockPos> POI = new ConcurrentHashMap<>();
    public static final Map<String, BlockPos> GEBIED = new ConcurrentHashMap<>();
    public static final Map<String, BlockPos> BAAS = new ConcurrentHashMap<>();

    /** De positie bij deze sleutel, of null als die er niet is. */
    @Nullable
    public static BlockPos pos(@Nullable ServerLevel sl, String plek) {
        // Splits at the first ':', so the part after it may itself contain colons.
        int c = plek.indexOf(':');
        if (c < 0) return null;
        String id = plek.substring(c + 1);
        return switch (plek.substring(0, c)) {
            // Een levende NPC telt waar hij nu staat, anders z'n vaste plek.
            case "npc" -> {
                // Without a level only the registered spot is used, never the live position.
                RijkGuh g = sl == null ? null : Npcs.levend(sl, id);
                var d = Npcs.van(id);
                yield g != null ? g.blockPosition() : d == null ? null : d.plek();
            }
            // containsKey first, so a POI entry here hides NpcPlekken.poi for the same name.
            case "poi" -> POI.containsKey(id) ? POI.get(id) : NpcPlekken.poi(id);
            case "gebied" -> GEBIED.get(id);
            case "baas" -> BAAS.get(id);
            // Unknown prefixes give null just like a missing colon.
            default -> null;
        };
    }

    /** De vertaalsleutel voor de naam van deze plek; zonder sleutel "overal". */
    public static String tekstKey(String plek) {
        int c = plek.indexOf(':');
        // For example "poi:x" gives "vadsrijk.npc.plek.poi.x"; an unknown prefix still builds a
        // key.
        return c < 0 ? "vadsrijk.npc.plek.overal" : "vadsrijk.npc.plek." + plek.substring(0, c) + "." + plek.substring(c + 1);
    }
}
