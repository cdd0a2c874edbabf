/*
 * Holds the state of one build helper: a design with its placement (origin, rotation, mirror), an
 * owner with helpers, a status and counters for build progress. volgorde() turns the design into
 * world positions in build order once and caches the list. doos, topMidden, nogTeDoen and
 * nogTeGaan all read from that cached list. zet and zetOntwerp clear the cache and reset the index
 * so the list is rebuilt on the next read. opslaan and laad form a pair: laad reads the same keys,
 * with a default for each one that is missing.
 */
package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Eén bouwhulp: een ontwerp met plek, draai en spiegeling, een eigenaar met
 * helpers, en de voortgang van het bouwen.
 */
public final class Spook {
    /**
     * opslaan stores the status by its ordinal and laad maps it back by position, so reordering
     * these constants changes how saved helpers load.
     */
    public enum Status {
        SPOOK,
        BOUWT,
        WACHT
    }

    final UUID id;
    final UUID eigenaar;
    String eigenaarNaam;
    /**
     * Insertion order is kept, so the Helpers list is saved in the order helpers were added.
     */
    final Set<UUID> helpers = new LinkedHashSet<>();

    Ontwerp ontwerp;
    BlockPos oorsprong;
    Rotation draai = Rotation.NONE;
    Mirror spiegel = Mirror.NONE;

    Status status = Status.SPOOK;
    @Nullable BlockPos bouwerPos;
    /** De bouwbank van deze bouwhulp, of null. */
    @Nullable UUID bank;
    double tempo = 20.0;
    String naam = "";

    /** De speler die bouwt, of null. */
    @Nullable UUID bouwer;

    @Nullable UUID actie;

    /** Volgende index in {@link #volgorde()}. */
    int volgende;
    /** Gemiste plekken, als {@link BlockPos#asLong()}. */
    final Set<Long> mist = new HashSet<>();
    /** Hoeveel blokken er klaar zijn. */
    int gedaan;
    double opgespaard;
    final Map<Item, Integer> tegoed = new LinkedHashMap<>();
    boolean openLaten;
    int opengelaten;

    /**
     * A null value means the list must be rebuilt from ontwerp, oorsprong, draai and spiegel, so
     * any change to those four fields has to clear it, as zet and zetOntwerp do.
     */
    private @Nullable List<Map.Entry<BlockPos, BlockState>> volgorde;

    Spook(UUID id, UUID eigenaar, String eigenaarNaam, Ontwerp ontwerp, BlockPos oorsprong) {
        this.id = id;
        this.eigenaar = eigenaar;
        this.eigenaarNaam = eigenaarNaam;
        this.ontwerp = ontwerp;
        this.oorsprong = oorsprong.immutable();
    }

    // ------------------------------------------------------------------ gegevens

    public UUID id() { return id; }
    public UUID eigenaar() { return eigenaar; }
    public String eigenaarNaam() { return eigenaarNaam; }
    public Ontwerp ontwerp() { return ontwerp; }
    public BlockPos oorsprong() { return oorsprong; }
    public Rotation draai() { return draai; }
    public Mirror spiegel() { return spiegel; }
    public Status status() { return status; }
    public @Nullable BlockPos bouwerPos() { return bouwerPos; }
    public @Nullable UUID bank() { return bank; }
    public double tempo() { return tempo; }
    /**
     * Returns an unmodifiable copy, so callers cannot change the stored credit.
     */
    public Map<Item, Integer> tegoed() { return Map.copyOf(tegoed); }

    public String naam() { return naam; }
    public int gedaan() { return gedaan; }
    public int totaal() { return ontwerp.aantal(); }
    /**
     * Returns the live set, so a caller that adds or removes here changes who passes mag.
     */
    public Set<UUID> helpers() { return helpers; }

