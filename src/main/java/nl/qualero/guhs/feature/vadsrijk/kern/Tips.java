package nl.qualero.guhs.feature.vadsrijk.kern;

import net.minecraft.server.level.ServerPlayer;

/**
 * Eenmalige tips. Een tip verschijnt de eerste maal dat iets gebeurt. Onthouden in de
 * spelerdata, server-side.
 */
public final class Tips {
    private Tips() {}

    /** Toont de tip als deze nog niet gezien was. true als ze nu voor het eerst verscheen. */
    public static boolean toon(ServerPlayer p, String key) {
        // Outside the dimension nothing is recorded, so the tip can still appear later. The key is
        // recorded before anything is sent.
        if (!Vadsrijk.in(p) || !Spelers.data(p).tips.add(key)) {
            return false;
        }
        KernPayloads.stuur(p, new KernPayloads.Tip(key));
        return true;
    }

    /** Wis alle gezien-markeringen van tips. */
    public static void vergeet(ServerPlayer p) {
        Spelers.data(p).tips.clear();
    }
}
