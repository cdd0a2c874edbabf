/*
 * Tracks story entities (NPCs, plus chickens with no AI that cannot be hurt) in memory only.
 * SPELERS indexes them per owner UUID and string key, and LEVEND holds every UUID spawned in this
 * server run. zet creates or reuses an entity under a key, van looks one up and forgets dead ones,
 * weg and vergeet discard by key prefix, and bijSpeler places scene NPCs at the desk or around the
 * player. tick, every 100 server ticks, forgets entries that can no longer be found and discards
 * entities left too far from their players. opLaden cancels tagged entities missing from LEVEND,
 * so entities saved before a restart never reappear.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.erfenis.Plot;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De cast — tijdelijke NPC's en kippen voor het verhaal.
 *
 * <p>Per eigenaar en sleutel wordt bijgehouden welke entity waar staat.
 * Ze leven alleen in het geheugen: staat er niemand meer in de buurt,
 * dan verdwijnen ze, en na een herstart komen ze niet terug.
 */
public final class Cast {

    //region Tags
    /** Tag op elke cast-entity. */
    public static final String TAG = "guhs_sherlock";

    /** NBT-sleutel voor de rol. */
    public static final String ROL = "SherlockRol";

    /** NBT-sleutel voor de eigenaar (UUID-tekst). */
    public static final String EIGENAAR = "SherlockEigenaar";

    /** NBT-sleutel voor de getuige. */
    public static final String GETUIGE = "SherlockGetuige";

    /** NBT-sleutel voor de zaak. */
    public static final String ZAAK = "SherlockZaak";

    /** Eigenaar voor entities die bij geen enkele speler horen. */
    public static final UUID IEDEREEN = new UUID(0L, 0L);
    //endregion

    //region Leven en dood
    /** Verder dan dit van de speler en de entity gaat weg. */
    private static final double WEG = 40;

    /** Na zoveel ticks gaat een scène-entity weg zodra de speler niet meer vlakbij staat. */
    private static final int SCENE_TICKS = 2400;

    /**
     * One tracked placement: the entity UUID, the level to look it up in, and the game time it was
     * placed or last refreshed. The scene flag marks it for the SCENE_TICKS age rule in tick.
     */
    private record Plek(UUID entity, ServerLevel level, long sinds, boolean scene) {}

    /**
     * Maps owner to key to placement. zet creates the inner maps lazily and only vergeet removes
     * them, so an owner whose entries were all cleaned up keeps an empty map.
     */
    private static final Map<UUID, Map<String, Plek>> SPELERS = new ConcurrentHashMap<>();
    /**
     * opLaden lets a tagged entity join a level only if its UUID is listed here. zet adds the
     * UUID, and van, poef and tick take it out again.
     */
    private static final Set<UUID> LEVEND = ConcurrentHashMap.newKeySet();

    private Cast() {}
    //endregion

    //region Maken
    /** Een verhaal-NPC van de gegeven soort, met de cast-tag. */
    @Nullable
    public static GuhNpcEntity npc(ServerLevel level, GuhNpcEntity.Kind kind, Vec3 pos, float yaw) {
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        if (npc == null) {
            return null;
        }
        npc.setKind(kind);
        npc.snapTo(pos.x, pos.y, pos.z, yaw, 0);
        // Body and head yaw are set together with the entity yaw so the NPC faces the requested
        // direction from its first tick.
        npc.setYBodyRot(yaw);
        npc.setYHeadRot(yaw);
        // opLaden checks this tag, so every cast entity has to carry it.
        npc.addTag(TAG);
        return npc;
    }

