package nl.qualero.guhs.feature.vadsrijk.geluid;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/**
 * Stuurt spelers in de zone-7-tegels het lichtniveau van de stad voor het geluid,
 * alleen als het sinds de vorige keer veranderd is.
 */
public final class Z7Klank {

    private Z7Klank() {}

    /** De queststap waarna de stad altijd vol licht is. */
    public static final String STAP_VOL = "z7_hq04_hart";

    /** Speler → laatst gestuurde lichtniveau; alleen bij verandering opnieuw sturen. */
    private static final Map<UUID, Integer> GESTUURD = new ConcurrentHashMap<>();

    static void register() {
        TikWacht.post("Z7Klank.tik", e -> tik(e.getServer()));
        // vergeet het gestuurde niveau, zodat het daarna opnieuw gestuurd wordt
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) ->
                GESTUURD.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                GESTUURD.remove(e.getEntity().getUUID()));
    }

    /** Het lichtniveau over alle wijken: 2 = vol, 1 = begonnen, 0 = niets; vol ook als de queststap klaar is. */
    public static int licht(ServerPlayer p) {
        CompoundTag l = Spelers.data(p).extra("z7stad").getCompoundOrEmpty("licht");
        int licht = 0;
        for (String wijk : l.keySet()) {
            int v = l.getIntOr(wijk, 0);
            // A district at 2 or more, or the key "vol" with any positive value, counts as full.
            // Any other positive value counts as begun, and the highest value wins. For example,
            // {a: 1, vol: 1} gives 2.
            licht = Math.max(licht, v >= 2 || "vol".equals(wijk) && v > 0 ? 2 : v > 0 ? 1 : 0);
        }
        // The quest is only looked up when the city is not already full.
        if (licht < 2 && Questlog.klaar(p, STAP_VOL)) licht = 2;
        return licht;
    }

    static void tik(MinecraftServer server) {
        // This runs once every 40 ticks, on the tick where the count modulo 40 is 23.
        if (server.getTickCount() % 40 != 23) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Players outside the tiles keep their entry. If they come back at the same level,
            // nothing is sent.
            if (!Vadsrijk.in(p) || !Z7WereldPlekken.inTegels(p.getX(), p.getZ())) continue;
            int l = licht(p);
            // put returns the previous level. For the first time it returns null, so the level is
            // always sent.
            Integer oud = GESTUURD.put(p.getUUID(), l);
            // This compares the unboxed int, not the Integer object.
            if (oud != null && oud == l) continue;
            PacketDistributor.sendToPlayer(p, new GeluidPayloads.Speel("z7licht", Integer.toString(l)),
                    new CustomPacketPayload[0]);
        }
    }
}
