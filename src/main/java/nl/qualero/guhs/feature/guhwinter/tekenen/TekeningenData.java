package nl.qualero.guhs.feature.guhwinter.tekenen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Everything the drawings keep: the drawings themselves, which drawing is
 *  each player's Christmas tree, and the per-player album state.
 *
 *  Stored on the overworld, so every dimension sees the same data. */
public final class TekeningenData extends SavedData {

    /**
     * Every field is optional with an empty default, so data missing a field loads as empty for
     * it. UUIDs are stored as strings.
     */
    public static final Codec<TekeningenData> CODEC = RecordCodecBuilder.create(b -> b.group(
                    Tekening.CODEC.listOf().optionalFieldOf("tekeningen", java.util.List.of())
                            .forGetter(d -> java.util.List.copyOf(d.tekeningen.values())),
                    Codec.unboundedMap(net.minecraft.core.UUIDUtil.STRING_CODEC, net.minecraft.core.UUIDUtil.STRING_CODEC)
                            .optionalFieldOf("kerstboom", Map.of()).forGetter(d -> d.kerstboom),
                    net.minecraft.core.UUIDUtil.STRING_CODEC.listOf()
                            .optionalFieldOf("album_gekregen", java.util.List.of())
                            .forGetter(d -> java.util.List.copyOf(d.albumGekregen)),
                    Codec.unboundedMap(net.minecraft.core.UUIDUtil.STRING_CODEC,
                                    net.minecraft.core.UUIDUtil.STRING_CODEC.listOf())
                            .optionalFieldOf("album_gepakt", Map.of())
                            .forGetter(TekeningenData::gepaktLijsten))
            .apply(b, TekeningenData::new));

    public static final SavedDataType<TekeningenData> TYPE = nl.qualero.guhs.storage.GuhSavedData.type(
            "guhwinter_tekeningen", TekeningenData::new, CODEC);

    /**
     * Insertion order is kept, so alle() and the saved list come out in the order drawings were
     * first added, also after a reload.
     */
    private final Map<UUID, Tekening> tekeningen = new LinkedHashMap<>();
    /** Player → the tree they put up. The tree itself is re-edited by editing the
     *  drawing: opening the editor for a player who already has a tree hands
     *  them their map back, pixels in place. */
    private final Map<UUID, UUID> kerstboom = new LinkedHashMap<>();
    /** Players who already received their album. */
    private final Set<UUID> albumGekregen = new LinkedHashSet<>();

    /** Per player, the drawings they have taken for their album. */
    private final Map<UUID, Set<UUID>> albumGepakt = new HashMap<>();

    public TekeningenData() {}

    private TekeningenData(java.util.List<Tekening> lijst, Map<UUID, UUID> boom,
                           java.util.List<UUID> gekregen, Map<UUID, java.util.List<UUID>> gepakt) {
        // If an id appears twice in the stored list, the later entry wins.
        lijst.forEach(t -> tekeningen.put(t.id(), t));
        kerstboom.putAll(boom);
        albumGekregen.addAll(gekregen);
        // Loaded album sets keep the stored order; sets made by pak use no order.
        gepakt.forEach((k, v) -> albumGepakt.put(k, new LinkedHashSet<>(v)));
    }

    public static TekeningenData get(MinecraftServer server) {
        // Always the overworld's storage, whichever level the caller is in.
        return nl.qualero.guhs.storage.GuhSavedData.get(server.overworld(), TYPE, "guhs_guhwinter_tekeningen");
    }

    private Map<UUID, java.util.List<UUID>> gepaktLijsten() {
        Map<UUID, java.util.List<UUID>> m = new LinkedHashMap<>();
        albumGepakt.forEach((k, v) -> m.put(k, java.util.List.copyOf(v)));
        return m;
    }

    @Nullable public Tekening get(UUID id) { return tekeningen.get(id); }

    public void zet(Tekening t) {
        tekeningen.put(t.id(), t);
        setDirty();
    }

    public int aantal() { return tekeningen.size(); }

    public java.util.List<Tekening> alle() { return java.util.List.copyOf(tekeningen.values()); }

    @Nullable public UUID kerstboomVan(UUID speler) { return kerstboom.get(speler); }

    public void zetKerstboom(UUID speler, UUID tekening) {
        // put returns the previous tree, so only a real change marks the data dirty.
        if (!tekening.equals(kerstboom.put(speler, tekening))) setDirty();
    }

    /**
     * Scans every player's tree.
     */
    public boolean isKerstboom(UUID tekening) { return kerstboom.containsValue(tekening); }

    /** The drawings currently set as someone's Christmas tree, oldest first,
     *  then by maker name. */
    public java.util.List<Tekening> kerstboomTekeningen() {
        var l = new java.util.ArrayList<Tekening>();
        // A tree whose drawing no longer exists is skipped, not returned as null.
        for (UUID id : kerstboom.values()) {
            var t = tekeningen.get(id);
            if (t != null) l.add(t);
        }
        l.sort(java.util.Comparator.comparingLong(Tekening::gemaakt)
                .thenComparing(Tekening::makerNaam));
        return l;
    }

    /** Whether this player already received their album. */
    public boolean albumGekregen(UUID speler) { return albumGekregen.contains(speler); }

    public void markeerAlbum(UUID speler) {
        // Marks dirty only the first time a player is recorded.
        if (albumGekregen.add(speler)) setDirty();
    }

    public boolean gepakt(UUID speler, UUID tekening) {
        var s = albumGepakt.get(speler);
        return s != null && s.contains(tekening);
    }

    public boolean pak(UUID speler, UUID tekening) {
        // True and dirty only the first time this drawing is taken by this player.
        if (albumGepakt.computeIfAbsent(speler, k -> new HashSet<>()).add(tekening)) {
            setDirty();
            return true;
        }
        return false;
    }
}
