package nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPixels;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Wapen;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.WapenVorm;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8WapenPayloads;

/**
 * Client-cache van de ridderwapens: de rijen van de server, de textures per maker
 * (wapen en kaap) en het voorbeeld terwijl er getekend wordt.
 */
public final class WapenCache {

    // ten hoogste zoveel beelden tegelijk geladen
    public static final int MAX = 96;
    public static final Identifier KAAP_LEEG = Guhs.id("textures/vadsrijk/kleding/kaap_wapen.png");

    // een vraag om een beeld mag na deze tijd herhaald worden
    private static final long OPNIEUW_MS = 8000L;
    // afmetingen van de kaaptextuur
    private static final int KW = 256;
    private static final int KH = 128;

    public record Beeld(int versie, Identifier wapen, Identifier kaap, int kleur1, int kleur2) {
    }

    private static final Map<UUID, Z8WapenPayloads.Rij> RIJEN = new HashMap<>();
    /**
     * Access order is on, so every get moves the entry to the end and the first key is always the
     * least recently used.
     */
    private static final LinkedHashMap<UUID, Beeld> BEELDEN = new LinkedHashMap<>(64, 0.75f, true);
    private static final Map<UUID, Long> GEVRAAGD = new HashMap<>();
    private static List<UUID> ridders = List.of();
    private static Z8WapenPayloads.Staat staat = new Z8WapenPayloads.Staat(0, 0);

    // Het wapen dat nu getekend wordt, alleen op deze client.
    @Nullable
    private static UUID voorbeeldVan;
    @Nullable
    private static Beeld voorbeeld;

    private WapenCache() {
    }

    static void lijst(Z8WapenPayloads.Lijst lijst) {
        // With alles the list replaces all rows; otherwise it updates only the rows it contains.
        if (lijst.alles()) {
            RIJEN.clear();
        }
        for (Z8WapenPayloads.Rij rij : lijst.rijen()) {
            // A version of 0 or below removes the maker: the row is dropped and its textures are
            // released.
            if (rij.versie() <= 0) {
                RIJEN.remove(rij.maker());
                weg(rij.maker());
                continue;
            }
            RIJEN.put(rij.maker(), rij);
            // nieuwe rij: het beeld mag meteen opnieuw gevraagd worden
            GEVRAAGD.remove(rij.maker());
        }
        // Rebuilt from all rows on every list. Rows with ridder 0 or below are left out, and maker
        // breaks ties.
        List<Z8WapenPayloads.Rij> lijst2 = new java.util.ArrayList<>(RIJEN.values());
        lijst2.removeIf(rij -> rij.ridder() <= 0);
        lijst2.sort(Comparator.comparingLong(Z8WapenPayloads.Rij::ridder)
                .thenComparing(Z8WapenPayloads.Rij::maker));
        ridders = lijst2.stream().map(Z8WapenPayloads.Rij::maker).toList();
    }

    static void data(Z8WapenPayloads.Data data) {
        // A response is marked as received even when it is unusable, so there is no new request
        // within OPNIEUW_MS.
        GEVRAAGD.put(data.maker(), System.currentTimeMillis());
        int[] pixels = data.pixels().length == 0 ? null : Wapen.pakUit(data.pixels());
        if (pixels == null) {
            return;
        }
        // The old textures are released before maak registers new ones under the same identifier,
        // built from the maker.
        weg(data.maker());
        BEELDEN.put(data.maker(), maak(data.maker().toString(), data.versie(),
                WapenVorm.van(data.vorm()), pixels));
        // de minst recent gebruikte beelden gaan het eerst weg
        while (BEELDEN.size() > MAX) {
            // The first key is the least recently used one.
            weg(BEELDEN.keySet().iterator().next());
        }
    }

    static void staat(Z8WapenPayloads.Staat nieuw) {
        staat = nieuw;
    }

    /** Ruimt alle beelden, rijen, vragen en het voorbeeld op. */
    static void wis() {
        // The keys are copied because weg removes from BEELDEN while the loop runs.
        for (UUID maker : List.copyOf(BEELDEN.keySet())) {
            weg(maker);
        }
        RIJEN.clear();
        GEVRAAGD.clear();
        ridders = List.of();
        staat = new Z8WapenPayloads.Staat(0, 0);
        stopVoorbeeld();
    }

    private static void weg(UUID maker) {
        Beeld beeld = BEELDEN.remove(maker);
        if (beeld != null) {
            laatLos(beeld);
        }
    }

