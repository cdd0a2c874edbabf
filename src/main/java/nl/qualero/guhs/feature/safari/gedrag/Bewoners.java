package nl.qualero.guhs.feature.safari.gedrag;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.safari.quests.SafariDialoog;

import org.slf4j.Logger;

/**
 * De parkbewoners: dieren met een eigen naam uit {@code bewoners.json}, elk bij een plek van
 * hun soort in hun zone. De eerste foto van een bewoner levert de speler een melding op.
 */
public final class Bewoners {

    private static final Logger LOGGER = LogUtils.getLogger();

    public record Bewoner(String id, String soort, String zone, String naam) {}

    /** Vlaggetje per bewoner: {@code bewoner:<id>} op een speler. */
    public static final String VLAG = "bewoner:";

    /**
     * Voorvoegsel van quest-NPC's zoals Dikkie; {@code voor(...)} geeft ze nooit aan een
     * parkplek.
     */
    public static final String QUEST = "quest_";
    public static final String DIKKIE = QUEST + "dikkie";

    /** De bewoners, uit {@code bewoners.json}. */
    public static List<Bewoner> get() {
        // This is a double-checked lazy load. The volatile field is read once into a local, and
        // the lock is taken only while it is still null, so bewoners.json is parsed at most once.
        List<Bewoner> l = lijst;
        if (l == null) {
            synchronized (Bewoners.class) {
                if (lijst == null) lijst = laad();
                l = lijst;
            }
        }
        return l;
    }

    private static List<Bewoner> laad() {
        List<Bewoner> uit = new ArrayList<>();
        try (InputStream in = Bewoners.class.getResourceAsStream("/data/guhs/safari/bewoners.json")) {
            // A missing resource gives an empty list with no log. A malformed entry stops the read
            // and logs it, but keeps the entries read before it.
            if (in != null) try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    uit.add(new Bewoner(o.get("id").getAsString(), o.get("soort").getAsString(),
                            o.get("zone").getAsString(), o.get("naam").getAsString()));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Safari: could not read bewoners.json", e);
        }
        // The cached list is unmodifiable, so callers of get() cannot change it for everyone.
        return List.copyOf(uit);
    }

    private static volatile List<Bewoner> lijst;

    /**
     * De bewoner die bij deze plek hoort. Een bewoner hoort alleen bij de eerste plek van
     * zijn soort in zijn zone; quest-bewoners horen nergens bij.
     *
     * @param index alleen bij 0 kan er een bewoner zijn
     */
    @Nullable
    public static Bewoner voor(ParkData.Plek plek, int index) {
        // Any index other than 0 never has a resident.
        if (index != 0) return null;
        ParkData d = ParkData.get();
        Set<String> gehad = new HashSet<>();
        for (Bewoner b : get()) {
            if (b.id().startsWith(QUEST) || !b.soort().equals(plek.soort())) continue;
            // A duplicate id is skipped once an earlier entry with that id was placed elsewhere.
            if (gehad.contains(b.id())) continue;
            // This finds the first place of the resident's species in its zone. If that is this
            // place, the resident belongs here. Otherwise it is marked and the loop stops, so the
            // resident never claims a later place.
            for (ParkData.Plek p : d.plekken) {
                if (!p.soort().equals(b.soort())) continue;
                // The zone is taken from the place's centre X/Z and compared by name.
                if (!d.zoneNaam(d.zone(p.centrum().getX(), p.centrum().getZ())).equals(b.zone())) continue;
                if (p.id() == plek.id()) return b;
                gehad.add(b.id());
                break;
            }
        }
        return null;
    }

    /**
     * De speler fotografeerde dit dier; is het een bewoner die hij nog niet had, dan krijgt
     * hij een melding en een geluidje.
     */
    public static void gefotografeerd(ServerPlayer p, @Nullable SafariDier dier) {
        if (dier == null || dier.bewoner().isEmpty()) return;

        String vlag = VLAG + dier.bewoner();
        // The flag is set before the message, so each resident is announced only once per player.
        if (SafariSpeler.vlag(p, vlag)) return; // al gehad
        SafariSpeler.zetVlag(p, vlag, true);
        // De eigen naam van het dier, anders het id van de bewoner.
        SafariDialoog.zeg(p, dier, "", "gui.guhs.safari.bewoner.gefotografeerd",
                dier.getCustomName() == null ? Component.literal(dier.bewoner())
                        : dier.getCustomName());
        p.level().playSound(null, p.blockPosition(),
                SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.PLAYERS, 0.6f, 1.4f);
    }

    private Bewoners() {}
}
