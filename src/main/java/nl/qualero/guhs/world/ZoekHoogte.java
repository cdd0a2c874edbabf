package nl.qualero.guhs.world;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

import nl.qualero.guhs.feature.onderwol.GrottenFunctie;

import org.jspecify.annotations.Nullable;

/**
 * Vindt de hoogste vaste laag op x,z.
 *
 * Bevat de eind-dichtheid van een noise-wereld een {@link GrottenFunctie}, dan wordt gezocht op die
 * dichtheid met de grot-functie vervangen door een vaste constante, zodat de grotten de gevonden
 * hoogte niet beïnvloeden. Zonder grot-functie wordt de gewone {@link ChunkGenerator#getBaseHeight}
 * gebruikt.
 */
public final class ZoekHoogte {

    /** Verticale stap in de grove zoekpas. */
    private static final int STAP = 4;

    /** Maximaal aantal gecachete kolommen per random-staat. Bij overschrijden wordt de cache in zijn
     *  geheel gewist, zo blijft het geheugen begrensd. */
    private static final int MAX_KOLOMMEN = 1 << 20;

    private ZoekHoogte() {
    }

    /** Per {@link RandomState}: de dichtheid zonder grot-functie ({@code null} als er geen
     *  grot-functie in zat) en de hoogte-cache. */
    private record Kolommen(@Nullable DensityFunction dichtheid, Map<Long, Integer> hoogtes) {
    }

    /**
     * De hoogte boven de hoogste vaste laag op x,z. Zonder grot-functie (of bij een generator die
     * geen noise-generator is) de klassieke {@link ChunkGenerator#getBaseHeight}.
     */
    public static int hoogte(ChunkGenerator generator, RandomState random, LevelHeightAccessor height, int x, int z) {
        // Only noise generators get an entry. computeIfAbsent on the synchronized map holds its
        // lock while the density is rebuilt, so each random state is built once.
        Kolommen k = generator instanceof NoiseBasedChunkGenerator ? PER_STAAT.computeIfAbsent(random, ZoekHoogte::kolommen) : null;
        // k is null for other generators, and dichtheid is null when the final density has no cave
        // function. Both cases fall back to the base height.
        if (k == null || k.dichtheid == null) {
            return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random);
        }
        NoiseBasedChunkGenerator noise = (NoiseBasedChunkGenerator) generator;
        // x goes in the high 32 bits. z is masked to its low 32 bits so a negative z cannot
        // overwrite x: x=1, z=-1 gives 0x00000001FFFFFFFF.
        long sleutel = ((long) x << 32) | (z & 0xffffffffL);
        Integer bekend = k.hoogtes.get(sleutel);
        if (bekend != null) {
            return bekend;
        }
        // Clamped to the height accessor, so the search stays inside this level's build range.
        NoiseSettings settings = noise.generatorSettings().value().noiseSettings().clampToHeightAccessor(height);
        int minY = settings.minY();
        int maxY = minY + settings.height() - 1;

        int h = zoek(k.dichtheid, x, z, minY, maxY);
        // The check runs before the put, so the map can reach MAX_KOLOMMEN + 1 entries before it
        // is emptied.
        if (k.hoogtes.size() > MAX_KOLOMMEN) {
            k.hoogtes.clear(); // bij overrun opnieuw beginnen
        }
        k.hoogtes.put(sleutel, h);
        return h;
    }

    /** Bouwt de dichtheid zonder grot-functie voor deze random-staat, en de lege hoogte-cache. */
    private static Kolommen kolommen(RandomState random) {
        // A one-element array, because the lambda may only capture effectively final locals.
        boolean[] grot = {false};
        DensityFunction zonder = random.router().finalDensity().mapAll(f -> {
            if (f instanceof GrottenFunctie) {
                grot[0] = true;
                // Grot-functie vervangen door een vaste constante.
                return DensityFunctions.constant(1.0);
            }
            return f;
        });
        return new Kolommen(grot[0] ? zonder : null, new ConcurrentHashMap<>());
    }

    /**
     * Grof-naar-fijn-zoek van de hoogste vaste laag: van boven naar beneden in stappen van
     * {@link #STAP}; bij de eerste vaste grove stap wordt het venster erboven fijn afgezocht, omdat
     * daar nog vaste blokken tussen de grove stappen kunnen liggen. Geeft {@code minY} als er niets
     * vast is.
     */
    private static int zoek(DensityFunction dichtheid, int x, int z, int minY, int maxY) {
        // With maxY 319 the coarse samples are 319, 315, 311 and so on. A first solid sample at
        // 311 leads to fine checks at 314, 313 and 312.
        for (int y = maxY; y >= minY; y -= STAP) {
            if (vast(dichtheid, x, y, z)) {
                // Grof vast: het venster (y..y+STAP) van boven naar beneden fijn afzoeken.
                for (int t = Math.min(y + STAP - 1, maxY); t > y; t--) {
                    if (vast(dichtheid, x, t, z)) {
                        // Returns the height just above the highest solid sample, which is the
                        // first non-solid level.
                        return t + 1;
                    }
                }
                return y + 1;
            }
        }
        return minY;
    }

    private static boolean vast(DensityFunction dichtheid, int x, int y, int z) {
        // Only density strictly above 0 counts as solid; exactly 0 does not.
        return dichtheid.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0;
    }

    /** Cache per {@link RandomState}; een {@link WeakHashMap} zodat weggegooide staten met hun
     *  cache kunnen verdwijnen. */
    private static final Map<RandomState, Kolommen> PER_STAAT = Collections.synchronizedMap(new WeakHashMap<RandomState, Kolommen>());
}
