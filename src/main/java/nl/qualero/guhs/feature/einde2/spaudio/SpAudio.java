package nl.qualero.guhs.feature.einde2.spaudio;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.network.ModNetworking;

import org.slf4j.Logger;

/**
 * Het boek zelf: 28 namen, drie liederen en de speel-handgrepen.
 *
 * <p>Momenten en deuntjes gaan als payload naar de speler; stingers gaan als
 * {@code ClientboundSoundPacket} naar één speler, of als wereldgeluid op een plek.
 */
public final class SpAudio {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** De vier gebiedsloops. */
    public static final List<String> MUZIEK = List.of(
            "muziek.bikinibodem_1", "muziek.bikinibodem_2", "muziek.schelpenstad", "muziek.loopgraaf");

    /** Eenmalige muziek-momenten. */
    public static final List<String> MOMENTEN = List.of(
            "moment.zoete_zege", "moment.guhfy_guhber", "moment.monsters", "moment.plan_z",
            "moment.bevroren", "moment.cycloop", "moment.hasselguh", "moment.dennis");

    /** De deuntjes. */
    public static final List<String> DEUNTJES = List.of(
            "deuntje.bakken", "deuntje.kwallen", "deuntje.examen", "deuntje.sluipen",
            "deuntje.trommel", "deuntje.kroeg", "deuntje.ijssalon", "deuntje.emmers");

    /** De korte stingers. */
    public static final List<String> STINGERS = List.of(
            "stinger.verteller", "stinger.klarinet", "stinger.karen", "stinger.bevries",
            "stinger.snor", "stinger.opgelost", "stinger.mislukt", "stinger.lach");

    /** Alle 28 namen, in deze volgorde geregistreerd. */
    public static final List<String> NAMEN = Stream.of(MUZIEK, MOMENTEN, DEUNTJES, STINGERS)
            .flatMap(List::stream)
            .toList();

    /** Lied → de scene waarin het gezongen wordt. */
    public static final Map<String, String> LIEDEREN = Map.of(
            "zoete_zege", "einde2_sp_d1_recept_zoete_zege",
            "guhfy_guhber", "einde2_sp_d2_finale_guhfy_guhber",
            "monsters", "einde2_sp_d2_weg_monsters");

    /** Deuntjes met een vast tempo, in BPM. */
    public static final Map<String, Integer> BPM = Map.of(
            "deuntje.trommel", 112, "deuntje.kroeg", 96);

    /** De standaard-fade: 40 ticks (2 s). */
    public static final int FADE = 40;

    /** Bovengrens voor een moment: 7200 ticks, 6 minuten. */
    public static final int MAX_TICKS = 7200;

    /** Hoorbereik in blokken. */
    public static final double BEREIK = 32.0;

    /** Huidig moment per speler. */
    private static final Map<UUID, String> MOMENT = new ConcurrentHashMap<>();

    /** Huidig deuntje per speler, met het gebied waarin het begon — de plek-regel luistert mee. */
    record Deuntje(String naam, String gebied) {}

    private static final Map<UUID, Deuntje> DEUNTJE = new ConcurrentHashMap<>();

    /** Eén keer per ontbrekende naam: anders loopt de log vol. */
    private static final Set<String> GEMELD = ConcurrentHashMap.newKeySet();

    private SpAudio() {}

    // ---- het boek als sleutels ----

    /** Supplier voor het geluid; valt terug op de noot-blok-chime als de naam onbekend is. */
    public static Supplier<SoundEvent> geluid(String naam) {
        Holder<SoundEvent> h = holder(naam);
        // An unknown name falls back to the note block chime, so callers of the supplier never get
        // null.
        return h == null ? () -> SoundEvents.NOTE_BLOCK_CHIME.value() : h::value;
    }

    /** De holder voor deze naam, of {@code null} als het boek die naam niet kent (één keer gelogd). */
    @Nullable
    public static Holder<SoundEvent> holder(String naam) {
        Holder<SoundEvent> h = E2SpAudioFeature.SOUNDS_PER_NAAM.get(naam);
        // add() is false for a name already in GEMELD, so each missing name warns only once. The
        // set keeps every distinct unknown name.
        if (h == null && GEMELD.add(naam)) {
            LOGGER.warn("Guhs einde2 sp_audio: no sound named {} (CONTRACT_E2_C 6.1)", naam);
        }
        return h;
    }

    public static SoundSource categorie(String naam) {
        // Only the "muziek." and "moment." prefixes map to MUSIC. Tunes, stingers and unknown
        // names all play as RECORDS.
        return naam.startsWith("muziek.") || naam.startsWith("moment.") ? SoundSource.MUSIC : SoundSource.RECORDS;
    }

    // ---- muziek-momenten ----

    /** Speelt een eenmalig moment; onbekende namen doen niets. */
    public static void moment(ServerPlayer p, String id) {
        // Accepts both "plan_z" and "moment.plan_z".
        String naam = id.startsWith("moment.") ? id : "moment." + id;
        if (!MOMENTEN.contains(naam) || holder(naam) == null) return;
        MOMENT.put(p.getUUID(), naam);
        // The flag is true for a song: "moment.zoete_zege" strips to "zoete_zege", which is a key
        // of LIEDEREN.
        boolean lied = LIEDEREN.containsKey(naam.substring("moment.".length()));
        ModNetworking.sendTo(p, new SpAudioPayloads.Moment(naam, FADE, lied));
    }

