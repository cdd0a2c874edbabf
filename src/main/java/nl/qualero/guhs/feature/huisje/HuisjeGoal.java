package nl.qualero.guhs.feature.huisje;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import nl.qualero.guhs.feature.knus.Dagdeel;

/** Het ritme van de bewoners van een huisje: het dagdeel bij het huisje bepaalt wat ze doen. */
public final class HuisjeGoal {

    /** Voor de tests: een vast dagdeel per huisje (het hart), in plaats van de klok. */
    public static final Map<BlockPos, Dagdeel> TEST_DAGDEEL = new ConcurrentHashMap<>();

    private HuisjeGoal() {}

    /** Het dagdeel bij dit huisje. */
    public static Dagdeel dagdeel(ServerLevel level, Huisje huisje) {
        Dagdeel vast = TEST_DAGDEEL.get(huisje.pos());
        return vast != null ? vast : Dagdeel.huidig(level);
    }
}
