package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenPlekken;

/** Tips die verschijnen zodra de speler een kamer betreedt; alleen doorgestuurd wanneer de kamertip verandert. */
public final class KamerTips {
    /** Eén kamer: het gebied en de tip die erbij hoort. */
    public record Kamer(String id, Binnen binnen, Function<ServerPlayer, String> tekst) {}

    /** Ligt dit punt binnen het gebied? */
    @FunctionalInterface
    public interface Binnen {
        boolean in(double x, double y, double z);
    }

    /**
     * Order is priority: tip() takes the first room whose box holds the player, so where boxes
     * overlap the earlier room wins. The list may be added to while a tip lookup is iterating it.
     */
    public static final List<Kamer> KAMERS = new CopyOnWriteArrayList<>();
    /**
     * Last key sent per player. "" means no tip, and a missing entry counts as "", so a player
     * first seen outside every room is sent nothing.
     */
    private static final Map<UUID, String> LAATST = new ConcurrentHashMap<>();

    private KamerTips() {}

    /** Vul de kamers, op volgorde van voorrang. */
    static void init() {
        // Keep this order; it decides which tip shows where the boxes overlap.
        voegToe("lichtzwamkamer", doos(BazenPlekken.K1_MIN, BazenPlekken.K1_MAX));
        voegToe("hendelkamer", doos(BazenPlekken.K2_MIN, BazenPlekken.K2_MAX));
        voegToe("ridderzaal", doos(BazenPlekken.K3_MIN, BazenPlekken.K3_MAX));
    }

    /** Een kamer toevoegen; de tip is de vertaalsleutel {@code vadsrijk.npc.kamer.<id>}. */
    public static void voegToe(String id, Binnen binnen) {
        // The text ignores the player and is never null, so a room added here always stops the
        // search in tip().
        KAMERS.add(new Kamer(id, binnen, p -> "vadsrijk.npc.kamer." + id));
    }

    /** Een doos tussen twee hoeken: voetafdruk tot en met het laatste blok, één blok marge onder en twee boven. */
    public static Binnen doos(BlockPos a, BlockPos b) {
        // Corners x=10 and x=14 give 10 <= x <= 15, which covers the whole width of blocks 10 to
        // 14. Y runs from the lower corner minus 1 to the upper corner plus 2.
        return (x, y, z) -> x >= Math.min(a.getX(), b.getX()) && x <= Math.max(a.getX(), b.getX()) + 1
                && z >= Math.min(a.getZ(), b.getZ()) && z <= Math.max(a.getZ(), b.getZ()) + 1
                && y >= Math.min(a.getY(), b.getY()) - 1 && y <= Math.max(a.getY(), b.getY()) + 2;
    }

    /** De tip van de eerste kamer waar de speler in staat, of null buiten een kamer / als er niets bij is. */
    @Nullable
    public static String tip(ServerPlayer p) {
        // A room whose text gives null does not end the search; the next matching room is tried.
        for (Kamer k : KAMERS) {
            if (k.binnen().in(p.getX(), p.getY(), p.getZ())) {
                String t = k.tekst().apply(p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Stuur de kamertip naar de speler, maar alleen als die veranderd is. */
    static void stuur(ServerPlayer p) {
        // Spectators always count as outside every room.
        String t = p.isSpectator() ? null : tip(p);
        // Null becomes "", so leaving a room sends one empty tip to clear it, and standing outside
        // sends nothing more.
        String key = t == null ? "" : t;
        // An unchanged key sends nothing, so this can run every tick without flooding the client.
        if (key.equals(LAATST.getOrDefault(p.getUUID(), ""))) return;
        LAATST.put(p.getUUID(), key);
        NpcPayloads.stuur(p, new NpcPayloads.KamerTip(key));
    }

    /**
     * Drops the remembered key, so the next room the player enters is sent again.
     */
    static void vergeet(UUID id) { LAATST.remove(id); }
}
