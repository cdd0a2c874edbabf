package nl.qualero.guhs.feature.vadsrijk.stadsmuziek.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.kern.client.SceneSpeler;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client.SfeerConfig;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.verhaal.client.CutsceneSpeler;
import nl.qualero.guhs.world.GuhTime;

/**
 * De muziek en sfeer van de steden in Vadsrijk. <b>Stadsliedjes</b> spelen terwijl je in een
 * stad bent en vervangen dan de gewone muziek; tijdens een baasgevecht, een scene of een
 * cutscene faden ze weg. <b>De sfeer</b> bestaat uit een doorlopend bed per stad, losse
 * geluidjes rond de speler (met eigen nachtgeluiden) en knetterende kampvuren dichtbij.
 */
public final class StadsMuziekSpeler {
    private StadsMuziekSpeler() {}

    static final float MUZIEK_VOLUME = 0.85f;
    static final float BED_VOLUME = 0.4f;

    private static final int GRATIE = 60;        // ~3 s wachten voor het lied buiten de stad uitfaadt
    private static final int FADE_IN = 80;       // ~4 s rustig instromen (vloeiend, geen klik)
    private static final int FADE_UIT = 60;      // ~3 s uitfaden naar stilte
    private static final int FADE_SNEL = 20;     // ~1 s snel uitfaden
    private static final RandomSource R = RandomSource.create();

    /** Het stadsachtige lusje onder de stadsliedjes (null buiten een stad). */
    @Nullable private static Lus bed;

    /** Het lopende stadslied; null als er niets draait. */
    @Nullable private static Lus lied;

    /** De stad waarvoor het lied gekozen is. */
    @Nullable private static String liedStad;
    @Nullable private static String bedStad;
    /** Per stad de index van het volgende stuk (hervat bij terugkomst). */
    private static final Map<String, Integer> VOLGENDE = new HashMap<>();

    private static int klok;                         // ~20 Hz spel-tick
    private static int wegSinds = -1;                // tick waarop de speler de stad van het lied verliet, of -1
    private static int volgendeLiedOp;
    private static int volgendGeluidOp;
    @Nullable private static ClientLevel vorigLevel;

    /** Het licht dat de stemming van Vadswatt bepaalt; kan vanaf een andere thread gezet worden. */
    public static volatile int vadswattLicht;

