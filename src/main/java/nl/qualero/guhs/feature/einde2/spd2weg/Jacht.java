package nl.qualero.guhs.feature.einde2.spd2weg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.DennisMikaEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Duwtje;

/**
 * <b>De jacht</b>: Dennis rijdt achter de speler aan. Dennis rijdt niet vrij door de wereld maar
 * langs een vaste <b>route</b>, met een servergestuurde afstand op die route.
 *
 * <p>De race-logica zit in {@link Rit} (puur rekenwerk op de route). Deze klasse draait de echte
 * wereld: de entity, de stap per tick en de afhandeling van de uitkomst.
 */
final class Jacht {

    // --- Dennis' snelheid in blokken per tick.

    /** Dennis als de speler kan sprinten. */
    static final double SNEL = 0.245;
    /** Dennis als de speler niet kan sprinten. */
    static final double TRAAG = 0.185;

    // --- De regels, in blokken.

    /** Zo dicht zit Dennis achter je en je bent gepakt. */
    static final double GEPAKT = 1.5;
    /** Voorsprong van de speler op Dennis bij de start of na terugzetten. */
    static final double VOORSPRONG = 8.0;
    /** Verder dan dit van de route af en de jacht stopt. */
    static final double KWIJT = 14.0;
    /** Alleen binnen deze afstand van de route kan Dennis je pakken. */
    static final double NAAST_DE_WEG = 4.5;

    /** Ticks wachten voor Dennis vertrekt na een start of terugzetten. */
    static final int START_WACHT = 30;

    /** Routepunt (index) van de start en van de tussenstop. */
    static final int START_PUNT = 2;
    static final int HALF_PUNT = 6;

    private Jacht() { }

    // ------------------------------------------------------------------ de race

    /** Wat er deze tick gebeurt. */
    enum Uit { NIETS, GEPAKT, HALF, POORT, KWIJT }

    /**
     * De race, als afstanden op de route. De positie van de speler wordt per tick op de route
     * geprojecteerd.
     */
    static final class Rit {
        final Route r;
        final double poort;
        double dennis;
        /** Waar de speler na gepakt worden terugkomt: de start of de tussenstop. */
        double checkpoint;
        double speler;
        boolean half;
        int wacht = START_WACHT;
        int gepakt;

        Rit(Route route, double spelerVanaf) {
            r = route;
            // If index 9 were out of range, bij would clamp it to the route end.
            poort = route.bij(9);
            checkpoint = route.bij(START_PUNT);
            if (spelerVanaf >= route.bij(HALF_PUNT)) {
                checkpoint = route.bij(HALF_PUNT);
                half = true;
            }
            speler = spelerVanaf;
            // Dennis starts VOORSPRONG behind the nearer of the player and the checkpoint, never
            // below 0. For example, with the start at 20 and the player at 30 before the halfway
            // point, Dennis starts at 12, which is 18 blocks back.
            dennis = Math.max(0, Math.min(spelerVanaf, checkpoint) - VOORSPRONG);
        }

        /** Een tick. {@code kanSprinten} bepaalt Dennis' snelheid. */
        Uit stap(Vec3 positie, boolean kanSprinten) {
            speler = r.naast(positie);
            Vec3 op = r.op(speler);
            // The off-route check runs before the gate and catch checks. A player more than KWIJT
            // blocks from the route ends the chase even if Dennis has just reached them.
            if (Route.vlak(op, positie) > KWIJT) return Uit.KWIJT;
            // The 0.8-block margin lets a player count as through the gate slightly before its
            // exact point. hervat uses the same margin.
            if (speler >= poort - 0.8) return Uit.POORT;
            Uit uit = Uit.NIETS;
            // Voorbij de tussenstop wordt die het nieuwe checkpoint.
            if (!half && speler >= r.bij(HALF_PUNT)) {
                half = true;
                checkpoint = r.bij(HALF_PUNT);
                uit = Uit.HALF;
            }
            if (wacht > 0) {
                wacht--;
            } else {
                // Dennis never drives past the gate.
                dennis = Math.min(poort, dennis + (kanSprinten ? SNEL : TRAAG));
            }
            // A catch returns GEPAKT right away and overrides a HALF from the same tick. The
            // checkpoint has already moved to the halfway point, so the player is still sent back
            // there.
            if (dennis >= speler - GEPAKT) {
                if (Route.vlak(op, positie) <= NAAST_DE_WEG) {
                    gepakt++;
                    // After a catch Dennis goes back VOORSPRONG behind the checkpoint and waits
                    // START_WACHT ticks again, so he cannot catch the player again at once.
                    dennis = Math.max(0, checkpoint - VOORSPRONG);
                    wacht = START_WACHT;
                    return Uit.GEPAKT;
                }
                // Te ver naast de weg om gepakt te worden: Dennis blijft net achter de speler.
                dennis = Math.max(0, speler - GEPAKT - 0.01);
            }
            return uit;
        }

