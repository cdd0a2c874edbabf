package nl.qualero.guhs.feature.safari;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

/**
 * The Kriebelhuis map wall: framed maps painted from the spec in data/guhs/safari/kaartwand.json.
 *
 * <p>Each map is a vanilla {@link MapItemSavedData} with the spec's palette painted into its
 * colour array, locked, and held by a fixed, invulnerable item frame. The hanging waits until the
 * chunks and entities at every frame position are loaded, and runs again whenever the stored
 * kaartwand counter falls behind the gebouwd counter.
 */
public final class Kaartwand {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PAD = "/data/guhs/safari/kaartwand.json";

    /** Marker tag on the wall's own frames, so a re-run replaces only what it put there. */
    public static final String TAG = "guhs_kaartwand";

    private Kaartwand() {
    }

    /**
     * Hang the wall once every frame position is loaded; a no-op once the wall is up to date.
     */
    static void tick(MinecraftServer server) {
        SafariOpslag s = SafariOpslag.get(server);
        // The wall is current while the kaartwand counter has caught up with gebouwd; opnieuw sets
        // it back to 0 to force another hanging.
        if (s.kaartwand >= s.gebouwd) return;
        // This runs on one tick in twenty, at remainder 7, so the load checks below happen once a
        // second.
        if (server.getTickCount() % 20 != 7) return; // checked once a second
        ServerLevel level = Safari.level(server);
        // The spec is read only when the level exists, and a null spec just waits for a later
        // tick.
        JsonObject data = level == null ? null : lees();
        if (data == null) return;
        for (var e : data.getAsJsonArray("kaarten")) {
            JsonArray f = e.getAsJsonObject().getAsJsonArray("frame");
            BlockPos pos = new BlockPos(f.get(0).getAsInt(), f.get(1).getAsInt(), f.get(2).getAsInt());
            // Shifting right by 4 gives the chunk coordinate; for example, x = -1 gives chunk -1
            // and x = 37 gives chunk 2. One unloaded position postpones the whole wall, so it is
            // never hung half-way.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                    || !level.areEntitiesLoaded(ChunkPos.pack(pos)))
                return; // not loaded yet - a later tick catches it
        }
        plaats(level);
        // This records that the wall is up to date for the current gebouwd value.
        s.kaartwand = s.gebouwd;
        s.setDirty();
    }

    /** Reset the wall so it is hung again. Returns the number of maps. */
    static int opnieuw(MinecraftServer server) {
        SafariOpslag s = SafariOpslag.get(server);
        // Zero is below gebouwd whenever gebouwd is positive, so tick hangs the wall again.
        s.kaartwand = 0;
        s.setDirty();
        JsonObject data = lees();
        // This is the number of maps in the spec, not the number of frames actually hung, and 0
        // when the spec cannot be read.
        return data == null ? 0 : data.getAsJsonArray("kaarten").size();
    }

    /**
     * Hang every wall map. Clears this wall's previous frames at each position first.
     *
     * @return the number of frames hung
     */
    public static int plaats(ServerLevel level) {
        JsonObject data = lees();
        if (data == null) return 0;
        SafariOpslag opslag = SafariOpslag.get(level.getServer());
        JsonArray palet = data.getAsJsonArray("palet");
        MapColor[] kleuren = new MapColor[palet.size()];
        // A pixel's palette index is the position of its entry in the palet array.
        for (int i = 0; i < kleuren.length; i++) kleuren[i] = kleur(palet.get(i).getAsString());
        byte schaal = data.has("schaal") ? data.get("schaal").getAsByte() : 0;
        Direction facing = Direction.byName(data.has("facing") ? data.get("facing").getAsString() : "south");
        // Direction.byName gives null for an unknown name, so anything unrecognised falls back to
        // south.
        if (facing == null) facing = Direction.SOUTH;
        JsonArray kaarten = data.getAsJsonArray("kaarten");

        List<BlockPos> frames = new ArrayList<>();
        int n = 0;
        for (int k = 0; k < kaarten.size(); k++) {
            JsonObject o = kaarten.get(k).getAsJsonObject();
            JsonArray m = o.getAsJsonArray("midden");
            MapId id = opslag.kaart(k, level);
            // The map is centred on midden and locked, so vanilla map updates do not repaint the
            // spec's pixels.
            MapItemSavedData kaart = MapItemSavedData.createFresh(m.get(0).getAsDouble(), m.get(1).getAsDouble(),
                    schaal, false, false, Safari.DIM).locked();
            byte[] pix = pixels(o.get("pixels").getAsString());
            // 16384 is 128 × 128 pixels, each stored as two little-endian bytes. A short array
            // stops the loop early.
            for (int i = 0; i < 16384 && 2 * i + 1 < pix.length; i++) {
                // For example, bytes 0x0D, 0x00 give w = 13, which is palette index 3 and
                // brightness 1 (13 = 3·4 + 1).
                int w = (pix[2 * i] & 0xff) | ((pix[2 * i + 1] & 0xff) << 8);
                int idx = w >> 2;
                int helder = w & 3;
                // An index past the end of the palette is painted as no colour, that is, byte 0.
                MapColor c = idx < kleuren.length ? kleuren[idx] : MapColor.NONE;
                kaart.colors[i] = c == MapColor.NONE ? 0 : c.getPackedId(MapColor.Brightness.byId(helder));
            }
            kaart.setDirty();
            level.setMapData(id, kaart);

            JsonArray f = o.getAsJsonArray("frame");
            BlockPos pos = new BlockPos(f.get(0).getAsInt(), f.get(1).getAsInt(), f.get(2).getAsInt());
            frames.add(pos);
            // Only frames the level actually accepted are counted.
            if (hang(level, pos, facing, id)) n++;
        }
        opslag.setDirty();
        LOGGER.info("Safari: kaartwand {} maps, {} frames hung", kaarten.size(), n);
        return n;
    }

