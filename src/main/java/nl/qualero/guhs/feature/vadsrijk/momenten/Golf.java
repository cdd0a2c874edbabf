package nl.qualero.guhs.feature.vadsrijk.momenten;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.wereld.Littekens;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * De golf-handeling: de server plant de golf na zone 1, stuurt de cliënt het
 * [GolfBaan]-pad via [MomentenPayloads.GolfStart] en speelt de cinematische [RijkScene].
 */
public final class Golf {

    private Golf() {}

    /** Spelers met een geplande golf, met de gametijd waarop hij speelt. */
    private static final Map<UUID, Long> GEPLAND = new HashMap<>();

    /** Ticks tussen het plannen en het spelen van de golf. */
    static final int WACHT = 275;

    /** Maximale straal van de golf. */
    static final double R_MAX = 1450.0;

    static void init() {
        // Na zone 1 wordt de golf gepland ([plan]).
        NpcApi.ZONE1_KLAAR.add((Consumer<ServerPlayer>) Golf::plan);
    }

    /** Meldt de cliënt dat de golf komt en plant hem over [WACHT] ticks. */
    public static void plan(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, new MomentenPayloads.GolfKomt(475), new CustomPacketPayload[0]);
        // Planning again for the same player overwrites the earlier time. Example: planned at game
        // time 1000, the wave plays on the first tick at or after 1275.
        GEPLAND.put(p.getUUID(), p.level().getGameTime() + WACHT);
    }

    /** Speelt de golf voor wie zijn tijd bereikt heeft en nog in het Vadsrijk is; gooit uitgelogde spelers weg. */
    static void tick(MinecraftServer server) {
        if (GEPLAND.isEmpty()) return;
        // An explicit iterator is needed so entries can be removed while looping without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Long>> it = GEPLAND.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) {
                it.remove(); // uitgelogd: de planning valt weg.
                continue;
            }
            if (p.level().getGameTime() < e.getValue()) continue; // nog niet aan de beurt.
            // The entry is removed before the Vadsrijk check, so a player who is outside the
            // Vadsrijk when the time comes loses the wave; it is never retried.
            it.remove();
            if (Vadsrijk.in(p)) speel(p);
        }
    }

    /** Haalt een speler uit de wachtlijst. */
    static void vergeet(UUID id) {
        GEPLAND.remove(id);
    }

    /** De zwam-tempel: het middelpunt van de golf. */
    public static Vec3 tempel() {
        BlockPos b = WereldPlekken.plek("zwamtempel_voorhal");
        // When plek returns null, a fixed fallback point is used.
        return b == null ? new Vec3(330, 152, -398) : Vec3.atCenterOf(b);
    }

    /**
     * Speel de golf-handeling voor [p]: bouwt het [GolfBaan] uit de afstand tot de tempel,
     * speelt de [RijkScene], stuurt [MomentenPayloads.GolfStart] en zet [Littekens] op klaar.
     */
    public static void speel(ServerPlayer p) {
        Vec3 t = tempel();
        Vec3 oog = p.getEyePosition();
        // Horizontal distance only; height is ignored. Example: eye 30 blocks east and 40 south of
        // the temple gives d = 50.
        double dx = oog.x - t.x, dz = oog.z - t.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        GolfBaan baan = new GolfBaan(t.x, t.z, d, R_MAX);
        RijkScenes.speel(p, scene(p, t));
        PacketDistributor.sendToPlayer(p,
                new MomentenPayloads.GolfStart(baan.tx(), baan.tz(), baan.afstand(), baan.rMax()),
                new CustomPacketPayload[0]);
        // The marker is written only when it is not already set.
        if (!Littekens.klaar(p)) Littekens.zetKlaar(p, true);
    }

    /** De cinematische [RijkScene] van de golf, met camera's rond de speler langs de as van de tempel. */
    static RijkScene scene(ServerPlayer p, Vec3 tempel) {
        Vec3 oog = p.getEyePosition();
        Vec3 u = new Vec3(oog.x - tempel.x, 0, oog.z - tempel.z);
        // Within one block of the temple the axis is too short to normalize reliably, so it falls
        // back to +z.
        u = u.lengthSqr() < 1.0 ? new Vec3(0, 0, 1) : u.normalize();
        Vec3 zij = new Vec3(-u.z, 0, u.x); // dwars op de as
        net.minecraft.server.level.ServerLevel sl = p.level();
        // The y value is 0 here; hoog and grond supply the real heights.
        Vec3 o = new Vec3(oog.x, 0, oog.z);
        // Camera ticks run from 0 to 470, the same as GolfBaan.SCENE. The first targets lie on the
        // temple side (minus u), and later ones look outward along u.
        return RijkScene.maak("momenten:golf", GolfBaan.SCENE)
                .camera(0,   hoog(sl, o.add(u.scale(30)).add(zij.scale(20)), oog.y, 30), grond(sl, o.subtract(u.scale(160))))
                .camera(60,  hoog(sl, o.add(u.scale(24)).add(zij.scale(16)), oog.y, 26), grond(sl, o.subtract(u.scale(120))))
                .camera(140, hoog(sl, o.add(u.scale(10)).add(zij.scale(22)), oog.y, 20), grond(sl, o.subtract(u.scale(35))))
                .camera(170, hoog(sl, o.add(zij.scale(24)), oog.y, 20), grond(sl, o.add(zij.scale(90))))
                .camera(200, hoog(sl, o.subtract(u.scale(6)).add(zij.scale(14)), oog.y, 22), grond(sl, o.add(u.scale(90))))
                .camera(300, hoog(sl, o.add(u.scale(50)).add(zij.scale(6)), oog.y, 34), grond(sl, o.add(u.scale(200))))
                .camera(400, hoog(sl, o.add(u.scale(80)), oog.y, 48), grond(sl, o.add(u.scale(290))))
                .camera(470, hoog(sl, o.add(u.scale(84)), oog.y, 50), grond(sl, o.add(u.scale(290))))
                .titel("vadsrijk.momenten.golf.titel", "vadsrijk.momenten.golf.onder", 385, 80, 0xFF8FC8)
                .bouw();
    }

    /** De motion-blocking-hoogte op (x, z); een ongeladen chunk valt terug op 64. */
    private static int hoogte(net.minecraft.server.level.ServerLevel sl, double x, double z) {
        BlockPos b = BlockPos.containing(x, 64, z);
        // Only already loaded chunks are read. The y of 64 only builds the position; the height
        // comes from the heightmap.
        return sl.hasChunkAt(b) ? sl.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, b.getX(), b.getZ()) : 64;
    }

    /**
     * Een camerapunt boven [v]: [extra] boven de hoogste hoogte in een 3×3-raster (stappen van 8)
     * rond [v], maar minstens [oogY] plus 60% van [extra].
     */
    private static Vec3 hoog(net.minecraft.server.level.ServerLevel sl, Vec3 v, double oogY, double extra) {
        // h starts at 0, so terrain below y 0 counts as 0. Example: grid top 70, extra 30, eye y
        // 100 gives max(100, 118) = 118.
        int h = 0;
        for (int dx = -8; dx <= 8; dx += 8)
            for (int dz = -8; dz <= 8; dz += 8)
                h = Math.max(h, hoogte(sl, v.x + dx, v.z + dz));
        return new Vec3(v.x, Math.max(h + extra, oogY + extra * 0.6), v.z);
    }

    /** Een kijkpunt twee blokken boven de grond bij [v], met de grondhoogte begrensd op 96. */
    private static Vec3 grond(net.minecraft.server.level.ServerLevel sl, Vec3 v) {
        // Example: ground at 120 is capped to 96, giving a look point at y 98.
        return new Vec3(v.x, Math.min(hoogte(sl, v.x, v.z), 96) + 2, v.z);
    }
}