        /** Blokken tot de poort, naar boven afgerond. */
        int nogTeGaan() {
            // For example, 12.2 blocks left is shown as 13.
            return (int) Math.ceil(Math.max(0, poort - speler));
        }
    }

    /**
     * One chase per player, keyed by UUID.
     */
    private static final Map<UUID, Actief> ACTIEF = new ConcurrentHashMap<>();

    private record Actief(Rit rit, DennisMikaEntity dennis, List<Vec3> punten) { }

    static boolean actief(ServerPlayer speler) {
        return ACTIEF.containsKey(speler.getUUID());
    }

    // ------------------------------------------------------------------ de route

    /** De route, met de hoogte op de grond gezet. */
    @Nullable
    static Route route(ServerLevel g) {
        List<Vec3> ruw = E2SpD2Weg.pad(g, "dennis_route");
        // At least ten points are needed because the gate is point index 9.
        if (ruw.size() <= 9) {
            return null;
        }
        List<Vec3> op = new ArrayList<>();
        for (Vec3 v : ruw) op.add(E2SpD2Weg.grond(g, v));
        return new Route(op);
    }

    /**
     * Start de jacht. Met {@code naarVoren}, of als de speler nog voor het startpunt staat, begint
     * de rit op het startpunt en wordt de speler daarheen gezet.
     */
    static boolean start(ServerPlayer speler, boolean naarVoren) {
        ServerLevel g = E2SpD2Weg.guheinde(speler);
        Route route = g == null ? null : route(g);
        if (route == null) return false;
        // Any running chase is ended first, so a player never has two Dennis entities.
        stop(speler);
        // A player standing before the start point is always moved forward to it.
        naarVoren |= route.naast(speler.position()) < route.bij(START_PUNT);
        double spelerVanaf = naarVoren ? route.bij(START_PUNT) : route.naast(speler.position());
        Rit rit = new Rit(route, spelerVanaf);
        if (naarVoren) zet(speler, route, route.bij(START_PUNT));
        DennisMikaEntity d = E2SponsguhFeature.DENNIS_MIKA.get().create(g, EntitySpawnReason.TRIGGERED);
        if (d == null) return false;
        Vec3 dp = route.op(rit.dennis);
        d.snapTo(dp.x, dp.y, dp.z, yaw(route.richting(rit.dennis)), 0);
        d.setOpMotor(true);
        d.zetStil(true);
        // With AI off, Dennis moves only through the teleport in tick.
        d.setNoAi(true);
        d.zetAnimatie("rij");
        E2SpD2Weg.eigen(d, speler);
        g.addFreshEntity(d);
        ACTIEF.put(speler.getUUID(), new Actief(rit, d, route.p));
        SpAudio.moment(speler, "dennis");
        E2SpD2Weg.titel(speler, "jacht.titel", "jacht.regel");
        E2SpD2Weg.zeg(speler, "jacht.uitleg");
        Schijn.geluid(speler, E2SponsguhFeature.MOBIEL_MOTOR.get(), BlockPos.containing(dp), 1.0F, 1.2F);
        return true;
    }

