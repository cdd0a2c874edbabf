/*
 * Guards story structures against players who may not enter yet. registreer attaches a veil (edge
 * width and a per-player open test) to a structure name, zetPlek records per world that
 * structure's box widened by the edge, and tik, run from every player tick, pushes a player out of
 * a zone whose veil is still closed for them. SLUIERS and ZONES are separate static maps keyed by
 * structure name, and the edge is read only when zetPlek runs, so a veil must be registered before
 * its zone is placed or the zone gets edge 0.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * Sluiers om verhaalplekken: een structuur met een sluier is verborgen en dicht voor wie hem nog
 * niet open heeft. Wie toch in de zone van een dichte sluier komt, wordt er weer uit geduwd, met
 * (als er een is) het {@link #BERICHTEN bericht} van die sluier boven de hotbar. Een operator in
 * creative gaat overal door ({@link #passeert}).
 */
public final class Sluiers {
    /** Per structuur de vertaalsleutel van het bericht boven de hotbar als de sluier iemand tegenhoudt. */
    public static final Map<String, String> BERICHTEN = new ConcurrentHashMap<>();
    /** Zo vaak (in tikken) kijkt de sluier naar een speler. */
    public static final int ELKE = 5;
    /** Met deze snelheid duwt een dichte sluier naar buiten. */
    public static final double DUW = 0.8;

    /** De zone van een sluier in een wereld: de doos rond de structuur, met de rand erbij. */
    public record Zone(String structuur, BoundingBox doos) {
        /**
         * isInside counts both the min and the max corner as inside.
         */
        public boolean bevat(BlockPos pos) {
            return doos.isInside(pos);
        }
    }

    /**
     * The edge width and the test that decides per player whether the veil is open.
     */
    private record Sluier(int rand, Predicate<ServerPlayer> open) {}

    private static final Map<String, Sluier> SLUIERS = new ConcurrentHashMap<>();
    /**
     * Zones per dimension, then per structure; a later zetPlek for the same structure in the same
     * world replaces the earlier zone.
     */
    private static final Map<ResourceKey<Level>, Map<String, Zone>> ZONES = new ConcurrentHashMap<>();

    private Sluiers() {
    }

    /**
     * Een sluier om {@code structuur}, die voor een speler open is zodra {@code open} dat zegt. De
     * zone krijgt {@code rand} blokken rand aan elke kant (in de breedte).
     */
    public static void registreer(String structuur, int rand, Predicate<ServerPlayer> open) {
        SLUIERS.put(structuur, new Sluier(rand, open));
    }

    /** Legt de zone van de sluier om {@code structuur} in deze wereld: {@code doos} plus de rand. */
    public static void zetPlek(ServerLevel level, String structuur, BoundingBox doos) {
        Sluier s = SLUIERS.get(structuur);
        int rand = s == null ? 0 : s.rand();
        // inflatedBy(rand, 0, rand) widens X and Z on both sides and leaves Y alone: with rand 3,
        // X 10..20 becomes 7..23.
        ZONES.computeIfAbsent(level.dimension(), d -> new ConcurrentHashMap<>())
                .put(structuur, new Zone(structuur, doos.inflatedBy(rand, 0, rand)));
    }

    /** De sluierzone waar {@code pos} in ligt in deze wereld, of null. */
    @Nullable
    public static Zone zone(ServerLevel level, BlockPos pos) {
        Map<String, Zone> zones = ZONES.get(level.dimension());
        if (zones == null) return null;
        // The first zone in iteration order that holds the position wins; with overlapping zones
        // that order is not defined.
        for (Zone z : zones.values()) if (z.bevat(pos)) return z;
        return null;
    }

    /** Is de sluier om deze structuur open voor de speler? Zonder sluier altijd. */
    public static boolean open(ServerPlayer p, String structuur) {
        Sluier s = SLUIERS.get(structuur);
        // A structure without a veil counts as open, so it never blocks anyone in tik.
        return s == null || s.open().test(p);
    }

    /** Heeft deze structuur een sluier die voor de speler nog dicht is? */
    public static boolean isVerborgen(ServerPlayer p, String structuur) {
        // Unlike open, this is false for structures without a veil.
        return SLUIERS.containsKey(structuur) && !open(p, structuur);
    }

    /** Gaat de speler door alle sluiers: een operator in creative. */
    public static boolean passeert(ServerPlayer p) {
        // Both are needed: an operator in survival or a non-operator in creative is still blocked.
        return p.isCreative() && p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Eén tik van een speler: staat hij in de zone van een dichte sluier, dan gaat hij eruit. */
    static void tik(ServerPlayer p) {
        // Only every ELKE-th tick of the player's own tick count does any work; spectators and
        // passing operators stop before any zone lookup.
        if (p.tickCount % ELKE != 0 || p.isSpectator() || passeert(p)) return;
        Zone z = zone(p.level(), p.blockPosition());
        // Duwtje.mag is asked last, so only for a player actually inside a closed zone.
        if (z == null || open(p, z.structuur()) || !Duwtje.mag(p)) return;
        BoundingBox d = z.doos();
        // The max is inclusive, hence the +1: blocks 7..23 span 7.0..24.0, centre 15.5. Using the
        // player's own Y keeps the direction horizontal.
        Vec3 midden = new Vec3((d.minX() + d.maxX() + 1) / 2.0, p.getY(), (d.minZ() + d.maxZ() + 1) / 2.0);
        // The vector from centre to player points outward; its length is the player's distance
        // from the centre, with DUW passed separately as the speed.
        Duwtje.duw(p, p.position().subtract(midden), DUW);
        // The message is sent with every push, so every ELKE ticks while the player stays inside,
        // and only for structures with an entry in BERICHTEN.
        String bericht = BERICHTEN.get(z.structuur());
        if (bericht != null) {
            p.sendOverlayMessage(Component.translatable(bericht).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
