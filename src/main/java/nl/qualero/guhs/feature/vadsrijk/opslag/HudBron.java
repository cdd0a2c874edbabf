package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/** Vult de HUD-info voor elke speler: de eigen statussen en die van het laatst
    geraakte doel. Werkt ook de gietbalk bij. */
public final class HudBron {

    /** Hoe lang (in ticks) een geraakt doel in beeld blijft. */
    public static final int DOEL_TICKS = 100;

    /** Het doel van een speler: entity-id en tijdstip van de laatste klap. */
    private record Doel(int id, long tijd) {}
    /**
     * Keyed by player UUID; one target per player.
     */
    private static final Map<UUID, Doel> DOEL = new ConcurrentHashMap<>();

    /** Of het laatst gestuurde pakket leeg was — lege pakketten worden maar één keer gestuurd. */
    private static final Map<UUID, Boolean> LEEG_GESTUURD = new ConcurrentHashMap<>();

    private HudBron() {}

    /** Onthoudt na elke klap van een speler op een ander wezen dat wezen als doel. */
    static void init() {
        Schade.NA_KLAP.add(u -> {
            LivingEntity bron = u.klap().bron();
            // Only players are tracked, and hitting oneself does not change the target.
            if (bron instanceof ServerPlayer sp && u.klap().doel() != sp)
                DOEL.put(sp.getUUID(), new Doel(u.klap().doel().getId(), sp.level().getGameTime()));
        });
    }

    /** Elke 5 ticks: gietbalk bijwerken en de HUD-info naar elke speler sturen. */
    static void tick(MinecraftServer server) {
        // Running every 5 ticks also sets how often Gietbalk.peil is checked.
        if (server.getTickCount() % 5 != 0) return;
        ServerLevel level = Vadsrijk.level(server);
        if (level == null) return;
        long nu = level.getGameTime();
        for (ServerPlayer sp : level.players()) {
            Gietbalk.peil(sp, nu);
            List<OpslagPayloads.StatusRegel> eigen = regels(sp);

            // -1 means no target.
            int doelId = -1;
            List<OpslagPayloads.StatusRegel> doelSt = List.of();
            Doel d = DOEL.get(sp.getUUID());
            if (d != null) {
                Entity ent = level.getEntity(d.id());
                // Example: a hit at tick 1000 keeps the target shown up to tick 1100, as long as
                // it is alive and loaded.
                if (nu - d.tijd() <= DOEL_TICKS && ent instanceof LivingEntity le && ent.isAlive()) {
                    doelId = d.id(); doelSt = regels(le);
                } else DOEL.remove(sp.getUUID());   // weg, dood of te lang geleden
            }

            // Een leeg pakket één keer sturen, daarna niet meer tot er weer iets is.
            boolean leeg = eigen.isEmpty() && doelId < 0;
            // The first empty packet is still sent so the client can clear its HUD. A non-empty
            // packet stores false and makes the next empty one go out again.
            if (leeg && Boolean.TRUE.equals(LEEG_GESTUURD.get(sp.getUUID()))) continue;
            LEEG_GESTUURD.put(sp.getUUID(), leeg);

            PacketDistributor.sendToPlayer(sp, new OpslagPayloads.HudInfo(eigen, doelId, doelSt));
        }
    }

    /** De actieve statussen van een wezen als HUD-regels. */
    static List<OpslagPayloads.StatusRegel> regels(LivingEntity e) {
        List<OpslagPayloads.StatusRegel> l = new ArrayList<>();
        for (Map.Entry<Status, Statussen.Actief> en : Statussen.van(e).entrySet())
            l.add(new OpslagPayloads.StatusRegel(en.getKey().ordinal(),
                    en.getValue().ticks, (float) en.getValue().sterkte));
        return l;
    }

    /** Vergeet een speler (bij uitloggen). */
    static void vergeet(UUID id) {
        DOEL.remove(id);
        LEEG_GESTUURD.remove(id);
        // The Gietbalk record is cleared too, so after rejoining the current cast is sent again.
        Gietbalk.vergeet(id);
    }

    /** Zet voor deze speler een wezen als doel. */
    public static void zetDoel(ServerPlayer speler, Entity e) {
        // The time is set to now, so the target shows for DOEL_TICKS from this call.
        DOEL.put(speler.getUUID(), new Doel(e.getId(), speler.level().getGameTime()));
    }

}
