package nl.qualero.guhs.feature.vadsrijk.geluid.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.KernMuziek;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.kern.client.SceneSpeler;
import nl.qualero.guhs.feature.verhaal.client.CutsceneSpeler;
import nl.qualero.guhs.world.GuhTime;

/**
 * De speler voor de gebiedsmuziek: gebiedsnummers die elkaar met pauze afwisselen,
 * baasnummers tot de baas weg is, korte stingers daarboven, en voorbeelden.
 *
 * Alles loopt over MUSIC, en MUSIC krijgt tijdens Vadsrijk geen vanilla-stukken
 * ({@link #onSelectMusic}). Volumes: gebied 80%, baas 90%, stinger 90%.
 */
public final class GeluidSpeler {

    static final float GEBIED_VOL = 0.8f;
    static final float BAAS_VOL = 0.9f;
    static final float STINGER_VOL = 0.9f;

    private static final RandomSource R = RandomSource.create();

    /** Klok voor alle timers. */
    static int klok;

    @Nullable private static ClientLevel vorigLevel;

    // Gebiedsmuziek: streekthema's die elkaar afwisselen met pauze ertussen.
    @Nullable private static Lus gebied;
    @Nullable private static String laatsteStreek;
    private static int volgendeOp = 200;
    private static int wegSinds = -1;

    /** Welk thema een streek volgende keer pakt (rotatie). */
    private static final Map<String, Integer> AFWISSEL = new HashMap<>();

    // Baasmuziek.
    @Nullable private static Lus baas;
    @Nullable private static String baasThema;
    private static int wachtEntity = -1;

    // Tweede fase: het laagje dat alleen in de laatste fase meeklinkt.
    @Nullable private static Lus baasFase;
    /** Gemelde baas-entiteit. */
    private static int baasEntity = -1;
    /** Tick waarop een fase-voorbeeld naar de laatste fase schakelt (-1: uit). */
    private static int faseVoorbeeldOp = -1;
    /** Baas-entiteiten in hun laatste fase; opgeschoond als er te veel worden. */
    private static final Set<Integer> LAATSTE_FASE = new HashSet<>();
    /** Het muziek-id dat bij een wachtende baas hoort. */
    private static String wachtId = "";

    // Stingers en voorbeelden: één stinger tegelijk, rijtje van max 2 ernaast.
    @Nullable private static Lus stinger;
    @Nullable private static Lus voorbeeld;
    // Eén los muziekstuk uit het verhaal (cutscenes).
    @Nullable private static Lus extra;
    @Nullable private static String extraId;
    private static final Deque<String> RIJ = new ArrayDeque<>();

    private GeluidSpeler() {}

