package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

/** The keizersringen, one per finger, kept per player in the seen-set as "keizersring:&lt;vinger&gt;". */
public final class Keizersringen {

    /** De vingers. */
    public static final List<String> VINGERS =
            List.of("ringvinger", "wijsvinger", "langevinger", "duim");

    private Keizersringen() {}

    /** Heeft deze speler deze vinger? (de ringvinger komt er alsnog bij als de z6-raid gehaald is) */
    public static boolean heeft(ServerPlayer p, String vinger) {
        SpelerData d = Spelers.data(p);
        // The ringvinger is added the first time it is checked after the z6 raid clear, so the key
        // stays even if the flag changes later.
        if ("ringvinger".equals(vinger) && !d.gezien.contains("keizersring:ringvinger")
                && d.extra("z6raid").getBooleanOr("clear", false)) {
            d.gezien.add("keizersring:ringvinger");
        }
        return d.gezien.contains("keizersring:" + vinger);
    }

    /** Geeft de vinger. */
    public static void geef(ServerPlayer p, String vinger) {
        // Uses the same "keizersring:" prefix that heeft reads.
        Spelers.data(p).gezien.add("keizersring:" + vinger);
    }

    /** Hoeveel vingers heeft deze speler? */
    public static int aantal(ServerPlayer p) {
        int n = 0;
        // Goes through heeft, so counting can also add the ringvinger.
        for (String v : VINGERS) {
            if (heeft(p, v)) {
                n++;
            }
        }
        return n;
    }
}
