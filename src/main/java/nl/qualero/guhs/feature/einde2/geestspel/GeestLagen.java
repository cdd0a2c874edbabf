package nl.qualero.guhs.feature.einde2.geestspel;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;

/**
 * Overlay layers in the ghostworld: a blooming wood, a lit lantern tree and the eighth path.
 * Each layer shows only once its storyline is done. The blocks are read once from the
 * structure templates and added per player around where they stand.
 *
 * The caches are concurrent maps and sets.
 */
public final class GeestLagen {
    private GeestLagen() {
    }

    public static final String WOUD = "woud_bloei";
    public static final String BOOM = "lantaarnboom_licht";
    public static final String PAD_8 = "pad_8";

    /** Range in blocks around the player within which layer blocks are shown. */
    public static final int STRAAL = 40;

    /** Whether the player has earned the layer. */
    static boolean ziet(ServerPlayer p, String laag) {
        return switch (laag) {
            case WOUD -> GeestLijnen.heiBai().klaar(p);
            case BOOM -> GeestLijnen.lantaarns().klaar(p);
            case PAD_8 -> GeestLijnen.pad8(p);
            default -> false;
        };
    }

    /**
     * Empty results from a missing layer or template are cached too, so they are not read again
     * until vergeet clears the cache.
     */
    private static final Map<String, Map<BlockPos, BlockState>> BLOKKEN = new ConcurrentHashMap<>();
    /** Players who were granted flight by the eighth path. */
    private static final Set<UUID> ZWEEFT = ConcurrentHashMap.newKeySet();
    /**
     * The reflected field is looked up once and then reused.
     */
    private static Field palettes;

    /** The earned layers' blocks near the player. */
    static void vul(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
        if (p.level().dimension() != Geestenwereld.DIM) {
            return;
        }
        for (String laag : List.of(WOUD, BOOM, PAD_8)) {
            if (!ziet(p, laag)) {
                continue;
            }
            for (Map.Entry<BlockPos, BlockState> e : blokken(p.level(), laag).entrySet()) {
                BlockPos at = e.getKey();
                // This is a cube from -40 to +40 on each axis, 81 blocks wide. Positions in
                // unloaded chunks are left out.
                if (Math.abs(at.getX() - p.getBlockX()) <= STRAAL
                    && Math.abs(at.getZ() - p.getBlockZ()) <= STRAAL
                    && Math.abs(at.getY() - p.getBlockY()) <= STRAAL && p.level().isLoaded(at)) {
                    gewenst.put(at, e.getValue());
                }
            }
        }
    }

    /**
     * The layer's blocks at absolute positions, read once from the template's palette and
     * cached. Air is skipped.
     */
    public static Map<BlockPos, BlockState> blokken(ServerLevel level, String laag) {
        // Each layer is read once. The level passed in by the first caller is the one used to load
        // the template.
        return BLOKKEN.computeIfAbsent(laag, naam -> lees(level, naam));
    }

