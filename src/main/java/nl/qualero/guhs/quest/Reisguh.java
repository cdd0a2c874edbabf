/*
 * Keeps all travel points, and per player which of them he knows, in one saved-data object that
 * get reaches through the overworld. place spawns a Reisguh entity and records it as a point under
 * the entity's UUID. nearPortalIn calls place at most once per portal. zetVastPunt and haalPuntWeg
 * manage points that have no entity. pickUp and haalPuntWeg drop points but leave players' known
 * sets untouched, so a point that comes back under the same id is known again. Every change calls
 * setDirty so the storage writes the data out.
 */
package nl.qualero.guhs.quest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.taal.Tekst;

/**
 * De Reisguh: een reispunt in de wereld. Wie een Reisguh ontdekt, kan naar haar toe reizen vanaf
 * elke andere die hij kent. Bij elk nieuw portaal komt er één Reisguh; vaste reispunten (zonder
 * Reisguh) zet een feature zelf.
 */
public final class Reisguh {

    /** Tag in de gegevens van een vaste Reisguh: die laat zich niet oppakken. */
    public static final String VAST = "guhs_reis_vast";
    /**
     * Must match the whole name: two signed integers, x then z, inside the parentheses.
     */
    private static final Pattern OUDE_NAAM = Pattern.compile("Guhportaal \\((-?\\d+), (-?\\d+)\\)");

    private Reisguh() {}

    /** Een reispunt: zijn id (de Reisguh zelf, of een vast id), zijn naam, plek en kijkrichting. */
    public record Point(UUID id, Component name, BlockPos pos, float yaw) {}

    /** Alle reispunten, en per speler welke hij kent en hoe zijn menu eruitziet. */
    public static final class Data extends SavedData {
        public static final SavedDataType<Data> TYPE = GuhSavedData.tagType("reisguh", Data::new,
                t -> load(t, null), d -> d.save(new CompoundTag(), null));

        public final Map<UUID, Point> points = new LinkedHashMap<>();
        final Map<UUID, Set<UUID>> bekend = new HashMap<>();
        /**
         * These three per-player maps are package-private and are neither read nor written in this
         * class; ReisVolgorde receives the whole Data.
         */
        final Map<UUID, List<UUID>> volgorde = new HashMap<>();
        final Map<UUID, Set<UUID>> favorieten = new HashMap<>();
        final Map<UUID, Integer> sortering = new HashMap<>();

        public Data() {}

        /** De punten die deze speler kent. */
        public Set<UUID> of(UUID speler) {
            // Creates and stores an empty set on first access, so even a read adds the player to
            // bekend, and save then writes an empty list for him.
            return bekend.computeIfAbsent(speler, k -> new LinkedHashSet<>());
        }

        /**
         * Reads the layout that save writes: Points as a list, then Known as one compound per
         * player, then ReisVolgorde.load with the same Data and tag. Points without a readable Id
         * are skipped; a missing Pos becomes the packed value 0 and a missing Yaw becomes 0.
         */
        public static Data load(CompoundTag tag, @Nullable HolderLookup.Provider registries) {
            Data d = new Data();
            for (Tag t : tag.getListOrEmpty("Points")) {
                if (!(t instanceof CompoundTag c)) continue;
                UUID id = c.read("Id", UUIDUtil.CODEC).orElse(null);
                if (id == null) continue;
                d.points.put(id, new Point(id, Tekst.get(c, "Name"), BlockPos.of(c.getLongOr("Pos", 0L)), c.getFloatOr("Yaw", 0.0F)));
            }
            // Each key is a player UUID as text, parsed back with UUID.fromString, holding
            // compounds with one Id each; compounds without a readable Id are dropped.
            CompoundTag b = tag.getCompoundOrEmpty("Known");
            for (String key : b.keySet()) {
                Set<UUID> s = d.of(UUID.fromString(key));
                for (Tag t : b.getListOrEmpty(key)) {
                    if (t instanceof CompoundTag c) c.read("Id", UUIDUtil.CODEC).ifPresent(s::add);
                }
            }
            ReisVolgorde.load(d, tag);
            return d;
        }

        /**
         * Mirror of load: each point becomes Id, Name (through Tekst), Pos packed into one long
         * and Yaw, in the insertion order of points; then every known set, empty ones included,
         * goes under its player's UUID string. The registries argument is not used.
         */
        public CompoundTag save(CompoundTag tag, @Nullable HolderLookup.Provider registries) {
            ListTag l = new ListTag();
            for (Point p : points.values()) {
                CompoundTag c = new CompoundTag();
                c.store("Id", UUIDUtil.CODEC, p.id());
                Tekst.put(c, "Name", p.name());
                c.putLong("Pos", p.pos().asLong());
                c.putFloat("Yaw", p.yaw());
                l.add(c);
            }
            tag.put("Points", l);
            CompoundTag b = new CompoundTag();
            bekend.forEach((speler, set) -> {
                ListTag ids = new ListTag();
                for (UUID id : set) {
                    CompoundTag c = new CompoundTag();
                    c.store("Id", UUIDUtil.CODEC, id);
                    ids.add(c);
                }
                b.put(speler.toString(), ids);
            });
            tag.put("Known", b);
            ReisVolgorde.save(this, tag);
            return tag;
        }
    }

