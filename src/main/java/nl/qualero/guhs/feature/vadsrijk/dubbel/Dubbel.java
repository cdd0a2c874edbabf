package nl.qualero.guhs.feature.vadsrijk.dubbel;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.world.TikWacht;

import org.slf4j.Logger;

/**
 * De wachter tegen <em>verdubbelingen</em> in het Rijk.
 *
 * <p>Wezens met een {@linkplain #sleutel(Entity) sleutel} mogen maar een keer per wereld
 * bestaan. De sleutel komt uit een merk-tag ({@code guhs_vr_uniek=<sleutel>}, zie
 * {@link #merk}) of, zonder merk, uit de arena of de spawner van het wezen.</p>
 *
 * <p>Bij binnenkomst wordt een kopie van schijf bij een levende sleutel geweigerd; een
 * verse binnenkomst vervangt het oude exemplaar. Onbewaarde wezens die de wereld verlaten
 * zonder verwijderd te zijn, worden de volgende tik opgeruimd. Af en toe ruimt een scan
 * overgebleven dubbels op.</p>
 */
public final class Dubbel {

    private static final Logger LOG = LogUtils.getLogger();

    /** Het voorvoegsel van de merk-tag. */
    public static final String PREFIX = "guhs_vr_uniek=";

    /** Index per wereld: sleutel -> het live bekende exemplaar. */
    private static final Map<ServerLevel, Map<String, Entity>> EIGENAAR = new WeakHashMap<>();

    /** Onbewaarde wezens die de wereld verlieten zonder verwijderd te zijn. */
    private static final List<Entity> GEESTEN = new ArrayList<>();

    /** Tellers voor de status. */
    public static int geweigerd;
    public static int vervangen;
    public static int geestenWeg;
    public static int opgeruimd;

    private Dubbel() {}

    // === OM TE GEBRUIKEN ===

    /** Zijn de wezens in de chunk van {@code pos} geladen en tikken ze? */
    public static boolean klaar(ServerLevel sl, BlockPos pos) {
        return sl.areEntitiesActuallyLoadedAndTicking(ChunkPos.containing(pos));
    }

    /**
     * Merkt een wezen met zijn sleutel en neemt het in de index op als het al in de wereld
     * staat en de sleutel nog geen levend exemplaar heeft.
     */
    public static <E extends Entity> E merk(E e, String sleutel) {
        // A wezen that already carries exactly this tag is returned unchanged, and the index is
        // left untouched.
        if (e.entityTags().contains(PREFIX + sleutel)) return e;
        // Oude merken eerst weg, zodat er maar een overblijft.
        e.entityTags().removeIf(t -> t.startsWith(PREFIX));
        e.addTag(PREFIX + sleutel);
        // Only a wezen the level knows under its UUID is indexed. One that has not been added yet
        // is left for binnen to register when it joins.
        if (e.level() instanceof ServerLevel sl && !e.isRemoved() && sl.getEntity(e.getUUID()) == e) {
            Map<String, Entity> m = index(sl);
            Entity oud = m.get(sleutel);
            // A living owner is never displaced here; only binnen lets a newcomer take over a key.
            if (oud == null || oud.isRemoved()) m.put(sleutel, e);
        }
        return e;
    }

    /** De sleutel van een wezen: het merk, anders die van arena of spawner, anders null. */
    @Nullable
    public static String sleutel(Entity e) {
        // A merk tag goes before the arena and spawner keys, and the first tag with the prefix
        // counts.
        for (String t : e.entityTags()) {
            if (t.startsWith(PREFIX)) return t.substring(PREFIX.length());
        }
        // Arena keys require an arena that is still registered. Spawner keys are given only for
        // spawners with max 1, since larger spawners may rightly have several mobs.
        if (e instanceof VadsrijkBaas b && !b.arenaId.isEmpty() && Arenas.van(b.arenaId) != null) {
            return "arena:" + b.arenaId;
        }
        if (e instanceof VadsrijkMob m && !m.spawner.isEmpty()) {
            Spawners.Spawner s = Spawners.van(m.spawner);
            if (s != null && s.max() == 1) return "spawner:" + s.id();
        }
        return null;
    }

    /** Het live bekende exemplaar bij een sleutel, of null. */
    @Nullable
    public static Entity zoek(ServerLevel sl, String sleutel) {
        Map<String, Entity> m = EIGENAAR.get(sl);
        Entity e = (m == null) ? null : m.get(sleutel);
        // Stale entries, removed or no longer the level's entity for that UUID, read as null but
        // stay in the map.
        return (e != null && zichtbaar(sl, e)) ? e : null;
    }

