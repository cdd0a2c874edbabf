/*
 * Keeps every huisje in one saved store, keyed by dimension and hart, and copies each bewoner's
 * home into tags on the bewoner itself. trekIn, trekUit and naarBinnen update both sides together:
 * the house's bewoners set and the THUIS, DIM and BINNEN tags. HuisjeGoal reads those tags, so the
 * tags and the sets have to stay in step. Every change to the map or to a set calls setDirty so
 * that the store is saved.
 */
package nl.qualero.guhs.feature.huisje;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Alle huisjes van de wereld en hun bewoners. Een bewoner draagt zijn thuis ook bij zich
 * ({@code guhs_huisje_thuis}, {@code guhs_huisje_dim}, en {@code guhs_huisje_binnen} zolang hij binnen is).
 */
public final class Huisjes extends SavedData {

    public static final SavedDataType<Huisjes> TYPE =
            GuhSavedData.tagType("huisjes", Huisjes::new, Huisjes::load, Huisjes::save);

    static final String THUIS = "guhs_huisje_thuis";
    static final String DIM = "guhs_huisje_dim";
    static final String BINNEN = "guhs_huisje_binnen";

    /** De huisjes per dimensie en hart. */
    private final Map<ResourceKey<Level>, Map<BlockPos, Huisje>> huisjes = new HashMap<>();

    static Huisjes get(MinecraftServer s) {
        // This is always the overworld's storage, so houses from every dimension share one store.
        // The first call creates an empty store.
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Zet dit huisje in de wereld (op zijn hart). */
    public static void zet(MinecraftServer s, Huisje huisje) {
        Huisjes data = get(s);
        // A second huisje with the same hart in the same dimension replaces the first, together
        // with its bewoners set.
        data.huisjes.computeIfAbsent(huisje.dim(), k -> new HashMap<>()).put(huisje.pos(), huisje);
        data.setDirty();
    }

    /** Haalt dit huisje weg; zijn bewoners wonen er dan niet meer. */
    public static void weg(MinecraftServer s, Huisje huisje) {
        Huisjes data = get(s);
        Map<BlockPos, Huisje> m = data.huisjes.get(huisje.dim());
        // Only the map entry is removed; the bewoners keep their THUIS and DIM tags. setDirty is
        // called only when an entry was actually removed.
        if (m != null && m.remove(huisje.pos()) != null) data.setDirty();
    }

    /** De huisjes in dit level waarvan het hart binnen {@code straal} blokken van {@code pos} ligt. */
    public static List<Huisje> rond(ServerLevel level, BlockPos pos, int straal) {
        List<Huisje> uit = new ArrayList<>();
        // closerThan is strict, so straal 1 only matches a hart at pos itself. With straal 16, a
        // hart exactly 16 blocks away along one axis is left out. A dimension without houses gives
        // an empty list.
        for (Huisje h : get(level.getServer()).huisjes.getOrDefault(level.dimension(), Map.of()).values())
            if (h.pos().closerThan(pos, straal)) uit.add(h);
        return uit;
    }

    /** Woont dit wezen in een huisje? */
    public static boolean isBewoner(Entity e) {
        // Only the presence of the key matters; its stored value is not read here.
        return e.getPersistentData().contains(THUIS);
    }

    /** Is dit wezen nu binnen in zijn huisje? */
    public static boolean isBinnen(Entity e) {
        return e.getPersistentData().getBooleanOr(BINNEN, false);
    }

    /** Mag deze speler aan het huisje en zijn gebied komen? De eigenaar wel, en een huisje zonder eigenaar van iedereen. */
    public static boolean magBewerken(ServerPlayer speler, Huisje huisje) {
        // If player A owns the house, only A may edit it; a house with a null owner may be edited
        // by anyone.
        return huisje.eigenaar() == null || huisje.eigenaar().equals(speler.getUUID());
    }

    /** Het huisje van eigenaar {@code eigenaar} waarin {@code id} woont, of null. */
    @Nullable
    public static Huisje vanBewoner(MinecraftServer s, UUID eigenaar, UUID id) {
        // Searches all dimensions and returns the first match. A huisje without an owner never
        // matches, because eigenaar.equals(null) is false.
        for (Map<BlockPos, Huisje> m : get(s).huisjes.values())
            for (Huisje h : m.values())
                if (eigenaar.equals(h.eigenaar()) && h.bewoners().contains(id)) return h;
        return null;
    }

    /** Laat dit wezen in het huisje wonen, als er plek is; {@code false} als het vol is. */
    public static boolean trekIn(Huisje huisje, Mob bewoner) {
        // Only runs on the server; on the client nothing changes and the result is false.
        if (!(bewoner.level() instanceof ServerLevel level)) return false;
        UUID id = Band.id(bewoner);
        // A bewoner who already lives here skips the capacity check. Moving into his own full
        // house therefore still succeeds and rewrites his tags.
        if (!huisje.bewoners().contains(id)) {
            if (huisje.isVol()) return false;
            // Whoever lived somewhere else moves out there first.
            if (isBewoner(bewoner)) trekUit(bewoner);
            huisje.bewoners().add(id);
        }
        Huisjes data = get(level.getServer());
        // putIfAbsent keeps any house already stored at this hart instead of replacing it with
        // this instance.
        data.huisjes.computeIfAbsent(huisje.dim(), k -> new HashMap<>()).putIfAbsent(huisje.pos(), huisje);
        data.setDirty();
        CompoundTag d = bewoner.getPersistentData();
        d.putLong(THUIS, huisje.pos().asLong());
        d.putString(DIM, huisje.dim().identifier().toString());
        GuhVolger.zet(bewoner, PlekSoort.HUISJE, Component.translatable("block.guhs.guhhuisje"));
        return true;
    }

    /** Laat dit wezen uit zijn huisje trekken: het woont nergens meer en staat weer buiten. */
    public static void trekUit(Mob bewoner) {
        CompoundTag d = bewoner.getPersistentData();
        if (bewoner.level() instanceof ServerLevel level && d.contains(THUIS)) {
            UUID id = Band.id(bewoner);
            // A missing DIM tag falls back to the overworld.
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, Identifier.parse(d.getStringOr(DIM, "minecraft:overworld")));
            Huisjes data = get(level.getServer());
            Huisje h = data.huisjes.getOrDefault(dim, Map.of()).get(BlockPos.of(d.getLongOr(THUIS, 0L)));
            if (h != null && h.bewoners().remove(id)) data.setDirty();
        }
        // This check must come before BINNEN is removed below; in the other order, gravity and
        // visibility would never be restored.
        if (isBinnen(bewoner)) {
            bewoner.setNoGravity(false);
            bewoner.setInvisible(false);
        }
        d.remove(THUIS);
        d.remove(DIM);
        d.remove(BINNEN);
        GuhVolger.zet(bewoner, PlekSoort.WERELD, "");
    }

