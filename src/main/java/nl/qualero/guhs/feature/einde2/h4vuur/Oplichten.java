package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bestaand.Schijn;

/** Welke blokken een speler nu opgelicht ziet. */
final class Oplichten {

    /**
     * Per player an immutable copy, so later changes to the caller's map have no effect.
     */
    private static final Map<UUID, Map<BlockPos, BlockState>> NU = new ConcurrentHashMap<>();

    private Oplichten() {
    }

    /** Zet de opgelichte blokken van deze speler; leeg wist ze. */
    static void zet(ServerPlayer p, Map<BlockPos, BlockState> blokken) {
        // Empty removes the entry, so van returns Map.of().
        if (blokken.isEmpty()) NU.remove(p.getUUID());
        else NU.put(p.getUUID(), Map.copyOf(blokken));
        Schijn.straks(p);
    }

    /** De opgelichte blokken van deze speler, leeg als er geen zijn. */
    static Map<BlockPos, BlockState> van(ServerPlayer p) {
        return NU.getOrDefault(p.getUUID(), Map.of());
    }

    static void wis(ServerPlayer p) {
        // Refreshes only when something was actually removed.
        if (NU.remove(p.getUUID()) != null) Schijn.straks(p);
    }

    /** Vult gewenst met de opgelichte blokken dicht bij de speler. */
    static void vul(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
        Map<BlockPos, BlockState> m = NU.get(p.getUUID());
        if (m != null) {
            m.forEach((pos, state) -> {
                // Only nearby positions are added; existing entries for the same position are
                // overwritten.
                if (Schijn.dichtbij(p, pos)) gewenst.put(pos, state);
            });
        }
    }
}
