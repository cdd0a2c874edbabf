/*
 * Populates the park with animals in batches spread over server ticks, then adds the Kriebelhuis
 * critters, and keeps those critters near their homes. begin raises the stored generation and sets
 * the static cursor to 0. Each tick then calls vul for up to six homes until the list is done,
 * spawns the critters from the bundled JSON, and records that the animal layer matches the built
 * park. Every spawned critter carries its generation, and bewaakCritter discards critters older
 * than the stored one. The cursor is static and not saved, so opStart clears it and restarts
 * filling only when saved state shows the animals lag the build.
 */
package nl.qualero.guhs.feature.safari;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.gedrag.Bewoners;

import org.slf4j.Logger;

/**
 * Plaatst en bewaakt de dierenpopulatie van het park.
 *
 * De homes worden een paar per tick gevuld; daarna volgen de critters van het
 * Kriebelhuis.
 */
public final class Populatie {
    private static final Logger LOGGER = LogUtils.getLogger();
    // Aantal homes dat per tick gevuld wordt.
    private static final int PER_TICK = 6;
    // Index van de volgende te vullen home; -1 als er niets loopt.
    private static int volgende = -1;

    /** Start een nieuwe generatie en begint met vullen. */
    public static void begin(MinecraftServer server) {
        var s = SafariOpslag.get(server);
        // Raising the generation makes every critter tagged with a lower generation stale, so
        // bewaakCritter discards it on its next check.
        s.generatie++;
        s.setDirty();
        // With the cursor at 0, the next tick starts from the first home. Calling begin during a
        // run restarts from home 0 under the new generation.
        volgende = 0;
    }

    /**
     * True from begin until the tick that passes the last home; the status command reports it.
     */
    public static boolean bezig() {
        return volgende >= 0;
    }

    /**
     * A run cut short by shutdown is dropped, because the cursor lives only in memory. Filling
     * restarts when no build is running, the build is at least the current park data version, and
     * the animals were placed for an older build. Example: gebouwd 5, versie 5, dierenVoor 3
     * starts a new generation.
     */
    static void opStart(MinecraftServer server) {
        volgende = -1;
        var s = SafariOpslag.get(server);
        if (s.bezig == 0 && s.gebouwd >= ParkData.get().versie && s.dierenVoor < s.gebouwd) {
            begin(server); // dierenlaag verouderd ten opzichte van het gebouwde park
        }
    }

    static void tick(MinecraftServer server) {
        if (volgende < 0) {
            return;
        }
        ServerLevel level = Safari.level(server);
        if (level == null) {
            // Without the safari level the run is abandoned rather than retried.
            volgende = -1;
            return;
        }
        List<ParkData.Plek> plekken = ParkData.get().plekken;
        var s = SafariOpslag.get(server);
        // Both counters advance together, stopping after PER_TICK homes or at the end of the list.
        // Example: 14 homes fill 0–5, then 6–11, then 12–13, and the finishing step runs in that
        // third tick.
        for (int n = 0; n < PER_TICK && volgende < plekken.size(); n++, volgende++) {
            vul(level, plekken.get(volgende), s.generatie);
        }
        if (volgende >= plekken.size()) {
            volgende = -1;
            LOGGER.info("Safari: {} Kriebelhuis critters", vulKriebelCritters(level, s.generatie));
            // Recording the larger of gebouwd and versie makes opStart treat the animal layer as
            // current on the next start.
            s.dierenVoor = Math.max(s.gebouwd, ParkData.get().versie);
            s.setDirty();
            LOGGER.info("Safari: {} homes filled (generation {})", plekken.size(), s.generatie);
        }
    }

