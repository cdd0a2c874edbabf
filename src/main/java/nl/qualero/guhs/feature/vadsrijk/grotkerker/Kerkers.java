package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** Register van alle kerkers: zones 1-5 uit {@link KerkerData}, zone 6 alleen als de
 * zone6-plekken beschikbaar zijn. */
public final class Kerkers {
    private Kerkers() {}

    /**
     * This is built on first use and never rebuilt. Whether zone 6 is present is decided at that
     * moment.
     */
    private static List<KerkerData.Kerker> actief;

    public static synchronized List<KerkerData.Kerker> alle() {
        if (actief == null) {
            List<KerkerData.Kerker> lijst = new java.util.ArrayList<>();
            for (KerkerData.Kerker kerker : KerkerData.ALLE)
                if (kerker.zone() < 6) lijst.add(kerker);
                else {                               // zone 6: alleen als de zone6-plekken er zijn
                    KerkerData.Kerker z6 = zone6(kerker);
                    if (z6 != null) lijst.add(z6);
                }
            // The list cannot be modified, and callers share the same instance.
            actief = List.copyOf(lijst);
        }
        return actief;
    }

    /** Test-kerkers op id; worden vóór {@link #alle()} getoetst. */
    static final java.util.Map<String, KerkerData.Kerker> TEST = new java.util.concurrent.ConcurrentHashMap<>();

    @Nullable
    public static KerkerData.Kerker van(String id) {
        // A test cave hides a real cave with the same id.
        KerkerData.Kerker test = TEST.get(id);
        if (test != null) return test;
        for (KerkerData.Kerker kerker : alle())
            if (kerker.id().equals(id)) return kerker;
        return null;
    }

    @Nullable
    public static KerkerData.Kerker op(double x, double y, double z) {
        // The first cave containing the point wins, in the order of KerkerData.ALLE.
        for (KerkerData.Kerker kerker : alle())
            if (kerker.bevat(x, y, z)) return kerker;
        return null;
    }

    // --- zone 6: referentie-coords waar de zone-6-kerkerdata voor gemaakt is. --- //
    static final BlockPos Z6_HAL = new BlockPos(3874, 50, -534);
    static final BlockPos Z6_ELITE = new BlockPos(3917, 50, -542);

    /** True zodra de zone6-plekken beschikbaar zijn. */
    public static boolean zone6Aanwezig() {
        return z6Plekken() != null;
    }

    /** De plekkenkaart uit zone6.wereld.Z6WereldPlekken — null zolang de zone6-klassen er niet zijn.
     * Via reflectie, zodat dit bestand niet van de zone6-klassen afhangt. */
    @Nullable
    static java.util.Map<String, BlockPos> z6Plekken() {
        // If the class or field is missing, or a LinkageError occurs, the result is null rather
        // than an exception, so zone 6 is simply left out.
        try {
            Class<?> c = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken");
            Object veld = c.getField("ALLE").get(null);
            return veld instanceof java.util.Map<?, ?> m ? (java.util.Map<String, BlockPos>) m : null;
        } catch (ReflectiveOperationException | LinkageError ignored) { return null; }
    }

    /** Zone-6-kerker verschoven van de referentie-coords ({@link #Z6_HAL}) naar de gemeten plek;
     * null zonder plekken. */
    @Nullable
    static KerkerData.Kerker zone6(KerkerData.Kerker j) {
        var plekken = z6Plekken();
        // Only the "zoutgrot" position serves as the anchor. Every zone 6 cave is shifted by the
        // same offset from Z6_HAL.
        if (plekken == null || plekken.get("zoutgrot") == null) return null;
        BlockPos nu = plekken.get("zoutgrot");
        // For example, a measured (3900, 50, -534) gives dx 26, dy 0, dz 0.
        int dx = nu.getX() - Z6_HAL.getX(), dy = nu.getY() - Z6_HAL.getY(), dz = nu.getZ() - Z6_HAL.getZ();
        // With no shift the original cave is returned and not marked, so its stored room data
        // stays valid.
        if (dx == 0 && dy == 0 && dz == 0) return j;
        // The stored room data was made at the reference coordinates, so a shifted cave must get
        // no room from ruimte().
        GESCHOVEN.add(j.id()); // ruimte() slaat verschoven kerkers over
        List<KerkerData.Kamer> kamers = new java.util.ArrayList<>();
        for (KerkerData.Kamer kamer : j.kamers()) kamers.add(schuif(kamer, dx, dy, dz));
        return new KerkerData.Kerker(j.id(), j.zone(),
                j.minX() + dx, j.minY() + dy, j.minZ() + dz, j.maxX() + dx, j.maxY() + dy, j.maxZ() + dz,
                j.minLv(), j.maxLv(), j.eliteLv(), j.baasLv(), List.copyOf(kamers),
                schuif(j.baas(), dx, dy, dz), kolommen(j.poort(), dx, dy, dz),
                plus(j.bord(), dx, dy, dz), kolommen(j.achter(), dx, dy, dz),
                kolommen(j.sluis(), dx, dy, dz), plus(j.sluisBord(), dx, dy, dz),
                j.hendels().stream().map(h -> h.offset(dx, dy, dz)).toList(), plus(j.kist(), dx, dy, dz));
    }

    /** Kerkers die naar de gemeten zone6-plek verschoven zijn; hun gebakken ruimte klopt niet meer. */
    private static final Set<String> GESCHOVEN = ConcurrentHashMap.newKeySet();