    /**
     * Always reads the overworld's storage, so all dimensions share one Data; on first use
     * computeIfAbsent creates an empty one.
     */
    public static Data get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(Data.TYPE);
    }

    /** Zet een Reisguh op deze plek, met deze naam; zij wordt een reispunt. */
    @Nullable
    public static GuhNpcEntity place(ServerLevel level, BlockPos pos, float yaw, Component naam) {
        // create may return null; then nothing is spawned and no point is recorded.
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        if (npc == null) return null;
        npc.setKind(GuhNpcEntity.Kind.REISGUH);
        npc.setReisName(naam);
        // Centres the entity on the block (x + 0.5, z + 0.5) with pitch 0, while the Point keeps
        // the uncentred block position.
        npc.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
        npc.setPersistenceRequired();
        level.addFreshEntity(npc);
        Data data = get(level.getServer());
        // Keyed by the entity's own UUID, which is what pickUp later removes; pos.immutable()
        // keeps a mutable BlockPos from the caller from changing the stored point.
        data.points.put(npc.getUUID(), new Point(npc.getUUID(), naam, pos.immutable(), yaw));
        data.setDirty();
        return npc;
    }

    /**
     * Bij een nieuw portaal komt één Reisguh. Een portaal dat er al een had (ook als die is
     * opgepakt) krijgt er geen meer; staat er al een Reisguh van dit portaal, dan wordt het
     * portaal alleen onthouden.
     */
    public static void nearPortalIn(ServerLevel level, BlockPos portaal) {
        ReisguhPortalen gehad = ReisguhPortalen.van(level);
        // A portal recorded earlier ends the call at once, even when its Reisguh has since been
        // picked up.
        if (gehad.gehad(portaal)) return;
        // Looks in a box around the portal, grown by ReisguhPortalen.GEBIED, for a live Reisguh
        // whose name portaalNaamBij ties to this portal.
        List<GuhNpcEntity> al = level.getEntitiesOfClass(GuhNpcEntity.class,
                new AABB(portaal).inflate(ReisguhPortalen.GEBIED),
                n -> n.getKind() == GuhNpcEntity.Kind.REISGUH && !n.isRemoved()
                        && ReisguhPortalen.portaalNaamBij(n.getReisName(), portaal));
        if (al.isEmpty()) {
            // Example: a portal at (100, 64, -30) gets its Reisguh at (102, 64, -30), named with
            // 102 and -30, facing yaw 0.
            BlockPos plek = portaal.offset(2, 0, 0);
            place(level, plek, 0.0F, Component.translatable("quest.guhs.reis.portal_name", plek.getX(), plek.getZ()));
        }
        // Recorded in both branches, so any later call for this portal returns at the first test.
        gehad.onthoud(portaal);
    }

    /** Een naam van voor 1.2.0 ("Guhportaal (x, z)") in de huidige vorm; andere namen blijven. */
    public static Component vanOud(Component naam) {
        // matches() needs the whole text to fit: "Guhportaal (-12, 40)" becomes the translatable
        // name with -12 and 40, while the same text with anything appended is returned unchanged.
        Matcher m = OUDE_NAAM.matcher(naam.getString());
        if (m.matches()) {
            return Component.translatable("quest.guhs.reis.portal_name", Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        return naam;
    }

    /** De speler pakt een Reisguh op: zij en haar reispunt verdwijnen, hij krijgt haar mee. Een vaste blijft staan. */
    public static void pickUp(GuhNpcEntity reis, ServerPlayer p) {
        // A Reisguh whose persistent data holds VAST as true stays where she is, and the player
        // gets nothing.
        if (reis.getPersistentData().getBooleanOr(VAST, false)) return;
        Data data = get(p.level().getServer());
        data.points.remove(reis.getUUID());
        data.setDirty();
        ItemStack item = PickedUpGuhItem.pickUp(reis);
        // When the inventory has no room, the item is dropped at the player.
        if (!p.getInventory().add(item)) p.drop(item, false);
    }

    /** Zet (of verplaatst) een vast reispunt zonder Reisguh. */
    public static void zetVastPunt(MinecraftServer server, UUID id, Component naam, BlockPos pos, float yaw) {
        Data data = get(server);
        Point nieuw = new Point(id, naam, pos.immutable(), yaw);
        // Record equality compares id, name, position and yaw, so a repeated identical call does
        // not mark the data dirty; an unknown id compares against null and is stored.
        if (!nieuw.equals(data.points.get(id))) {
            data.points.put(id, nieuw);
            data.setDirty();
        }
    }

    /** Haalt een reispunt weg. Wie het kende, vindt het terug als het ooit terugkomt. */
    public static void haalPuntWeg(MinecraftServer server, UUID id) {
        Data data = get(server);
        if (data.points.remove(id) != null) data.setDirty();
    }

    /** De speler ontdekt dit reispunt; {@code true} als het nieuw voor hem is. */
    public static boolean ontdekVoor(MinecraftServer server, UUID speler, UUID punt) {
        Data data = get(server);
        // Short-circuits: ReisVolgorde.ontdek runs only for ids that are points, so an unknown id
        // returns false and leaves the player's data alone.
        return data.points.containsKey(punt) && ReisVolgorde.ontdek(data, speler, punt);
    }
}
