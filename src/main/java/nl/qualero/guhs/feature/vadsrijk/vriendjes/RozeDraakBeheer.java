package nl.qualero.guhs.feature.vadsrijk.vriendjes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.kern.veilig.Losknuffelen;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Vahoegnir;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;

/**
 * Beheert de Roze Draak in het Vadsrijk, langs twee wegen:
 *
 *  - **Het nest.** Staat er een speler die hem ziet in de buurt van de eierkuil,
 *    en is er geen Vahoegnir, dan rust hij daar.
 *  - **Het bezoek.** Eens in de zoveel tijd vliegt hij naar een speler toe en
 *    landt vlak bij een plein of kampvuur in de buurt.
 *
 * Alleen wie zone 3 klaar heeft (of op de dev-lijst staat) ziet hem.
 */
public final class RozeDraakBeheer {

    private RozeDraakBeheer() {}

    /** POI van het nest (de eierkuil). */
    public static final String NEST_POI = "nest_eierkuil";
    /** Terugvaller als de eierkuil er niet is: de arena van Vahoegnir. */
    public static final String NEST_POI_2 = "arena_vahoegnir";
    /** Een POI die aangeeft welk punt de draak aankijkt (voor zijn hoek). */
    public static final String NEST_RAND_POI = "nest_rand";

    /** Binnen deze afstand van het nest moet een kijker staan voor de draak verschijnt. */
    public static final double NEST_KIJK = 80.0D;

    /** Wachttijd in ticks tussen twee bezoeken aan dezelfde speler. */
    public static final int MIN_WACHT = 24000;
    public static final int MAX_WACHT = 48000;
    /** Na een mislukte poging: opnieuw proberen na zoveel ticks. */
    public static final int OPNIEUW = 2400;
    /** Halve breedte van het vlak dat rond een landplek vrij en vlak moet zijn. */
    public static final int LAND_STRAAL = 6;

    /** Spelers die de Roze Draak via de dev-knop altijd zien. */
    static final Set<UUID> DEV_ZIEN = new HashSet<>();

    /** Per speler: de speltijd (ticks) vanaf wanneer een volgend bezoek mag. */
    private static final Map<UUID, Long> VOLGEND_BEZOEK = new HashMap<>();

    @Nullable
    private static RozeDraak nest;

    private static final List<RozeDraak> BEZOEKEN = new ArrayList<>();

    /** Ziet deze speler de Roze Draak: dev-zicht of zone 3 klaar. */
    public static boolean ziet(ServerPlayer p) {
        return DEV_ZIEN.contains(p.getUUID()) || Z3NpcApi.zone3Klaar(p);
    }

    /**
     * Clears the nest reference and all visit state, but discards no entities.
     */
    static void wis() {
        nest = null;
        BEZOEKEN.clear();
        VOLGEND_BEZOEK.clear();
    }

    /** De plek van het nest: de eierkuil, anders de arena van Vahoegnir. */
    @Nullable
    public static BlockPos nestPlek() {
        BlockPos kuil = Z3WereldPlekken.plek(NEST_POI);
        if (kuil != null) {
            return kuil;
        }
        return Z3WereldPlekken.plek(NEST_POI_2);
    }

    /** De draak in het nest, als die er is. */
    @Nullable
    public static RozeDraak nest() {
        // A removed entity counts as absent, so tickNest will spawn a fresh one when conditions
        // hold.
        return nest != null && !nest.isRemoved() ? nest : null;
    }

    /** Staat er een Vahoegnir bij het nest? Dan blijft de Roze Draak weg. */
    static boolean bazInNest(ServerLevel sl, Vec3 m) {
        // The box is a cube reaching 96 blocks out on every axis, not a sphere.
        return !sl.getEntitiesOfClass(Vahoegnir.class, new AABB(m, m).inflate(96)).isEmpty();
    }