    /** Speelt een moment zonder de naam na te kijken. */
    static void speelLang(ServerPlayer p, String naam) {
        MOMENT.put(p.getUUID(), naam);
        ModNetworking.sendTo(p, new SpAudioPayloads.Moment(naam, FADE, false));
    }

    /** Stopt het huidige moment (lege naam); daarna is {@code moment()} voor deze speler leeg. */
    public static void stopMoment(ServerPlayer p, int fadeTicks) {
        MOMENT.remove(p.getUUID());
        // An empty name tells the client to stop. A negative fade is sent as 0.
        ModNetworking.sendTo(p, new SpAudioPayloads.Moment("", Math.max(0, fadeTicks), false));
    }

    @Nullable
    public static String moment(ServerPlayer p) {
        return MOMENT.get(p.getUUID());
    }

    // ---- stingers, deuntjes, lied-zang ----

    /** Een stinger voor één speler — als die naam een deuntje is, start het als deuntje. */
    public static void stinger(ServerPlayer p, String naam) {
        if (DEUNTJES.contains(naam)) {
            // A tune sent as a stinger always repeats.
            deuntje(p, naam, true);
            return;
        }
        Holder<SoundEvent> h = holder(naam);
        if (h == null) return;
        // Alleen voor deze speler: het pakket gaat direct naar zijn verbinding.
        p.connection.send(new ClientboundSoundPacket(h, categorie(naam), p.getX(), p.getY(), p.getZ(),
                1.0f, 1.0f, p.getRandom().nextLong()));
    }

    /** Een stinger op een plek in de wereld, voor iedereen binnen gehoor. */
    public static void stinger(ServerLevel level, Vec3 plek, String naam) {
        Holder<SoundEvent> h = holder(naam);
        if (h == null) return;
        // With no source player, everyone in range hears it. At volume 2.0, a variable-range event
        // reaches 16 × 2 = 32 blocks, the same as BEREIK.
        level.playSound(null, plek.x, plek.y, plek.z, h, categorie(naam), 2.0f, 1.0f);
    }

    /** Speelt een deuntje bij deze ene speler; stopt met {@code stopDeuntje} of met de plek. */
    public static void deuntje(ServerPlayer p, String naam, boolean herhaal) {
        if (!DEUNTJES.contains(naam) || holder(naam) == null) return;
        // Records the area the tune started in; gebiedVeranderd compares later areas against it.
        DEUNTJE.put(p.getUUID(), new Deuntje(naam, SpAudioPlek.gebiedNu(p)));
        ModNetworking.sendTo(p, new SpAudioPayloads.Deuntje(naam, herhaal));
    }

    public static void stopDeuntje(ServerPlayer p) {
        // A stop packet goes out only if a tune was stored, so a second call sends nothing.
        if (DEUNTJE.remove(p.getUUID()) != null) {
            ModNetworking.sendTo(p, new SpAudioPayloads.Deuntje("", false));
        }
    }

    @Nullable
    public static String deuntje(ServerPlayer p) {
        Deuntje d = DEUNTJE.get(p.getUUID());
        return d == null ? null : d.naam();
    }

    /** Een deuntje eindigt zodra de speler een ander gebied in gaat. */
    static void gebiedVeranderd(ServerPlayer p, String nu) {
        Deuntje d = DEUNTJE.get(p.getUUID());
        // Any area that differs from the starting one ends the tune, including a change to or from
        // the empty area.
        if (d != null && !d.gebied().equals(nu)) {
            stopDeuntje(p);
        }
    }

    // ---- het lied als scene-techniek ----

    /**
     * Zet de regels van een lied als lied-zinnen in de cutscene-bouwer, elk op zijn eigen tick
     * vanaf {@code vanaf}, en onthoudt de start van het lied in zijn scene.
     *
     * @param vanaf de tick waarop het lied begint
     * @return de lengte van het lied in ticks, of 0 als het lied onbekend is
     */
    public static int lied(Cutscene.Builder b, String lied, int vanaf) {
        SpLiederen.Lied l = SpLiederen.van(lied);
        if (l == null) {
            LOGGER.warn("Guhs einde2 sp_audio: no song named {}", lied);
            return 0;
        }
        for (SpLiederen.Regel r : l.regels()) {
            // Phrase ticks are absolute in the scene. With vanaf 40, a line at song tick 0 lands
            // on tick 40.
            b.lied(vanaf + r.tick(), "lied." + r.key(), r.ticks());
        }
        // Overwrites any earlier start stored for this scene.
        SpLiederen.IN_SCENE.put(l.scene(), new SpLiederen.Start(lied, vanaf));
        // Returns the song's duur, not the end of its last line.
        return l.duur();
    }

    // ---- schoonmaak ----

    /** Vergeet moment en deuntje van deze speler, zonder iets te sturen. */
    static void vergeet(UUID speler) {
        // Sends no packet, so the client keeps whatever is playing. Use stopMoment or stopDeuntje
        // to silence it.
        MOMENT.remove(speler);
        DEUNTJE.remove(speler);
    }

    /** Stopt het deuntje van deze speler. */
    static void stilVoor(ServerPlayer p) {
        stopDeuntje(p);
    }
}
