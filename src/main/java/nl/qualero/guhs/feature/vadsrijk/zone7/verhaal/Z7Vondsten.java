package nl.qualero.guhs.feature.vadsrijk.zone7.verhaal;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.zone7.stad.StadPlekken;

/**
 * Zone 7: de vondsten, plus de puzzel-wijken en de tram-halte als doelwit.
 */
final class Z7Vondsten {

    /**
     * meld is the notice the player waits on, blok is the named spot in the city, and poi is the
     * fallback position.
     */
    private record Blok(String meld, String blok, String poi) {
    }

    private Z7Vondsten() {
    }

    static void registreer() {
        Vondsten.IN_VOLGORDE.add("z7_");
        // Every find of a kind is passed to Z7Haken.vind along with that kind.
        Z7VerhaalPlekken.VONDST.forEach((soort, plekken) ->
                Vondsten.vondst(soort, plekken, (p, sl, id, b) -> Z7Haken.vind(p, sl, soort, id, b)));

        Z7VerhaalPlekken.PUZZEL_POI.forEach((wijk, poi) ->
                blok(new Blok("z7:puzzel_" + wijk, "puzzel_" + wijk, poi)));

        blok(new Blok("z7:tramrit", "halte_station", "z7_raderstation"));
    }

    /** Wijst het blok aan zolang de speler op deze melding wacht. */
    private static void blok(Blok b) {
        // An empty map means no marker, so the block is only pointed out while the wait lasts.
        Vondsten.doelwit(b.meld(), p ->
                Z7Haken.wachtOp(p, b.meld()) ? Map.of("blok", waar(p, b)) : Map.of());
    }

    /** De plek van het blok in de stad, anders de poi. */
    private static BlockPos waar(ServerPlayer p, Blok b) {
        MinecraftServer s = p.level().getServer();
        // With no server, or when the city does not know the block, the POI is used instead.
        BlockPos w = s == null ? null : StadPlekken.waar(s, b.blok());
        return w != null ? w : Z7VerhaalPlekken.poi(b.poi());
    }
}
