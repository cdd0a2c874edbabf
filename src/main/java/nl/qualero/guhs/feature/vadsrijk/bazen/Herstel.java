package nl.qualero.guhs.feature.vadsrijk.bazen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.verbind.Verbind;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Het gedenkboek van de bazen: welke blokken waren waar?
 * Per sleutel onthouden we de oorspronkelijke blokken, zodat alles later weer
 * teruggezet kan worden — ook na een herstart van de server, want het
 * blokkenboek leeft in world-data.
 */
public final class Herstel extends SavedData {

    /**
     * Registry entry used to fetch or create this data in a level's data storage.
     */
    public static final SavedDataType<Herstel> TYPE = GuhSavedData.tagType(
            "vr_bazen_herstel", Herstel::new, Herstel::load, Herstel::save);

    /**
     * Key to (position to original state). Insertion order is kept, so save, load and restore all
     * follow the order in which blocks were first changed.
     */
    private final Map<String, Map<BlockPos, BlockState>> sets = new LinkedHashMap<>();

    public static Herstel van(ServerLevel sl) {
        return sl.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Onthoudt wat daar WAS (alleen eerste keer — later blijft het origineel),
     *  en vormt het blok op z'n buren. */
    public static void zet(ServerLevel sl, String key, BlockPos pos, BlockState nieuw) {
        Herstel h = van(sl);
        BlockState oud = sl.getBlockState(pos);
        // Block states are shared instances, so == is state equality. Placing the same state
        // records nothing and changes nothing.
        if (oud == nieuw) return;
        Map<BlockPos, BlockState> m = h.sets.computeIfAbsent(key, k -> new LinkedHashMap<>());
        // putIfAbsent keeps the first original, so changing one spot twice still restores the
        // oldest block. immutable() keeps a mutable position from changing the stored key later.
        m.putIfAbsent(pos.immutable(), oud);
        h.setDirty();
        // Vlaggen 18: clients bijwerken zonder vormupdates van de buren; de buren
        // vormen we daarna zelf bij (Verbind.buren).
        sl.setBlock(pos, Verbind.vorm(sl, pos, nieuw), 18);
        Verbind.buren(sl, pos);
    }

    public static boolean heeft(ServerLevel sl, String key) {
        Map<BlockPos, BlockState> m = van(sl).sets.get(key);
        return m != null && !m.isEmpty();
    }

    /** Zet alle opgeslagen blokken van deze key terug. Geeft hoeveel. */
    public static int terug(ServerLevel sl, String key) {
        Herstel h = van(sl);
        // Removing first means a second call for the same key returns 0 and places nothing.
        Map<BlockPos, BlockState> m = h.sets.remove(key);
        if (m == null) return 0;
        // Eerst alle blokken terugzetten, dan pas de buren bijvormen.
        for (var e : m.entrySet()) sl.setBlock(e.getKey(), e.getValue(), 18);
        for (BlockPos p : m.keySet()) Verbind.buren(sl, p);
        h.setDirty();
        return m.size();
    }

    public static List<String> sleutels(ServerLevel sl) {
        // This is a copy, so allesTerug can call terug, which removes keys, without changing the
        // list it is iterating.
        return new ArrayList<>(van(sl).sets.keySet());
    }

    public static int allesTerug(ServerLevel sl) {
        int n = 0;
        // Newest key first, so an older key's original ends up on top.
        List<String> ks = sleutels(sl);
        for (int i = ks.size() - 1; i >= 0; i--) n += terug(sl, ks.get(i));
        return n;
    }

    public static void allesTerug(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Nothing happens when the level is not available.
        if (sl != null) allesTerug(sl);
    }

    // --- opslag ---

    private Herstel() {}

    /**
     * Stored as one flat list with one entry per block. Each entry carries its own key, so keys
     * with no blocks are not written.
     */
    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        for (var s : sets.entrySet()) {
            for (var e : s.getValue().entrySet()) {
                CompoundTag c = new CompoundTag();
                c.putString("k", s.getKey());
                c.putInt("x", e.getKey().getX());
                c.putInt("y", e.getKey().getY());
                c.putInt("z", e.getKey().getZ());
                c.put("s", NbtUtils.writeBlockState(e.getValue()));
                l.add(c);
            }
        }
        t.put("blokken", l);
        return t;
    }

    /**
     * Missing fields fall back to key "?" and position 0,0,0. Entries with the same key are
     * grouped together again in list order.
     */
    private static Herstel load(CompoundTag t) {
        Herstel h = new Herstel();
        ListTag l = t.getListOrEmpty("blokken");
        DefaultedRegistry<Block> blokken = BuiltInRegistries.BLOCK;
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            BlockState s = NbtUtils.readBlockState(blokken, c.getCompoundOrEmpty("s"));
            // put, not putIfAbsent: if a position appears twice under one key, the later entry
            // wins.
            h.sets.computeIfAbsent(c.getStringOr("k", "?"), k -> new LinkedHashMap<>())
                    .put(new BlockPos(c.getIntOr("x", 0), c.getIntOr("y", 0), c.getIntOr("z", 0)), s);
        }
        return h;
    }
}
