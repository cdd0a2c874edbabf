/*
 * Sets up the airship line between the zone 5 port and Rozenkloof in zone 6. `registreer` adds it
 * to the line list once. It also installs a departure lock message for the outward trip and chains
 * an arrival handler. When a player arrives at Rozenkloof, that handler starts the zone hooks and
 * then plays the arrival story or an NPC notice.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.luchtschip.Lijnen;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Luchtschepen;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;

/**
 * De luchtschiplijn tussen zone 5 en zone 6.
 */
public final class Z6Lijn {

    public static final String ID = "z5_z6";

    /**
     * Each port has an id, a location, a yaw and the zone it belongs to.
     */
    public static final Lijnen.Haven STAARTHAVEN = new Lijnen.Haven(
            "haven_z5_z6_vertrek", Z6VerhaalPlekken.STAARTHAVEN, 270f, "z5");
    public static final Lijnen.Haven ROZENKLOOF = new Lijnen.Haven(
            "haven_z6_z5_vertrek", Z6VerhaalPlekken.LUCHTHAVEN, 0f, "z6");

    /**
     * The line's route runs from `STAARTHAVEN` to `ROZENKLOOF` through the `LIJN_E_VIA` points.
     * Its last value is 3300.
     */
    public static final Lijnen.Lijn LE = new Lijnen.Lijn(ID, "E",
            STAARTHAVEN, ROZENKLOOF, Z6VerhaalPlekken.LIJN_E_VIA, 3300);

    /**
     * Guards `registreer`, so the arrival handler is wrapped only once.
     */
    private static boolean klaar;

    private Z6Lijn() {}

    /** Registreert de lijn eenmalig. */
    static synchronized void registreer() {
        if (klaar) return;
        klaar = true;
        // Checks by id, so a line already added elsewhere is not duplicated.
        if (Lijnen.vanId(ID) == null) Lijnen.ALLE.add(LE);

        // Op de heenreis een slot-melding zolang Z6Verhaal.slot iets teruggeeft.
        Luchtschepen.SLOT.putIfAbsent(ID, (BiFunction<ServerPlayer, Boolean, String>) (p, heen) -> !heen
                || Z6Verhaal.slot(p) == null ? null : "vadsrijk.luchtschip.slot.z6");

        // Bij aankomst in Rozenkloof de zone starten.
        BiConsumer<ServerPlayer, Lijnen.Haven> oud = Luchtschepen.AANKOMST;
        // Wraps the previous handler instead of replacing it, so earlier arrival logic still runs
        // first. Only arrivals at the Rozenkloof port trigger zone 6.
        Luchtschepen.AANKOMST = (p, h) -> {
            oud.accept(p, h);
            if (h.id().equals(ROZENKLOOF.id())) aangekomen(p);
        };
    }

    /**
     * The first arrival plays the arrival story. Later arrivals only send the "aangekomen" NPC
     * notice.
     */
    static void aangekomen(ServerPlayer p) {
        Z6Haken.start(p);
        if (!Z6Verhaal.aankomstGezien(p)) Z6Verhaal.aankomst(p);
        else NpcApi.meld(p, "z6", "aangekomen");
    }
}
