package nl.qualero.guhs.feature.wereld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.storage.GuhSavedData;

import org.slf4j.Logger;

/**
 * Repairs copies of structures near players.
 *
 * <p>Each repair list names, per spot in the structure, which blocks count as "old" and
 * which block state belongs there. A spot holding one of the old blocks is replaced;
 * anything else is left alone. The lists live in {@code assets/guhs/herstel/<id>.json}.
 * Each copy is repaired at most once.</p>
 */
public final class Reparaties {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Search radius around a player, in blocks. */
    public static final int BEREIK = 96;

    /** Once every two seconds. */
    public static final int ELKE = 40;

    /** One spot. */
    public record Blok(BlockPos lokaal, Set<Block> oud, BlockState nieuw) {
    }

    /** One structure's worth of list. */
    public record Reparatie(String id, String structuur, @Nullable String stuk, List<Blok> blokken) {
    }

    /**
     * Copy-on-write, so alle() can iterate while registreer adds without a concurrent-modification
     * error.
     */
    private static final List<String> IDS = new CopyOnWriteArrayList<>();
    /**
     * Cached lists; null means they are rebuilt on next use, and registreer resets it so new ids
     * are picked up.
     */
    private static volatile List<Reparatie> alle;
    /**
     * Only read and written inside the synchronized registreer.
     */
    private static boolean luistert;

    private Reparaties() {
    }

    /** Registers a repair list by id; the first call starts listening to player ticks. */
    public static synchronized void registreer(String id) {
        IDS.add(id);
        alle = null;
        if (!luistert) {
            luistert = true;
            // Added once; a second listener would run every repair twice per tick.
            NeoForge.EVENT_BUS.addListener(Reparaties::opSpelerTick);
        }
    }

    /**
     * Lazy: a broken list throws on the first player tick that reaches here, not at registration.
     */
    private static List<Reparatie> alle() {
        List<Reparatie> a = alle;
        if (a == null) {
            List<Reparatie> lijst = new ArrayList<>();
            for (String id : IDS) {
                lijst.add(lees(id));
            }
            alle = a = List.copyOf(lijst);
        }
        return a;
    }

    /** Reads the list. A broken list is an internal error: it must not fall silent. */
    public static Reparatie lees(String id) {
        // The leading slash makes this an absolute classpath path.
        String pad = "/assets/guhs/herstel/" + id + ".json";
        try (InputStream in = Reparaties.class.getResourceAsStream(pad)) {
            if (in == null) {
                throw new IllegalStateException("no " + pad);
            }
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            List<Blok> blokken = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("blokken")) {
                JsonObject b = e.getAsJsonObject();
                JsonArray p = b.getAsJsonArray("pos");
                Set<Block> oud = new HashSet<>();
                for (JsonElement s : b.getAsJsonArray("oud")) {
                    oud.add(blok(s.getAsString()));
                }
                // Unknown blocks throw, but unknown property names or values are skipped and the
                // default stays.
                BlockState nieuw = blok(b.get("blok").getAsString()).defaultBlockState();
                if (b.has("props")) {
                    for (Map.Entry<String, JsonElement> prop : b.getAsJsonObject("props").entrySet()) {
                        nieuw = zet(nieuw, prop.getKey(), prop.getValue().getAsString());
                    }
                }
                // pos must hold three ints, x, y, z, local to the piece and unrotated.
                blokken.add(new Blok(new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt()),
                        Set.copyOf(oud), nieuw));
            }
            return new Reparatie(id, o.get("structuur").getAsString(),
                    o.has("stuk") ? o.get("stuk").getAsString() : null,
                    List.copyOf(blokken));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Block blok(String id) {
        Identifier key = Identifier.parse(id);
        return BuiltInRegistries.BLOCK.getOptional(key)
                .orElseThrow(() -> new IllegalStateException("herstel: no block " + id));
    }

    /**
     * Binds the property's wildcard type so setValue type-checks.
     */
    private static <T extends Comparable<T>> BlockState zet(BlockState state, String naam, String waarde,
            Property<T> prop) {
        Optional<T> v = prop.getValue(waarde);
        return v.isPresent() ? state.setValue(prop, v.get()) : state;
    }

    private static BlockState zet(BlockState state, String naam, String waarde) {
        Property<?> prop = state.getBlock().getStateDefinition().getProperty(naam);
        return prop == null ? state : zet(state, naam, waarde, prop);
    }

