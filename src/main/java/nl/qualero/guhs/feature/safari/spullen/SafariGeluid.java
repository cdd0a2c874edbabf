package nl.qualero.guhs.feature.safari.spullen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * De geluid-events van de safari: een per diergroep, een per zone en een aantal losse geluiden.
 *
 * <p>{@link #voorSoort} zoekt per soort het eigen geluid op uit {@code soorten.json}.
 */
public final class SafariGeluid {

    /** Register voor de geluid-events van de safari. */
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** Een geluid per diergroep. */
    public static final List<String> DIER_GROEPEN = List.of(
        "grote_kat", "olifant", "grazer", "klein", "vogel", "groot_vogel", "pinguin", "zee",
        "beer", "aap", "reptiel", "nijlpaard", "geit", "ezel", "cavia", "kriebel", "hommel",
        "vis", "kikker", "vleermuis"
    );

    /** Een sfeerklank per zone. */
    public static final List<String> ZONES = List.of(
        "savanne", "delta", "regenwoud", "bamboe", "ijskust", "oertijd", "europa", "australie",
        "entree", "kriebelhuis_kriebel", "kriebelhuis_nacht", "kriebelhuis_diepzee"
    );

    /**
     * Insertion order follows DIER_GROEPEN, so iterating gives the groups in list order. Keys are
     * the bare group names, such as "olifant".
     */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> DIER = new LinkedHashMap<>();
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SFEER = new LinkedHashMap<>();

    public static final DeferredHolder<SoundEvent, SoundEvent> MUZIEK_LOBBY;
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA;
    public static final DeferredHolder<SoundEvent, SoundEvent> MUNT;
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_MOTOR;
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_TOETER;
    public static final DeferredHolder<SoundEvent, SoundEvent> KANO;

    /** De nummers van de parade, in volgorde. */
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> PARADE;
    public static final DeferredHolder<SoundEvent, SoundEvent> BEVERBEEK_SFEER;
    public static final DeferredHolder<SoundEvent, SoundEvent> BEVERBEEK_KNAAG;

    public static final DeferredHolder<SoundEvent, SoundEvent> KNABBELVELDEN_SFEER;

    static {
        // Touching SOUNDS (as SafariSpullen.register does) runs this block first, so every event
        // is added to the register before it is attached to the bus.
        for (final String groep : DIER_GROEPEN) {
            // For example, "olifant" becomes registry entry and event id "safari.dier.olifant".
            DIER.put(groep, sound("safari.dier." + groep));
        }
        for (final String zone : ZONES) {
            SFEER.put(zone, sound("safari.sfeer." + zone));
        }
        MUZIEK_LOBBY = sound("safari.muziek.lobby");
        CAMERA = sound("safari.camera");
        MUNT = sound("safari.munt");
        TRUCK_MOTOR = sound("safari.truck.motor");
        TRUCK_TOETER = sound("safari.truck.toeter");
        KANO = sound("safari.kano");
        PARADE = List.of(
            sound("safari.parade.1"), sound("safari.parade.2"),
            sound("safari.parade.3"), sound("safari.parade.4")
        );
        BEVERBEEK_SFEER = sound("beverbeek.sfeer");
        BEVERBEEK_KNAAG = sound("beverbeek.knaag");
        KNABBELVELDEN_SFEER = sound("knabbelvelden.sfeer");
    }

    /**
     * The registry name and the event id come from the same string.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(final String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(Guhs.id(name)));
    }

    /** Per soort gekozen geluid, uit data/guhs/safari/soorten.json. Eén keer inlezen, daarna cache. */
    private static volatile Map<String, String> perSoort;

    /**
     * Het geluid van een soort, zoals het onder "geluid" bij die soort in soorten.json staat.
     * {@code null} als de soort daar geen geluid heeft.
     */
    public static SoundEvent voorSoort(final String soort) {
        // Read the cache once. On first use two callers may each read the file. The map is filled
        // completely before the volatile write publishes it.
        Map<String, String> geluiden = perSoort;
        if (geluiden == null) {
            geluiden = new HashMap<>();
            try (final InputStream in =
                SafariGeluid.class.getResourceAsStream("/data/guhs/safari/soorten.json")) {
                // A missing file leaves the map empty and still caches it, so every soort then
                // gives null and the file is not read again.
                if (in != null) {
                    final JsonObject stam = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)
                    ).getAsJsonObject();
                    for (final Map.Entry<String, JsonElement> e : stam.entrySet()) {
                        // Entries that are not objects, or have no "geluid", are skipped. A
                        // "geluid" that is not a string throws, and the map keeps only what was
                        // read before that.
                        if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("geluid")) {
                            geluiden.put(e.getKey(), e.getValue().getAsJsonObject().get("geluid").getAsString());
                        }
                    }
                }
            } catch (final Exception ignore) {
                // onleesbaar bestand: geen eigen geluiden per soort
            }
            perSoort = geluiden;
        }
        // The stored value must be an event name as registered above, e.g. "safari.dier.grazer".
        // An unknown soort gives null here and so null from dier.
        return dier(geluiden.get(soort));
    }

    /** Het geluid-event met deze naam in de mod. {@code null} bij een lege naam. */
    public static SoundEvent dier(final String event) {
        if (event == null || event.isEmpty()) {
            return null;
        }
        return BuiltInRegistries.SOUND_EVENT.getValue(Guhs.id(event));
    }

    private SafariGeluid() {
    }
}