    /** Eigenaar, helpers en spelers met spelleidersrechten mogen aan deze bouwhulp komen. */
    public boolean mag(ServerPlayer p) {
        return p.getUUID().equals(eigenaar) || helpers.contains(p.getUUID())
                || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** De werkelijke plekken, laag voor laag van beneden naar boven. */
    public List<Map.Entry<BlockPos, BlockState>> volgorde() {
        // Built only on the first call after a reset; later calls return the same list.
        if (volgorde == null) volgorde = ontwerp.geplaatst(oorsprong, draai, spiegel);
        return volgorde;
    }

    /** De omhullende doos van alle geplaatste blokken. */
    public AABB doos() {
        BlockPos a = null, b = null;
        for (Map.Entry<BlockPos, BlockState> e : volgorde()) {
            BlockPos p = e.getKey();
            // Running minimum and maximum corners; the first position seeds both.
            a = a == null ? p : new BlockPos(Math.min(a.getX(), p.getX()), Math.min(a.getY(), p.getY()), Math.min(a.getZ(), p.getZ()));
            b = b == null ? p : new BlockPos(Math.max(b.getX(), p.getX()), Math.max(b.getY(), p.getY()), Math.max(b.getZ(), p.getZ()));
        }
        // An empty design yields the single block at the origin. The +1 on the maximum makes the
        // box cover the far blocks completely.
        return a == null ? new AABB(oorsprong)
                : new AABB(a.getX(), a.getY(), a.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1);
    }

    /** Het punt boven op het gebouw, in het midden. */
    public BlockPos topMidden() {
        AABB d = doos();
        // maxY lies one above the highest block, so the result is the block just above the roof.
        // For x from 0 to 4, the centre is 2.5 and containing gives 2.
        return BlockPos.containing(d.getCenter().x, d.maxY, d.getCenter().z);
    }
    /** Tot {@code max} komende plekken vanaf de volgende, gelijkmatig verspreid over wat nog komt. */
    public List<BlockPos> nogTeDoen(int max) {
        List<BlockPos> uit = new ArrayList<>();
        List<Map.Entry<BlockPos, BlockState>> v = volgorde();
        // The step is the number of remaining entries divided by max, and it is at least 1. With
        // 100 entries, volgende 10 and max 9, the step is 10, giving indices 10, 20, … 90. With
        // max 0 the list is empty.
        for (int i = volgende; i < v.size() && uit.size() < max; i += Math.max(1, (v.size() - volgende) / Math.max(1, max))) {
            uit.add(v.get(i).getKey());
        }
        return uit;
    }
    /**
     * Clamped at 0 in case volgende is past the end, for example with a saved index and a smaller
     * design.
     */
    public int nogTeGaan() { return Math.max(0, volgorde().size() - volgende); }

    // ---------------------------------------------------------------- wijzigingen
    //
    // Deze methoden wissen ook de bewaarde volgorde en de voortgang.

    void zet(BlockPos oorsprong, Rotation draai, Mirror spiegel) {
        this.oorsprong = oorsprong.immutable();
        this.draai = draai;
        this.spiegel = spiegel;
        this.volgorde = null;
        // Unlike zetOntwerp, moving or turning keeps gedaan and only restarts the walk through the
        // new order.
        this.volgende = 0;
        this.mist.clear();
    }

    void zetOntwerp(Ontwerp ontwerp) {
        this.ontwerp = ontwerp;
        this.volgorde = null;
        this.volgende = 0;
        this.mist.clear();
        this.gedaan = 0;
    }

    // ---------------------------------------------------------------- bewaren

    CompoundTag opslaan() {
        CompoundTag t = new CompoundTag();
        t.store("Id", UUIDUtil.CODEC, id);
        t.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
        t.putString("EigenaarNaam", eigenaarNaam);
        ListTag h = new ListTag();
        // UUIDs are stored as strings; laad parses them back and drops any it cannot read.
        helpers.forEach(u -> h.add(StringTag.valueOf(u.toString())));
        t.put("Helpers", h);
        t.put("Ontwerp", ontwerp.opslaan());
        t.putLong("Oorsprong", oorsprong.asLong());
        // Enums are stored by ordinal; laad wraps each value back into range.
        t.putInt("Draai", draai.ordinal());
        t.putInt("Spiegel", spiegel.ordinal());
        t.putInt("Status", status.ordinal());
        // Written only when set; laad uses the presence of the key to restore null.
        if (bouwerPos != null) t.putLong("Bouwer", bouwerPos.asLong());
        t.storeNullable("Bank", UUIDUtil.CODEC, bank);
        t.putDouble("Tempo", tempo);
        t.putString("Naam", naam);
        t.storeNullable("Bouwspeler", UUIDUtil.CODEC, bouwer);
        t.storeNullable("Actie", UUIDUtil.CODEC, actie);
        t.putInt("Volgende", volgende);
        t.putInt("Gedaan", gedaan);
        t.put("Mist", new LongArrayTag(mist.stream().mapToLong(Long::longValue).toArray()));
        // Both values are written only when openLaten is true; laad defaults them to false and 0.
        if (openLaten) { t.putBoolean("OpenLaten", true); t.putInt("Opengelaten", opengelaten); }
        if (!tegoed.isEmpty()) {
            CompoundTag g = new CompoundTag();
            // Each key is the item's registry id, so laad can look the item up again.
            tegoed.forEach((item, n) -> g.putInt(BuiltInRegistries.ITEM.getKey(item).toString(), n));
            t.put("Tegoed", g);
        }
        return t;
    }

    static Spook laad(CompoundTag t) {
        // A missing Id gets a fresh random UUID and a missing owner gets the all-zero UUID, so the
        // constructor never receives null.
        Spook s = new Spook(
                t.read("Id", UUIDUtil.CODEC).orElse(UUID.randomUUID()),
                t.read("Eigenaar", UUIDUtil.CODEC).orElse(new UUID(0, 0)),
                t.getStringOr("EigenaarNaam", "?"),
                Ontwerp.laad(t.getCompoundOrEmpty("Ontwerp")),
                BlockPos.of(t.getLongOr("Oorsprong", 0)));
        var h = t.getListOrEmpty("Helpers");
        for (int i = 0; i < h.size(); i++) {
            // Malformed helper entries are skipped instead of stopping the load.
            try { s.helpers.add(UUID.fromString(h.getStringOr(i, ""))); } catch (IllegalArgumentException ignored) {}
        }
        // floorMod keeps any stored number inside the enum: Draai 5 with four rotations gives
        // index 1, and -1 gives index 3.
        s.draai = Rotation.values()[Math.floorMod(t.getIntOr("Draai", 0), Rotation.values().length)];
        s.spiegel = Mirror.values()[Math.floorMod(t.getIntOr("Spiegel", 0), Mirror.values().length)];
        s.status = Status.values()[Math.floorMod(t.getIntOr("Status", 0), Status.values().length)];
        // The contains check is needed because 0 is also a valid packed position and cannot mark
        // absence.
        s.bouwerPos = t.contains("Bouwer") ? BlockPos.of(t.getLongOr("Bouwer", 0)) : null;
        s.bouwer = t.read("Bouwspeler", UUIDUtil.CODEC).orElse(null);
        s.bank = t.read("Bank", UUIDUtil.CODEC).orElse(null);
        s.tempo = t.getDoubleOr("Tempo", 20.0);
        s.naam = t.getStringOr("Naam", "");
        s.actie = t.read("Actie", UUIDUtil.CODEC).orElse(null);
        s.volgende = t.getIntOr("Volgende", 0);
        s.gedaan = t.getIntOr("Gedaan", 0);
        for (long l : t.getLongArray("Mist").orElse(new long[0])) s.mist.add(l);
        s.openLaten = t.getBooleanOr("OpenLaten", false);
        s.opengelaten = t.getIntOr("Opengelaten", 0);
        CompoundTag g = t.getCompoundOrEmpty("Tegoed");
        for (String k : g.keySet()) {
            Identifier id = Identifier.tryParse(k);
            int n = g.getIntOr(k, 0);
            // Unparsable ids, unknown items and non-positive counts are dropped; a repeated item
            // has its counts summed by merge.
            if (id != null && n > 0) BuiltInRegistries.ITEM.getOptional(id).ifPresent(item -> s.tegoed.merge(item, n, Integer::sum));
        }
        return s;
    }
}
