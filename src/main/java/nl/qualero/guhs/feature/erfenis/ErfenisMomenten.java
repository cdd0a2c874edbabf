package nl.qualero.guhs.feature.erfenis;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Momenten uit de Erfenis voor een speler. Online gaan ze meteen naar
 * de luisteraars; offline worden ze bewaard en bij de volgende inlog
 * alsnog uitgesproken.
 */
public final class ErfenisMomenten {

    /**
     * Copy-on-write lets listeners sign up while melding iterates.
     */
    private static final List<BiConsumer<ServerPlayer, String>> LUISTERAARS = new CopyOnWriteArrayList<>();

    private ErfenisMomenten() {}

    /** Ieder die een moment wil vangen, schrijft zich hier in. */
    public static void luister(BiConsumer<ServerPlayer, String> l) {
        LUISTERAARS.add(l);
    }

    /**
     * Spreek het moment uit richting een speler. Online: nu. Offline:
     * bewaard in de Erfenis-data tot de volgende inlog.
     */
    public static void melding(MinecraftServer server, UUID speler, String moment) {
        ServerPlayer p = server.getPlayerList().getPlayer(speler);
        if (p == null) {
            ErfenisData.get(server).bewaarMoment(speler, moment);
            return;
        }
        for (BiConsumer<ServerPlayer, String> l : LUISTERAARS) {
            // A failing listener is logged with its moment and does not stop the others.
            try { l.accept(p, moment); }
            catch (RuntimeException e) { LogUtils.getLogger().warn("Erfenis: moment {} listener failed", moment, e); }
        }
    }

    /** Bij inlog de bewaarde momenten uitspreken. */
    static void opLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        MinecraftServer server = p.level().getServer();
        ErfenisData data = ErfenisData.get(server);
        List<String> avond = data.haalMomenten(p.getUUID());
        // Each stored moment goes back through melding; if the player list does not return the
        // player yet, it is stored again rather than lost.
        for (String moment : avond) melding(server, p.getUUID(), moment);
    }
}
