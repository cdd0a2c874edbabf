package nl.qualero.guhs.feature.einde2.spaudio.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudioPayloads;
import nl.qualero.guhs.feature.einde2.spaudio.SpLiederen;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.client.CutsceneSpeler;

/**
 * Speelt de momenten, liederen en deuntjes die de server stuurt, en kiest de
 * achtergrondmuziek per gebied.
 *
 * <p>Een <b>moment</b> (en een lied) speelt op {@link SoundSource#MUSIC}; een
 * <b>deuntje</b> op {@link SoundSource#RECORDS}.
 */
public final class SpAudioSpeler {

    /** Minimale en maximale pauze tussen twee stukken achtergrondmuziek, in ticks. */
    public static final int MIN_PAUZE = 1200;
    public static final int MAX_PAUZE = 3600;

    /** Ticks stilte na een moment, voordat er weer achtergrondmuziek begint. */
    private static final int NA_MOMENT = 160;
    /** Hoe lang een gearmd lied op zijn scene wacht voordat het toch begint. */
    private static final int WACHT_OP_SCENE = 60;

    /**
     * A sound played relative to the listener with no attenuation. This class drives its volume: a
     * linear fade in over inFade ticks, then a fade out once uit is called.
     */
    static final class Lus extends AbstractTickableSoundInstance {

        private final int inFade;
        private int leeftijd;
        private int uitFade = -1;
        private int uitLeeftijd;
        private float uitVan;
        /**
         * The clock tick at construction; klaar measures its 20-tick grace period from here.
         */
        private final int gemaakt = klok;

        Lus(SoundEvent event, SoundSource bron, int inFade, boolean lus) {
            super(event, bron, RandomSource.create());
            // At least 1, so the fade-in division never divides by zero.
            this.inFade = Math.max(1, inFade);
            this.looping = lus;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            // Een korte in-fade (2 of minder) begint meteen op vol volume;
            // anders begint het geluid stil en fadet het in.
            this.volume = inFade <= 2 ? 1.0F : 0.0F;
        }

        @Override
        public boolean canStartSilent() {
            // We sturen volume zelf; de engine mag ons niet als "te zacht" laten zwijgen.
            return true;
        }

        boolean klaar() {
            // Na een korte aanloop van 20 ticks telt ook een geluid dat de
            // engine niet meer afspeelt als klaar.
            return isStopped() || (klok - gemaakt > 20 && !Minecraft.getInstance().getSoundManager().isActive(this));
        }

        /**
         * Fades out from the current volume over the given ticks. A second call during a fade is
         * ignored, so the fade cannot be restarted or lengthened.
         */
        void uit(int ticks) {
            if (uitFade >= 0) {
                return;
            }
            uitVan = volume;
            uitFade = Math.max(1, ticks);
            uitLeeftijd = 0;
        }

        @Override
        public void tick() {
            leeftijd++;
            if (uitFade >= 0) {
                uitLeeftijd++;
                // Example: uitVan 0.8 and uitFade 40 give 0.8 * 0.75 = 0.6 after 10 ticks; the
                // sound stops at tick 40.
                volume = uitVan * Math.max(0F, 1F - uitLeeftijd / (float) uitFade);
                if (uitLeeftijd >= uitFade) {
                    stop();
                }
                return;
            }
            // Example: inFade 40 gives volume 0.25 at leeftijd 10 and full volume from tick 40.
            volume = Math.min(1F, leeftijd / (float) inFade);
            // Een lus die nooit uitgezet wordt, fadet na 7200 ticks zelf uit.
            if (leeftijd > 7200) {
                uit(40);
            }
        }
    }

    @Nullable
    private static Lus moment;
    @Nullable
    private static Lus deuntje;
    /** Het lied dat gearmd is of speelt. */
    @Nullable
    private static String liedNaam;
    /** De scene waarin het lied hoort. */
    @Nullable
    private static String liedScene;
    /** De scene waarin het lied al gespeeld heeft, zodat het daar niet opnieuw begint. */
    @Nullable
    private static String liedGedaanIn;
    /** Sinds wanneer het lied gearmd is. */
    private static int liedSinds;
    /** Of het lied al speelt. */
    private static boolean liedSpeelt;

    /** Tot wanneer er geen achtergrondmuziek begint. */
    private static int stilTot;
    private static int klok;
    /** Of er vorige tik een cutscene actief was. */
    private static boolean sceneWasActief;
    /** Per gebied het stuk dat er het laatst speelde. */
    private static final Map<String, String> LAATSTE = new HashMap<>();

    private SpAudioSpeler() {
    }