    private static boolean zichtbaar(ServerLevel sl, Entity e) {
        return !e.isRemoved() && sl.getEntity(e.getUUID()) == e;
    }

    private static Map<String, Entity> index(ServerLevel sl) {
        // EIGENAAR is a WeakHashMap, so a level's index can go once that level is no longer
        // referenced elsewhere.
        return EIGENAAR.computeIfAbsent(sl, k -> new HashMap<>());
    }

    // === DE BINNENKOMST ===

    static void binnen(EntityJoinLevelEvent ev) {
        // Een al geweigerde binnenkomst telt niet mee.
        if (ev.isCanceled() || !(ev.getLevel() instanceof ServerLevel sl)) return;
        Entity n = ev.getEntity();
        String k = sleutel(n);
        if (k == null) return;
        Map<String, Entity> m = index(sl);
        Entity oud = m.get(k);
        // When the same entity joins again, it simply re-puts itself.
        if (oud != null && oud != n && !oud.isRemoved()) {
            // A key that already has a living owner decides by origin. A copy loaded from disk, as
            // on a chunk reload, loses and is cancelled. A fresh spawn wins, and the old exemplaar
            // is discarded.
            if (ev.loadedFromDisk()) {
                ev.setCanceled(true); // het levende exemplaar gaat voor
                geweigerd++;
                LOG.debug("[dubbel] refused disk copy of {} at {}", k, n.blockPosition());
                return;
            }
            // Een verse binnenkomst vervangt het oude exemplaar.
            oud.discard();
            vervangen++;
            LOG.debug("[dubbel] {} respawned, old copy at {} removed", k, oud.blockPosition());
        }
        m.put(k, n);
    }

    /** Een wezen verlaat de wereld: uit de index als het weg is, anders misschien een geest. */
    static void verborgen(EntityLeaveLevelEvent ev) {
        if (!(ev.getLevel() instanceof ServerLevel sl)) return;
        Entity e = ev.getEntity();
        // A removed wezen is gone for good, so its key is freed if it was the owner. A wezen that
        // is not removed is only leaving, for example on chunk unload.
        if (e.isRemoved()) {
            // Was dit de eigenaar van zijn sleutel, dan komt de plek vrij.
            String k = sleutel(e);
            Map<String, Entity> m = (k == null) ? null : EIGENAAR.get(sl);
            if (m != null && m.get(k) == e) m.remove(k);
            return;
        }
        // Alleen onbewaarde wezens van het Rijk, geen spelers.
        if (e instanceof Player || e.shouldBeSaved()) return;
        if (!vanOns(e)) return;
        // Met een speler als passagier niet opruimen.
        if (!e.getPassengers().isEmpty()
                && e.getPassengers().stream().anyMatch(p -> p instanceof Player)) return;
        // GEESTEN is only touched under its own lock, here, in tick and in wis.
        synchronized (GEESTEN) {
            GEESTEN.add(e);
        }
    }

    /** Hoort dit wezen bij het Rijk (eigen klasse of een sleutel)? */
    static boolean vanOns(Entity e) {
        return e.getClass().getName().startsWith("nl.qualero.guhs.feature.vadsrijk.")
                || sleutel(e) != null;
    }

    // === DE KEERSCHOUW ===

    /** Elke servertik: geesten opruimen, en af en toe een opruimronde per wereld. */
    static void tick(MinecraftServer server) {
        // The list is copied and cleared under the lock, and the discarding happens outside it. A
        // wezen added during the loop waits for the next tick.
        List<Entity> l;
        synchronized (GEESTEN) {
            if (GEESTEN.isEmpty()) l = List.of();
            else {
                l = new ArrayList<>(GEESTEN);
                GEESTEN.clear();
            }
        }
        for (Entity e : l) {
            if (e.isRemoved()) continue;
            // A ghost is discarded only when the level no longer maps its UUID to it. One that is
            // back in the level stays.
            if (e.level() instanceof ServerLevel sl && sl.getEntity(e.getUUID()) != e) {
                e.discard();
                geestenWeg++;
            }
        }
        // Om de 200 tikken de strenge dubbels opruimen.
        if (server.getTickCount() % 200 == 37) {
            for (ServerLevel sl : server.getAllLevels()) {
                opruimen(sl, false);
            }
        }
    }

    /** Zet alles terug: lijsten, index en tellers. */
    static void wis() {
        synchronized (GEESTEN) {
            GEESTEN.clear();
        }
        EIGENAAR.clear();
        opgeruimd = geestenWeg = vervangen = geweigerd = 0;
    }

