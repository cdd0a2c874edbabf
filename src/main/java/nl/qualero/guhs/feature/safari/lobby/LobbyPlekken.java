/*
 * Reads measured lobby locations from the classpath resource lobby.json into a single cached
 * instance: NPC spots, animal pens, the alpaca loop, the lodge box, the square with its radius and
 * an optional bus box with its bell. get loads it lazily with double-checked locking on the class
 * monitor, and vergeet clears the cache under that same monitor so the next get reads the file
 * again. laad logs read and parse exceptions instead of throwing them: a missing file gives empty
 * lists and defaults, and a failure midway keeps what was read so far. npc and pen find entries by
 * key with a linear scan.
 */
package nl.qualero.guhs.feature.safari.lobby;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhNpcEntity;

import org.slf4j.Logger;

/* De opgemeten plekken uit /data/guhs/safari/lobby.json: NPC's, pennen, de
 * alpaca-lus, de lodge, het plein en de bus. Eén keer geladen. */
public final class LobbyPlekken {

    private static final Logger LOGGER = LogUtils.getLogger();

    public record Npc(String id, GuhNpcEntity.Kind kind, BlockPos pos, float yaw, @Nullable String zone,
                      @Nullable BlockPos balie) {
    }

    /* Beide hoeken horen bij de pen. */
    public record Pen(String soort, int x1, int z1, int x2, int z2) {

        public boolean binnen(double x, double z, double marge) {
            // Max corners are inclusive block coordinates, so the far edge is x2+1; with x1=10,
            // x2=12 and marge 0.5, x passes from 9.5 through 13.5.
            return x >= x1 - marge && x <= x2 + 1 + marge && z >= z1 - marge && z <= z2 + 1 + marge;
        }

        public BlockPos midden(int y) {
            // Integer division truncates toward zero, so a pen from 10 to 13 gives x 11, and one
            // from -3 to 0 gives -1.
            return new BlockPos((x1 + x2) / 2, y, (z1 + z2) / 2);
        }
    }

    public final List<Npc> npcs;
    public final List<Pen> pennen;
    public final List<BlockPos> alpacaLus;
    public final AABB lodge;
    public final BlockPos plein;
    public final int pleinStraal;
    /* De bus op het plein en zijn bel. Ontbreekt het blok bus in lobby.json,
     * dan zijn beide null. */
    @Nullable
    public final AABB bus;
    @Nullable
    public final BlockPos busBel;

    /**
     * Shared cache; volatile lets the unlocked first read in get see a fully built instance.
     */
    private static volatile LobbyPlekken data;

    private LobbyPlekken(List<Npc> npcs, List<Pen> pennen, List<BlockPos> alpacaLus, AABB lodge,
                         BlockPos plein, int pleinStraal, @Nullable AABB bus, @Nullable BlockPos busBel) {
        this.bus = bus;
        this.busBel = busBel;
        this.npcs = npcs;
        this.pennen = pennen;
        this.alpacaLus = alpacaLus;
        this.lodge = lodge;
        this.plein = plein;
        this.pleinStraal = pleinStraal;
    }

    public static LobbyPlekken get() {
        LobbyPlekken d = data;
        // Only callers that find no data take the lock, and the re-check inside it keeps two
        // threads from both loading.
        if (d == null) {
            synchronized (LobbyPlekken.class) {
                if (data == null) {
                    data = laad();
                }
                // Read again under the lock so a caller that waited gets the instance the first
                // thread stored.
                d = data;
            }
        }
        return d;
    }

    @Nullable
    public Npc npc(String id) {
        // If ids repeat, the first match in file order wins; pen behaves the same for soort.
        for (Npc n : npcs) {
            if (n.id().equals(id)) {
                return n;
            }
        }
        return null;
    }

    @Nullable
    public Pen pen(String soort) {
        for (Pen p : pennen) {
            if (p.soort().equals(soort)) {
                return p;
            }
        }
        return null;
    }

    private static BlockPos pos(JsonElement e) {
        JsonArray array = e.getAsJsonArray();
        return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
    }