    static void onTick(ClientTickEvent.Post event) {
        // Client tick counter; stilTot, liedSinds and Lus.gemaakt are all compared against it.
        klok++;

        SpAudioPayloads.Moment m = SpAudioPayloads.clientMoment;
        if (m != null) {
            // The payload is cleared before it is handled, so each message acts only once.
            SpAudioPayloads.clientMoment = null;
            // An empty name means stop whatever moment is playing.
            if (m.naam().isEmpty()) {
                stopMoment(m.fade());
            } else if (m.lied()) {
                // Songs are kept without the "moment." prefix; startMoment adds it back when the
                // song starts.
                arm(m.naam().substring("moment.".length()));
            } else {
                // Moments from the server loop and fade in over 40 ticks.
                startMoment(m.naam(), true);
            }
        }
        SpAudioPayloads.Deuntje d = SpAudioPayloads.clientDeuntje;
        if (d != null) {
            SpAudioPayloads.clientDeuntje = null;
            // An empty name stops the deuntje with a 10-tick fade.
            if (d.naam().isEmpty()) stopDeuntje(10);
            else startDeuntje(d.naam(), d.herhaal());
        }

        boolean sceneActief = CutsceneSpeler.actief();
        Cutscene scene = sceneActief ? CutsceneSpeler.scene() : null;
        // Bij het begin van een cutscene fadet een lopend deuntje uit.
        if (sceneActief && !sceneWasActief && deuntje != null) stopDeuntje(20);
        // Remembered so the start of a scene is detected only on the first tick it is active.
        sceneWasActief = sceneActief;

        volgLied(scene);

        if (moment != null && moment.klaar()) {
            moment = null;
            liedSpeelt = false;
            // Een afgelopen moment neemt zijn lied mee.
            liedNaam = null;
            // NA_MOMENT is 160 ticks of silence before background music may return.
            stilTot = klok + NA_MOMENT;
        }
        if (deuntje != null && deuntje.klaar()) {
            deuntje = null;
            // A finished deuntje holds back background music for 40 ticks.
            stilTot = klok + 40;
        }
    }

    /** Start, laat wachten of stopt het lied aan de hand van de huidige scene. */
    private static void volgLied(@Nullable Cutscene scene) {
        // Buiten een scene mag een lied weer opnieuw.
        if (scene == null) liedGedaanIn = null;
        // Het lied dat bij deze scene hoort, als er een is.
        SpLiederen.Start start = scene == null ? null : SpLiederen.inScene(scene.id());

        // A scene only takes a song when none is armed or its own song is armed, and never in a
        // scene where that song already played.
        if (start != null && !liedSpeelt && !scene.id().equals(liedGedaanIn)
                && (liedNaam == null || liedNaam.equals(start.lied()))) {
            if (liedNaam == null) arm(start.lied());
            liedScene = scene.id();
            // Waits until the scene time reaches the song's start offset.
            if (CutsceneSpeler.tijd() >= start.vanaf()) {
                // A song plays once and starts at full volume (inFade 2).
                startMoment("moment." + start.lied(), false);
                liedSpeelt = true;
                liedGedaanIn = scene.id();
            }
            // While the scene owns the song, the fallback start and the scene-end checks below are
            // skipped.
            return;
        }

        // Komt er binnen WACHT_OP_SCENE ticks geen scene voor het lied, dan begint het toch.
        if (liedNaam != null && !liedSpeelt && liedScene == null && klok - liedSinds > WACHT_OP_SCENE) {
            startMoment("moment." + liedNaam, false);
            liedSpeelt = true;
        }

        // Is de scene van het lied voorbij, dan fadet het lied uit of vervalt het.
        boolean sceneWeg = liedScene != null && (scene == null || !scene.id().equals(liedScene));
        if (sceneWeg && liedSpeelt && moment != null) {
            moment.uit(40);
            // Cleared so the fade out is started only once.
            liedScene = null;
        } else if (sceneWeg && !liedSpeelt) {
            liedNaam = null;
            liedScene = null;
        }
    }

    /** Zet een lied klaar en stopt de gewone muziek. */
    private static void arm(String lied) {
        liedNaam = lied;
        liedScene = null;
        liedSinds = klok;
        liedSpeelt = false;
        Minecraft.getInstance().getMusicManager().stopPlaying();
    }

    /**
     * A name without a holder does nothing, leaving the current moment and song state as they
     * were.
     */
    private static void startMoment(String naam, boolean lus) {
        Holder<SoundEvent> h = SpAudio.holder(naam);
        if (h == null) {
            return;
        }
        if (moment != null) {
            // The old moment fades over 10 ticks while the new one starts.
            moment.uit(10);
        }
        // Alleen het moment van een bekend lied houdt dat lied vast; elk ander
        // moment vervangt het.
        if (!naam.startsWith("moment.") || !SpLiederen.ALLE.containsKey(naam.substring("moment.".length()))) {
            // Any moment that is not a known song releases the armed or playing song.
            liedNaam = null;
            liedSpeelt = false;
        }

        Minecraft mc = Minecraft.getInstance();
        mc.getMusicManager().stopPlaying();

        // Looping moments fade in over 40 ticks; non-looping ones start almost at full volume.
        moment = new Lus(h.value(), SoundSource.MUSIC, lus ? 40 : 2, lus);
        mc.getSoundManager().play(moment);
    }