    // === SCAN EN OPRUIMEN ===

    /** Een groep wezens met dezelfde (strenge of heuristische) sleutel. */
    public record Groep(String wat, boolean streng, List<Entity> kopieen) {}

    /** Filters voor wezens die de scan niet heuristisch mag groeperen. */
    public static final List<Predicate<Entity>> NIET_HEURISTISCH = new CopyOnWriteArrayList<>();

    /** Zoekt alle groepen dubbele wezens in een wereld. Kop = de eigenaar als die in de groep zit. */
    public static List<Groep> scan(ServerLevel sl) {
        Map<String, List<Entity>> per = new LinkedHashMap<>();
        // true = streng (sleutel); false = heuristisch (npc-id, of eigen naam + plek)
        Map<String, Boolean> streng = new HashMap<>();
        for (Entity e : TikWacht.alle(sl.getAllEntities())) {
            if (e == null || e.isRemoved()) continue;
            String k = sleutel(e);
            if (k != null) {
                per.computeIfAbsent(k, x -> new ArrayList<>()).add(e);
                // A key seen as strict stays strict, because the putIfAbsent below never
                // downgrades it.
                streng.put(k, Boolean.TRUE);
                continue;
            }
            // Heuristische sleutels voor wezens zonder sleutel.
            String h = null;
            // Wezens caught by a NIET_HEURISTISCH filter get no heuristic group; keyed wezens were
            // already grouped above.
            if (NIET_HEURISTISCH.stream().anyMatch(f -> f.test(e))) continue;
                    if (e instanceof RijkGuh g && !g.npcId().isEmpty()) {
                    h = "npc?:" + g.npcId();
                } else if (e.hasCustomName()
                        && e.getClass().getName().startsWith("nl.qualero.guhs.feature.vadsrijk.")
                        && (!(e instanceof VadsrijkMob) || e instanceof VadsrijkBaas)) {
                    // The position is halved by a shift, so blocks 10 and 11 share cell 5 while 12
                    // falls in cell 6. The shift floors negatives, so -1 and -2 both give -1.
                    h = "naam?:" + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                            + ":" + e.getCustomName().getString() + "@"
                            + (e.getBlockX() >> 1) + "," + (e.getBlockY() >> 1) + "," + (e.getBlockZ() >> 1);
                }
            if (h != null) {
                per.computeIfAbsent(h, x -> new ArrayList<>()).add(e);
                streng.putIfAbsent(h, Boolean.FALSE);
            }
        }
        List<Groep> uit = new ArrayList<>();
        Map<String, Entity> eig = EIGENAAR.getOrDefault(sl, Collections.emptyMap());
        for (var en : per.entrySet()) {
            List<Entity> l = en.getValue();
            if (l.size() < 2) continue;
            Entity baas = eig.get(en.getKey());
            // A known owner is moved to the front and survives the cleanup. Otherwise the first
            // wezen found is kept, in LinkedHashMap order.
            if (baas != null && l.remove(baas)) l.add(0, baas);
            uit.add(new Groep(en.getKey(), streng.get(en.getKey()), l));
        }
        return uit;
    }

    /**
     * Ruimt de strenge dubbels op, en met {@code ookHeuristisch} ook de heuristische; de kop
     * van elke groep blijft. Geeft het aantal verwijderde wezens terug.
     */
    public static int opruimen(ServerLevel sl, boolean ookHeuristisch) {
        int n = 0;
        for (Groep g : scan(sl)) {
            if (!g.streng() && !ookHeuristisch) continue;
            // Index 0 is kept and every later entry is discarded.
            for (int i = 1; i < g.kopieen().size(); i++) {
                g.kopieen().get(i).discard();
                n++;
            }
            // Bij een strenge groep wordt de overblijver eigenaar.
            if (g.streng()) index(sl).put(g.wat(), g.kopieen().get(0));
        }
        if (n > 0) {
            opgeruimd += n;
            LOG.info("[dubbel] removed {} double(s) in {}", n, sl.dimension().identifier());
        }
        return n;
    }

    /** Aantal bekende levende eigenaren in een wereld. */
    public static int bekend(ServerLevel sl) {
        Map<String, Entity> m = EIGENAAR.get(sl);
        if (m == null) return 0;
        int n = 0;
        // This counts entries that are not removed; unlike zoek, it does not check the level's
        // UUID mapping.
        for (Entity e : m.values()) if (!e.isRemoved()) n++;
        return n;
    }
}