    static void init() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // LOWEST: na de andere luisteraars beslissen we of vanilla-muziek wegvalt.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, GeluidSpeler::onSelectMusic);
    }

    /** De eigen Guhs-event voor dit id. */
    static SoundEvent event(String id) {
        return SoundEvent.createVariableRangeEvent(Guhs.id(id));
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Compared before the pause check, so a world switch resets all music even while the game
        // is paused.
        if (mc.level != vorigLevel) {
            vorigLevel = mc.level;
            wis();
        }
        // While paused, klok stands still, so every deadline based on it (volgendeOp, wegSinds,
        // faseVoorbeeldOp) is frozen rather than skipped.
        if (mc.isPaused()) return;
        klok++;

        // Een baas die nog niet bekend is: elke vijf ticks opnieuw proberen.
        if (wachtEntity >= 0 && klok % 5 == 0) {
            // A successful zet sets wachtEntity back to -1, which ends the retries; a failed one
            // leaves it set.
            zet(wachtEntity, wachtId);
        }
        if (baas != null && baas.klaar()) {
            baas = null; // baas dood/weg: terug naar het gebiedsnummer hieronder
        }
        if (baasFase != null && baasFase.klaar()) baasFase = null;
        // Fase-voorbeeld: na de wachttijd daadwerkelijk in de laatste fase.
        if (faseVoorbeeldOp >= 0 && klok >= faseVoorbeeldOp) {
            faseVoorbeeldOp = -1;
            naarLaatsteFase();
        }
        if (voorbeeld != null && voorbeeld.klaar()) voorbeeld = null;

        stingerTick(mc);
        gebiedTick(mc);
    }

    // --- cutscenemuziek ------------------------------------------------------------------------

    /** Speel {@code id} als cutscene-muziek, vervangt het lopende; null = weg. */
    public static void extra(@Nullable String id, boolean lus) {
        // Same id, including null twice, never restarts the track.
        if (Objects.equals(id, extraId)) {
            if (extra != null && extra.klaar()) extra = null; // zelf uitgeklonken: opruimen
            return;
        }
        extraId = id;
        if (extra != null) {
            extra.uit(30);
            extra = null;
        }
        // extraId is already set, so a repeated call with the same id returns at the top and does
        // not try again while the volume is off.
        if (id == null || GeluidConfig.bazen() <= 0f) return; // geen id of volume uit: geen muziek
        Minecraft mc = Minecraft.getInstance();
        mc.getMusicManager().stopPlaying();
        extra = new Lus(id, event(id), SoundSource.MUSIC, () -> BAAS_VOL * GeluidConfig.bazen(), 10, lus);
        mc.getSoundManager().play(extra);
    }

    /** Baas / scene / cutscene / voorbeeld hebben voorrang: het gebiedsnummer blijft stil. */
    private static boolean stilte() {
        return extra != null || baas != null || RijkHud.baasActief()
                || SceneSpeler.actief() || CutsceneSpeler.actief() || voorbeeld != null;
    }

    @Nullable
    private static GeluidPlan.Streek streek(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (mc.level == null || p == null || !Vadsrijk.in(mc.level)) return null;
        return GeluidPlan.streekOp(p.getX(), p.getY(), p.getZ());
    }

    private static void gebiedTick(Minecraft mc) {
        GeluidPlan.Streek s = streek(mc);
        List<String> themas = GeluidPlan.themas(s);
        boolean mag = !themas.isEmpty() && GeluidConfig.gebied() > 0f;

        if (gebied != null && gebied.klaar()) {
            // Vanzelf afgelopen: de gewone pauze. Uitgefaded: kortere wachttijd.
            boolean vanzelf = !gebied.gaatUit();
            gebied = null;
            // Ticks until the next theme. A fade-out waits 160 + 0..239 ticks, roughly 8 to 20
            // seconds.
            volgendeOp = klok + (vanzelf ? GeluidConfig.pauze(R) : 160 + R.nextInt(240));
        }

        if (gebied != null) {
            // Dimmen onder een stinger.
            gebied.duikDoel = stinger != null ? 0.3f : 1f;
            if (stilte()) {
                // Voorrang: het gebiedsnummer fadet uit.
                gebied.uit(20);
            } else if (mag && themas.contains(gebied.naam)) {
                // Nog in een streek met dit thema.
                wegSinds = -1;
            } else {
                // Pas na een tijdje weg uitfaden, zodat korte uitstapjes niet knippen.
                if (wegSinds < 0) wegSinds = klok;
                // About three seconds away from a matching streek are tolerated, then a slow
                // 120-tick fade.
                if (klok - wegSinds > 60) gebied.uit(120);
            }
            // While a gebied track exists, even a fading one, no new theme starts, so two gebied
            // tracks never overlap.
            return;
        }
        wegSinds = -1;
        // s.id() below is reached only when mag holds, so GeluidPlan.themas must give an empty
        // list when there is no streek.
        if (!mag || stilte()) return;
        // Streek gewisseld: het volgende nummer komt na een korte stilte.
        if (!s.id().equals(laatsteStreek)) {
            laatsteStreek = s.id();
            // Math.min only brings the next start forward, never postpones it: after a switch the
            // new theme starts within 100 to 299 ticks.
            volgendeOp = Math.min(volgendeOp, klok + 100 + R.nextInt(200));
        }
        if (klok < volgendeOp) return;
        start(mc, kies(mc, s, themas));
    }

    /** Welk thema nu speelt; wisselt per streek door de lijst. */
    private static String kies(Minecraft mc, GeluidPlan.Streek s, List<String> themas) {
        if (themas.size() == 1) return themas.get(0);
        // De lampionkust wisselt met de tijd van de dag.
        if (themas.contains("lampionkust_avond")) {
            long t = GuhTime.timeOfDay(mc.level);
            // The evening theme runs from 11500 to 23500 exclusive, a thousand ticks earlier than
            // nacht() below.
            return t > 11500L && t < 23500L ? "lampionkust_avond" : "lampionkust_dag";
        }
        String dn = GeluidPlan.dagNacht(themas, nacht(mc));
        if (dn != null) return dn;
        // The first pick for a streek starts at a random index; after that it steps on. With three
        // themes and start 2: index 2, then 0, then 1.
        int i = AFWISSEL.getOrDefault(s.id(), R.nextInt(themas.size()));
        AFWISSEL.put(s.id(), i + 1);
        return themas.get(i % themas.size());
    }

    private static boolean nacht(Minecraft mc) {
        long t = GuhTime.timeOfDay(mc.level);
        return t > 12500L && t < 23500L;
    }

    private static void start(Minecraft mc, String thema) {
        mc.getMusicManager().stopPlaying(); // vanilla-muziek wijkt voor het thema
        gebied = new Lus(thema, event(GeluidPlan.gebiedId(thema)), SoundSource.MUSIC,
                () -> GEBIED_VOL * GeluidConfig.gebied(), 120, false);
        mc.getSoundManager().play(gebied);
    }

    /**
     * LOWEST priority: speelt er eigen muziek, of is er gebiedsmuziek in Vadsrijk, dan laat Guhs
     * vanilla weg.
     */
    private static void onSelectMusic(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Een scherm met eigen achtergrondmuziek laten we met rust.
        if (mc.screen != null && mc.screen.getBackgroundMusic() != null) return;
        // Only when something of ours is playing, or gebied music could start here, is vanilla's
        // choice removed; otherwise the event is left untouched.
        if (gebied == null && baas == null && stinger == null && voorbeeld == null && extra == null
                && !(mc.level != null && Vadsrijk.in(mc.level) && GeluidConfig.gebied() > 0f)) return;
        event.overrideMusic(null);
    }

    // --- baasmuziek ----------------------------------------------------------------------------

    /**
     * Koppel een baassoundtrack aan een baas, of wis hem (entityId < 0). Is de baas nog niet te
     * vinden, dan wordt het later opnieuw geprobeerd.
     *
     * @return altijd true
     */
    public static boolean zet(int entityId, String muziek) {
        Minecraft mc = Minecraft.getInstance();

        // Een alias noemt het thema en of de baas in zijn laatste fase is.
        GeluidPlan.Alias alias = GeluidPlan.alias(muziek);
        // The alias is rewritten first, so wachtId and baasThema hold the full guhs: id, not the
        // alias.
        if (alias != null) {
            muziek = "guhs:" + GeluidPlan.baasId(alias.thema());
        }

        // A negative id clears the boss: both layers fade over 50 ticks and no retry remains
        // pending.
        if (entityId < 0) {
            wachtEntity = -1;
            if (baas != null) baas.uit(50);
            if (baasFase != null) baasFase.uit(50);
            baasThema = null;
            baasEntity = -1;
            return true;
        }

        String thema = baasThemaVoor(mc, entityId, muziek);
        if (thema == null) {
            // De baas is nog niet bekend op de client: onthouden en later opnieuw proberen.
            wachtEntity = entityId;
            wachtId = muziek;
            return true;
        }
        wachtEntity = -1;
        // Set before speelBaas, which reads baasEntity to decide whether to start directly in the
        // last phase.
        baasEntity = entityId;

        // Een ander thema, of hetzelfde dat al aan het uitfaden is: opnieuw beginnen.
        if (!thema.equals(baasThema) || (baas != null && baas.gaatUit())) {
            speelBaas(mc, thema);
        }

        // The alias phase is applied after speelBaas, so a freshly started layer can be switched
        // at once.
        if (alias != null) {
            if (alias.laatsteFase()) {
                LAATSTE_FASE.add(entityId);
                naarLaatsteFase(); // het fase-laagje neemt het over
            } else if (LAATSTE_FASE.remove(entityId) && baas != null && baasFase != null) {
                // Terug uit de laatste fase: het laagje zakt weer weg.
                baas.mengDoel = 1f;
                baasFase.mengDoel = 0f;
            }
        }
        return true;
    }

    /**
     * Welk thema hoort bij dit id? Leeg of {@link KernMuziek#BAAS} betekent "deze baas": dan wordt
     * het thema uit het entiteitstype van de baas gehaald, zodra die op de client bestaat.
     */
    @Nullable
    private static String baasThemaVoor(Minecraft mc, int entityId, String muziek) {
        // An explicit id is used as is, without waiting for the entity to exist.
        if (!muziek.isEmpty() && !muziek.equals(KernMuziek.BAAS.toString())) return muziek;

        if (mc.level == null) return null;
        Entity e = mc.level.getEntity(entityId);
        if (e == null) return null; // nog niet gespawnd
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return "guhs:" + GeluidPlan.baasId(GeluidPlan.baasThema(type.getPath()));
    }

    /** Zet de baasspeler op dit thema (guhs:-volId) plus eventueel het fase-laagje van die baas. */
    private static void speelBaas(Minecraft mc, String volId) {
        // Old tracks fade first, so the old and new boss music overlap briefly instead of cutting.
        if (baas != null) baas.uit(30);   // een andere baas: wissel soepel
        if (baasFase != null) { baasFase.uit(30); baasFase = null; }
        if (gebied != null) gebied.uit(20); // een baasnummer vervangt het gebiedsnummer
        // Stored before the volume check, so with volume off zet sees the theme as current and
        // does not retry it on every call.
        baasThema = volId;
        // Baasvolume uit: geen baasmuziek.
        if (GeluidConfig.bazen() <= 0f) { baas = null; return; }
        Identifier id = Identifier.tryParse(volId);
        if (id == null) return;
        mc.getMusicManager().stopPlaying();
        // Last segment after the final dot, e.g. path "a.b.c" gives "c"; a path without dots is
        // kept whole.
        String kort = id.getPath().substring(id.getPath().lastIndexOf('.') + 1);
        baas = new Lus(kort, SoundEvent.createVariableRangeEvent(id), SoundSource.MUSIC,
                () -> BAAS_VOL * GeluidConfig.bazen(), 30, true);
        // Heeft dit thema een fase-laagje, dan klinkt het met mengdoel 0 mee tot de laatste fase.
        String t = GeluidPlan.themaVanId(volId);
        if (t != null) {
            baasFase = new Lus(t + "_fase", event(GeluidPlan.faseId(t)), SoundSource.MUSIC,
                    () -> BAAS_VOL * GeluidConfig.bazen(), 30, true);
            // Both start at 0 so the layer begins silent, instead of fading down from full volume.
            baasFase.meng = baasFase.mengDoel = 0f;

            // De baas zat al in zijn laatste fase: meteen het laagje.
            if (LAATSTE_FASE.contains(baasEntity)) {
                baas.mengDoel = 0f;
                baas.meng = 0f;
                baasFase.mengDoel = 1f;
                baasFase.meng = 1f;
            }
        }
        // Both layers start in the same tick, keeping them aligned for the crossfade.
        mc.getSoundManager().play(baas);
        if (baasFase != null) mc.getSoundManager().play(baasFase);
    }

    /** Meld de fase van een baas; bij de laatste fase komt het fase-laagje op. */
    static void fase(int entityId, int fase, int max) {
        // Any fase at or above max counts as the last phase.
        if (fase < max) return;
        // Cleared before adding, so the set never holds more than 65 entries; a boss already in
        // its last phase may be forgotten.
        if (LAATSTE_FASE.size() > 64) LAATSTE_FASE.clear(); // te veel oude bazen: vers begin
        LAATSTE_FASE.add(entityId);
        if (entityId == baasEntity) naarLaatsteFase(); // andere baas: het laagje wacht op zijn beurt
    }

    /** Meng van het baasnummer naar het fase-laagje. */
    private static void naarLaatsteFase() {
        if (baas == null || baasFase == null) return;
        baas.mengDoel = 0f;
        baasFase.mengDoel = 1f;
    }

    /** Baas verslagen: baasmuziek uit en een fanfare (eigen fanfare voor baasthema's). */
    static void fanfare(String thema) {
        if (baas != null) baas.uit(20);
        if (baasFase != null) baasFase.uit(20);
        stinger(GeluidPlan.BAAS_THEMAS.contains(thema)
                ? "fanfare." + thema : "baas_verslagen");
    }

    /**
     * Fase-voorbeeld: een baasnummer met het fase-laagje, na een wachttijd in de laatste fase.
     * Stopt een lopend voorbeeld, net als {@link #voorbeeld}.
     */
    static void faseVoorbeeld(String thema) {
        Minecraft mc = Minecraft.getInstance();
        stopVoorbeeld();
        if (gebied != null) gebied.uit(20);
        // Een aparte denkbeeldige baas, zodat een echte baas er niets van merkt.
        baasEntity = -2;
        LAATSTE_FASE.remove(-2);
        baasThema = "guhs:" + GeluidPlan.baasId(thema);
        speelBaas(mc, baasThema);
        // 240 ticks, about 12 seconds, before the crossfade to the layer.
        faseVoorbeeldOp = klok + 240; // na 240 ticks de laatste fase
    }

    // --- stingers -----------------------------------------------------------------------------

    /** Korte stinger over wat er klinkt; rijtje van max 2 (GeluidPlan.STINGERS zijn de sleutels). */
    public static void stinger(String soort) {
        if (GeluidConfig.stingers() <= 0f) return;
        // Alleen bekende stingers en fanfare.<thema> spelen.
        if (!GeluidPlan.STINGERS.contains(soort) && !soort.startsWith("fanfare.")) return;
        if (stinger != null && !stinger.klaar()) {
            // Queue rules: no duplicates, not the one already playing, at most 2 waiting; anything
            // beyond that is dropped.
            if (!RIJ.contains(soort) && !soort.equals(stinger.naam) && RIJ.size() < 2) RIJ.add(soort);
            return;
        }
        speelStinger(soort);
    }

    private static void speelStinger(String soort) {
        Minecraft mc = Minecraft.getInstance();
        String id = soort.startsWith("fanfare.")
                ? GeluidPlan.fanfareId(soort.substring("fanfare.".length()))
                : GeluidPlan.stingerId(soort);
        stinger = new Lus(soort, event(id), SoundSource.MUSIC,
                () -> STINGER_VOL * GeluidConfig.stingers(), 1, false);
        mc.getSoundManager().play(stinger);
    }

    private static void stingerTick(Minecraft mc) {
        if (stinger != null && stinger.klaar()) {
            stinger = null;
            // Queued stingers play in arrival order, one at a time.
            if (!RIJ.isEmpty()) speelStinger(RIJ.poll());
        }
        // De baasmuziek duikt onder de stinger, en komt daarna vanzelf terug.
        if (baas != null) baas.duikDoel = stinger != null ? 0.5f : 1f;
        // Het fase-laagje duikt net zo.
        if (baasFase != null) baasFase.duikDoel = stinger != null ? 0.5f : 1f;
    }

    // --- voorbeelden --------------------------------------------------------------------------

    /** Voorbeeld spelen; "gebied" = streekthema, "stad" = stadsmuziek, anders baasthema. */
    static void voorbeeld(String soort, String naam) {
        Minecraft mc = Minecraft.getInstance();
        stopVoorbeeld();
        if (gebied != null) gebied.uit(20);
        if (baas != null) baas.uit(20);
        // "stad" builds its id directly; the other two go through GeluidPlan.
        String id = soort.equals("gebied") ? GeluidPlan.gebiedId(naam)
                : soort.equals("stad") ? "vr.stad.muziek." + naam
                : GeluidPlan.baasId(naam);
        // Fixed volume: a preview ignores the sliders, so it is heard even with music turned off.
        voorbeeld = new Lus(naam, event(id), SoundSource.MUSIC, () -> 0.9, 10, false);
        mc.getSoundManager().play(voorbeeld);
    }

    static void stopVoorbeeld() {
        if (voorbeeld != null) {
            Minecraft.getInstance().getSoundManager().stop(voorbeeld);
            voorbeeld = null;
        }
    }

    /** Gebieds-, baas- en stingermuziek en het voorbeeld uit. */
    static void stopAlles() {
        Minecraft mc = Minecraft.getInstance();
        stopVoorbeeld();
        for (Lus l : new Lus[]{gebied, stinger, baas, baasFase}) {
            if (l != null) mc.getSoundManager().stop(l);
        }
        // extra and LAATSTE_FASE are kept; only wis() clears those.
        baas = baasFase = stinger = gebied = null;
        faseVoorbeeldOp = -1;
        baasThema = null;
        RIJ.clear();
        // After stopAlles the next gebied theme waits the normal pause.
        volgendeOp = klok + GeluidConfig.pauze(R);
    }

    /** Opnieuw kiezen: gebiedsmuziek uit, de volgende komt meteen. */
    static void nu() {
        stopVoorbeeld(); // ook een voorbeeld wijkt
        if (gebied != null) {
            Minecraft.getInstance().getSoundManager().stop(gebied);
            gebied = null;
        }
        // Half a second, so gebiedTick picks a new theme on one of the next ticks.
        volgendeOp = klok + 10;
    }

    /** Status in de chat: wat speelt waar, en hoe de schuifjes staan. */
    static void info() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
        GeluidPlan.Streek s = streek(mc);
        String nu = gebied != null ? "speelt: " + gebied.naam
                : stilte() ? "stil (baas/scene/voorbeeld)"
                : s != null && !s.themas().isEmpty()
                        ? "stilte, nog " + Math.max(0, (volgendeOp - klok) / 20) + " s"
                        : "geen gebiedsmuziek hier (stad of buiten de zones)";
        p.sendSystemMessage(Component.literal(
                "Gebied: " + (g == null ? "-" : g.id())
                + "  streek: " + (s == null ? "-" : s.id())
                + "  thema's: " + (s == null ? "-" : String.join(", ", s.themas()))
                + "  bed: " + GebiedSfeerSpeler.huidig()).withStyle(ChatFormatting.AQUA));
        p.sendSystemMessage(Component.literal("Muziek: " + nu
                + (baasThema != null ? "  |  baas: " + baasThema
                    + (baasFase != null && baasFase.mengDoel > 0.5f ? " (laatste fase)" : "") : "")
                + "  |  schuifjes: gebied " + pct(GeluidConfig.gebied())
                + " bazen " + pct(GeluidConfig.bazen())
                + " stingers " + pct(GeluidConfig.stingers())
                + " omgeving " + pct(GeluidConfig.omgeving())).withStyle(ChatFormatting.AQUA));
    }

    private static String pct(float f) {
        // 0.8 becomes "80%".
        return Math.round(f * 100f) + "%";
    }

    private static void wis() {
        Minecraft mc = Minecraft.getInstance();
        for (Lus l : new Lus[]{gebied, baas, baasFase, stinger, voorbeeld, extra}) {
            if (l != null) mc.getSoundManager().stop(l);
        }
        extra = voorbeeld = stinger = baasFase = baas = gebied = null;
        extraId = null;
        LAATSTE_FASE.clear();
        baasEntity = -1;
        faseVoorbeeldOp = -1;
        baasThema = null;
        laatsteStreek = null;
        wachtEntity = -1;
        RIJ.clear();
        // The same 200-tick (10-second) delay as at startup before the first theme in a new world.
        volgendeOp = klok + 200;
    }
}