    /**
     * Het nest volgen: de draak komt op als er een kijker in de buurt is, de plek
     * klaar is en er geen Vahoegnir staat, en verdwijnt zodra dat niet meer geldt.
     */
    static void tickNest(ServerLevel sl) {
        BlockPos b = nestPlek();
        if (b == null) return;
        Vec3 m = Vec3.atBottomCenterOf(b);
        boolean kijkers = false;
        for (ServerPlayer p : sl.players()) {
            if (ziet(p) && p.position().distanceTo(m) < NEST_KIJK) {
                kijkers = true;
                break;
            }
        }
        RozeDraak d = nest();
        // The nest check runs every 40 ticks. The dragon is discarded as soon as any condition
        // fails, including the last viewer walking off.
        boolean moet = kijkers && Dubbel.klaar(sl, b) && !bazInNest(sl, m);
        if (d != null && !moet) {
            d.discard();
            nest = null;
        } else if (d == null && moet) {
            nest = maakNest(sl, m);
        }
    }

    @Nullable
    static RozeDraak maakNest(ServerLevel sl, Vec3 m) {
        RozeDraak d = DraakVriendjes.ROZE_DRAAK.get().create(sl, EntitySpawnReason.EVENT);
        if (d == null) return null;
        d.soort = RozeDraak.Soort.NEST;
        d.plek = m;
        // Hij kijkt naar de rand van het nest.
        BlockPos rand = Z3WereldPlekken.plek(NEST_RAND_POI);
        float yaw = 0f;
        if (rand != null) {
            Vec3 r = Vec3.atBottomCenterOf(rand).subtract(m);
            // Skipped when the rim lies within one block horizontally, where the direction is
            // meaningless. atan2(-x, z) follows the yaw convention, where 0 faces +Z. A rim due
            // east (+X) gives -90.
            if (r.horizontalDistanceSqr() > 1.0D) yaw = (float) Math.toDegrees(Math.atan2(-r.x, r.z));
        }
        d.rustYaw = yaw;
        Dubbel.merk(d, "draak:nest");
        d.snapTo(m.x, m.y, m.z, yaw, 0f);
        sl.addFreshEntity(d);
        DraakVriendjes.volg(d);
        return d;
    }

    // ---------------- bezoek ----------------

    /** De plekken waar hij graag landt: pleinen en kampvuren. */
    static List<BlockPos> ankers() {
        List<BlockPos> l = new ArrayList<>();
        for (Map.Entry<String, BlockPos> e : WereldPlekken.ALLE.entrySet()) {
            if (anker(e.getKey())) l.add(e.getValue());
        }
        for (Map.Entry<String, BlockPos> e : Z2WereldPlekken.ALLE.entrySet()) {
            if (anker(e.getKey())) l.add(e.getValue());
        }
        return l;
    }

    static boolean anker(String id) {
        return id.equals("plein") || id.endsWith("_plein") || id.startsWith("kampvuur_");
    }

    /**
     * Mag deze speler nu bezoek krijgen? Alleen als hij de draak ziet, in het
     * Vadsrijk is (niet in zone 3), niet toeschouwer is of slaapt, niet in een
     * scène, arena of gevecht zit, en er geen ander bezoek vlakbij is.
     */
    public static boolean magBezoek(ServerPlayer p) {
        if (!ziet(p) || !Vadsrijk.in(p) || p.isSpectator() || p.isSleeping()) return false;
        if (!(p.level() instanceof ServerLevel sl)) return false;
        if (Z3WereldPlekken.inZone3(p.getX(), p.getZ())) return false;
        if (RijkScenes.bezig(p)) return false;
        if (Arenas.op(p.getX(), p.getY(), p.getZ()) != null) return false;
        if (Losknuffelen.inGevecht(sl, p.position())) return false;
        // Geen bezoek binnen 400 ticks na slaan of geslagen worden.
        int nu = p.tickCount;
        // Both timestamps use tickCount, so the difference is in ticks. 400 ticks is 20 seconds at
        // 20 ticks per second.
        if (nu - p.getLastHurtByMobTimestamp() < 400) return false;
        if (nu - p.getLastHurtMobTimestamp() < 400) return false;
        for (RozeDraak d : BEZOEKEN) {
            // Any live visit landing within 200 blocks blocks a new one, even one meant for
            // another player.
            if (!d.isRemoved() && d.level() == p.level() && d.plek.distanceTo(p.position()) < 200) return false;
        }
        return true;
    }

