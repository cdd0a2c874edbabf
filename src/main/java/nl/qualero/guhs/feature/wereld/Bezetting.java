/*
 * Keeps registered inhabitants present in copies of structures that are near players. Setup calls
 * wezen or npc to record, per id, a structure, an optional piece, a local position, a Maker and a
 * radius. tik returns early unless the game time is a multiple of ELKE. Otherwise, for each
 * inhabitant it visits every copy within BEREIK of any player, and zorg spawns the inhabitant
 * again when no living entity carrying its tag is within the radius of its spot. The tag, made of
 * the id and the copy's packed chunk position, ties an entity to one copy.
 */
package nl.qualero.guhs.feature.wereld;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De bewoners van eigen structuren: per kopie van een structuur staat op een vaste plek een wezen
 * of NPC. Komt er een speler in de buurt en is hij er niet (meer), dan wordt hij opnieuw gemaakt.
 * Elke bewoner draagt een tag met zijn id en zijn kopie ({@link #tag}).
 */
public final class Bezetting {
    /** Zo vaak (in tikken) wordt er gekeken. */
    public static final int ELKE = 100;
    /** Kopieën binnen zoveel blokken van een speler worden bezet. */
    public static final int BEREIK = 96;
    /** Standaard mag een bewoner zover van zijn plek zwerven en telt hij nog. */
    public static final int STRAAL = 8;

    /** Maakt een bewoner op een plek, met de draai van zijn kopie; null = nu niet. */
    @FunctionalInterface
    public interface Maker {
        /**
         * Returning null skips only this round; zorg tries again at the next check.
         */
        @Nullable
        Entity maak(ServerLevel level, Vec3 plek, Rotation draai);
    }

    /**
     * lokaal is turned into a world position by Kopieen.wereld together with stuk. straal is how
     * far from that position a tagged entity still counts as present.
     */
    private record Bewoner(String id, String structuur, @Nullable String stuk, BlockPos lokaal, Maker maker, int straal) {}

    /**
     * Keyed by id, so registering the same id again replaces the earlier inhabitant.
     */
    private static final Map<String, Bewoner> BEWONERS = new ConcurrentHashMap<>();
    /**
     * An id missing from this map is kept in every level where its structure resolves.
     */
    private static final Map<String, ResourceKey<Level>> ALLEEN_IN = new ConcurrentHashMap<>();

    private Bezetting() {
    }

    /** Een wezen op plek {@code lokaal} van stuk {@code stuk} van elke kopie van {@code structuur}. */
    public static void wezen(String id, String structuur, @Nullable String stuk, BlockPos lokaal, Maker maker) {
        wezen(id, structuur, stuk, lokaal, maker, STRAAL);
    }

    /** Als {@link #wezen(String, String, String, BlockPos, Maker)}, met een eigen zwerfstraal. */
    public static void wezen(String id, String structuur, @Nullable String stuk, BlockPos lokaal, Maker maker, int straal) {
        // immutable() stops later changes to a mutable position passed in from moving the spot.
        BEWONERS.put(id, new Bewoner(id, structuur, stuk, lokaal.immutable(), maker, straal));
    }

    /** Een NPC van soort {@code kind} op zijn plek, kijkend naar {@code yaw} (plus de draai van de kopie). */
    public static void npc(String id, String structuur, @Nullable String stuk, BlockPos lokaal,
                           GuhNpcEntity.Kind kind, @Nullable Consumer<GuhNpcEntity> extra, float yaw) {
        wezen(id, structuur, stuk, lokaal, (level, plek, draai) -> {
            // If creation fails, the maker returns null and nothing is spawned this round.
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.STRUCTURE);
            if (npc == null) return null;
            npc.setKind(kind);
            // The copy's rotation is added to the given yaw; for example, yaw 45 in a copy rotated
            // CLOCKWISE_180 faces 225. NONE adds 0.
            float y = yaw + switch (draai) {
                case CLOCKWISE_90 -> 90f;
                case CLOCKWISE_180 -> 180f;
                case COUNTERCLOCKWISE_90 -> 270f;
                default -> 0f;
            };
            npc.snapTo(plek.x, plek.y, plek.z, y, 0);
            // Head and body rotation get the same yaw as the entity, so all three agree from the
            // first tick.
            npc.yHeadRot = y;
            npc.yBodyRot = y;
            // extra runs last, so it can override the kind, position or facing set above.
            if (extra != null) extra.accept(npc);
            return npc;
        });
    }

    /** De bewoner {@code id} leeft alleen in deze wereld. */
    public static void alleenIn(String id, ResourceKey<Level> dim) {
        // tik compares this key with the level's dimension and skips the id elsewhere.
        ALLEEN_IN.put(id, dim);
    }

    /** De kopie van {@code structuur} waarin {@code pos} ligt, of null. */
    @Nullable
    public static StructureStart start(Level level, String structuur, BlockPos pos) {
        // Asks Kopieen.bij with a margin of 0. When the list holds several copies, the first one
        // is taken.
        List<StructureStart> l = Kopieen.bij(level, Kopieen.structuur(level, structuur), pos, 0);
        return l.isEmpty() ? null : l.get(0);
    }

    /** De tag van bewoner {@code id} in deze kopie. */
    public static String tag(String id, StructureStart start) {
        // The id is joined to the packed chunk position of the copy's start, which makes the tag
        // differ per copy. For example, id "x" in a copy whose start chunk packs to 42 gives
        // "x@42".
        return id + "@" + start.getChunkPos().pack();
    }

    /** Eens per {@link #ELKE} tikken: maak ontbrekende bewoners bij kopieën in de buurt van spelers. */
    static void tik(ServerLevel level) {
        // Does nothing unless the game time is a multiple of ELKE and the level has players; with
        // ELKE at 100, the check runs at most once every 100 ticks.
        if (level.getGameTime() % ELKE != 0 || level.players().isEmpty()) return;
        for (Bewoner b : BEWONERS.values()) {
            ResourceKey<Level> dim = ALLEEN_IN.get(b.id());
            // Inhabitants limited by alleenIn are skipped in any other level.
            if (dim != null && level.dimension() != dim) continue;
            Structure s = Kopieen.structuur(level, b.structuur());
            // A structure name that Kopieen cannot resolve in this level skips the inhabitant.
            if (s == null) continue;
            // gedaan is kept per inhabitant, so a copy near two players is handled once, not once
            // per player.
            Set<String> gedaan = new HashSet<>();
            for (ServerPlayer p : level.players()) {
                for (StructureStart start : Kopieen.bij(level, s, p.blockPosition(), BEREIK)) {
                    String tag = tag(b.id(), start);
                    if (!gedaan.add(tag)) continue;
                    zorg(level, b, start, tag);
                }
            }
        }
    }

    private static void zorg(ServerLevel level, Bewoner b, StructureStart start, String tag) {
        // Skipped when the spot cannot be resolved or is not loaded, so nothing is spawned into
        // unloaded terrain.
        BlockPos pos = Kopieen.wereld(start, b.stuk(), b.lokaal());
        if (pos == null || !level.isLoaded(pos)) return;
        AABB rond = new AABB(pos).inflate(b.straal());
        // Any living entity of any kind carrying this copy's tag within straal blocks counts as
        // present. One that has wandered further is not seen, so another one is made.
        if (!level.getEntitiesOfClass(Entity.class, rond, e -> e.isAlive() && e.getTags().contains(tag)).isEmpty()) return;
        // Spawned at the bottom center of the spot, facing by the rotation that Kopieen.draai
        // gives for the copy and piece.
        Entity e = b.maker().maak(level, Vec3.atBottomCenterOf(pos), Kopieen.draai(start, b.stuk()));
        if (e == null) return;
        // The tag is added before the entity enters the level, so the next check already finds it.
        e.addTag(tag);
        level.addFreshEntity(e);
    }
}
