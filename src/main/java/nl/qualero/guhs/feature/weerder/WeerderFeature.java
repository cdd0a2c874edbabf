/*
 * Provides the same entry points as the other features, none of which registers anything, plus
 * wildeGuhMag, which says whether a wild guh may appear at a position.
 */
package nl.qualero.guhs.feature.weerder;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Ingangspunt van Weerder. De code bevat alleen de vraag of er op een plek een wilde guh mag
 * komen; er is niets eigens te registreren.
 */
public final class WeerderFeature {

    private WeerderFeature() {}

    /** Nothing of its own to put on the bus yet. */
    public static void register(IEventBus modBus) {
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** Mag er op deze plek een wilde guh komen? Deze code heeft er geen regels voor: overal. */
    public static boolean wildeGuhMag(ServerLevel level, BlockPos pos) {
        // Always true for every level and position, so callers get no restriction from this check.
        return true;
    }
}