    private static boolean hang(ServerLevel level, BlockPos pos, Direction facing, MapId id) {
        // The box is the single block at pos. Only frames carrying TAG are removed, so other
        // frames there stay.
        for (ItemFrame oud : level.getEntitiesOfClass(ItemFrame.class, new AABB(pos))) {
            if (oud.entityTags().contains(TAG)) oud.discard();
        }
        ItemFrame frame = new ItemFrame(level, pos, facing);
        ItemStack kaart = new ItemStack(Items.FILLED_MAP);
        kaart.set(DataComponents.MAP_ID, id);
        frame.setItem(kaart, false);
        frame.fixed = true; // the map cannot be taken out or turned
        frame.setInvulnerable(true);
        frame.addTag(TAG);
        return level.addFreshEntity(frame);
    }

    /** The map colour of a block state string; air or an unknown block is NONE, a colourless block shows as grass. */
    static MapColor kleur(String state) {
        // Block state properties are dropped, so "minecraft:oak_log[axis=y]" looks up
        // "minecraft:oak_log". Only the default state's colour is used.
        String naam = state.contains("[") ? state.substring(0, state.indexOf('[')) : state;
        // The block registry defaults to air, which turns an unknown id into NONE here.
        Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(naam));
        if (b == null || b == Blocks.AIR) return MapColor.NONE;
        // An empty world at the origin makes the colour depend only on the block itself.
        MapColor c = b.defaultBlockState().getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        // A non-air block without a map colour would otherwise be invisible on the map.
        return c == MapColor.NONE ? MapColor.GRASS : c;
    }

    /** Inflate the spec's base64 pixel blob; whatever a truncated blob does not fill stays zero. */
    static byte[] pixels(String b64) {
        // Invalid base64 throws out of this method; only inflate format errors are caught below.
        byte[] in = java.util.Base64.getDecoder().decode(b64);
        java.util.zip.Inflater inf = new java.util.zip.Inflater();
        inf.setInput(in);
        // The output buffer is 128 × 128 pixels at 2 bytes each, 32768 bytes. Inflated data beyond
        // this is ignored.
        byte[] uit = new byte[128 * 128 * 2];
        try {
            int n = 0;
            while (!inf.finished() && n < uit.length) {
                int k = inf.inflate(uit, n, uit.length - n);
                // Without this break, a stream that ends early would loop forever returning 0.
                if (k == 0 && inf.needsInput()) break; // truncated blob - keep what there is
                n += k;
            }
        } catch (java.util.zip.DataFormatException e) {
            // Bytes inflated before the error are kept; the rest stay zero.
            LOGGER.error("Safari: kaartwand pixels unreadable", e);
        } finally {
            // This releases the inflater's native memory on every path.
            inf.end();
        }
        return uit;
    }

    @Nullable
    static JsonObject lees() {
        try (InputStream in = Kaartwand.class.getResourceAsStream(PAD)) {
            // The spec is not on the classpath.
            if (in == null) return null;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement e = JsonParser.parseReader(r);
                // A top-level value that is not an object counts as no spec.
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            }
        } catch (Exception e) {
            // Any read or parse error is logged and treated as no spec, which callers handle by
            // doing nothing.
            LOGGER.error("Safari: could not read {}", PAD, e);
            return null;
        }
    }
}