    /** Zet de bewoner binnen in zijn huisje: bij het hart, onzichtbaar en zonder zwaartekracht. */
    public static void naarBinnen(Mob bewoner, Huisje huisje) {
        // Only a current bewoner of this house is moved inside; anyone else is left untouched.
        if (!huisje.bewoners().contains(Band.id(bewoner))) return;
        // Navigation is stopped and velocity is zeroed so the mob stays at the hart instead of
        // walking or sliding away. With gravity off, it does not fall from there either.
        bewoner.getNavigation().stop();
        Vec3 hart = Vec3.atBottomCenterOf(huisje.pos());
        bewoner.teleportTo(hart.x, hart.y, hart.z);
        bewoner.setDeltaMovement(Vec3.ZERO);
        bewoner.setNoGravity(true);
        bewoner.setInvisible(true);
        // BINNEN makes isBinnen true. That stops HuisjeGoal from picking tasks and ends any task
        // that is running.
        bewoner.getPersistentData().putBoolean(BINNEN, true);
        GuhVolger.zet(bewoner, PlekSoort.SLAAPT_IN_HUISJE, Component.translatable("block.guhs.guhhuisje"));
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        // All dimensions are flattened into one list. Each entry carries its own Dim so that load
        // can rebuild the nested map.
        huisjes.values().forEach(m -> m.values().forEach(h -> {
            CompoundTag c = new CompoundTag();
            c.putString("Dim", h.dim().identifier().toString());
            c.putLong("Pos", h.pos().asLong());
            // Eigenaar is left out for a house without an owner, and it reads back as null.
            if (h.eigenaar() != null) c.store("Eigenaar", UUIDUtil.CODEC, h.eigenaar());
            c.putInt("Straal", h.straal());
            c.putInt("Plekken", h.plekken());
            ListTag b = new ListTag();
            for (UUID u : h.bewoners()) {
                CompoundTag x = new CompoundTag();
                x.store("Id", UUIDUtil.CODEC, u);
                b.add(x);
            }
            c.put("Bewoners", b);
            l.add(c);
        }));
        t.put("Huisjes", l);
        return t;
    }

    private static Huisjes load(CompoundTag t) {
        Huisjes d = new Huisjes();
        ListTag l = t.getListOrEmpty("Huisjes");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, Identifier.parse(c.getStringOr("Dim", "minecraft:overworld")));
            // A LinkedHashSet keeps the saved order and stays mutable for trekIn and trekUit.
            LinkedHashSet<UUID> bewoners = new LinkedHashSet<>();
            ListTag b = c.getListOrEmpty("Bewoners");
            // Entries whose Id cannot be read are skipped.
            for (int j = 0; j < b.size(); j++) b.getCompoundOrEmpty(j).read("Id", UUIDUtil.CODEC).ifPresent(bewoners::add);
            // Missing fields fall back to position 0, straal 16 and plekken 4.
            Huisje h = new Huisje(dim, BlockPos.of(c.getLongOr("Pos", 0L)), c.read("Eigenaar", UUIDUtil.CODEC).orElse(null),
                    c.getIntOr("Straal", 16), c.getIntOr("Plekken", 4), bewoners);
            // If two saved entries share a dimension and hart, the later one wins.
            d.huisjes.computeIfAbsent(dim, k -> new HashMap<>()).put(h.pos(), h);
        }
        return d;
    }
}