    /**
     * Is het vlak rond (x, z) geschikt om te landen? Alles geladen, hoogteverschil
     * hoogstens één blok, geen bladeren, en vaste grond zonder vloeistof.
     */
    static boolean landbaar(ServerLevel sl, int x, int z) {
        if (!sl.hasChunkAt(new BlockPos(x, 0, z))) return false;
        int midden = sl.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Samples a 5 by 5 grid, 3 blocks apart, from -6 to +6. That is 25 columns covering the
        // LAND_STRAAL square.
        for (int dx = -6; dx <= 6; dx += 3) {
            for (int dz = -6; dz <= 6; dz += 3) {
                if (!sl.hasChunkAt(new BlockPos(x + dx, 0, z + dz))) return false;
                int h = sl.getHeight(Heightmap.Types.MOTION_BLOCKING, x + dx, z + dz);
                int zonder = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                // The two heightmaps differ only where leaves sit on top, so any leafy column
                // fails.
                if (h != zonder) return false;
                if (Math.abs(h - midden) > 1) return false;
                // The heightmap gives the first free Y, so the ground is the block below it.
                BlockPos grond = new BlockPos(x + dx, h - 1, z + dz);
                BlockState s = sl.getBlockState(grond);
                if (!s.getFluidState().isEmpty() || s.getCollisionShape(sl, grond).isEmpty()) return false;
            }
        }
        return true;
    }

    /**
     * Een landplek bij het dichtstbijzijnde anker (binnen 140 blokken): 10 tot 32
     * blokken van dat anker, 8 tot 60 blokken van de speler, en geen speler vlakbij.
     */
    @Nullable
    static Vec3 landplek(ServerLevel sl, ServerPlayer p) {
        BlockPos best = null;
        // 19600 is 140 squared, so only anchors within 140 blocks of the player count; with none
        // that close there is no visit.
        double bd = 19600.0;
        for (BlockPos a : ankers()) {
            // The anchor's own Y is passed in, so height is ignored and only horizontal distance
            // decides.
            double d = a.distToCenterSqr(p.getX(), a.getY(), p.getZ());
            if (d < bd) {
                bd = d;
                best = a;
            }
        }
        if (best == null) return null;
        RandomSource r = sl.getRandom();
        for (int poging = 0; poging < 40; poging++) {
            double hoek = r.nextDouble() * Math.PI * 2;
            // Gives 10 to 32 blocks from the anchor, before rounding to whole blocks.
            double afstand = 10 + r.nextDouble() * 22;
            int x = best.getX() + (int) Math.round(Math.cos(hoek) * afstand);
            int z = best.getZ() + (int) Math.round(Math.sin(hoek) * afstand);
            Vec3 v = new Vec3(x + 0.5, sl.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
            double tot = v.distanceTo(p.position());
            if (tot < 8 || tot > 60) continue;
            if (Math.abs(v.y - best.getY()) > 12) continue;
            if (!landbaar(sl, x, z)) continue;
            if (!sl.getEntitiesOfClass(ServerPlayer.class, new AABB(v, v).inflate(5)).isEmpty()) continue;
            return v;
        }
        return null;
    }

    /**
     * Een vluchtpad dat op {@code land} eindigt, of met {@code terug} er vandaan
     * vertrekt. Geeft null als er geen vrij pad gevonden wordt.
     */
    @Nullable
    static List<Vec3> aanvlucht(ServerLevel sl, Vec3 land, boolean terug) {
        RandomSource r = sl.getRandom();
        for (int poging = 0; poging < 10; poging++) {
            double hoek = r.nextDouble() * Math.PI * 2;
            Vec3 uit = new Vec3(Math.cos(hoek), 0, Math.sin(hoek));
            // Van ver en hoog aanvliegen, dan steeds lager naar de landplek.
            List<Vec3> pad = List.of(
                    land.add(uit.scale(130)).add(0, 55, 0),
                    land.add(uit.scale(60)).add(0, 32, 0),
                    land.add(uit.scale(18)).add(0, 9, 0),
                    land.add(uit.scale(4)).add(0, 2, 0),
                    land);
            // Reversed, the path starts on the ground and climbs away. The two calls in bezoek
            // pick their directions independently.
            if (terug) pad = pad.reversed();
            if (vrij(sl, pad)) return pad;
        }
        return null;
    }

    /** Blijft het pad, behalve vlak bij de landplek, overal minstens 6 blokken boven de grond? */
    static boolean vrij(ServerLevel sl, List<Vec3> pad) {
        // Checks 41 evenly spaced points, from f = 0.0 to 1.0.
        for (int i = 0; i <= 40; i++) {
            double f = i / 40.0;
            Vec3 v = DraakVlucht.punt(pad, f);
            // Het laagste uiteinde is de landplek; daar mag hij de grond naderen.
            Vec3 land = pad.get(0).y < pad.get(pad.size() - 1).y ? pad.get(0) : pad.get(pad.size() - 1);
            if (v.distanceTo(land) < 10) continue;
            int x = (int) Math.floor(v.x);
            int z = (int) Math.floor(v.z);
            // Unloaded columns are skipped and so count as clear.
            if (!sl.hasChunkAt(new BlockPos(x, 0, z))) continue;
            int grond = sl.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            if (v.y < grond + 6) return false;
        }
        return true;
    }

    /** Een bezoek, als eentje past. Geeft de draak terug, of niets. */
    @Nullable
    public static RozeDraak bezoek(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl)) return null;
        Vec3 land = landplek(sl, p);
        if (land == null) return null;
        List<Vec3> heen = aanvlucht(sl, land, false);
        List<Vec3> terug = aanvlucht(sl, land, true);
        // Both paths are found before the entity is created, so a failure spawns nothing.
        if (heen == null || terug == null) return null;
        RozeDraak d = DraakVriendjes.ROZE_DRAAK.get().create(sl, EntitySpawnReason.EVENT);
        if (d == null) return null;
        d.soort = RozeDraak.Soort.BEZOEK;
        d.gast = p.getUUID();
        d.plek = land;
        d.heen = heen;
        d.terug = terug;
        // Stays 1200 to 1799 ticks.
        d.blijf = 1200 + sl.getRandom().nextInt(600);
        d.anim("vlieg");
        Vec3 a = heen.get(0);
        d.snapTo(a.x, a.y, a.z, 0f, 0f);
        sl.addFreshEntity(d);
        BEZOEKEN.add(d);
        p.sendSystemMessage(Component.translatable("vadsrijk.vriendjes.bezoek")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        // Een grom uit de richting waar hij vandaan komt, 16 blokken van de speler.
        Vec3 r = a.subtract(p.position()).normalize().scale(16.0);
        sl.playSound(null, p.getX() + r.x, p.getY() + r.y, p.getZ() + r.z, SoundEvents.ENDER_DRAGON_AMBIENT,
                SoundSource.NEUTRAL, 1.2f, 1.7f);
        return d;
    }