    private static LobbyPlekken laad() {
        List<Npc> npcs = new ArrayList<>();
        List<Pen> pennen = new ArrayList<>();
        List<BlockPos> lus = new ArrayList<>();
        // Defaults for an absent file or an early stop: empty lists, a zero-size lodge at the
        // origin, the square at the origin with radius 20, and no bus.
        AABB lodge = new AABB(0, 0, 0, 0, 0, 0);
        BlockPos plein = BlockPos.ZERO;
        int straal = 20;
        AABB bus = null;
        BlockPos bel = null;

        try (InputStream in = LobbyPlekken.class.getResourceAsStream("/data/guhs/safari/lobby.json")) {
            if (in == null) {
                LOGGER.warn("Safari lobby: no lobby.json, the lobby has no characters");
                return new LobbyPlekken(npcs, pennen, lus, lodge, plein, straal, null, null);
            }
            // From here on, any exception, such as a missing required key making getAsJsonArray
            // return null, is caught below. Values parsed before it are kept, and the rest stay at
            // their defaults.
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();

            for (JsonElement e : o.getAsJsonArray("npcs")) {
                JsonObject n = e.getAsJsonObject();
                GuhNpcEntity.Kind kind;
                try {
                    // Kinds are upper-cased with Locale.ROOT to match enum constant names; only an
                    // unknown name skips this single NPC, and any other error ends the whole load.
                    kind = GuhNpcEntity.Kind.valueOf(n.get("kind").getAsString().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("Safari lobby: unknown NPC kind {}", n.get("kind"));
                    continue;
                }
                // zone and balie are optional keys and become null when absent.
                npcs.add(new Npc(n.get("id").getAsString(), kind, pos(n.get("pos")), n.get("yaw").getAsFloat(),
                        n.has("zone") ? n.get("zone").getAsString() : null,
                        n.has("balie") ? pos(n.get("balie")) : null));
            }
            for (JsonElement e : o.getAsJsonArray("pennen")) {
                JsonObject p = e.getAsJsonObject();
                JsonArray min = p.getAsJsonArray("min");
                JsonArray max = p.getAsJsonArray("max");
                // Pens use only x and z: min and max are two-element arrays [x, z].
                pennen.add(new Pen(p.get("soort").getAsString(), min.get(0).getAsInt(), min.get(1).getAsInt(),
                        max.get(0).getAsInt(), max.get(1).getAsInt()));
            }
            for (JsonElement e : o.getAsJsonArray("alpaca_lus")) {
                JsonArray coords = e.getAsJsonArray();
                // Loop points are [x, z] pairs, and the height is fixed at 65.
                lus.add(new BlockPos(coords.get(0).getAsInt(), 65, coords.get(1).getAsInt()));
            }

            JsonObject l = o.getAsJsonObject("lodge");
            BlockPos lodgeMin = pos(l.get("min"));
            BlockPos lodgeMax = pos(l.get("max"));
            // The +1 turns inclusive block corners into a box covering whole blocks: min (0,64,0)
            // and max (4,70,4) give x 0..5, y 64..71, z 0..5.
            lodge = new AABB(lodgeMin.getX(), lodgeMin.getY(), lodgeMin.getZ(),
                    lodgeMax.getX() + 1, lodgeMax.getY() + 1, lodgeMax.getZ() + 1);

            JsonObject pl = o.getAsJsonObject("plein");
            plein = pos(pl.get("centrum"));
            straal = pl.get("straal").getAsInt();

            if (o.has("bus")) {
                JsonObject bo = o.getAsJsonObject("bus");
                BlockPos lo = pos(bo.get("min"));
                BlockPos hi = pos(bo.get("max"));
                // Built with the same +1 rule as the lodge box.
                bus = new AABB(lo.getX(), lo.getY(), lo.getZ(), hi.getX() + 1, hi.getY() + 1, hi.getZ() + 1);
                bel = pos(bo.get("bel"));
            }
        } catch (Exception e) {
            LOGGER.error("Safari lobby: could not read lobby.json", e);
        }
        return new LobbyPlekken(npcs, pennen, lus, lodge, plein, straal, bus, bel);
    }

    /* Gooit de geladen plekken weg; de volgende get() laadt opnieuw. */
    static synchronized void vergeet() {
        // Locks the same class monitor as get, so a reset cannot interleave with a load in
        // progress.
        data = null;
    }
}
