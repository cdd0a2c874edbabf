package nl.qualero.guhs.feature.vadsrijk.zone4.bazen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;

/**
 * Meldt momenten van de zone-4-bazen per speler aan luisteraars en aan de NPC's.
 */
public final class Z4BazenApi {

    /** Luisteraars die elk moment (speler en id) ontvangen. */
    public static final List<BiConsumer<ServerPlayer, String>> MOMENT = new CopyOnWriteArrayList<>();

    private Z4BazenApi() {
    }

    /**
     * Geeft een moment door aan alle luisteraars en meldt bekende momenten aan de betrokken NPC.
     */
    public static void moment(ServerPlayer p, String id) {
        // The list is copy-on-write, so listeners may add or remove themselves during this loop.
        for (BiConsumer<ServerPlayer, String> m : MOMENT) m.accept(p, id);

        // NPCs are told after all listeners have run.
        if (id.equals("zeeslurf_opgevrolijkt")) NpcApi.meld(p, "z4_zeeslurf", "opgevrolijkt");
        else if (id.equals("baas:vliegervanger")) NpcApi.meld(p, "z4_vliegervanger", "verslagen");
    }

    /**
     * Elke speler die aan het gevecht bijdroeg krijgt {@code baas:<id>}, plus de baas-eigen momenten
     * (bij de Vliegervanger het aantal geredde knuffels).
     */
    static void verslagen(Z4Baas b) {
        if (!(b.level() instanceof ServerLevel sl)) return;
        for (ServerPlayer p : sl.players()) {
            // Only players recorded as contributors get moments; bystanders get none.
            if (!b.bijdragen().spelers().contains(p.getUUID())) continue;
            moment(p, "baas:" + b.baasId());
            if (b instanceof Zeeslurf) moment(p, "zeeslurf_opgevrolijkt");
            // Ranges 0 to 3, for example "wrak_knuffels:2".
            if (b instanceof Vliegervanger v) moment(p, "wrak_knuffels:" + v.knuffelsGered());
        }
    }
}