    /** Geeft beide textures van het beeld vrij bij de texturemanager. */
    private static void laatLos(Beeld beeld) {
        Minecraft.getInstance().getTextureManager().release(beeld.wapen());
        Minecraft.getInstance().getTextureManager().release(beeld.kaap());
    }

    @Nullable
    public static Z8WapenPayloads.Rij rij(UUID maker) {
        return RIJEN.get(maker);
    }

    /**
     * Het geladen beeld van de maker. Ontbreekt het of is het verouderd, dan wordt het
     * hooguit eens per {@link #OPNIEUW_MS} bij de server opgevraagd, mits er verbinding is.
     * Een verouderd beeld blijft tot dan in gebruik.
     */
    @Nullable
    public static Beeld beeld(@Nullable UUID maker) {
        if (maker == null) {
            return null;
        }
        // het voorbeeld gaat voor
        if (voorbeeld != null && maker.equals(voorbeeldVan)) {
            return voorbeeld;
        }
        // Without a row nothing is returned or requested, even if an image is still loaded.
        Z8WapenPayloads.Rij rij = RIJEN.get(maker);
        if (rij == null) {
            return null;
        }
        Beeld beeld = BEELDEN.get(maker);
        if (beeld == null || beeld.versie() < rij.versie()) {
            long nu = System.currentTimeMillis();
            Long eerder = GEVRAAGD.get(maker);
            if ((eerder == null || nu - eerder > OPNIEUW_MS)
                    && Minecraft.getInstance().getConnection() != null) {
                // The timestamp is set before sending, so repeated calls in the meantime do not
                // send again.
                GEVRAAGD.put(maker, nu);
                ClientPacketDistributor.sendToServer(new Z8WapenPayloads.Vraag(maker));
            }
        }
        return beeld;
    }

    /** Zonder beeld, of van ver, de lege kaaptextuur. */
    public static Identifier kaap(UUID maker, boolean ver) {
        // A distant maker skips the lookup, so no request is sent either.
        Beeld beeld = ver ? null : beeld(maker);
        return beeld == null ? KAAP_LEEG : beeld.kaap();
    }

    /** Of de maker een armschild draagt; tijdens het tekenen van het voorbeeld altijd. */
    public static boolean armschild(UUID maker) {
        Z8WapenPayloads.Rij rij = RIJEN.get(maker);
        return rij != null && rij.armschild()
                || voorbeeld != null && maker.equals(voorbeeldVan);
    }

    /** De ridder op plaats index, gesorteerd op ridder en daarna maker; null voorbij het einde. */
    @Nullable
    public static UUID ridder(int index) {
        return index < ridders.size() ? ridders.get(index) : null;
    }

    public static Z8WapenPayloads.Staat staat() {
        return staat;
    }

    /** Is deze maker nu zijn wapen aan het tekenen? */
    public static boolean tekent(UUID maker) {
        return voorbeeld != null && maker.equals(voorbeeldVan);
    }

    /** Vervangt het voorbeeldbeeld door een nieuw beeld voor deze maker. */
    static void voorbeeld(UUID maker, WapenVorm vorm, int[] pak) {
        // The previous preview textures are released first, because the new preview uses the same
        // fixed identifiers.
        stopVoorbeeld();
        voorbeeldVan = maker;
        voorbeeld = maak("voorbeeld", 0, vorm, pak);
    }

    static void stopVoorbeeld() {
        if (voorbeeld != null) {
            laatLos(voorbeeld);
        }
        voorbeeld = null;
        voorbeeldVan = null;
    }

    private static Beeld maak(String naam, int versie, WapenVorm vorm, int[] pixels) {
        int[] kleuren = kleuren(vorm, pixels);
        Identifier wapen = Guhs.id("dynamic/vr_z8_wapen/" + naam);
        Identifier kaap = Guhs.id("dynamic/vr_z8_wapen_kaap/" + naam);
        Minecraft mc = Minecraft.getInstance();
        mc.getTextureManager().register(wapen, new DynamicTexture(
                () -> "guhs z8 wapen", wapenBeeld(vorm, pixels)));
        mc.getTextureManager().register(kaap, new DynamicTexture(
                () -> "guhs z8 wapenkaap", kaapBeeld(vorm, pixels, kleuren)));
        return new Beeld(versie, wapen, kaap, kleuren[0], kleuren[1]);
    }

    private static int pixel(WapenVorm vorm, int[] pixels, int x, int y) {
        // Row-major with width 32, so pixels needs at least 1024 entries. Outside the shape the
        // result is 0, which is fully transparent.
        return vorm.binnen(x, y) ? TekenPixels.toon(pixels[y * 32 + x]) : 0;
    }