    /** Een kip zonder AI die niet gewond kan raken. */
    @Nullable
    private static Mob kip(ServerLevel level, Vec3 pos, float yaw) {
        Mob kip = EntityType.CHICKEN.create(level, EntitySpawnReason.TRIGGERED);
        if (kip == null) {
            return null;
        }
        kip.snapTo(pos.x, pos.y, pos.z, yaw, 0);
        // With no AI the chicken stays on its spot, and invulnerability keeps it alive; it still
        // makes sounds.
        kip.setNoAi(true);
        kip.setInvulnerable(true);
        kip.setSilent(false);
        kip.addTag(TAG);
        return kip;
    }
    //endregion

    //region Etiketten
    /** NPC's bewaren deze gegevens in roleData, andere entities in hun persistente data. */
    private static CompoundTagHolder data(Entity e) {
        return new CompoundTagHolder(e);
    }

    /** Kiest de juiste opslag — zie {@link #data}. */
    record CompoundTagHolder(Entity e) {
        CompoundTag tag() {
            // GuhNpcEntity keeps this data in roleData, and every other entity keeps it in
            // NeoForge persistent data. The readers and zet both go through this single choice.
            return e instanceof GuhNpcEntity n ? n.roleData : e.getPersistentData();
        }
    }

    public static String rol(Entity e) {
        return data(e).tag().getStringOr(ROL, "");
    }

    public static String getuige(Entity e) {
        return data(e).tag().getStringOr(GETUIGE, "");
    }

    /** De eigenaar, of null als die ontbreekt of geen geldige UUID is. */
    @Nullable
    public static UUID eigenaar(Entity e) {
        String s = data(e).tag().getStringOr(EIGENAAR, "");
        try {
            // An empty string means no owner was written. A malformed string makes fromString
            // throw, and that is mapped to null as well.
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException onzin) {
            return null;
        }
    }
    //endregion

    //region Beheer
    /**
     * Zet een entity neer onder deze sleutel, of houdt de bestaande als die
     * in hetzelfde level leeft (en verplaatst hem als hij meer dan 9 blokken
     * van de plek staat).
     */
    @Nullable
    public static Entity zet(ServerLevel level, UUID eigenaar, String sleutel, String rol,
                             @Nullable GuhNpcEntity.Kind kind, Vec3 pos, float yaw,
                             @Nullable String naamKey, boolean scene) {
        // Reuse requires a live tracked entity in the same level. An entity in another level is
        // left alone, and a new one is spawned that replaces its entry.
        Entity bestaand = van(level.getServer(), eigenaar, sleutel);
        if (bestaand != null && bestaand.level() == level) {
            // The distance is compared squared against 81, so an entity 8 blocks off stays put
            // while one 10 blocks off is snapped to pos with the new yaw.
            if (bestaand.position().distanceToSqr(pos) > 9 * 9) {
                bestaand.snapTo(pos.x, pos.y, pos.z, yaw, 0);
            }
            // van returned an entity, so the owner's inner map exists. Rewriting the entry resets
            // sinds and the scene flag; the reused entity's role and name stay unchanged.
            SPELERS.get(eigenaar).put(sleutel, new Plek(
                    bestaand.getUUID(), level, level.getGameTime(), scene));
            return bestaand;
        }

        // A null kind spawns a chicken; any other kind spawns an NPC of that kind.
        Entity e = kind == null ? kip(level, pos, yaw) : npc(level, kind, pos, yaw);
        if (e == null) {
            return null;
        }
        CompoundTag t = data(e).tag();
        t.putString(ROL, rol);
        t.putString(EIGENAAR, eigenaar.toString());
        if (naamKey != null) {
            e.setCustomName(Component.translatable(naamKey));
            e.setCustomNameVisible(true);
        }
        // The UUID goes into LEVEND before addFreshEntity, because adding fires
        // EntityJoinLevelEvent and opLaden would otherwise cancel the new entity.
        LEVEND.add(e.getUUID());
        level.addFreshEntity(e);
        SPELERS.computeIfAbsent(eigenaar, k -> new ConcurrentHashMap<>())
                .put(sleutel, new Plek(e.getUUID(), level, level.getGameTime(), scene));
        return e;
    }