    /** Elke 100 ticks: kijken wie er een bezoek moet krijgen. */
    static void tickBezoeken(ServerLevel sl, long nu) {
        // Runs every tick, before the 100-tick gate, so magBezoek never counts a visit that has
        // already ended.
        BEZOEKEN.removeIf(Entity::isRemoved);
        if (nu % 100 != 0) return;
        for (ServerPlayer p : sl.players()) {
            if (!ziet(p)) continue;
            // A player seen for the first time gets a full wait first, so no visit comes right
            // after finishing zone 3 or joining.
            long volgend = VOLGEND_BEZOEK.computeIfAbsent(p.getUUID(), u -> nu + wacht(sl));
            if (nu < volgend) continue;
            if (magBezoek(p) && bezoek(p) != null) {
                VOLGEND_BEZOEK.put(p.getUUID(), nu + wacht(sl));
            } else {
                // A failed attempt, whether not allowed or no spot or path found, retries after
                // OPNIEUW (2400 ticks) rather than a full wait.
                VOLGEND_BEZOEK.put(p.getUUID(), nu + OPNIEUW);
            }
        }
    }

    private static long wacht(ServerLevel sl) {
        // nextInt excludes its bound, so this gives 24000 to 47999 ticks. MAX_WACHT must stay
        // above MIN_WACHT or nextInt throws.
        return MIN_WACHT + sl.getRandom().nextInt(MAX_WACHT - MIN_WACHT);
    }

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        long nu = sl.getGameTime();
        if (nu % 40 == 0) tickNest(sl);
        tickBezoeken(sl, nu);
    }

    /** Laat het volgende bezoek voor deze speler meteen mogen. */
    static void bezoekNu(ServerPlayer p) {
        // 0 is never later than the game time, so the next 100-tick check in tickBezoeken is
        // allowed to try.
        VOLGEND_BEZOEK.put(p.getUUID(), 0L);
    }
}
