package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8RijdierenRegistry;

/**
 * Laat een speler op een lijnpaard over een vaste baan rijden.
 */
public final class Lijnrijder {

    private Lijnrijder() {}

    /**
     * At most one ride per player UUID.
     */
    private static final Map<UUID, Galop> RITTEN = new ConcurrentHashMap<>();

    /**
     * klaar runs only when the end of the track is reached. Every other way out ends the ride
     * without it.
     */
    private static final class Galop implements LijnEntity.Rit {
        final UUID speler;
        final LijnpaardEntity paard;
        final Runnable klaar;
        int factorTot;
        boolean over;

        Galop(UUID speler, LijnpaardEntity paard, Runnable klaar) {
            this.speler = speler;
            this.paard = paard;
            this.klaar = klaar;
        }

        @Override
        public boolean tik(LijnEntity e) {
            MinecraftServer srv = e.level().getServer();
            ServerPlayer p = srv == null ? null : srv.getPlayerList().getPlayer(speler);
            if (over || p == null || p.hasDisconnected() || !p.isAlive()
                    || p.level() != e.level() || p.getVehicle() != e) {
                einde(this); // de andere kant al los: haak dit af
                return false;
            }
            // factorTot 0 means no timed factor is active. When the countdown reaches 0 the speed
            // returns to factor 1.
            if (factorTot > 0 && --factorTot == 0) paard.factor(1.0);
            // While e.gezien is false, the server steps the ride itself from the player's last
            // client input.
            if (!e.gezien) e.simuleer(LijnEntity.invoer(p.getLastClientInput()));

            Baan b = e.baan();
            // The ride ends within 0.05 of the track end. A null track ends it at once.
            if (b != null && !(e.st.s >= b.lengte - 0.05)) {
                return true;
            }
            // The ride is marked over and unregistered before dismounting, so later tik or stop
            // calls treat it as finished.
            einde(this);
            e.uit = true;
            p.stopRiding();
            if (b != null) {
                // The player lands at the track end on the current lateral offset, 0.1 above it.
                Vec3 v = b.op(b.lengte, e.st.lat);
                p.teleportTo(v.x, v.y + 0.1, v.z);
            }
            klaar.run();
            return false;
        }
    }

    /**
     * Zet iemand op een lijnpaard en laat de server rijden.
     */
    public static void start(ServerPlayer p, List<Vec3> lijn, double breedte,
                             double snelheid, Runnable klaar) {
        // Any earlier ride of this player is ended and its horse discarded first.
        stop(p);
        ServerLevel sl = p.level();
        LijnpaardEntity e = Z8RijdierenRegistry.LIJNPAARD.get().create(sl, EntitySpawnReason.EVENT);
        if (e == null) return;
        Baan b = new Baan(lijn);
        e.zetBaan(b);
        e.zet(snelheid, Math.max(0, breedte));
        e.zetUiterlijk(Z8Rijdieren.paardLook(p));
        e.zetFase(1);
        e.zetOp();
        Galop g = new Galop(p.getUUID(), e, klaar);
        e.rit = g;
        // Een eigen rijdier waar de speler nog op zit verdwijnt.
        if (p.getVehicle() instanceof RijdierEntity oud && oud.eigenaar() != null) Rijdieren.poef(oud);
        // If spawning fails, nothing is registered and klaar never runs.
        if (!sl.addFreshEntity(e)) return;
        // De speler kijkt meteen in de rijrichting van het begin van de baan.
        p.setYRot(b.yaw(0));
        RITTEN.put(p.getUUID(), g);
        // If mounting fails, the entry and the horse are removed again so no ride is left half set
        // up.
        if (!p.startRiding(e, true, true)) {
            RITTEN.remove(p.getUUID());
            e.discard();
            return;
        }
        sl.sendParticles(ParticleTypes.CLOUD, e.getX(), e.getY() + 0.6, e.getZ(), 14, 0.6, 0.4, 0.6, 0.03);
    }

    public static void stop(ServerPlayer p) {
        Galop g = RITTEN.get(p.getUUID());
        if (g != null) {
            einde(g);
            g.paard.uit = true;
            g.paard.ejectPassengers(); // haakt de rider netjes af
            g.paard.discard();
        }
    }

    private static void einde(Galop g) {
        g.over = true;
        // This removes the entry only if it still maps to this ride, so ending an old ride never
        // drops a newer one.
        RITTEN.remove(g.speler, g);
    }

    /** Afgelegde afstand langs de baan, of -1 als de speler níet op een paard zit. */
    public static double plek(ServerPlayer p) {
        Galop g = RITTEN.get(p.getUUID());
        return g == null ? -1 : g.paard.st.s;
    }

    /** Huidige zijwaartse afwijking, of 0 zonder rit. */
    public static double zij(ServerPlayer p) {
        Galop g = RITTEN.get(p.getUUID());
        return g == null ? 0 : g.paard.st.lat;
    }

    /** Is het paard deze tik hoog in de lucht? */
    public static boolean hup(ServerPlayer p) {
        Galop g = RITTEN.get(p.getUUID());
        return g != null && g.paard.st.hup > 0.25;
    }

    /** Zet het paard terug op afstand s langs de baan. */
    public static void zetPlek(ServerPlayer p, double s) {
        Galop g = RITTEN.get(p.getUUID());
        Baan b = g == null ? null : g.paard.baan();
        // Clamped to [0, lengte - 0.5], so a placement cannot trip the end check at once. On a
        // track of length 100, s = 120 becomes 99.5.
        if (b != null) g.paard.zetTerug(Math.max(0, Math.min(b.lengte - 0.5, s)), 0, 0);
    }

    /**
     * Snelheid tijdelijk vermenigvuldigd.
     *
     * @param f   factor (0 = stil, hoogstens 2)
     * @param ticks hoe lang (minimaal 1)
     */
    public static void remfactor(ServerPlayer p, double f, int ticks) {
        Galop g = RITTEN.get(p.getUUID());
        if (g != null) {
            // A new call replaces the earlier factor and countdown. maxV still ignores factors
            // below 1.
            g.paard.factor(Math.max(0, Math.min(2.0, f)));
            g.factorTot = Math.max(1, ticks);
        }
    }

    public static @Nullable LijnpaardEntity paard(ServerPlayer p) {
        Galop g = RITTEN.get(p.getUUID());
        return g == null ? null : g.paard;
    }

    /** Vergeet alle lopende ritten. */
    public static void wis() {
        // Only the lookup entries go. Running rides are not marked over, and stop can no longer
        // find them.
        RITTEN.clear();
    }
}