    /** De levende entity onder deze sleutel; een dode of verdwenen entity wordt vergeten. */
    @Nullable
    public static Entity van(MinecraftServer server, UUID eigenaar, String sleutel) {
        Map<String, Plek> m = SPELERS.get(eigenaar);
        Plek p = m == null ? null : m.get(sleutel);
        if (p == null) {
            return null;
        }
        // The lookup covers the stored level only, so an entity that is unloaded or has left that
        // level reads as null.
        Entity e = p.level().getEntity(p.entity());
        if (e == null || !e.isAlive()) {
            // The entry is dropped and the UUID leaves LEVEND, so opLaden cancels the entity if it
            // later joins a level again.
            m.remove(sleutel);
            LEVEND.remove(p.entity());
            return null;
        }
        return e;
    }

    /** Ruimt alle entities op waarvan de sleutel met {@code begin} begint. */
    public static void weg(MinecraftServer server, UUID eigenaar, String begin) {
        Map<String, Plek> m = SPELERS.get(eigenaar);
        if (m == null) {
            return;
        }
        Iterator<Map.Entry<String, Plek>> it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Plek> e = it.next();
            // Prefix match: "scene:" clears all scene NPCs, and the empty prefix that vergeet
            // passes clears everything.
            if (e.getKey().startsWith(begin)) {
                Entity ent = e.getValue().level().getEntity(e.getValue().entity());
                // An entity that cannot be found is only forgotten, not discarded.
                if (ent != null) {
                    poef(ent);
                }
                it.remove();
            }
        }
    }

    private static void poef(Entity e) {
        if (e.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CLOUD,
                    e.getX(), e.getY() + 0.6, e.getZ(), 6, 0.3, 0.3, 0.3, 0.01);
        }
        // The UUID is removed from LEVEND along with the discard, so opLaden cannot let the entity
        // back in.
        LEVEND.remove(e.getUUID());
        e.discard();
    }
    //endregion

    //region Plekken
    /**
     * Een plek rond de speler, op een paar pas.
     * Index 4 staat recht voor de speler en iets verder weg.
     */
    public static Vec3 voorSpeler(ServerPlayer p, int n) {
        // Offsets in degrees from the player's yaw, in mirrored pairs, with 0 straight ahead.
        // floorMod wraps any n, so n = 7 reuses -38 and n = -1 gives 110.
        float[] hoeken = {-38, 38, -75, 75, 0, -110, 110};
        float hoek = p.getYRot() + hoeken[Math.floorMod(n, hoeken.length)];
        // The longer distance applies only when n is exactly 4. For example, n = 11 also maps to
        // angle 0 but gets 2.8.
        double afstand = n == 4 ? 3.6 : 2.8;
        // The offset follows Minecraft's look vector (-sin, cos). With yaw 0 and n = 4, the spot
        // is (x, z + 3.6), straight in front of the player.
        double x = p.getX() - Mth.sin(hoek * Mth.DEG_TO_RAD) * afstand;
        double z = p.getZ() + Mth.cos(hoek * Mth.DEG_TO_RAD) * afstand;
        return opGrond(p.level(), x, p.getY(), z);
    }

    /**
     * Een plek voor het bureau van de speler, alleen in de plot-dimensie en
     * binnen 48 blokken van het bureau; anders null.
     */
    @Nullable
    static Vec3 bijBureau(ServerPlayer p, int n) {
        if (p.level().dimension() != Plot.DIM) {
            return null;
        }
        MinecraftServer server = p.level().getServer();
        var voor = Sherlock.bureauPlek.apply(server, p.getUUID());
        var uit = Sherlock.bureauUit.apply(server, p.getUUID());
        // The desk position and facing come from Sherlock. If either is missing, or the player is
        // more than 48 blocks from the desk's bottom centre, there is no desk spot and callers
        // fall back to voorSpeler.
        if (voor == null || uit == null || p.distanceToSqr(Vec3.atBottomCenterOf(voor)) > 48 * 48) {
            return null;
        }
        // Plekken als {zijwaarts, vooruit} vanaf het bureau.
        double[][] plekken = {{-1.3, 0.6}, {1.3, 0.6}, {-2.4, 1.6}, {2.4, 1.6},
                {0, 2.4}, {-3.4, 2.6}, {3.4, 2.6}};
        double[] pl = plekken[Math.floorMod(n, plekken.length)];
        double ox = uit.getStepX(), oz = uit.getStepZ();
        // (ox, oz) is one step in the facing direction uit, and (sx, sz) is that step turned 90
        // degrees. Facing south (0, 1) gives side (-1, 0), so slot 0 {-1.3, 0.6} lands 1.3 blocks
        // east and 0.6 blocks south of the desk centre.
        double sx = -oz, sz = ox;
        double x = voor.getX() + 0.5 + sx * pl[0] + ox * pl[1];
        double z = voor.getZ() + 0.5 + sz * pl[0] + oz * pl[1];
        return opGrond(p.level(), x, voor.getY(), z);
    }

    /** Zoekt vanaf twee blokken boven y de vloer; lukt dat niet, dan de heightmap (hooguit y + 1). */
    public static Vec3 opGrond(ServerLevel level, double x, double y, double z) {
        // Tests six positions from y + 2 down to y - 3; for y = 64.0 that is 66 down to 61. A spot
        // qualifies when the block below is not air and the spot itself has no collision shape.
        // The returned y is that block's integer height.
        BlockPos b = BlockPos.containing(x, y + 2, z);
        for (int i = 0; i < 6; i++) {
            if (!level.getBlockState(b.below()).isAir()
                    && level.getBlockState(b).getCollisionShape(level, b).isEmpty()) {
                return new Vec3(x, b.getY(), z);
            }
            b = b.below();
        }
        // The fallback takes the motion-blocking surface without leaves, but never more than one
        // block above y, so a roof far above does not lift the entity onto it.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x), Mth.floor(z));
        return new Vec3(x, Math.min(top, y + 1), z);
    }

    /** De yaw om van {@code van} naar {@code naar} te kijken. */
    public static float kijkNaar(Vec3 van, Vec3 naar) {
        // atan2 gives the world angle with +x at 0, and subtracting 90 converts it to yaw, where 0
        // faces +z. Looking from (0,0,0) to (0,0,5) gives 90 - 90 = 0.
        return (float) (Mth.atan2(naar.z - van.z, naar.x - van.x) * Mth.RAD_TO_DEG) - 90;
    }
    //endregion

    //region Scènes
    /** Een scène-NPC bij de speler; staat hij al goed, dan wordt hij hergebruikt. */
    @Nullable
    public static Entity bijSpeler(ServerPlayer p, String wie, int n) {
        // A speaker name with no kind yields no entity.
        GuhNpcEntity.Kind kind = Sherlock.kindVan(wie);
        if (kind == null) {
            return null;
        }
        // Bij het bureau als dat kan, anders gewoon voor de speler.
        Vec3 pos = bijBureau(p, n);
        boolean bureau = pos != null;
        if (pos == null) {
            pos = voorSpeler(p, n);
        }
        Entity al = van(p.level().getServer(), p.getUUID(), "scene:" + wie);
        // At the desk, reuse needs the NPC within 4 blocks of its slot; otherwise it needs the NPC
        // within 12 blocks of the player. If this check fails, zet may still reuse the same
        // entity, moving it only when it is more than 9 blocks from the new spot.
        if (al != null && (bureau ? al.position().distanceTo(pos) < 4 : al.distanceTo(p) < 12)) {
            // Al aanwezig en op de goede plek: alleen de tijd verversen.
            SPELERS.get(p.getUUID()).put("scene:" + wie,
                    new Plek(al.getUUID(), p.level(), p.level().getGameTime(), true));
            return al;
        }
        // The NPC faces the player, takes the speaker name as its role, gets no custom name, and
        // is flagged as a scene entity.
        return zet(p.level(), p.getUUID(), "scene:" + wie, wie, kind, pos,
                kijkNaar(pos, p.position()), null, true);
    }
    //endregion

    //region Opruimen
    /** Elke 100 ticks: verdwenen entities vergeten en wie te ver weg staat opruimen. */
    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs only on ticks divisible by 100.
        if (server.getTickCount() % 100 != 0) {
            return;
        }
        for (var s : SPELERS.entrySet()) {
            // Null for IEDEREEN or for an offline owner; an offline owner's entities are all
            // removed below.
            ServerPlayer p = s.getKey().equals(IEDEREEN) ? null : server.getPlayerList().getPlayer(s.getKey());
            Map<String, Plek> m = s.getValue();
            Iterator<Map.Entry<String, Plek>> it = m.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                Plek pl = e.getValue();
                Entity ent = pl.level().getEntity(pl.entity());
                // The entity can no longer be found, so its entry is forgotten without a discard.
                if (ent == null) {
                    it.remove();
                    LEVEND.remove(pl.entity());
                    continue;
                }
                boolean weg;
                if (s.getKey().equals(IEDEREEN)) {
                    // Zonder speler binnen 40 blokken gaan ze weg.
                    weg = pl.level().players().stream()
                            .noneMatch(sp -> sp.distanceToSqr(ent) < 40 * 40);
                } else {
                    // The entity goes when its owner is offline, in another level, or more than 40
                    // blocks away. A scene entity older than SCENE_TICKS also goes beyond 6
                    // blocks: one placed at game time 1000 and checked at 3500 has age 2500, so it
                    // is removed if the player stands 7 blocks off.
                    weg = p == null || p.level() != ent.level() || p.distanceToSqr(ent) > WEG * WEG
                            // Een oude scène-entity gaat ook weg zodra de
                            // speler verder dan 6 blokken staat.
                            || (pl.scene() && pl.level().getGameTime() - pl.sinds() > SCENE_TICKS
                            && p.distanceToSqr(ent) > 6 * 6);
                }
                if (weg) {
                    poef(ent);
                    it.remove();
                }
            }
        }
    }

    /** Na een herstart komen oude cast-entities niet terug in de wereld. */
    static void opLaden(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // Entities spawned this run pass because zet listed them first. LEVEND starts empty after
        // a restart, so every saved cast entity is cancelled when it loads.
        if (e.entityTags().contains(TAG) && !LEVEND.contains(e.getUUID())) {
            event.setCanceled(true);
        }
    }
    //endregion

    //region Huishoudelijk
    /** Alles weg van deze speler. */
    static void vergeet(MinecraftServer server, UUID eigenaar) {
        // Discards every entity first, through the empty prefix, then drops the owner's map.
        weg(server, eigenaar, "");
        SPELERS.remove(eigenaar);
    }

    static int aantal(UUID eigenaar) {
        Map<String, Plek> m = SPELERS.get(eigenaar);
        // Counts tracked entries, which can include dead entities that van or tick have not
        // forgotten yet.
        return m == null ? 0 : m.size();
    }

    /** Alle levende entities van deze eigenaar, per sleutel. */
    static Map<String, Entity> alle(MinecraftServer server, UUID eigenaar) {
        Map<String, Entity> uit = new HashMap<>();
        Map<String, Plek> m = SPELERS.get(eigenaar);
        if (m != null) {
            for (String k : m.keySet()) {
                // Going through van removes dead entries from the owner's map during this loop and
                // leaves them out of the result.
                Entity e = van(server, eigenaar, k);
                if (e != null) {
                    uit.put(k, e);
                }
            }
        }
        return uit;
    }
    //endregion
}
