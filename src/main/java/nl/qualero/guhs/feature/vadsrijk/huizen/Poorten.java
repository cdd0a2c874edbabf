/*
 * Places one standing guard NPC near each of five hub anchors, and only once a player comes within
 * 96 blocks of a loaded anchor. tick runs on a fixed cadence and resolves each hub's anchor
 * through a zone-specific lookup. It then picks a nearby standing spot with zoek, records it in
 * GEZET and registers an NpcDef that faces the anchor. A hub that already has a GEZET entry is
 * skipped, so each hub is placed at most once until vergeet clears the map; plek reports the
 * anchor and waar the chosen spot.
 */
package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;

public final class Poorten {
    private Poorten() {}
    public static final String PREFIX = "kk_poort_";

    /** Een poort-hub: een NPC naast een plek in een zone. */
    public record Hub(String id, int zone, String poi) {
        /**
         * The NPC id is the prefix followed by the hub id, for example "kk_poort_zwamzoet".
         */
        public String npc() { return PREFIX + id; }
    }

    public static final List<Hub> HUBS = List.of(
            new Hub("zwamzoet", 1, "plein"),
            new Hub("kandijkom", 2, "plein"),
            new Hub("honingtak", 3, "plein"),
            new Hub("lampionhaven", 4, "plein"),
            new Hub("hoogvads", 5, "markt_fontein"));

    /**
     * Maps hub id to the spot its NPC was given; tick writes it, waar reads it and vergeet empties
     * it.
     */
    private static final Map<String, BlockPos> GEZET = new ConcurrentHashMap<>();

    /**
     * Returns the anchor the NPC stands near, not the NPC's own spot; gives null for an unknown id
     * or a failed lookup.
     */
    @Nullable public static BlockPos plek(String hub) {
        for (Hub h : HUBS) if (h.id().equals(hub)) return anker(h);
        return null;
    }

    static @Nullable BlockPos anker(Hub h) {
        // Zone 5 uses its own world places and other zones look up by zone and poi; any
        // RuntimeException becomes null, so tick skips the hub and retries on a later run.
        try { return h.zone() == 5 ? Z5WereldPlekken.plek(h.poi()) : AmbachtPlekken.plek(h.zone(), h.poi()); }
        catch (RuntimeException e) { return null; }
    }

    @Nullable public static BlockPos waar(String hub) { return GEZET.get(hub); }

    static void tick(MinecraftServer server) {
        // Runs once every 40 server ticks, at tick counts 23, 63, 103 and so on.
        if (server.getTickCount() % 40 != 23) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null || sl.players().isEmpty()) return;
        for (Hub h : HUBS) {
            if (GEZET.containsKey(h.id())) continue;
            BlockPos a = anker(h);
            // An unloaded or unvisited anchor leaves the hub without an entry, so it is tried
            // again on the next run.
            if (a == null || !sl.isLoaded(a) || !spelerBij(sl, a)) continue;
            BlockPos plek = zoek(sl, a, h);
            GEZET.put(h.id(), plek);
            // atan2(dz, dx) minus 90 degrees turns the NPC toward the anchor in Minecraft yaw;
            // with the anchor 5 blocks east, atan2(0, 5) = 0, giving yaw -90, which faces +X.
            float yaw = (float) (Math.toDegrees(Math.atan2(a.getZ() - plek.getZ(),
                    a.getX() - plek.getX())) - 90.0);
            Npcs.voegToe(new NpcDef(h.npc(), plek, yaw, GuhVariant.SNOW,
                    List.of(GuhClothes.KNIGHT_HELMET, GuhClothes.ROYAL_CAPE, GuhClothes.MONOCLE),
                    NpcDef.Gedrag.STAAN, null, 1.05f));
        }
    }

    private static boolean spelerBij(ServerLevel sl, BlockPos a) {
        // Compares squared distances against 96 * 96 = 9216, so no square root is needed.
        for (ServerPlayer p : sl.players()) if (p.blockPosition().distSqr(a) < 96 * 96.0) return true;
        return false;
    }

    static BlockPos zoek(ServerLevel sl, BlockPos a, Hub h) {
        for (int poging = 0; poging < 64; poging++) {
            // Each try turns 41 degrees further from 200 while the radius cycles from 6 to 13. Try
            // 0 is at 200 degrees and radius 6, try 1 at 241 degrees and radius 7.
            double hoek = (200 + poging * 41) * Math.PI / 180.0;
            double r = 6 + poging % 8;
            BlockPos c = a.offset((int) Math.round(Math.cos(hoek) * r), 0, (int) Math.round(Math.sin(hoek) * r));
            BlockPos s = Npcs.staanPlek(sl, c);
            // The spot must be within 4 blocks of the anchor's height, dry, on a full solid block,
            // itself without collision, and not completely dark.
            if (Math.abs(s.getY() - a.getY()) <= 4 && sl.getFluidState(s).isEmpty()
                    && sl.getBlockState(s.below()).isCollisionShapeFullBlock(sl, s.below())
                    && sl.getBlockState(s).getCollisionShape(sl, s).isEmpty()
                    && sl.getMaxLocalRawBrightness(s) != 0) {
                boolean vrij = true;
                // Squared distance 9 keeps the new NPC at least 3 blocks from every registered
                // NPC.
                for (NpcDef d : Npcs.alle()) vrij &= d.plek().distSqr(s) >= 9.0;
                if (vrij) return s;
            }
        }
        // If none of the 64 tries fit, it falls back to a spot at offset (4, 0, -4) without
        // checking it.
        return Npcs.staanPlek(sl, a.offset(4, 0, -4));
    }

    static void vergeet() { GEZET.clear(); }
}
