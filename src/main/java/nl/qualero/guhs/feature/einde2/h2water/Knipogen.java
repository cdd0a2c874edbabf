package nl.qualero.guhs.feature.einde2.h2water;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.common.util.FakePlayer;

import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.VerhaalPayloads;

/// Speelt korte optionele cutscenes (knipogen) af bij een camera-anker uit het oord,
/// alleen voor echte spelers met een client die het verhaal-kanaal kent.
public final class Knipogen {

    private Knipogen() {}

    /// Mag [p] een knipoog zien? Geen FakePlayer, en een client met het verhaal-kanaal.
    static boolean kanZien(ServerPlayer p) {
        // Only clients that registered the Speel payload channel can receive the cutscene.
        return !(p instanceof FakePlayer)
                && p.connection != null
                && p.connection.hasChannel(VerhaalPayloads.Speel.TYPE);
    }

    /// Het laatste punt van de markers [station] in het oord, of null als er geen oord of
    /// geen punt is.
    @Nullable
    static BlockPos anker(ServerPlayer p, String station) {
        E2H2Water.Oord o = E2H2Water.oord(p.level().getServer());
        List<BlockPos> punten = o == null ? List.of() : o.punten(station);
        // Without an oord the list is empty, so this also returns null.
        return punten.isEmpty() ? null : punten.get(punten.size() - 1);
    }

    /// Speelt [knipoog] bij het anker van [camera] als er een anker is, de speler hem nog
    /// niet zag en hem kan zien; [daarna] gaat mee naar de cutscene. Geeft terug of hij speelt.
    static boolean toon(ServerPlayer p, Cutscene knipoog, String camera,
                        @Nullable Consumer<ServerPlayer> daarna) {
        BlockPos anker = anker(p, camera);
        // Returns false without playing if there is no anchor, the scene was already seen, or the
        // player cannot see it.
        if (anker == null || Cutscenes.gezien(p, knipoog.id()) || !kanZien(p)) return false;
        return Cutscenes.speel(p, knipoog, anker, Rotation.NONE, daarna);
    }

    /// Zelfde als [#toon].
    static boolean na(ServerPlayer p, Cutscene koos, String camera,
                      Consumer<ServerPlayer> daarna) {
        // Thin alias of toon with the same checks and result.
        return toon(p, koos, camera, daarna);
    }
}