    /**
     * Hervat een onderbroken jacht als de speler dicht bij de route staat; voorbij de poort gaat
     * het verhaal direct verder.
     */
    static void hervat(ServerPlayer speler) {
        ServerLevel g = E2SpD2Weg.guheinde(speler);
        Route route = g == null ? null : route(g);
        if (route == null || actief(speler)) return;
        double s = route.naast(speler.position());
        // Resuming needs the player within 6 blocks horizontally and 4 vertically of the nearest
        // route point.
        if (Route.vlak(route.op(s), speler.position()) > 6 || Math.abs(route.op(s).y - speler.getY()) > 4) return; // te ver
        if (s >= route.bij(9) - 0.8) { E2SpD2Weg.naPoort(speler); return; } // al voorbij de poort
        if (start(speler, false)) {
            E2SpD2Weg.zeg(speler, "jacht.weer");
        }
    }

    /** Elke tick: beweegt Dennis, toont de stand en reageert op de uitkomst. */
    static void tick(ServerPlayer speler) {
        Actief a = ACTIEF.get(speler.getUUID());
        if (a == null) return;
        if (a.dennis().isRemoved() || speler.level() != a.dennis().level() || !speler.isAlive()
                || E2SpD2Weg.lijn().stap(speler) != 7) {
            stop(speler);
            return;
        }
        Rit rit = a.rit();
        // Food above 6 matches what vanilla requires for sprinting. Creative players always get
        // the faster Dennis.
        Uit uit = rit.stap(speler.position(), speler.isCreative() || speler.getFoodData().getFoodLevel() > 6);
        Vec3 dp = rit.r.op(rit.dennis);
        DennisMikaEntity d = a.dennis();
        float yaw = yaw(rit.r.richting(rit.dennis));
        d.teleportTo(dp.x, dp.y, dp.z);
        d.setYRot(yaw);
        d.setYHeadRot(yaw);
        d.setYBodyRot(yaw);
        ServerLevel g = speler.level();
        long t = g.getServer().getTickCount();
        // Smoke appears every fourth tick and only while Dennis is driving, not while he waits.
        if (t % 4 == 0 && rit.wacht <= 0) {
            // Rook achter de motor zolang Dennis rijdt.
            Vec3 r = rit.r.richting(rit.dennis);
            Schijn.deeltjes(speler, ParticleTypes.SMOKE,
                    dp.add(-r.x * 0.9, 0.5, -r.z * 0.9), 2, 0.1, 0.01);
        }
        if (t % 16 == 0) {
            Schijn.geluid(speler, E2SponsguhFeature.MOBIEL_MOTOR.get(), BlockPos.containing(dp),
                    0.8F, rit.wacht > 0 ? 0.8F : 1.1F);
        }
        if (t % 5 == 0) {
            // Actiebalk met de afstand tot de poort.
            speler.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sp_d2_weg.jacht.balk",
                    rit.nogTeGaan()).withStyle(ChatFormatting.GOLD));
        }
        switch (uit) {
            case GEPAKT -> {
                SpAudio.stinger(speler, "stinger.mislukt");
                zet(speler, rit.r, rit.checkpoint);
                E2SpD2Weg.titel(speler, "jacht.gepakt",
                        rit.half ? "jacht.gepakt_half" : "jacht.gepakt_start");
                // Dennis meteen naar zijn teruggezette plek.
                Vec3 nd = rit.r.op(rit.dennis);
                d.teleportTo(nd.x, nd.y, nd.z);
            }
            case HALF -> {
                E2SpD2Weg.balk(speler, "jacht.half");
                SpAudio.stinger(speler, "stinger.opgelost");
            }
            case POORT -> {
                stop(speler);
                E2SpD2Weg.titel(speler, "jacht.poort", null);
                E2SpD2Weg.naPoort(speler);
            }
            case KWIJT -> {
                stop(speler);
                E2SpD2Weg.zeg(speler, "jacht.kwijt");
            }
            default -> { }
        }
    }

    /** Zet de speler op de route, kijkend in de rijrichting. */
    private static void zet(ServerPlayer speler, Route route, double s) {
        Vec3 v = route.op(s);
        Duwtje.terug(speler, GuheindeFeature.GUHEINDE, v.add(0, 0.05, 0), yaw(route.richting(s)));
    }

    /** Yaw in graden voor een horizontale richting. */
    static float yaw(Vec3 d) {
        // Minecraft yaw convention: (0,0,1) gives 0 degrees and (1,0,0) gives -90 degrees.
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    static void stop(ServerPlayer speler) {
        Actief a = ACTIEF.remove(speler.getUUID());
        if (a != null) {
            a.dennis().discard();
            SpAudio.stopMoment(speler, 20);
        }
    }

    /** Beëindigt een lopende jacht als gewonnen. */
    static boolean win(ServerPlayer speler) {
        if (!actief(speler)) return false;
        stop(speler);
        E2SpD2Weg.naPoort(speler);
        return true;
    }

    /** Een route van punten, met de horizontale afstand vanaf het begin per punt. */
    static final class Route {
        final List<Vec3> p;
        final double[] tot;

        Route(List<Vec3> punten) {
            // Copying makes the point list unmodifiable. List.copyOf throws on null points.
            p = List.copyOf(punten);
            tot = new double[p.size()];
            // tot[i] is the cumulative horizontal length up to point i, and tot[0] is 0. For
            // points (0,0), (3,4) and (3,10), this gives 0, 5 and 11.
            for (int i = 1; i < p.size(); i++) tot[i] = tot[i - 1] + vlak(p.get(i - 1), p.get(i));
        }

        double lengte() {
            return tot[tot.length - 1];
        }

        double bij(int i) {
            // Out-of-range indices clamp to the first or last point.
            return tot[Math.max(0, Math.min(tot.length - 1, i))];
        }

        Vec3 op(double afstand) {
            double s = Math.max(0, Math.min(lengte(), afstand));
            for (int i = 1; i < p.size(); i++) {
                // The last segment also catches s equal to the full length. A zero-length segment
                // uses fraction 0 to avoid dividing by zero.
                if (s <= tot[i] || i == p.size() - 1) {
                    double span = tot[i] - tot[i - 1];
                    double x = span <= 1e-6 ? 0 : (s - tot[i - 1]) / span;
                    return p.get(i - 1).lerp(p.get(i), Math.max(0, Math.min(1, x)));
                }
            }
            // Reached only for a single-point route.
            return p.get(0);
        }

        /** Horizontale rijrichting op de route. */
        Vec3 richting(double afstand) {
            // Sampling half a block either side smooths direction across corners. At the ends the
            // clamping in op shortens the sample.
            Vec3 a = op(afstand - 0.5);
            Vec3 b = op(afstand + 0.5);
            Vec3 d = new Vec3(b.x - a.x, 0, b.z - a.z);
            // Coinciding samples fall back to +X.
            return d.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : d.normalize();
        }

        /** Afstand op de route van het punt dat horizontaal het dichtst bij ligt. */
        double naast(Vec3 punt) {
            double beste = 0;
            double best = Double.MAX_VALUE;
            for (int i = 1; i < p.size(); i++) {
                Vec3 a = p.get(i - 1);
                Vec3 b = p.get(i);
                double ax = b.x - a.x;
                double az = b.z - a.z;
                double len2 = ax * ax + az * az;
                // The player is projected onto each segment, clamped to its ends. With strict
                // less-than, an exact tie keeps the earlier segment.
                double x = len2 <= 1e-9 ? 0
                        : Math.max(0, Math.min(1, ((punt.x - a.x) * ax + (punt.z - a.z) * az) / len2));
                double qx = a.x + ax * x - punt.x;
                double qz = a.z + az * x - punt.z;
                double d = qx * qx + qz * qz;
                if (d < best) {
                    best = d;
                    beste = tot[i - 1] + x * (tot[i] - tot[i - 1]);
                }
            }
            return beste;
        }

        static double vlak(Vec3 a, Vec3 b) {
            double dx = b.x - a.x;
            double dz = b.z - a.z;
            return Math.sqrt(dx * dx + dz * dz);
        }
    }
}