    /** Every {@link #ELKE} ticks, per player, repairs the copies nearby. */
    private static void opSpelerTick(PlayerTickEvent.Post event) {
        // The + 7 shifts the check off multiples of 40: it fires at tickCount 33, 73, 113, and so
        // on.
        if (event.getEntity() instanceof ServerPlayer p && (p.tickCount + 7) % ELKE == 0) {
            bijSpeler(p.level(), p.blockPosition());
        }
    }

    /** Repairs the copies near {@code bij}; returns how many were repaired. */
    public static int bijSpeler(ServerLevel level, BlockPos bij) {
        int n = 0;
        for (Reparatie r : alle()) {
            Structure s = Kopieen.structuur(level, r.structuur());
            if (s == null) {
                continue;
            }
            for (StructureStart start : Kopieen.bij(level, s, bij, BEREIK)) {
                // Counts copies, not blocks; 0 and -1 are not counted.
                if (herstel(level, r, start) > 0) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Repairs one copy. Returns the number of mended blocks.
     *
     * @return {@code -1} if a spot is not loaded; the copy is then not marked as done
     */
    public static int herstel(ServerLevel level, Reparatie r, StructureStart start) {
        Gedaan gedaan = Gedaan.van(level);
        // One key per list and start chunk, so two copies starting in the same chunk share a mark.
        String sleutel = r.id() + "@" + start.getChunkPos().pack();
        if (gedaan.heeft(sleutel)) {
            return 0;
        }

        Rotation draai = Kopieen.draai(start, r.stuk());
        // All spots are resolved before anything changes, so an unloaded chunk leaves the copy
        // untouched rather than half mended.
        List<BlockPos> plekken = new ArrayList<>();
        for (Blok b : r.blokken()) {
            BlockPos w = Kopieen.wereld(start, r.stuk(), b.lokaal());
            if (w == null) {
                // This copy lacks the spot: mark it done and leave it.
                gedaan.zet(sleutel);
                return 0;
            }
            if (!level.isLoaded(w)) {
                // Not marked done, so a later tick tries again once the chunk is loaded.
                return -1;
            }
            plekken.add(w);
        }

        int veranderd = 0;
        for (int i = 0; i < plekken.size(); i++) {
            Blok b = r.blokken().get(i);
            BlockPos w = plekken.get(i);
            BlockState nu = level.getBlockState(w);
            // The list is stored unrotated; the state is turned to match this copy.
            BlockState nieuw = b.nieuw().rotate(draai);
            // A spot somebody else has filled in is left alone.
            if (b.oud().contains(nu.getBlock()) && nu != nieuw) {
                // Flag 3 updates the neighbours and sends the change to clients.
                level.setBlock(w, nieuw, 3);
                veranderd++;
            }
        }

        // Marked even when nothing changed, so each copy is checked only once.
        gedaan.zet(sleutel);
        if (veranderd > 0) {
            LOGGER.info("Guhs: mended {} blocks of {} at {} ({})", veranderd, r.structuur(),
                    plekken.get(0).toShortString(), r.id());
        }
        return veranderd;
    }

    /** Forgets that a copy was repaired, so it may be repaired again. */
    public static void vergeet(ServerLevel level, Reparatie r, StructureStart start) {
        Gedaan.van(level).wis(r.id() + "@" + start.getChunkPos().pack());
    }

    /** Which copies are already repaired. */
    static final class Gedaan extends SavedData {

        /**
         * Holds keys of the form "id@packedChunk".
         */
        private final Set<String> klaar = new HashSet<>();

        static final SavedDataType<Gedaan> TYPE = GuhSavedData.tagType("reparaties",
                Gedaan::new, Gedaan::load, Gedaan::save);

        static Gedaan van(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        boolean heeft(String sleutel) {
            return klaar.contains(sleutel);
        }

        void zet(String sleutel) {
            if (klaar.add(sleutel)) {
                setDirty();
            }
        }

        void wis(String sleutel) {
            if (klaar.remove(sleutel)) {
                setDirty();
            }
        }

        private static Gedaan load(CompoundTag tag) {
            Gedaan g = new Gedaan();
            for (Tag t : tag.getListOrEmpty("Klaar")) {
                // Entries that are not strings are skipped.
                t.asString().ifPresent(g.klaar::add);
            }
            return g;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            ListTag list = new ListTag();
            // Sorted so the saved list comes out in the same order every time.
            klaar.stream().sorted().forEach(s -> list.add(StringTag.valueOf(s)));
            tag.put("Klaar", list);
            return tag;
        }
    }
}
