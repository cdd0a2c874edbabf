package nl.qualero.guhs.feature.vadsrijk.kern.scene;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.world.TikWacht;

/**
 * Laadt tijdens een scène de chunks rond de camera.
 * <p>
 * Komt het camerapad buiten het beeld van de speler, dan wordt er een ticket rond
 * de camera gezet en het chunkbeeld van de speler naar de camera verplaatst. Na
 * afloop van de scène komt het normale beeld rond de speler terug.
 * <p>
 * De straal rond de camera is begrensd op {@link #MAX_STRAAL}.
 */
public final class SceneLaden {
    /** ticks na het einde van de scène voordat het beeld terug gaat */
    public static final int MARGE = 60;

    /** grootste straal van het camerabeeld, in chunks */
    static final int MAX_STRAAL = 10;
    /** pas hercentreren als de camera zo veel chunks verschoven is, anders komt er
     *  elke tick een ticket bij */
    static final int HERCENTREER = 3;

    private static final DeferredRegister<TicketType> TICKETS =
        DeferredRegister.create(Registries.TICKET_TYPE, "guhs");
    static final DeferredHolder<TicketType, TicketType> TICKET =
        TICKETS.register("vr_scene_camera", () -> new TicketType(80, 2));
    public static final DeferredHolder<TicketType, TicketType> BAAS_JACHT =
        TICKETS.register("vr_baas_jacht", () -> new TicketType(100, 6));

    /** een lopende scène; centrum[0] is het huidige middelpunt van het beeld */
    private record Lopend(RijkScene scene, long start, ResourceKey<Level> dim, int straal, int normaal, ChunkPos[] centrum) {
    }

    /**
     * The logout and respawn listeners remove entries while tick() may be iterating. A
     * ConcurrentHashMap iterator does not throw on that.
     */
    private static final Map<UUID, Lopend> LOPEND = new ConcurrentHashMap<>();

    private SceneLaden() {
    }