    public static void init() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // LOWEST priority, so this listener decides after the others.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, StadsMuziekSpeler::onSelectMusic);
    }

    /** De stad waar je nu bent, of null (buiten een stad, in een geluidsstreek of buiten Vadsrijk). */
    @Nullable
    private static String stad(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (mc.level == null || p == null || !Vadsrijk.in(mc.level)) return null;
        // In een streek van het geluidsplan speelt geen stadsmuziek.
        if (GeluidPlan.plekStreek(p.getX(), p.getY(), p.getZ()) != null) return null;
        String s = StadsMuziek.stadOp(p.getX(), p.getY(), p.getZ());
        // Vadswatt krijgt een stemming die van het licht afhangt.
        return "vadswatt".equals(s) ? StadsMuziek.vadswattStemming(vadswattLicht) : s;
    }

    /** Er speelt nu iets waarvoor de stadsmuziek moet zwijgen. */
    private static boolean stilte() {
        return RijkHud.baasActief() || SceneSpeler.actief() || CutsceneSpeler.actief();
    }

    /**
     * Runs every client tick, including while paused; only the world-change check comes before the
     * pause return.
     */
    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the pause check, so a world change stops the song and bed even while paused.
        // Other fields such as VOLGENDE and klok are kept.
        if (mc.level != vorigLevel) { vorigLevel = mc.level; wis(); }
        if (mc.isPaused()) return;

        klok++;
        String stad = stad(mc);
        muziek(mc, stad);
        sfeer(mc, stad);
    }

    // ── muziek ────────────────────────────────────────────────────────

    private static void muziek(Minecraft mc, @Nullable String stad) {
        // Music requires both a city and the setting; the bed and ambient sounds below only
        // require a city.
        boolean actief = stad != null && SfeerConfig.stadsmuziek();

        // Afgelopen lied → een tijdje stilte voor het volgende.
        if (lied != null && lied.klaar()) {
            lied = null;
            // A finished song is followed by 200 to 499 ticks of silence, about 10 to 25 s.
            volgendeLiedOp = klok + 200 + R.nextInt(300);
        }

        if (lied != null) {
            // Er wordt maar één keer uitgefaded; latere aanroepen van uit() doen niets.
            if (stilte() || !SfeerConfig.stadsmuziek()) {
                lied.uit(FADE_SNEL); // stilte of uitgeschakeld: snel uitfaden
            } else if (actief && stad.equals(liedStad)) {
                wegSinds = -1;
            } else {
                // In een andere stad meteen uitfaden; buiten een stad pas na de gratietijd.
                if (wegSinds < 0) wegSinds = klok;
                // Another city fades out at once; no city waits until more than GRATIE ticks (~3
                // s) have passed since leaving. Because uit() starts only once, repeated calls
                // here do nothing.
                if (klok - wegSinds > GRATIE || stad != null && !stad.equals(liedStad)) lied.uit(FADE_UIT);
            }
            return;
        }
        // With no song running there is nothing to wait out, so the grace timer is reset.
        wegSinds = -1;

        if (!actief || stilte()) {
            // Buiten een stad de stad vergeten, zodat een nieuwe stad een verse start krijgt.
            if (!actief) liedStad = null;
            return;
        }
        // Entering a new city resets the wait to 40 ticks (~2 s) before its first song.
        if (!stad.equals(liedStad)) { liedStad = stad; volgendeLiedOp = klok + 40; }
        if (klok < volgendeLiedOp) return;

        // Het volgende stuk van deze stad, beginnend bij een willekeurig stuk.
        var tracks = StadsMuziek.muziekVan(stad);
        if (tracks.isEmpty()) return;

        // The first visit starts at a random track; after that the stored index resumes. The
        // modulo wraps past the end, e.g. 3 tracks and stored 3 give 0, and it also covers a list
        // that got shorter.
        int idx = VOLGENDE.getOrDefault(stad, R.nextInt(tracks.size())) % tracks.size();
        VOLGENDE.put(stad, idx + 1);

        // Stops the normal music before our song starts, so the two never overlap.
        mc.getMusicManager().stopPlaying(); // de gewone muziek stoppen
        lied = new Lus(tracks.get(idx).get(), SoundSource.MUSIC, MUZIEK_VOLUME, FADE_IN, false);
        mc.getSoundManager().play(lied);
    }

    /** Onderdrukt de gewone muziek zolang een stadslied speelt of mag spelen, behalve wanneer
     *  het open scherm eigen muziek heeft. Laagste prioriteit, zodat dit als laatste beslist. */
    private static void onSelectMusic(SelectMusicEvent ev) {
        Minecraft mc = Minecraft.getInstance();
        // A screen with its own music always wins over the city music.
        if (mc.screen != null && mc.screen.getBackgroundMusic() != null) return;
        // A song still counts while it fades out, so normal music cannot start under the fade.
        if (lied != null || (stad(mc) != null && SfeerConfig.stadsmuziek() && !stilte())) {
            ev.overrideMusic(null);
        }
    }

    // ── sfeer: bed + losse geluidjes + kampvuur ─────────────────────────

    private static void sfeer(Minecraft mc, @Nullable String stad) {
        String bedVoor = stad == null ? null : bedNaam(stad);

        if (bed != null && bed.klaar()) bed = null;

        // Ander bed nodig (andere stad of geen stad): het vorige netjes uitfaden.
        if (bed != null && !java.util.Objects.equals(bedVoor, bedStad)) {
            bed.uit(FADE_UIT);
            bed = null;
        }

        if (bed == null && stad != null) {
            bedStad = bedVoor;
            // Saffraanpoort krijgt een zachter bed.
            float gain = "saffraanpoort".equals(stad) ? 0.2f : BED_VOLUME;
            bed = new Lus(StadsMuziek.BED.get(stad).get(), SoundSource.AMBIENT, gain, FADE_IN, true);
            mc.getSoundManager().play(bed);
        }

        // Kampvuren binnen 10 blokken knetteren.
        if (stad != null && klok % 50 == 0) {
            LocalPlayer p = mc.player;
            for (List<BlockPos> vuren : List.of(WereldPlekken.KAMPVUREN, Z2WereldPlekken.KAMPVUREN)) {
                for (BlockPos k : vuren) {
                    if (k.distToCenterSqr(p.getX(), p.getY(), p.getZ()) < 100) {
                        mc.level.playLocalSound(k.getX() + .5, k.getY() + .5, k.getZ() + .5,
                                net.minecraft.sounds.SoundEvents.CAMPFIRE_CRACKLE, SoundSource.AMBIENT,
                                0.6F, 1.0F, false);
                    }
                }
            }
        }

        // Losse sfeergeluidjes om je heen; 's nachts meestal nachtgeluiden.
        if (stad != null && klok >= volgendGeluidOp) {
            // The next sound comes after 80 to 199 ticks, about 4 to 10 s.
            volgendGeluidOp = klok + 80 + R.nextInt(120);
            ClientLevel level = mc.level;
            LocalPlayer p = mc.player;
            long tijd = nl.qualero.guhs.world.GuhTime.timeOfDay(level);
            // Night is the time-of-day window 13000–23000. Within it, nextInt(3) != 0 picks the
            // night pool 2 times out of 3.
            boolean nacht = tijd > 13000 && tijd < 23000;
            DeferredHolder<SoundEvent, SoundEvent> pool =
                    nacht && R.nextInt(3) != 0 ? StadsMuziek.NACHT : StadsMuziek.SFEER.get(stad);
            // Een willekeurige plek 6 tot 16 blokken rond de speler.
            double hoek = R.nextDouble() * Math.PI * 2, afst = 6 + R.nextDouble() * 10;
            double x = p.getX() + Math.cos(hoek) * afst;
            double z = p.getZ() + Math.sin(hoek) * afst;
            // Sounds play 1 to 5 blocks above the player's feet, at volume 0.55–0.80 and pitch
            // 0.95–1.05.
            double y = p.getY() + 1 + R.nextDouble() * 4;
            level.playLocalSound(x, y, z, pool.get(), SoundSource.AMBIENT,
                    0.55F + R.nextFloat() * 0.25F, 0.95F + R.nextFloat() * 0.1F, false);
        }
    }

    private static String bedNaam(String stad) {
        return StadsMuziek.BED.get(stad).getId().getPath();
    }

    // ── opruimen ──────────────────────────────────────────────────────

    private static void wis() {
        Minecraft mc = Minecraft.getInstance();
        if (lied != null) mc.getSoundManager().stop(lied);
        if (bed != null) mc.getSoundManager().stop(bed);
        bed = null; lied = null; bedStad = null; liedStad = null; wegSinds = -1;
    }

    /**
     * Een geluid dat zacht in- en uitfaadt (een volumecurve in plaats van een harde start of
     * stop) en na het uitfaden stopt. Kan muziek of een doorlopend bed spelen.
     */
    static final class Lus extends AbstractTickableSoundInstance {
        private final float vol;
        private final int inFade;
        /**
         * Creation time on the player's own klok, used by klaar().
         */
        private final int gemaakt = klok;
        private int leeftijd;
        /**
         * -1 means no fade-out has started yet.
         */
        private int uitFade = -1, uitLeeftijd;
        private float uitVan;

        Lus(SoundEvent geluid, SoundSource src, float vol, int inFade, boolean doorlus) {
            super(geluid, src, RandomSource.create());
            this.vol = vol;
            // At least 1, so the fade-in division never divides by zero.
            this.inFade = Math.max(1, inFade);
            this.looping = doorlus;
            this.delay = 0;
            // Relative with no attenuation: the sound plays at the listener with the same volume
            // wherever the player stands.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Starts just above zero; tick() raises it, and every fade keeps this floor.
            this.volume = 0.0001f;
        }

        /** Start stil; de tick brengt het volume naar zijn doel. */
        @Override
        public boolean canStartSilent() { return true; }

        /** Is dit geluid gestopt of niet meer actief (en dus klaar voor vervanging of opruimen)? */
        boolean klaar() {
            // Gives a 20-tick margin after creation before "not active" counts as finished, so a
            // sound just handed to play() is not dropped at once.
            return isStopped() || (klok - gemaakt > 20
                    && !Minecraft.getInstance().getSoundManager().isActive(this));
        }

        /** Fade uit en stop; wordt maar één keer gestart. */
        void uit(int ticks) {
            if (uitFade >= 0) return; // al bezig uit te faden
            uitVan = volume;
            uitFade = Math.max(1, ticks);
            uitLeeftijd = 0;
        }

        @Override
        public void tick() {
            leeftijd++;
            if (uitFade >= 0) {
                // Uitfaden: glijd van het huidige volume naar stil, dan stop.
                uitLeeftijd++;
                // Linear fade from the volume at the moment uit() was called, e.g. uitVan 0.85
                // with 60 ticks gives 0.425 after 30 ticks.
                volume = Math.max(0.0001f, uitVan * (1f - (float) uitLeeftijd / uitFade));
                if (uitLeeftijd >= uitFade) stop();
                return;
            }
            // Instromen: glijd van stil naar het doel-volume.
            volume = Math.max(0.0001f, vol * Math.min(1f, (float) leeftijd / inFade));
        }
    }
}
