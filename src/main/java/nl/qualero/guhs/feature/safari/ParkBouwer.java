package nl.qualero.guhs.feature.safari;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhpixel.Stempel;

import org.slf4j.Logger;

/**
 * Builds the safari park.
 *
 * <p>The park is a 6x6 grid of 128x128 tiles, stamped one tile at a time with a pause in between,
 * nearest to the entrance first. Each tile is stamped from the template at
 * {@code guhs:safari/park_<tx>_<tz>} when one exists, otherwise laid as a generated plateau. After the
 * last tile the job is closed and the animals are populated when they are behind the park version.
 */
public final class ParkBouwer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** 2s between tiles. */
    private static final int PAUZE = 40;
    /** Ticks after the last tile before the item sweep runs again. */
    private static final int NAVEEG = 200;

    /**
     * These are not saved, so after a restart the pause starts at 0 and no after-sweep is pending.
     */
    private static int wacht;
    private static int naveeg = -1;

    private ParkBouwer() {}

    /** The structure id of tile (tx, tz). */
    public static Identifier template(int tx, int tz) {
        return Guhs.id("safari/park_" + tx + "_" + tz);
    }

    /** True when the park is stamped and the stamper is idle. */
    public static boolean klaar(MinecraftServer server) {
        SafariOpslag s = SafariOpslag.get(server);
        return s.gebouwd >= ParkData.get().versie && s.bezig == 0;
    }

    /**
     * Server start: discards the memoised park data, keeps a half-built job of the same version, and
     * rebuilds a park that fell behind the template.
     */
    static void opStart(MinecraftServer server) {
        ParkData.vergeet();
        SafariOpslag s = SafariOpslag.get(server);
        int versie = ParkData.get().versie;
        // bezig holds the version being stamped, and 0 means idle. That lets a job of the current
        // version survive a restart with its klaar bits.
        if (s.bezig != 0 && s.bezig != versie) {
            // A job for another template version is dropped.
            s.bezig = 0;
            s.klaar = 0L;
        }
        // Only a park that was built before is rebuilt at start. A park never built waits for
        // zorg.
        if (s.bezig == 0 && s.gebouwd < versie && s.gebouwd > 0) {
            LOGGER.info(
                    "Safari: the park template is newer ({} -> {}), rebuilding the park", s.gebouwd, versie);
            begin(server, true);
        }
    }

    /** Starts stamping. */
    public static void begin(MinecraftServer server, boolean herbouw) {
        SafariOpslag s = SafariOpslag.get(server);
        // begin always starts with no tiles done.
        s.bezig = ParkData.get().versie;
        s.klaar = 0L;
        s.herbouw = herbouw;
        s.setDirty();
        wacht = 0;
    }

    /**
     * Starts stamping when the park is missing or behind the template, and stamps the entrance tile
     * right away when it is still open. Returns false when the safari level is not available.
     */
    public static boolean zorg(MinecraftServer server) {
        ServerLevel level = Safari.level(server);
        if (level == null) {
            return false;
        }
        SafariOpslag s = SafariOpslag.get(server);
        if (s.bezig == 0 && s.gebouwd < ParkData.get().versie) {
            begin(server, s.gebouwd > 0);
        }
        if (s.bezig != 0) {
            BlockPos in = ParkData.get().ingang;
            // Shifting right by 7 floor-divides by the 128-block tile size. For example, an
            // entrance at x 300, z 100 lies in tile (2, 0). A negative coordinate gives a negative
            // tile and so -1.
            int t = tegel(in.getX() >> 7, in.getZ() >> 7);
            // The bit is set so that tick does not stamp the entrance tile a second time.
            if (t >= 0 && (s.klaar & (1L << t)) == 0) {
                stempelTegel(level, t, s.herbouw);
                s.klaar |= 1L << t;
                s.setDirty();
            }
        }
        return true;
    }

    /** The tile index of a tile coordinate, -1 when it lies outside the 6x6 park. */
    private static int tegel(int tx, int tz) {
        // The index runs 0..35, so every tile has its own bit in the long masks klaar. For
        // example, tile (2, 1) gets index 8.
        return tx < 0 || tz < 0 || tx >= 6 || tz >= 6 ? -1 : tz * 6 + tx;
    }

    static void tick(MinecraftServer server) {
        SafariOpslag s = SafariOpslag.get(server);
        // Delayed second item sweep after the park is finished.
        if (naveeg >= 0 && naveeg-- == 0) {
            ServerLevel l = Safari.level(server);
            if (l != null) {
                veeg(l, heelPark());
            }
        }
        if (s.bezig == 0) {
            // The park is up: the population and the map wall get their turn.
            Populatie.tick(server);
            Kaartwand.tick(server);
            return;
        }
        // After begin sets wacht to 0, the first tile goes on the next tick. After that, 40 ticks
        // are skipped between tiles.
        if (wacht-- > 0) {
            return;
        }
        wacht = PAUZE;
        ServerLevel level = Safari.level(server);
        if (level == null) {
            return;
        }
        int volgende = volgende(s.klaar);
        if (volgende < 0) {
            // All tiles done: sweep, schedule another sweep, close the job and populate when needed.
            veeg(level, heelPark());
            naveeg = NAVEEG;
            // Copy the version before clearing bezig, which holds it.
            s.gebouwd = s.bezig;
            s.bezig = 0;
            s.klaar = 0L;
            s.setDirty();
            LOGGER.info("Safari: park versie {} stamped", s.gebouwd);
            if (s.dierenVoor < s.gebouwd) {
                Populatie.begin(server);
            }
            return;
        }
        stempelTegel(level, volgende, s.herbouw);
        s.klaar |= 1L << volgende;
        s.setDirty();
        veeg(level, heelPark());
    }

    /** The whole grid, y 0 to 160. */
    private static AABB heelPark() {
        // 768 is 6 tiles of 128, and the height matches a tile's 160.
        return new AABB(0, 0, 0, 768, 160, 768);
    }

    /** Discards every loose item in the box, logs up to eight of them and returns the count. */
    static int veeg(ServerLevel level, AABB doos) {
        List<ItemEntity> weg = level.getEntitiesOfClass(ItemEntity.class, doos);
        weg.forEach(Entity::discard);
        if (!weg.isEmpty()) {
            StringBuilder wat = new StringBuilder();
            for (int i = 0; i < Math.min(8, weg.size()); i++) {
                ItemEntity e = weg.get(i);
                wat.append(' ')
                        .append(BuiltInRegistries.ITEM.getKey(e.getItem().getItem()))
                        .append('@')
                        .append(e.blockPosition().toShortString());
            }
            LOGGER.info("Safari: removed {} loose items after stamping:{}", weg.size(), wat);
        }
        return weg.size();
    }

    /** Nearest-to-entrance tile that is not stamped yet, -1 when the grid is full. */
    private static int volgende(long klaar) {
        BlockPos in = ParkData.get().ingang;
        List<Integer> open = new ArrayList<>();
        for (int t = 0; t < 36; t++) {
            if ((klaar & (1L << t)) == 0) {
                open.add(t);
            }
        }
        return open.stream().min(Comparator.comparingDouble(t -> {
            // This is the tile centre. For example, t = 7 gives (192, 192). Squared distances
            // order the same as real ones, and ties keep the lower index.
            double cx = (t % 6) * 128 + 64.0;
            double cz = (t / 6) * 128 + 64.0;
            return (cx - in.getX()) * (cx - in.getX()) + (cz - in.getZ()) * (cz - in.getZ());
        })).orElse(-1);
    }

    static void stempelTegel(ServerLevel level, int t, boolean herbouw) {
        int tx = t % 6;
        int tz = t / 6;
        BlockPos min = new BlockPos(tx * 128, 0, tz * 128);
        Vec3i maat = new Vec3i(128, 160, 128);
        // Load the tile's chunks before stamping.
        Stempel.laad(level, min, maat);

        if (herbouw) {
            // On a rebuild, clear the box before stamping.
            Stempel.ruim(level, Stempel.doos(min, maat));
            Stempel.leeg(level, min, maat);
        }
        Identifier id = template(tx, tz);
        if (level.getStructureManager().get(id).isPresent()) {
            Stempel.plaats(level, id, min);
        } else {
            plateau(level, min);
        }
        // Remove the items the stamp dropped.
        veeg(level, Stempel.doos(min, maat));
    }

    /**
     * Fallback when no template exists: grass over dirt, a water course through the middle of the
     * park, and a fence along the zone borders.
     */
    private static void plateau(ServerLevel level, BlockPos min) {
        ParkData d = ParkData.get();
        BlockState gras = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState aarde = Blocks.DIRT.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState zand = Blocks.SAND.defaultBlockState();
        BlockState hek = Blocks.OAK_FENCE.defaultBlockState();
        BlockState lucht = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // This is the centre of the 768-block grid. The water strip is 11 blocks wide along both
        // centre lines, and only inside zones.
        int midden = 384;
        for (int x = min.getX(); x < min.getX() + 128; x++) {
            for (int z = min.getZ(); z < min.getZ() + 128; z++) {
                int zone = d.zone(x, z);
                boolean nat = zone >= 0 && (Math.abs(x - midden) < 6 || Math.abs(z - midden) < 6);
                // Wet columns overwrite y 60..62 below, so they keep dirt only at 58..59.
                for (int y = 58; y <= 62; y++) {
                    // Flag 18 sends the change to clients and skips neighbour shape updates for
                    // the bulk fill.
                    level.setBlock(p.set(x, y, z), aarde, 18);
                }
                if (nat) {
                    level.setBlock(p.set(x, 60, z), zand, 18);
                    level.setBlock(p.set(x, 61, z), water, 18);
                    level.setBlock(p.set(x, 62, z), water, 18);
                    level.setBlock(p.set(x, 63, z), lucht, 18);
                } else {
                    level.setBlock(p.set(x, 63, z), gras, 18);
                }
                // A fence goes on a zoned column that touches a column outside every zone. That
                // neighbour may lie in the next tile.
                if (zone >= 0
                        && (d.zone(x + 1, z) < 0
                                || d.zone(x - 1, z) < 0
                                || d.zone(x, z + 1) < 0
                                || d.zone(x, z - 1) < 0)) {
                    // Flag 2 lets shape updates run, so adjacent fence posts connect.
                    level.setBlock(p.set(x, 64, z), hek, 2);
                    level.setBlock(p.set(x, 65, z), hek, 2);
                }
            }
        }
    }
}
