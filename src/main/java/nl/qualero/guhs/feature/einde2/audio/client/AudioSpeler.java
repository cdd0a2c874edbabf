/*
 * Plays the end area's music and server-sent sound moments on the client. onTick takes the latest
 * moment from E2AudioPayloads.clientMoment each client tick, then starts a looping MomentGeluid or
 * fades the current one out. While a moment plays, and for NA_MOMENT ticks after it stops,
 * onSelectMusic overrides the music choice with silence. Otherwise it picks from the pieces listed
 * for E2AudioPayloads.clientPlek and alternates between the first two, remembering per area in
 * LAATSTE which one played last. wis drops the moment and all remembered state.
 */
package nl.qualero.guhs.feature.einde2.audio.client;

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

import nl.qualero.guhs.feature.einde2.audio.AudioNamen;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.audio.E2AudioPayloads;

/**
 * Speelt op de client de gebiedsmuziek van het einde en losse geluidsmomenten die de server stuurt.
 * Tijdens een moment en kort daarna zwijgt de gewone muziek.
 */
public final class AudioSpeler {

    /**
     * Delay bounds in ticks for every Music built here: 1200 to 3600 ticks, 60 to 180 seconds at
     * 20 ticks per second.
     */
    public static final int MIN_PAUZE = 1200;
    public static final int MAX_PAUZE = 3600;

    /**
     * Ticks of silence after a moment stops, so regular music does not cut straight in.
     */
    private static final int NA_MOMENT = 160;

    @Nullable
    private static MomentGeluid moment;
    /**
     * The klok value until which onSelectMusic keeps music silent.
     */
    private static int stilTot;
    private static int klok;

    /**
     * Per area name, the piece last seen playing there; decides which of the first two pieces
     * comes next.
     */
    private static final Map<String, String> LAATSTE = new HashMap<>();

    private AudioSpeler() {
    }

    static void onTick(ClientTickEvent.Post event) {
        klok++;
        E2AudioPayloads.Moment nieuw = E2AudioPayloads.clientMoment;
        if (nieuw != null) {
            // Cleared after reading so each received moment is acted on once.
            E2AudioPayloads.clientMoment = null;
            // An empty name is the stop signal, carrying the fade length in ticks.
            if (nieuw.naam().isEmpty()) {
                stop(nieuw.fade());
            } else {
                start(nieuw.naam());
            }
        }
        if (moment != null && moment.isStopped()) {
            // Example: a moment stopping at klok 500 sets stilTot to 660.
            moment = null;
            stilTot = klok + NA_MOMENT;
        }
    }

    private static void start(String naam) {
        Holder<SoundEvent> h = E2Audio.holder(naam);
        if (h == null) {
            return;
        }
        if (moment != null) {
            // The old moment still fades over 10 ticks but is no longer tracked, so its end does
            // not start a silence window.
            moment.uit(10);
        }
        var mc = Minecraft.getInstance();
        mc.getMusicManager().stopPlaying();
        // Starts at volume 0 and fades in over 40 ticks.
        moment = new MomentGeluid(h.value(), 40);
        mc.getSoundManager().play(moment);
    }

    private static void stop(int fade) {
        if (moment != null) {
            moment.uit(fade);
        }
    }

    /**
     * Hard-stops the moment without a fade and forgets the payload state and the per-area history.
     */
    static void wis() {
        if (moment != null) {
            Minecraft.getInstance().getSoundManager().stop(moment);
            moment = null;
        }
        E2AudioPayloads.wisClient();
        LAATSTE.clear();
    }

    static void onSelectMusic(SelectMusicEvent event) {
        var mc = Minecraft.getInstance();
        if (mc.screen != null && mc.screen.getBackgroundMusic() != null) {
            return;
        }
        if (moment != null || klok < stilTot) {
            // A null override means no music at all.
            event.overrideMusic(null);
            return;
        }

        List<String> stukken = AudioNamen.muziekVan(E2AudioPayloads.clientPlek);
        if (stukken.isEmpty()) {
            return;
        }

        // Een eigen stuk dat al speelt mag doorspelen; anders wisselen de eerste twee stukken van het gebied af.
        String gebied = E2AudioPayloads.clientPlek;
        SoundInstance speelt = event.getPlayingMusic();
        String eigen = speelt == null ? null : welk(stukken, speelt);
        if (eigen != null) {
            LAATSTE.put(gebied, eigen);
            Holder<SoundEvent> h = E2Audio.holder(eigen);
            if (h != null) {
                // false: does not replace what is playing, so the current piece continues.
                event.overrideMusic(new Music(h, MIN_PAUZE, MAX_PAUZE, false));
            }
            return;
        }

        // Example with pieces [A, B]: LAATSTE holding A picks B; holding B or nothing picks A. A
        // piece is recorded only once welk sees it playing.
        String volgende = stukken.get(0).equals(LAATSTE.get(gebied)) ? stukken.get(1) : stukken.get(0);
        Holder<SoundEvent> h = E2Audio.holder(volgende);
        if (h != null) {
            event.overrideMusic(new Music(h, MIN_PAUZE, MAX_PAUZE, true));
        }
    }

    @Nullable
    private static String welk(List<String> stukken, SoundInstance speelt) {
        for (String naam : stukken) {
            Holder<SoundEvent> h = E2Audio.holder(naam);
            if (h != null && h.value().location().equals(speelt.getIdentifier())) {
                return naam;
            }
        }
        return null;
    }

    /**
     * Herhalend, niet-positioneel geluidsmoment in de muziekcategorie. Fadet in, fadet uit op verzoek
     * en gaat na 7200 ticks vanzelf uit.
     */
    static final class MomentGeluid extends AbstractTickableSoundInstance {
        private final int inFade;
        private int leeftijd;
        private int uitFade = -1;
        private float uitVan;

        MomentGeluid(SoundEvent event, int inFade) {
            super(event, SoundSource.MUSIC, RandomSource.create());
            // At least 1 so the fade-in division in tick never divides by zero.
            this.inFade = Math.max(1, inFade);
            looping = true;
            delay = 0;
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
            volume = 0f;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        void uit(int ticks) {
            // A fade already running is not restarted or shortened.
            if (uitFade >= 0) {
                return;
            }
            uitVan = volume;
            uitFade = Math.max(1, ticks);
            leeftijd = 0;
        }

        @Override
        public void tick() {
            leeftijd++;
            if (uitFade >= 0) {
                // Linear fade from the volume at the time uit was called: uitVan 1.0, uitFade 10,
                // leeftijd 5 gives 0.5; at leeftijd 10 it stops.
                volume = uitVan * Math.max(0f, 1f - (float) leeftijd / uitFade);
                if (leeftijd >= uitFade) {
                    stop();
                }
                return;
            }
            volume = Math.min(1f, leeftijd / (float) inFade);
            // After 7200 ticks the moment fades out over 40 ticks by itself.
            if (leeftijd > 7200) {
                uit(40);
            }
        }
    }
}