    private static void stopMoment(int fade) {
        if (moment != null) {
            moment.uit(fade);
        }
        // Een lied dat wordt afgekapt mag niet ná de scene nog ergens op inhaken.
        liedNaam = null;
        liedScene = null;
    }

    private static void startDeuntje(String naam, boolean herhaal) {
        Holder<SoundEvent> h = SpAudio.holder(naam);
        if (h == null) return;

        // Een nieuw deuntje stopt het oude meteen, zonder fade.
        if (deuntje != null) {
            Minecraft.getInstance().getSoundManager().stop(deuntje);
        }
        Minecraft mc = Minecraft.getInstance();
        mc.getMusicManager().stopPlaying();
        // inFade 1: full volume after the first tick.
        deuntje = new Lus(h.value(), SoundSource.RECORDS, 1, herhaal);
        mc.getSoundManager().play(deuntje);
    }

    private static void stopDeuntje(int fade) {
        if (deuntje != null) {
            deuntje.uit(fade);
        }
    }

    /** Ruimt zelf op: muziek die ná het uitloggen nog doorklinkt hoort bij niemand. */
    static void wis() {
        Minecraft mc = Minecraft.getInstance();
        if (moment != null) {
            mc.getSoundManager().stop(moment);
            moment = null;
        }
        if (deuntje != null) {
            mc.getSoundManager().stop(deuntje);
            deuntje = null;
        }
        liedNaam = null;
        liedScene = null;
        liedSpeelt = false;
        // Pending payloads are cleared so a moment received earlier is not played in the next
        // world.
        SpAudioPayloads.wisClient();
        LAATSTE.clear();
    }

    /**
     * Kiest de achtergrondmuziek van het gebied waar de speler is, of zwijgt
     * zolang er eigen audio loopt of een lied wacht.
     */
    static void onSelectMusic(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Een scherm met eigen muziek gaat voor.
        if (mc.screen != null && mc.screen.getBackgroundMusic() != null) {
            return;
        }

        // Een moment, een deuntje, een wachtend lied of de stilte erna: geen
        // achtergrondmuziek.
        if (moment != null || deuntje != null
                || (liedNaam != null && !liedSpeelt)
                || klok < stilTot) {
            // Overriding with null keeps the normal music from starting.
            event.overrideMusic(null);
            return;
        }

        // De stukken van het huidige gebied.
        String gebied = SpAudioPayloads.clientPlek;
        List<String> stukken = muziekVan(gebied);
        if (stukken.isEmpty()) {
            // Geen stukken voor dit gebied: de gewone muziek blijft.
            return;
        }

        // Loopt een van deze stukken al? Dan speelt die verder.
        SoundInstance speelt = event.getPlayingMusic();
        // The playing music is matched against the area's pieces by sound location.
        String eigen = speelt == null ? null : welk(stukken, speelt);
        if (eigen != null) {
            LAATSTE.put(gebied, eigen);
            Holder<SoundEvent> h = SpAudio.holder(eigen);
            // false, so the piece already playing is kept rather than restarted.
            if (h != null) event.overrideMusic(new Music(h, MIN_PAUZE, MAX_PAUZE, false));
            return;
        }

        // Anders een stuk dat hier niet het laatst speelde, als er keus is.
        String volgende = stukken.size() > 1 && stukken.get(0).equals(LAATSTE.get(gebied))
                ? stukken.get(1) : stukken.get(0);
        // Only the first two pieces rotate. With LAATSTE "muziek.bikinibodem_1" for bikinibodem,
        // bikinibodem_2 is chosen; otherwise the first piece.
        Holder<SoundEvent> h = SpAudio.holder(volgende);
        if (h != null) {
            // true, so this replaces whatever music is playing.
            event.overrideMusic(new Music(h, MIN_PAUZE, MAX_PAUZE, true));
        }
    }

    /** De stukken achtergrondmuziek per gebied. */
    public static List<String> muziekVan(@Nullable String gebied) {
        // A null area matches none of these and gives an empty list.
        if ("bikinibodem".equals(gebied))
            return List.of("muziek.bikinibodem_1", "muziek.bikinibodem_2");
        if ("schelpenstad".equals(gebied))
            return List.of("muziek.schelpenstad");
        if ("loopgraaf".equals(gebied))
            return List.of("muziek.loopgraaf");
        return List.of();
    }

    /**
     * Welk van de stukken nu speelt, of null als de spelende muziek geen van
     * deze stukken is.
     */
    @Nullable
    private static String welk(List<String> stukken, SoundInstance speelt) {
        for (String naam : stukken) {
            Holder<SoundEvent> h = SpAudio.holder(naam);
            if (h != null && h.value().location().equals(speelt.getIdentifier())) {
                return naam;
            }
        }
        return null;
    }
}