    /** Kamer verschuiven, inclusief alle plekken (x,y,z-drietallen). */
    private static KerkerData.Kamer schuif(KerkerData.Kamer kamer, int dx, int dy, int dz) {
        int[] plekken = kamer.plekken().clone();
        // The bound is i + 2 so that a trailing incomplete triple is left unshifted instead of
        // overrunning the array.
        for (int i = 0; i + 2 < plekken.length; i += 3) {
            plekken[i] += dx;
            plekken[i + 1] += dy;
            plekken[i + 2] += dz;
        }
        // Only the position moves; the radius r is kept.
        return new KerkerData.Kamer(kamer.id(), kamer.x() + dx, kamer.y() + dy, kamer.z() + dz, kamer.r(), plekken);
    }

    /** Kolommen (x, y, z, vierde waarde ongewijzigd) verschuiven. */
    private static List<int[]> kolommen(List<int[]> lijst, int dx, int dy, int dz) {
        List<int[]> uit = new java.util.ArrayList<>();
        // Every entry must hold at least 4 values, otherwise this throws.
        for (int[] c : lijst) uit.add(new int[]{c[0] + dx, c[1] + dy, c[2] + dz, c[3]});
        return List.copyOf(uit);
    }

    @Nullable
    private static BlockPos plus(@Nullable BlockPos pos, int dx, int dy, int dz) {
        return pos == null ? null : pos.offset(dx, dy, dz);
    }

    // ============ compacte ruimte per kerker ============
    // Base64-gebakken in data/guhs/vadsrijk/grotkerker/<id>.json onder "ruimte".
    /** Het hoogtebeeld van één kerker: per (x,z)-kolom de Y-band (lo..hi). {@link #bevat} is de toets. */
    public record Ruimte(int x0, int z0, int w, int d, short[] lo, short[] hi) {
        public boolean bevat(double x, double y, double z) {
            // floor maps negative coordinates to the right block, for example -0.5 to -1, before
            // the offset by x0 and z0.
            int ix = (int) Math.floor(x) - x0, iz = (int) Math.floor(z) - z0;
            if (ix < 0 || iz < 0 || ix >= w || iz >= d) return false;
            // For example, y = 63.9995 still counts as block 64.
            int by = (int) Math.floor(y + 0.001); // kleine marge tegen afronding op de blokgrens
            // lo and hi are stored in rows of width w per z, so each must hold at least w·d
            // values.
            int k = iz * w + ix;
            // Both ends are inclusive, and standing on top of the highest block (hi + 1) also
            // counts.
            return by >= lo[k] && by <= hi[k] + 1; // +1: bovenop de hoogste laag telt mee
        }
    }

    private static final java.util.Map<String, java.util.Optional<Ruimte>> RUIMTE = new java.util.concurrent.ConcurrentHashMap<>();

    /** Gecachete kerker-JSON uit de resources; leeg als die ontbreekt of niet leesbaar is. */
    private static final java.util.Map<String, java.util.Optional<JsonObject>> JSON = new java.util.concurrent.ConcurrentHashMap<>();

    @Nullable
    public static JsonObject json(String id) {
        // A missing or unreadable file is cached as empty and never read again. Optional is needed
        // because a null result from computeIfAbsent would not be stored.
        return JSON.computeIfAbsent(id, sleutel -> {
            try (java.io.InputStream stroom = Kerkers.class.getResourceAsStream("/data/guhs/vadsrijk/grotkerker/" + sleutel + ".json")) {
                return stroom == null ? java.util.Optional.empty()
                        : java.util.Optional.of(com.google.gson.JsonParser.parseReader(
                                new java.io.InputStreamReader(stroom, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) { return java.util.Optional.empty(); }
        }).orElse(null);
    }

    static short[] shorts(String b64) {
        byte[] ruw = java.util.Base64.getDecoder().decode(b64);
        // Each value takes two big-endian bytes, so bytes 0x01 0x02 give 258. An odd trailing byte
        // is dropped.
        short[] uit = new short[ruw.length / 2];
        java.nio.ByteBuffer.wrap(ruw).order(java.nio.ByteOrder.BIG_ENDIAN).asShortBuffer().get(uit);
        return uit;
    }

    /** Null = geen ruimte voor deze kerker (test-kerker, verschoven kerker of geen data). */
    @Nullable
    public static Ruimte ruimte(KerkerData.Kerker kerker) {
        // The test check compares identity, so only the exact registered test instance is
        // excluded.
        if (TEST.get(kerker.id()) == kerker || GESCHOVEN.contains(kerker.id())) return null;
        // Absence is cached as well, so a cave without "ruimte" is not looked up again.
        return RUIMTE.computeIfAbsent(kerker.id(), sleutel -> {
            // Pas geladen wanneer de kerker voor het eerst gevraagd wordt.
            JsonObject json = json(sleutel);
            if (json == null || !json.has("ruimte")) return java.util.Optional.empty();
            JsonObject r = json.getAsJsonObject("ruimte");
            return java.util.Optional.of(new Ruimte(r.get("x0").getAsInt(), r.get("z0").getAsInt(),
                    r.get("w").getAsInt(), r.get("d").getAsInt(),
                    shorts(r.get("lo").getAsString()), shorts(r.get("hi").getAsString())));
        }).orElse(null);
    }
}