    public static void register(IEventBus modBus) {
        TICKETS.register(modBus);
        TikWacht.post("SceneLaden:69", e -> tick(e.getServer()));
        // uitloggen of respawnen beëindigt de scène
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> LOPEND.remove(e.getEntity().getUUID()));
        // These entries are dropped without herstel, so the chunk view is not restored here.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> LOPEND.remove(e.getEntity().getUUID()));
    }

    // --- beeld en pad ---

    /** de kijkafstand die de speler zelf vraagt, begrensd door die van de server */
    static int normaal(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        // Without a server, 10 chunks is used as the server's distance.
        int sv = server == null ? 10 : server.getPlayerList().getViewDistance();
        // The upper bound is at least 2, so the clamp range stays valid even when the server
        // distance is below 2.
        return Mth.clamp(p.requestedViewDistance(), 2, Math.max(2, sv));
    }

    /** de camerapositie op tijd t, vloeiend (smoothstep) geïnterpoleerd tussen
     *  de punten */
    static Vec3 camera(RijkScene s, double t) {
        List<RijkScene.Punt> p = s.punten();
        // Needs at least one point, or get(0) throws. After the loop, a is the last point with t
        // <= time and b is the next one. Before the first point or after the last, a and b are the
        // same point.
        RijkScene.Punt a = p.get(0), b = p.get(0);
        for (RijkScene.Punt q : p) {
            if (q.t() <= t) {
                a = q;
                b = q;
            } else {
                b = q;
                break;
            }
        }
        // Equal times (a == b) give f = 1 rather than a division by zero.
        double f = b.t() == a.t() ? 1 : Mth.clamp((t - a.t()) / (b.t() - a.t()), 0, 1);
        // Smoothstep 3f^2 - 2f^3: f = 0.25 becomes 0.15625, and f = 0.5 stays 0.5.
        f = f * f * (3 - 2 * f);
        return a.pos().lerp(b.pos(), f);
    }

    /** alle plekken die de scène aandoet, met tussenpunten om de 24 blokken
     *  (hoogstens 64 per vak) */
    static List<Vec3> pad(RijkScene s) {
        List<Vec3> l = new ArrayList<>();
        List<RijkScene.Punt> p = s.punten();
        for (int i = 0; i < p.size(); i++) {
            l.add(p.get(i).pos());
            if (i + 1 < p.size()) {
                Vec3 a = p.get(i).pos(), b = p.get(i + 1).pos();
                // One step per 24 blocks, capped at 64. For example, 100 blocks gives n = 4,
                // adding points at 25, 50 and 75 blocks. Under 48 blocks no points are added.
                int n = (int) Math.min(64, a.distanceTo(b) / 24);
                for (int k = 1; k < n; k++) {
                    l.add(a.lerp(b, k / (double) n));
                }
            }
        }
        return l;
    }

    static int afstand(ChunkPos a, ChunkPos b) {
        // Chebyshev distance in chunks, matching the square shape of a chunk view.
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }

    /** Komt het pad buiten het beeld van de speler, gemeten vanaf waar hij
     *  <em>staat</em>, met twee chunks speling? */
    public static boolean ver(ServerPlayer p, RijkScene s) {
        if (s.punten().isEmpty()) return false;
        int vd = normaal(p);
        ChunkPos speler = p.chunkPosition();
        for (Vec3 v : pad(s)) {
            // With vd = 10, more than 8 chunks counts as far. The minimum threshold is 1 chunk.
            if (afstand(speler, ChunkPos.containing(BlockPos.containing(v))) > Math.max(1, vd - 2)) return true;
        }
        return false;
    }

    // --- starten en stoppen ---

    /** nepspelers doen niet mee */
    static void begin(ServerPlayer p, RijkScene s) {
        if (!(p.level() instanceof ServerLevel sl) || p instanceof FakePlayer) return;
        // Also ends the view of any earlier scene for this player.
        if (!ver(p, s)) {
            // het pad ligt binnen het beeld: niets extra te laden
            stop(p);
            return;
        }

        int vd = normaal(p);
        // The one-element array lets volg move the centre although the record fields are final. It
        // stays null until the first volg.
        Lopend l = new Lopend(s, sl.getGameTime(), sl.dimension(), Math.min(vd, MAX_STRAAL), vd, new ChunkPos[1]);
        LOPEND.put(p.getUUID(), l);
        // Sets the centre and ticket right away instead of waiting for the next tick.
        volg(p, sl, l, 0);
    }

    public static void film(ServerPlayer p, RijkScene pad) {
        begin(p, pad);
    }

    public static void filmKlaar(ServerPlayer p) {
        stop(p);
    }

    static void stop(ServerPlayer p) {
        Lopend l = LOPEND.remove(p.getUUID());
        if (l != null) herstel(p, l);
    }

    /** Loopt er een scène met verplaatst beeld voor deze speler? */
    public static boolean actief(ServerPlayer p) {
        return LOPEND.containsKey(p.getUUID());
    }

    @Nullable
    public static ChunkPos centrum(ServerPlayer p) {
        Lopend l = LOPEND.get(p.getUUID());
        return l == null ? null : l.centrum()[0];
    }

    /** het beeld volgt de camerapositie van 30 ticks eerder */
    private static void volg(ServerPlayer p, ServerLevel sl, Lopend l, long t) {
        // Before t = 30 this uses the start position, time 0.
        ChunkPos doel = ChunkPos.containing(BlockPos.containing(camera(l.scene(), Math.max(0L, t - 30L))));
        ChunkPos nu = l.centrum()[0];
        // On the first call nu is null, so a ticket is always placed.
        if (nu == null || afstand(nu, doel) >= HERCENTREER) {
            l.centrum()[0] = doel;
            nu = doel;
            // The ticket reaches two chunks past the view radius.
            sl.getChunkSource().addTicketWithRadius(TICKET.get(), doel, l.straal() + 2);
        } else if (t % 40 == 0) {
            // het ticket verloopt na 80 ticks: op tijd vernieuwen
            sl.getChunkSource().addTicketWithRadius(TICKET.get(), nu, l.straal() + 2);
        }

        // het chunkbeeld van de speler rond de camera leggen
        if (!(p.getChunkTrackingView() instanceof ChunkTrackingView.Positioned v) || !v.center().equals(nu) || v.viewDistance() != l.straal()) {
            // Only re-applied when centre or radius differ, so the view is not resent every tick.
            sl.getChunkSource().chunkMap.applyChunkTrackingView(p, ChunkTrackingView.of(nu, l.straal()));
        }

    }

    /** terug naar het normale beeld rond de speler, als hij nog in dezelfde dimensie is */
    private static void herstel(ServerPlayer p, Lopend l) {
        // A player in another dimension or removed keeps whatever view he has.
        if (!(p.level() instanceof ServerLevel sl) || sl.dimension() != l.dim() || p.isRemoved()) return;

        int vd = normaal(p);
        if (!(p.getChunkTrackingView() instanceof ChunkTrackingView.Positioned v) || !v.center().equals(p.chunkPosition()) || v.viewDistance() != vd) {
            sl.getChunkSource().chunkMap.applyChunkTrackingView(p, ChunkTrackingView.of(p.chunkPosition(), vd));
        }
    }

    static void tick(MinecraftServer server) {
        if (LOPEND.isEmpty()) return;
        Iterator<Map.Entry<UUID, Lopend>> it = LOPEND.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Lopend> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Lopend l = e.getValue();
            // A player who is gone or changed dimension loses his entry without herstel.
            if (p == null || p.isRemoved() || !(p.level() instanceof ServerLevel sl) || sl.dimension() != l.dim()) {
                it.remove();
                continue;
            }
            // t is ticks since begin, on the same clock as camera().
            long t = sl.getGameTime() - l.start();
            // scène voorbij, plus marge: beeld terug naar de speler
            if (t > l.scene().duur() + MARGE) {
                it.remove();
                herstel(p, l);
                continue;
            }
            volg(p, sl, l, t);
        }
    }

}
