package nl.qualero.guhs.feature.guhwinter.tekenen.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPayloads;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPixels;

/**
 * Client-kant: tekeningen worden als dynamische textuur getoond. We maken per tekening één textuur met een
 * houten lijstje eromheen, en houden er hoogstens {@link #MAX} vast (de minst recent gebruikte gaan eerst weg).
 */
public final class TekeningCache {

    /** Breedte van het lijstje in pixels. */
    public static final int RAND = 4;
    /** Totale textuurgrootte: 64 pixels tekening + lijst rondom. */
    public static final int B = 64 + 2 * RAND;

    /** Textuur voor het moment dat een tekening nog van de server moet komen. */
    public static final Identifier LEEG = Guhs.id("textures/entity/guhwinter_tekening_leeg.png");

    /**
     * Above this many textures, the least recently used ones are released.
     */
    private static final int MAX = 192;
    /** Geen spam naar de server: per onbekende tekening vragen we om de paar seconden (niet de hele tijd). */
    private static final long OPNIEUW_MS = 8_000L;
    /** Bestaat hij op de server niet (meer), ga dan na een minuut opnieuw kijken, en niet eerder. */
    private static final long ONBEKEND_OPNIEUW_MS = 60_000L;

    /** Eén tekening in de cache: de textuur, de maker en de uitgepakte pixels. */
    public static final class Entry {
        public final Identifier tex;
        public final String maker;
        public final int[] pixels;

        Entry(Identifier tex, String maker, int[] pixels) {
            this.tex = tex;
            this.maker = maker;
            this.pixels = pixels;
        }
    }

    /**
     * Access order: every get moves an entry to the end, so the iterator's first key is the least
     * recently used.
     */
    private static final LinkedHashMap<UUID, Entry> CACHE = new LinkedHashMap<>(64, 0.75F, true);
    private static final Map<UUID, Long> GEVRAAGD = new HashMap<>();
    private static final Map<UUID, Long> ONBEKEND = new HashMap<>();

    // de kleuren van het houten lijstje
    static final int HOUT_DONKER = 0xFF6B4226;
    static final int HOUT = 0xFFA8733F;
    static final int HOUT_LICHT = 0xFFC08A52;
    /** Het kleine roze vierkantje in elke hoek. */
    static final int ROZE = 0xFFF7A8C8;
    static final int ROZE_HOEK = 0xFFFF7EB6;

    private TekeningCache() {}

    /** De tekening, of {@code null} als hij nog niet bekend is (er wordt dan één keer per paar seconden om gevraagd). */
    public static @Nullable Entry get(UUID id) {
        Entry e = CACHE.get(id);
        if (e != null) return e;
        long nu = System.currentTimeMillis();
        Long o = ONBEKEND.get(id);
        // The server did not know this id within the last minute; don't ask again yet.
        if (o != null && nu - o < ONBEKEND_OPNIEUW_MS) return null;
        Long g = GEVRAAGD.get(id);
        // Ask at most once every 8 seconds. Without a connection nothing is sent and no time is
        // recorded, so it asks as soon as one exists.
        if ((g == null || nu - g > OPNIEUW_MS) && Minecraft.getInstance().getConnection() != null) {
            GEVRAAGD.put(id, nu);
            ClientPacketDistributor.sendToServer(new TekenPayloads.Vraag(id));
        }
        return null;
    }

    /** De textuur (of de lege) — voor render-states die de id alleen meenemen. */
    public static Identifier tex(@Nullable UUID id) {
        // A null id gives LEEG without sending a request.
        Entry e = id == null ? null : get(id);
        return e == null ? LEEG : e.tex;
    }

    /** Binnengekomen van de server; lege data = de server kent hem niet (meer), dan vragen we een tijd niet opnieuw. */
    public static void ontvang(UUID id, String maker, byte[] pixels) {
        // Cleared first, so a later miss may ask again right away.
        GEVRAAGD.remove(id);
        int[] px = pixels.length == 0 ? null : TekenPixels.pakUit(pixels);
        if (px == null) {
            ONBEKEND.put(id, System.currentTimeMillis());
            return;
        }
        ONBEKEND.remove(id);
        // Releases any older texture under the same texId before registering again.
        weg(id);
        Identifier texId = Guhs.id("dynamic/guhwinter_tekening/" + id);
        Minecraft.getInstance().getTextureManager()
                .register(texId, new DynamicTexture(() -> "guhs guhwinter tekening", beeld(px)));
        CACHE.put(id, new Entry(texId, maker, px));
        // A fresh iterator on every pass, because weg changes the map. Stops at MAX, so at most
        // one eviction per received drawing.
        while (CACHE.size() > MAX) {
            Iterator<UUID> it = CACHE.keySet().iterator();
            UUID oudste = it.next();
            weg(oudste);
        }
    }

    public static void vergeet(UUID id) {
        weg(id);
        GEVRAAGD.remove(id);
        ONBEKEND.remove(id);
    }

    private static void weg(UUID id) {
        Entry e = CACHE.remove(id);
        if (e != null) Minecraft.getInstance().getTextureManager().release(e.tex);
    }

    /** Leegmaken bij wereld verlaten: de id's kloppen dan niet meer. */
    public static void wis() {
        // Copied to an array first, because weg removes from CACHE while looping.
        for (UUID id : CACHE.keySet().toArray(new UUID[0])) weg(id);
        GEVRAAGD.clear();
        ONBEKEND.clear();
    }

    /** Bouwt de 72x72-textuur: houten lijstje met roze hoekjes, en de tekening in het midden. */
    public static NativeImage beeld(int[] px) {
        // 72 = 64 for the drawing + 4 on each side.
        NativeImage img = new NativeImage(B, B, false);
        for (int y = 0; y < B; y++) {
            for (int x = 0; x < B; x++) img.setPixel(x, y, lijst(x, y));
        }
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // px needs at least 64 * 64 = 4096 values, row by row.
                img.setPixel(RAND + x, RAND + y, TekenPixels.toon(px[y * 64 + x]));
            }
        }
        return img;
    }

    /** De kleur van het lijstje op positie (x, y). */
    static int lijst(int x, int y) {
        // Example: (2, 40) gives 2, and (71, 30) gives 0.
        int r = Math.min(Math.min(x, y), Math.min(B - 1 - x, B - 1 - y)); // afstand tot de rand
        // True only inside the four 4x4 corner squares.
        boolean hoek = (x < RAND || x >= B - RAND) && (y < RAND || y >= B - RAND);
        if (r == 0) return HOUT_DONKER;          // de buitenste rand
        // In a corner r is 1..3: 1 is the bright pink ring, 2 and 3 the soft pink. r = 0 stays
        // dark wood.
        if (hoek) return r == 1 ? ROZE_HOEK : ROZE;
        if (r == RAND - 1) return ROZE;          // de binnenste rand, tegen de tekening aan
        // Example: (5, 1) gives 48 % 11 = 4, so plain HOUT. Remainders 0 and 1 are light, 5 is
        // dark.
        int nerf = (x * 7 + y * 13) % 11;        // vaste "nerf" in het hout
        return nerf < 2 ? HOUT_LICHT : (nerf == 5 ? HOUT_DONKER : HOUT);
    }
}