    /** Eén home bevolken. Een entity-plek krijgt critters. */
    public static int vul(ServerLevel level, ParkData.Plek p, int generatie) {
        // Homes that name an entity skip the species, zone and variant logic entirely.
        if (!p.entity().isEmpty()) {
            return vulCritters(level, p, generatie);
        }
        ParkData d = ParkData.get();
        ParkData.Soort soort = d.soort(p.soort());
        int zone = d.zone(p.centrum().getX(), p.centrum().getZ());
        // Waarschuwen als een home buiten de gevraagde zone ligt (niet op het testplateau).
        String gevraagd = p.zone().isEmpty() && soort != null ? soort.zone() : p.zone();
        // Warns only when the home lies in a known zone, the requested zone name resolves, the two
        // differ and the park is not the test plateau.
        if (zone >= 0 && !gevraagd.isEmpty() && d.zoneIndex(gevraagd) >= 0
                && zone != d.zoneIndex(gevraagd) && !d.testPlateau) {
            LOGGER.warn("Safari: home {} of {} lies in zone {}, not in {}",
                    p.id(), p.soort(), d.zoneNaam(zone), gevraagd);
        }
        // The seed comes from home id and generation, so the same home in the same generation gets
        // the same positions and facings. Example: id 3, generation 2 gives seed 23759.
        RandomSource rnd = RandomSource.create((long) p.id() * 7919L + generatie);
        int n = 0;
        // Half the adults, rounded up, are males. Example: 5 adults and 2 young give i 0–2 man,
        // 3–4 vrouw, 5–6 baby.
        int mannen = (p.volwassenen() + 1) / 2;
        // When the species minimum exceeds the listed count, the extra animals alternate man and
        // vrouw by the parity of i. Example: minimum 3 with 1 adult gives man, vrouw, man.
        int totaal = Math.max(p.volwassenen() + p.jongen(), minimum(soort));
        for (int i = 0; i < totaal; i++) {
            String variant = i >= p.volwassenen() + p.jongen() ? (i % 2 == 0 ? "man" : "vrouw")
                    : i < mannen ? "man" : i < p.volwassenen() ? "vrouw" : "baby";
            SafariDier dier = SafariFeature.DIER.get().create(level, EntitySpawnReason.STRUCTURE);
            // A failed creation is skipped, so fewer than totaal animals may appear; n counts only
            // those the level accepts.
            if (dier == null) {
                continue;
            }
            dier.zet(p.soort(), variant, p.centrum(), p.straal(), zone, p.id(), generatie);
            var bewoner = Bewoners.voor(p, i);
            if (bewoner != null) {
                dier.zetBewoner(bewoner.id(), bewoner.naam());
            }
            double hoek = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area, within 70 percent of the
            // radius.
            double r = Math.sqrt(rnd.nextDouble()) * p.straal() * 0.7;
            int x = p.centrum().getX() + (int) Math.round(Math.cos(hoek) * r);
            int z = p.centrum().getZ() + (int) Math.round(Math.sin(hoek) * r);
            // A point that lands in another zone falls back to the home centre.
            if (zone >= 0 && d.zone(x, z) != zone) {
                x = p.centrum().getX();
                z = p.centrum().getZ();
            }
            // Loading the chunk first makes the height and block queries below see real terrain.
            level.getChunk(x >> 4, z >> 4);
            BlockPos plek = null;
            if (soort != null && soort.hangt()) {
                // The entity height, rounded up, sets how far below the leaves the animal's feet
                // go.
                plek = hangPlek(level, x, z, Mth.ceil(dier.getBbHeight()));
                if (plek != null) {
                    dier.hang(plek);
                }
            }
            if (plek == null) {
                // Buiten en bij een boom --> boven op de kruin.
                boolean binnen = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                        > p.centrum().getY() + 4;
                // Only tree homes out in the open put the animal on the canopy top; otherwise it
                // goes to the ground.
                plek = p.boom() && !binnen ? boom(level, x, z) : dier.grond(level, x, z);
            }
            // The animal is centred on the block with a seeded random yaw.
            dier.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, rnd.nextFloat() * 360, 0);
            if (level.addFreshEntity(dier)) {
                n++;
            }
        }
        return n;
    }

    // Kleine visjes die in een school zwemmen.
    static final Set<String> KLEINE_VISJES = Set.of(
            "regenboogvis", "lantaarnvisje", "clownvis");

    // Minimaal aantal exemplaren per aquarium in het Kriebelhuis.
    static final int MIN_AQUARIUM = 3;
    // Minimale grootte van een school kleine visjes.
    static final int SCHOOL = 8;
    /**
     * Persistent-data key under which spawnCritter stores the home and generation, and which
     * bewaakCritter reads back.
     */
    public static final String CRITTER = "guhs_safari_critter";

    /**
     * Only Kriebelhuis sea species that are not decor get a minimum: 8 for schooling small fish, 3
     * for others. Every other species gets 0, so vul spawns exactly the listed count.
     */
    static int minimum(@Nullable ParkData.Soort soort) {
        return soort != null && "kriebelhuis".equals(soort.zone()) && soort.zee() && !soort.decor()
                ? (KLEINE_VISJES.contains(soort.naam()) ? SCHOOL : MIN_AQUARIUM) : 0;
    }

    /** Kleine critters buiten de gewone dierlaag om. */
    static int vulCritters(ServerLevel level, ParkData.Plek p, int generatie) {
        RandomSource rnd = RandomSource.create((long) p.id() * 7919L + generatie);
        int n = 0;
        // A home that lists no adults or young still gets one critter.
        int totaal = Math.max(1, p.volwassenen() + p.jongen());
        for (int i = 0; i < totaal; i++) {
            double hoek = rnd.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(rnd.nextDouble()) * p.straal() * 0.6;
            int x = p.centrum().getX() + (int) Math.round(Math.cos(hoek) * r);
            int z = p.centrum().getZ() + (int) Math.round(Math.sin(hoek) * r);
            level.getChunk(x >> 4, z >> 4);
            // Tries the random point first, then the home centre; if both fail, the critter goes
            // to the centre position itself.
            BlockPos plek = critterPlek(level, x, z, p);
            if (plek == null) {
                plek = critterPlek(level, p.centrum().getX(), p.centrum().getZ(), p);
            }
            if (plek == null) {
                plek = p.centrum();
            }
            // The home is stored as the centre's X and Z with the found Y, so strays are pulled
            // back to the centre, not to their spawn point.
            if (spawnCritter(level, p.entity(), "", Vec3.atBottomCenterOf(plek),
                    p.centrum().getX(), plek.getY(), p.centrum().getZ(), p.straal(), generatie,
                    rnd.nextFloat() * 360)) {
                n++;
            }
        }
        return n;
    }

    /** De extra critters van het Kriebelhuis uit kriebelhuis.json. */
    static int vulKriebelCritters(ServerLevel level, int generatie) {
        JsonArray lijst = kriebelCritters();
        int n = 0;
        // Insertion order keeps the top-up passes in the order the groups first appear in the
        // file.
        Map<String, List<JsonObject>> waterGroepen = new LinkedHashMap<>();
        for (int i = 0; i < lijst.size(); i++) {
            if (!lijst.get(i).isJsonObject()) {
                continue;
            }
            var o = lijst.get(i).getAsJsonObject();
            // Entries without entity or pos are skipped without a warning.
            if (!o.has("entity") || !o.has("pos")) {
                continue;
            }
            var a = o.getAsJsonArray("pos");
            Vec3 pos = new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
            level.getChunk(Mth.floor(pos.x) >> 4, Mth.floor(pos.z) >> 4);
            // The home is the floored position and the radius defaults to 3. The yaw (i * 73) %
            // 360 stays the same across runs.
            if (spawnCritter(level, o.get("entity").getAsString(),
                    o.has("variant") ? o.get("variant").getAsString() : "", pos,
                    Mth.floor(pos.x), Mth.floor(pos.y), Mth.floor(pos.z),
                    o.has("straal") ? o.get("straal").getAsInt() : 3, generatie, (i * 73) % 360)) {
                n++;
            }
            if (o.has("water") && o.get("water").getAsBoolean()) {
                // Entries are grouped by section and entity. A group counts listed entries even
                // when their spawn failed.
                String sleutel = (o.has("afdeling") ? o.get("afdeling").getAsString() : "")
                        + "|" + o.get("entity").getAsString();
                waterGroepen.computeIfAbsent(sleutel, k -> new ArrayList<>()).add(o);
            }
        }
        // Water-groepen aanvullen tot MIN_AQUARIUM exemplaren.
        for (var groep : waterGroepen.values()) {
            // The group's first entry anchors the position, radius and variant for the extra fish.
            var o = groep.get(0);
            var a = o.getAsJsonArray("pos");
            int straal = o.has("straal") ? o.get("straal").getAsInt() : 3;
            String variant = o.has("variant") ? o.get("variant").getAsString() : "";
            // Tops a group up to MIN_AQUARIUM: a group of one adds k = 1 and 2. Each sits at angle
            // k * 2.1 radians, at radius min(1.5, straal / 2); straal 2 gives radius 1.0.
            for (int k = groep.size(); k < MIN_AQUARIUM; k++) {
                double hoek = k * 2.1;
                double r = Math.min(1.5, straal * 0.5);
                Vec3 pos = new Vec3(a.get(0).getAsDouble() + Math.cos(hoek) * r, a.get(1).getAsDouble(),
                        a.get(2).getAsDouble() + Math.sin(hoek) * r);
                if (spawnCritter(level, o.get("entity").getAsString(), variant, pos,
                        Mth.floor(a.get(0).getAsDouble()), Mth.floor(a.get(1).getAsDouble()),
                        Mth.floor(a.get(2).getAsDouble()), straal, generatie, (k * 97) % 360)) {
                    n++;
                }
            }
        }
        return n;
    }

    static JsonArray kriebelCritters() {
        // The resource is read and parsed on every call. A missing file, a non-object root or no
        // "critters" array yields an empty list, and parse errors are logged and give the same.
        try (InputStream stream = Populatie.class.getResourceAsStream("/data/guhs/safari/kriebelhuis.json")) {
            if (stream == null) {
                return new JsonArray();
            }
            JsonElement e = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8));
            if (e.isJsonObject() && e.getAsJsonObject().has("critters")) {
                return e.getAsJsonObject().getAsJsonArray("critters");
            }
        } catch (Exception ex) {
            LOGGER.error("Safari: could not read kriebelhuis.json", ex);
        }
        return new JsonArray();
    }

    public static boolean spawnCritter(ServerLevel level, String entity, String variant, Vec3 pos,
            int x, int y, int z, int straal, int generatie, float yaw) {
        // A name without a namespace gets the guhs namespace; an unregistered id is logged and
        // spawns nothing.
        var id = Identifier.tryParse(entity.contains(":") ? entity : "guhs:" + entity);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            LOGGER.warn("Safari: unknown critter entity {}", entity);
            return false;
        }
        // The entity is built from this tag, and persistence and invulnerability are set both in
        // the tag and on the object afterward.
        var tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putBoolean("PersistenceRequired", true);
        tag.putBoolean("Invulnerable", true);
        // "<pad>_<kleur>" --> alleen de kleur, zonder padvoorvoegsel
        String kleur = variant.startsWith(id.getPath() + "_")
                ? variant.substring(id.getPath().length() + 1) : variant;
        if (!kleur.isEmpty()) {
            // The colour is written under both keys the entity might read.
            tag.putString("Kleur", kleur);
            tag.putString("Variant", kleur);
        }
        var e = EntityType.loadEntityRecursive(tag, level,
                EntitySpawnReason.STRUCTURE, en -> en);
        if (e == null) {
            return false;
        }
        var t = new CompoundTag();
        t.putInt("X", x);
        t.putInt("Y", y);
        t.putInt("Z", z);
        // The stored radius is at least 2.
        t.putInt("Straal", Math.max(2, straal));
        t.putInt("Generatie", generatie);
        e.getPersistentData().put(CRITTER, t);
        e.setInvulnerable(true);
        if (e instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        e.snapTo(pos.x, pos.y, pos.z, yaw, 0);
        // Returns whether the level accepted the entity.
        return level.addFreshEntity(e);
    }

    /** Een stukje bodem voor een critter: eerst water als de plek dat vraagt, anders droog. */
    @Nullable
    static BlockPos critterPlek(ServerLevel level,
            int x, int z, ParkData.Plek p) {
        // Water homes try water ground first, then fall back to dry ground; the result is null if
        // neither is found.
        BlockPos b = SafariDier.binnenGrond(level, x, z, p.centrum().getY(), p.water(), false);
        return b == null && p.water() ? SafariDier.binnenGrond(level, x, z, p.centrum().getY(), false, false) : b;
    }

    /** Houdt critters bij hun plek: oude generaties weg, weggedwaalde terug. */
    public static void bewaakCritter(Entity e) {
        // Runs on the server only, once every 40 ticks per entity, offset by entity id so checks
        // spread across ticks. SafariDier is excluded.
        if (!(e.level() instanceof ServerLevel level) || (e.tickCount + e.getId()) % 40 != 0
                || e instanceof SafariDier) {
            return;
        }
        var t = e.getPersistentData().getCompoundOrEmpty(CRITTER);
        if (t.isEmpty()) {
            return;
        }
        // Critter uit een oudere generatie: opruimen.
        if (t.getIntOr("Generatie", 0) < SafariOpslag.get(level.getServer()).generatie()) {
            e.discard();
            return;
        }
        // Missing coordinates default to the entity's current block, so that axis never counts as
        // strayed.
        int x = t.getIntOr("X", e.getBlockX());
        int y = t.getIntOr("Y", e.getBlockY());
        int z = t.getIntOr("Z", e.getBlockZ());
        if (weg(e.getX(), e.getY(), e.getZ(), x, y, z, t.getIntOr("Straal", 4))) {
            e.setDeltaMovement(Vec3.ZERO);
            // The entity lands on the block centre with motion and fall distance cleared, so the
            // pull does not carry on or count as a fall.
            e.teleportTo(x + 0.5, y, z + 0.5);
            e.fallDistance = 0;
        }
    }

    /**
     * Strayed means more than straal + 4 horizontally from the block centre, more than 8 below or
     * more than 12 above. Example: straal 3, home x=10 z=10, entity at x 18.5 z 10.5 is 8 away,
     * which is over 7.
     */
    public static boolean weg(double ex, double ey, double ez, int x, int y, int z, int straal) {
        return Math.hypot(ex - (x + 0.5), ez - (z + 0.5)) > straal + 4
                || ey < y - 8 || ey > y + 12;
    }

    /**
     * Een plek onder bladeren voor een hangdier, zoekend in ringen rond (x, z).
     */
    @Nullable
    static BlockPos hangPlek(ServerLevel level, int x, int z, int hoogte) {
        // Searches square rings of growing size out to distance 4 and returns the first spot
        // found, so nearer columns win.
        for (int r = 0; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int cx = x + dx;
                    int cz = z + dz;
                    level.getChunk(cx >> 4, cz >> 4);
                    int grond = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
                    // Scans from 2 to 13 blocks above the ground without leaves.
                    for (int y = grond + 2; y < grond + 14; y++) {
                        BlockPos b = new BlockPos(cx, y, cz);
                        if (level.getBlockState(b).is(BlockTags.LEAVES)) {
                            // Feet go hoogte blocks below the leaf, so the head touches its
                            // underside. Example: leaf at 70, height 2 needs air at 68 and 69.
                            int voet = y - hoogte;
                            // Van de voet tot het blad moet alles lucht zijn.
                            boolean vrij = voet > grond;
                            for (int k = voet; vrij && k < y; k++) {
                                vrij = level.getBlockState(new BlockPos(cx, k, cz)).isAir();
                            }
                            if (vrij) {
                                return new BlockPos(cx, voet, cz);
                            }
                            // The first leaf block ends this column whether it fits or not.
                            break;
                        }
                        if (!level.getBlockState(b).isAir()) {
                            // Any other solid block ends this column.
                            break; // iets anders dan blad zit in de weg
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Boven op de kruin van de boom. */
    private static BlockPos boom(ServerLevel level, int x, int z) {
        // This heightmap counts leaves, so the height is the top of the canopy.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
    }

    private Populatie() {}
}