    private static NativeImage wapenBeeld(WapenVorm vorm, int[] pixels) {
        NativeImage image = new NativeImage(32, 32, false);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setPixel(x, y, pixel(vorm, pixels, x, y));
            }
        }
        return image;
    }

    /**
     * De twee huistinten van 't beeld, voor het wapen zelf en voor z'n rand: de
     * meest gebruikte zichtbare kleur, en de meest gebruikte die daar ver genoeg
     * vandaan staat; anders een donkerder versie van de eerste.
     */
    private static int[] kleuren(WapenVorm vorm, int[] pixels) {
        Map<Integer, Integer> tel = new HashMap<>();
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                int pixel = pixel(vorm, pixels, x, y);
                if (pixel != 0) {
                    // lichte schakeringen horen bij hetzelfde element
                    tel.merge(pixel & 0xF0F0F0, 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<Integer, Integer>> lijst = new java.util.ArrayList<>(tel.entrySet());
        // Ties are broken on the colour key, so the same image always yields the same pair.
        lijst.sort(Map.Entry.<Integer, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        // OR-ing 0x080808 lands in the middle of the bucket: 0x307020 becomes 0x387828. A fixed
        // colour is used when no pixel is visible.
        int eerste = lijst.isEmpty() ? 0xD070A0 : lijst.get(0).getKey() | 0x080808;
        for (Map.Entry<Integer, Integer> entry : lijst) {
            // The top entry differs by only 24 from eerste, so it can never be chosen as the
            // second colour.
            if (verschil(entry.getKey(), eerste) > 90) {
                return new int[]{eerste, entry.getKey() | 0x080808};
            }
        }
        return new int[]{eerste, donker(eerste, 0.6f)};
    }

    private static int verschil(int a, int b) {
        return Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF))
                + Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    static int donker(int kleur, float f) {
        // Each channel is scaled and truncated, and alpha is dropped. For example, 0x387828 at 0.6
        // gives 0x214818.
        return ((int) ((kleur >> 16 & 0xFF) * f) << 16)
                | ((int) ((kleur >> 8 & 0xFF) * f) << 8)
                | (int) ((kleur & 0xFF) * f);
    }

    /**
     * Kaaptextuur: een vlak in de huistint met rand, binnenlijn en lichte arcering,
     * met het wapen erop en een donkere omtrek om de vorm.
     */
    private static NativeImage kaapBeeld(WapenVorm vorm, int[] pixels, int[] kleuren) {
        NativeImage image = new NativeImage(KW, KH, false);
        for (int y = 0; y < KH; y++) {
            for (int x = 0; x < KW; x++) {
                boolean buiten = x >= 4 && x < 44 && y >= 4 && y < 68;
                int kleur = buiten ? kleuren[0] : donker(kleuren[0], 0.82f);
                // This is the distance to the left, right and bottom edge of the 40×64 panel. The
                // top edge is not counted, so the border stays open there. Outside the panel the
                // value 9 gives only the darker fill.
                int van = buiten ? Math.min(Math.min(x - 4, 43 - x), 67 - y) : 9;
                // Rings: 0–1 is the border colour, 2 is the fill, 3 is the inner line.
                if (van < 2) {
                    kleur = kleuren[1];
                } else if (van == 3) {
                    kleur = donker(kleuren[0], 0.85f);
                } else if (buiten && (x + y * 3) % 7 == 0) {
                    kleur = donker(kleuren[0], 0.94f);
                }
                // Alpha is forced to opaque because donker and the masked colours carry none.
                image.setPixel(x, y, 0xFF000000 | kleur);
            }
        }
        int bron = 32;
        for (int y = 0; y < bron; y++) {
            for (int x = 0; x < bron; x++) {
                int pixel = pixel(vorm, pixels, x, y);
                if (pixel != 0) {
                    // The 32×32 weapon covers x 8–39 and y 18–49, inside the panel.
                    image.setPixel(8 + x, 18 + y, pixel);
                } else if (rand(vorm, x, y)) {
                    // Only transparent pixels that border the shape get the dark outline.
                    image.setPixel(8 + x, 18 + y, 0xFF000000 | donker(kleuren[0], 0.6f));
                }
            }
        }
        return image;
    }

    /** Of een pixel links, rechts of boven aan de vorm grenst. */
    private static boolean rand(WapenVorm vorm, int x, int y) {
        // Only three neighbours are checked, so a pixel below the shape is never outlined. The
        // bounds checks come before each binnen call.
        return x > 0 && vorm.binnen(x - 1, y) || x < 31 && vorm.binnen(x + 1, y)
                || y > 0 && vorm.binnen(x, y - 1);
    }
}