    private static Map<BlockPos, BlockState> lees(ServerLevel level, String naam) {
        Plekken.Laag laag = Plekken.blad("geestenwereld").lagen().get(naam);
        Map<BlockPos, BlockState> uit = new HashMap<>();
        if (laag == null) {
            return uit;
        }
        StructureTemplate t = level.getStructureManager().get(laag.template()).orElse(null);
        if (t == null) {
            return uit;
        }
        try {
            if (palettes == null) {
                // The palette list is not reachable from outside, so it is read through
                // reflection.
                Field veld = StructureTemplate.class.getDeclaredField("palettes");
                veld.setAccessible(true);
                palettes = veld;
            }
            List<StructureTemplate.Palette> lijst = (List<StructureTemplate.Palette>) palettes.get(t);
            if (lijst.isEmpty()) {
                return uit;
            }
            // The layer's offset is relative to the ghostworld origin.
            BlockPos oorsprong = Geestenwereld.OORSPRONG.offset(laag.pos());
            StructurePlaceSettings settings = new StructurePlaceSettings();
            for (StructureTemplate.StructureBlockInfo info : settings.getRandomPalette(lijst, oorsprong).blocks()) {
                BlockState staat = info.state();
                // Only the shape: no air, structure voids, jigsaw or structure blocks.
                if (staat.isAir() || staat.is(Blocks.STRUCTURE_VOID) || staat.is(Blocks.JIGSAW)
                    || staat.is(Blocks.STRUCTURE_BLOCK)) {
                    continue;
                }
                // Template positions are relative, so they are shifted to absolute world
                // positions.
                uit.put(oorsprong.offset(info.pos()), staat);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtils.getLogger().warn("Guhs einde2 geest_spel: can't read the overlay {}", naam, e);
        }
        return uit;
    }

    /** Forgets the cached layers. */
    static void vergeet() {
        // The next call to blokken reads the templates again.
        BLOKKEN.clear();
    }

    /** The box around the eighth path's blocks, with some margin; used for flight. */
    static @Nullable AABB padDoos(ServerLevel level) {
        Map<BlockPos, BlockState> b = blokken(level, PAD_8);
        if (b.isEmpty()) {
            return null;
        }
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (BlockPos q : b.keySet()) {
            x0 = Math.min(x0, q.getX());
            y0 = Math.min(y0, q.getY());
            z0 = Math.min(z0, q.getZ());
            x1 = Math.max(x1, q.getX());
            y1 = Math.max(y1, q.getY());
            z1 = Math.max(z1, q.getZ());
        }
        // The extra +1 on the maximum sides covers the top block's far face. For example, path
        // blocks at x 100..110 give a box from 98 to 113, so there are 2 blocks of margin on each
        // side. In Y the margin is 3 below and 4 above the top block.
        return new AABB(x0 - 2, y0 - 3, z0 - 2, x1 + 3, y1 + 5, z1 + 3);
    }

    /**
     * Every ten ticks: grants flight while the player is inside the eighth path's box, and takes
     * it back when they leave it. Creative and spectator players are left alone.
     */
    static void opTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post e) {
        // Adding the entity id spreads players over different ticks, so each player is checked
        // once every 10 ticks.
        if (e.getEntity() instanceof ServerPlayer speler && (speler.tickCount + speler.getId()) % 10 == 3) {
            boolean wil = false;
            if (speler.level().dimension() == Geestenwereld.DIM && GeestLijnen.pad8(speler)
                && !speler.isSpectator() && !speler.getAbilities().instabuild) {
                AABB doos = padDoos(speler.level());
                wil = doos != null && doos.contains(speler.position());
            }
            // Only flight this code grants is recorded. A player who could already fly is never
            // tracked, so they never lose flight here.
            if (wil && !speler.getAbilities().mayfly) {
                speler.getAbilities().mayfly = true;
                speler.onUpdateAbilities();
                ZWEEFT.add(speler.getUUID());
            } else if (!wil && ZWEEFT.remove(speler.getUUID()) && !speler.getAbilities().instabuild
                && !speler.isSpectator()) {
                speler.getAbilities().mayfly = false;
                speler.getAbilities().flying = false;
                speler.onUpdateAbilities();
            }
        }
    }

    /** Whether the player stands on the eighth path's blocks. */
    static boolean opPad(ServerPlayer p) {
        Map<BlockPos, BlockState> b = blokken(p.level(), PAD_8);
        // Looking 0.2 below the feet finds the block being stood on. The block beneath that also
        // counts.
        BlockPos onder = BlockPos.containing(p.position().add(0.0, -0.2, 0.0));
        return b.containsKey(onder) || b.containsKey(onder.below());
    }

    /** Takes back the flight granted here. */
    static void opWeg(ServerPlayer p) {
        // Same rule as in opTick: only flight granted here is removed, and creative and spectator
        // players keep theirs.
        if (ZWEEFT.remove(p.getUUID()) && !p.getAbilities().instabuild && !p.isSpectator()) {
            p.getAbilities().mayfly = false;
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
    }

    /** A layer's centre (average of its blocks), or null when it has no blocks. */
    static @Nullable Vec3 midden(ServerLevel level, String laag) {
        Map<BlockPos, BlockState> b = blokken(level, laag);
        if (b.isEmpty()) {
            return null;
        }
        double x = 0;
        double y = 0;
        double z = 0;
        for (BlockPos q : b.keySet()) {
            x += q.getX() + 0.5;
            // X and Z use block centres, but Y uses the block bottoms. For example, blocks at x 0
            // and 3 average to x 2.0.
            y += q.getY();
            z += q.getZ() + 0.5;
        }
        return new Vec3(x / b.size(), y / b.size(), z / b.size());
    }
}
