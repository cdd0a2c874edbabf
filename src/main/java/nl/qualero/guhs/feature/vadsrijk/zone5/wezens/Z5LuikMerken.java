package nl.qualero.guhs.feature.vadsrijk.zone5.wezens;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;

public final class Z5LuikMerken {
    // Geheime luiken, met het gebied dat ze ook bekend maakt als je het bezocht hebt.
    public static final Map<String, String> GEHEIM = Map.of(
            "buik_in", "z5_buikgangen", "nest_in", "z5_schuilnest");
    private static final String SLICE = "z5wezens_luik";

    private Z5LuikMerken() {
    }

    // Het vondst-doel van een luik.
    public static String doel(String luik) {
        return "z5luik:" + luik;
    }

    // Meldt elk luik aan als vondst; een luik wordt alleen getoond als de speler het kent.
    static void registreer() {
        for (Z5WezensPlekken.Luik l : Z5WezensPlekken.LUIKEN) {
            // kent is asked per player each time, so an empty map hides an unknown hatch.
            Vondsten.altijd(doel(l.id()), p -> kent(p, l.id())
                    ? Map.of(l.id(), l.klik()) : Map.of(),
                    (p, sl, id, b) -> Z5Bouw.ga(p, sl, l));
        }
    }

    // Een luik is bekend als het niet geheim is, als de speler het al gebruikte, of het bijbehorende gebied bezocht.
    public static boolean kent(ServerPlayer p, String luik) {
        String gebied = GEHEIM.get(luik);
        return gebied == null
                || Spelers.data(p).extra(SLICE).getBooleanOr(luik, false)
                || Voltooiing.bezocht(p, gebied);
    }

    static void gebruikt(ServerPlayer p, String luik) {
        // Only secret hatches are stored. The flag is never cleared here.
        if (GEHEIM.containsKey(luik)) {
            Spelers.data(p).extra(SLICE).putBoolean(luik, true);
        }
    }

}
