/*
 * Runs one pension visit for the first active participant. The constructor picks three of the six
 * chores with a seed-driven shuffle, plaats spawns a guest dragon that only that player sees, and
 * start begins the first chore. Each tick, tik runs the handler for the current chore. Dialogue
 * answers, prop clicks, air clicks and item releases arrive through antwoord, klikDing, klik and
 * losgelaten, and they update the same shared counters. Every chore ends through af, which counts
 * a success and starts a 40-tick pause; volgende then resets the counters for the next chore or,
 * after the last one, sets each score from sterren. That score then feeds the guest book, the
 * daily ribbons and the farewell scene.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.pension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.RitmeSpel;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelProp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelData;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Pensionspel: de speler doet drie willekeurig gekozen klussen voor een logerende draak.
 * Elke gelukte klus telt als punt; daaruit volgen de sterren voor dit bezoek.
 */
public class PensionPotje extends Potje {

    /**
     * KLUSSEN is how many chores a visit keeps from the shuffled list. MAX_KLUS is the tick limit
     * at which tik forces a result. PAUZE is the gap that af sets before volgende runs.
     */
    public static final int KLUSSEN = 3, MAX_KLUS = 1800, PAUZE = 40;
    // ── Poetsen ─────────────────────────────────────────────────────────────
    static final int VLEKKEN = 5, VLEK_TIJD = 110;
    // ── Marshmallow en boertje ──────────────────────────────────────────────
    static final int MARSH = 3, BEATS = 12, BEATS_GOED = 8;
    // ── Uitlaten en verhaaltje ──────────────────────────────────────────────
    static final int SNUFFEL = 4, ZINNEN = 3;
    // ── Marshmallow-roostertijden ───────────────────────────────────────────
    /** Ticks vasthouden: vanaf GOUD_VAN goud, tot GOUD_TOT goud, tot ZWART_TOT bruin, daarna zwart. */
    static final int GOUD_VAN = 36, GOUD_TOT = 62, ZWART_TOT = 100;

    /**
     * The constructor keeps KLUSSEN of these six, and klus() falls back to ETEN whenever nu is
     * outside the chosen list.
     */
    public enum Klus { ETEN, POETSEN, MARSHMALLOW, BOERTJE, UITLATEN, VERHAALTJE }

    /**
     * Offsets from thuis for the stains, taken in order by poets through stap; the five entries
     * match VLEKKEN, which bounds stap.
     */
    private static final Vec3[] VLEK = {new Vec3(0.9, 0.5, 0.0), new Vec3(-0.9, 0.8, 0.2), new Vec3(0.2, 1.3, 0.8),
            new Vec3(0.5, 0.9, -0.8), new Vec3(-0.5, 0.4, -0.7)};

    /**
     * The chores chosen for this visit, in play order; nu indexes it.
     */
    final List<Klus> klussen = new ArrayList<>();
    /**
     * Index into GastenBoek.GASTEN; gast() resolves it and vanVandaag compares it with today's
     * guest.
     */
    final int gast;
    final boolean vanVandaag;
    /**
     * nu starts at -1 so the first volgende call moves it to 0. tijd counts ticks within the
     * current chore, pauze counts down between chores, and goed counts chores that succeeded.
     */
    int nu = -1, tijd, pauze, goed;
    @Nullable SpelProp draak;

    /**
     * Per-chore counters that volgende resets. Their meaning depends on the chore: stap is the
     * stain, sentence, marshmallow or scent number, and raak is the hits or the story weight.
     */
    int stap, raak, poging, teller;
    @Nullable private SpelProp vlek;
    @Nullable RitmeSpel ritme;
    private final Random rnd;
    /**
     * praatOpen marks a dialogue on screen; praatWacht is the number of ticks before praat opens
     * the next one.
     */
    private boolean praatOpen;
    private int praatWacht;
    Vec3 thuis = Vec3.ZERO;
    /**
     * Consecutive ticks during walking in which the dragon was more than 8 blocks from the player.
     */
    private int achter;
    /** Indices in GastenBoek.ETEN voor de huidige eetkeuze, inclusief het lekkere gerecht. */
    List<Integer> opties = new ArrayList<>();

    /**
     * Seeding rnd from seed makes the chore choice and the dish order repeat for the same seed.
     * The full chore list is shuffled and cut back to its first KLUSSEN entries, so the chosen
     * chores are always distinct.
     */
    public PensionPotje(SpelSoort soort, ServerLevel level, long seed, int gast) {
        super(soort, level, seed);
        this.rnd = new Random(seed);
        this.gast = gast;
        this.vanVandaag = gast == GastenBoek.vandaag();
        klussen.addAll(List.of(Klus.values()));
        Collections.shuffle(klussen, rnd);
        klussen.subList(KLUSSEN, klussen.size()).clear();
    }

    /**
     * Looks the guest record up on each call, so gast must be a valid index into GASTEN.
     */
    GastenBoek.Gast gast() { return GastenBoek.GASTEN.get(gast); }

    /**
     * Longer than three capped chores plus their pauses, which come to 3 × 1800 + 3 × 40 = 5520
     * ticks.
     */
    @Override protected int duur() { return 5720; }
    @Override protected boolean houdVast() { return false; }

    @Override
    protected boolean plaats(Deelnemer d, ServerPlayer p) {
        // thuis is where the dragon returns before most chores, and it is also the base for the
        // stain positions.
        thuis = Pension.plek("z8_pension_erf", 2, 0, 18);
        draak = maak(SpelProp.nieuw(level, thuis, 180, "vr_z8_spel_draak_" + gast().id(),
                "textures/vadsrijk/z8spelen/draak_" + gast().id() + ".png", "idle", gast().schaal()));
        if (draak != null) {
            UUID wie = d.id;
            // Only the participant's own UUID passes this check, so other players do not see this
            // guest.
            draak.ziet = x -> x.getUUID().equals(wie);
            draak.maat(1.8F);
            draak.setCustomName(Component.translatable(gast().naamKey()).withStyle(ChatFormatting.GOLD));
            draak.setCustomNameVisible(true);
        }
        // Staat de speler te ver weg, dan naar het erf bij de gast halen.
        Vec3 s = thuis.add(0, 0, 4);
        // Compares squared distances; a player within 14 blocks keeps their position.
        if (p.position().distanceToSqr(thuis) > 14 * 14) naar(d, p, s, 180, 0);
        return true;
    }

    @Override
    protected void start() {
        // Input is cleared at start; antwoord, klop, laatUit and vlekVoorTest set it again when
        // the player acts.
        elk((d, p) -> {
            d.invoer = false;
            p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.pension.begin",
                    Component.translatable(gast().naamKey())).withStyle(ChatFormatting.GOLD));
        });
        volgende();
    }

    /**
     * The index guard lets hud and the message code call this before start or after the last chore
     * without an exception.
     */
    Klus klus() { return nu >= 0 && nu < klussen.size() ? klussen.get(nu) : Klus.ETEN; }

    /**
     * Every per-chore counter is reset before the end check, so hits left over from one chore
     * never count toward the next.
     */
    private void volgende() {
        nu++;
        tijd = 0;
        teller = 0;
        poging = 0;
        raak = 0;
        stap = 0;
        praatOpen = false;
        // The first dialogue of a chore opens on the tenth tick, not at once.
        praatWacht = 10;
        ritme = null;
        achter = 0;
        if (nu >= klussen.size()) {
            // All scores are set before any participant is finished.
            elk((d, p) -> d.score = sterren());
            elk((d, p) -> klaar(d));
            return;
        }
        elk((d, p) -> {
            // nu + 1 turns the zero-based index into the 1-based number that players see.
            p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.pension.klus",
                    nu + 1, KLUSSEN, Component.translatable("vadsrijk.z8spelen.pension.klus." + klus().name().toLowerCase()))
                    .withStyle(ChatFormatting.YELLOW));
            geluid(p, SoundEvents.NOTE_BLOCK_CHIME, 0.8F, 1.2F);
        });
        switch (klus()) {
            case ETEN -> {
                // Drie andere gerechten, geschud, met het lekkere op een willekeurige plek ertussen.
                List<Integer> rest = new ArrayList<>();
                // subList(0, 3) below needs at least three dishes besides the favourite.
                for (int i = 0; i < GastenBoek.ETEN.size(); i++) if (i != gast().lekker()) rest.add(i);
                Collections.shuffle(rest, rnd);
                opties = new ArrayList<>(rest.subList(0, 3));
                // Inserting at an index from 0 to 3 can put the favourite on any of the four
                // buttons; for example, index 1 gives other, favourite, other, other.
                opties.add(rnd.nextInt(4), gast().lekker());
            }
            case BOERTJE -> ritme = new RitmeSpel(new int[BEATS], 16, 4, 6, 3);
            default -> {}
        }
        // Walking skips the reset, so the dragon starts from wherever it stands.
        if (draak != null && klus() != Klus.UITLATEN) draak.zet(thuis, false);
    }

    /** Sterren voor dit bezoek. Is dit niet de gast van vandaag, dan één ster minder, maar minstens één als er iets
     * gelukt is. */
    int sterren() { return vanVandaag || goed == 0 ? goed : Math.max(1, goed - 1); }

    /**
     * Ends the current chore at most once: the pauze check drops later calls until volgende has
     * run. Each participant loses every borrowed stick, since -1 as the count clears them all, and
     * gets a message keyed by outcome and chore.
     */
    private void af(boolean lukte) {
        if (pauze > 0) return;              // al afgerond
        if (lukte) goed++;
        weg(vlek);
        vlek = null;
        pauze = PAUZE;
        elk((d, p) -> {
            LeenItem stok = Z8SpelenRegistry.STOK.get();
            // Item use is stopped so that no stick is still in use when it is cleared.
            p.stopUsingItem();
            p.getInventory().clearOrCountMatchingItems(s -> s.is(stok), -1, p.inventoryMenu.getCraftSlots());
            p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.pension."
                            + (lukte ? "gelukt." : "mislukt.") + klus().name().toLowerCase(), Component.translatable(gast().naamKey()))
                    .withStyle(lukte ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            if (lukte && draak != null) level.sendParticles(p, ParticleTypes.HEART, true, true,
                    draak.getX(), draak.getY() + 1.8, draak.getZ(), 5, 0.4, 0.3, 0.4, 0);
        });
    }

    // ── Tick en klussen ─────────────────────────────────────────────────────

    @Override
    protected void tik(int t) {
        // Only the first active participant drives the chores; when that player cannot be found,
        // nothing advances.
        List<Deelnemer> l = actief();
        ServerPlayer p = l.isEmpty() ? null : speler(l.get(0));
        if (p == null) return;
        Deelnemer d = l.get(0);
        // No chore logic runs during the pause; the tick on which it reaches zero starts the next
        // chore.
        if (pauze > 0) {
            if (--pauze == 0) volgende();
            return;
        }
        // Before start and after the last chore, nothing happens here.
        if (nu < 0 || nu >= klussen.size()) return;
        tijd++;
        // The dragon turns toward the player every fifth tick, except while walking, when laatUit
        // moves it instead.
        if (draak != null && klus() != Klus.UITLATEN && tijd % 5 == 0) kijkNaar(draak, p.position());
        if (tijd > MAX_KLUS) {
            // && binds tighter than ||, so at the time limit only cleaning with at least 4 hits or
            // roasting with at least 2 still succeeds; every other chore fails.
            af(klus() == Klus.MARSHMALLOW && raak >= 2 || klus() == Klus.POETSEN && raak >= 4);
            return;
        }
        switch (klus()) {
            case ETEN, VERHAALTJE -> praat(p);
            case POETSEN -> poets(p);
            case MARSHMALLOW -> marshmallow(d, p);
            case BOERTJE -> boertje(p);
            case UITLATEN -> laatUit(p);
        }
    }

    /** Draait het personage naar de speler toe. */
    private static void kijkNaar(SpelProp s, Vec3 v) {
        Vec3 d = v.subtract(s.position());
        // Turning is skipped when the player is nearly straight above or below. atan2(-dx, dz)
        // gives the yaw in degrees: a player due +z gives 0, and one due +x gives -90.
        if (d.horizontalDistanceSqr() > 0.2) s.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
    }

    // ── Praten: eten en het verhaal ─────────────────────────────────────────

    private void praat(ServerPlayer p) {
        // Once praatWacht runs out, this opens the food choice or the current story question;
        // while a dialogue is open, it only polls.
        if (praatOpen) {
            // Is het gesprek gesloten (bijvoorbeeld met ESC), dan wordt het opnieuw geopend.
            if (tijd % 40 == 0 && !"vr_z8_pension".equals(Praat.lopend(p))) praatOpen = false;
            return;
        }
        // praatWacht counts down on each tick without an open dialogue, and antwoord sets it to 15
        // so the next question follows a short break.
        if (--praatWacht > 0) return;
        praatOpen = true;
        List<Praat.Optie> o = new ArrayList<>();
        if (klus() == Klus.ETEN) {
            // The option id is the button position, and antwoord uses it to look up the dish in
            // opties.
            for (int i = 0; i < opties.size(); i++) o.add(new Praat.Optie(i, "vadsrijk.z8spelen.pension.eten." + GastenBoek.ETEN.get(opties.get(i))));
            Praat.scene(p, "vr_z8_pension", List.of(
                            new Praat.Regel(null, gast().naamKey(), "vadsrijk.z8spelen.pension.rook." + gast().id())),
                    o.toArray(new Praat.Optie[0]));
        } else {
            // Button i shows sentence volgorde(i) of this step, so the weight behind each button
            // changes from step to step.
            for (int i = 0; i < ZINNEN; i++) o.add(new Praat.Optie(i, "vadsrijk.z8spelen.pension.verhaal." + stap + "." + volgorde(i)));
            Praat.scene(p, "vr_z8_pension", List.of(
                            new Praat.Regel(null, gast().naamKey(), "vadsrijk.z8spelen.pension.verhaal." + stap + ".vraag")),
                    o.toArray(new Praat.Optie[0]));
        }
    }

    /** Welke knop welke zin toont — per stap anders geschud op basis van de seed. */
    int volgorde(int knop) { return (int) Math.floorMod((knop + (seed >> (stap * 2))), 3L); }

    /**
     * Clears the dialogue state first, so even an ignored answer makes praat reopen the scene 15
     * ticks later. Answers with a negative id, during the pause or outside the running phase are
     * dropped.
     */
    void antwoord(ServerPlayer p, int optie) {
        praatOpen = false;
        praatWacht = 15;
        if (optie < 0 || pauze > 0 || fase() != Fase.BEZIG) return;
        Deelnemer d = deelnemer(p);
        if (d != null) d.invoer = true;
        if (klus() == Klus.ETEN && optie < opties.size()) {
            Praat.sluit(p);
            // The favourite succeeds at once; a wrong dish gets one more try, and the second wrong
            // answer fails the chore.
            if (opties.get(optie) == gast().lekker()) af(true);
            else if (++poging >= 2) af(false);
            else p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.pension.eten.fout",
                    Component.translatable(gast().naamKey())).withStyle(ChatFormatting.GRAY));
            return;
        }
        if (klus() != Klus.VERHAALTJE || optie >= ZINNEN) return;
        raak += volgorde(optie) + 1;   // saaiere zinnen tellen zwaarder
        Praat.sluit(p);
        p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.pension.verhaal.saai." + volgorde(optie))
                .withStyle(ChatFormatting.GRAY));
        // Each answer adds 1 to 3, so three answers total 3 to 9 and at least 7 succeeds; for
        // example, 3 + 3 + 1 passes while 2 + 2 + 2 fails.
        if (++stap >= ZINNEN) af(raak >= 7);
    }

    // ── Poetsen: vlekken wegklikken ─────────────────────────────────────────

    private void poets(ServerPlayer p) {
        // stap counts every stain handled, hit or expired, while raak counts only the clicked
        // ones.
        if (stap >= VLEKKEN) { af(raak >= 4); return; }   // vier van de vijf is genoeg
        // Spawning takes a whole tick, so the expiry timer of a new stain starts on the following
        // tick.
        if (vlek == null) {
            teller = 0;
            // De plek van de vlek schaalt mee met de grootte van de gast.
            Vec3 w = thuis.add(VLEK[stap].scale(0.9 + gast().schaal() * 0.5));
            // With schaal 1 the factor is 1.4, so the first offset (0.9, 0.5, 0) becomes (1.26,
            // 0.7, 0).
            vlek = maak(SpelProp.nieuw(level, w, 0, "vr_z8_spel_vlek", "textures/vadsrijk/z8spelen/vlek.png", "", 1));
            if (vlek != null) {
                UUID id = p.getUUID();
                // Like the dragon, each stain is shown only to the player doing the chore.
                vlek.ziet = x -> x.getUUID().equals(id);
                vlek.maat(0.7F);
                vlek.naam = "vlek";
            }
            return;
        }
        if (teller % 4 == 0) level.sendParticles(p, ParticleTypes.WAX_ON, true, true,
                vlek.getX(), vlek.getY() + 0.3, vlek.getZ(), 2, 0.15, 0.15, 0.15, 0.02);
        if (++teller > VLEK_TIJD) {                       // te laat — de vlek telt niet mee
            weg(vlek);
            vlek = null;
            stap++;
        }
    }

    @Override
    protected void klikDing(Deelnemer d, ServerPlayer p, SpelProp ding) {
        // Clicks during the pause are ignored, so a stray click cannot change a chore that has
        // already ended.
        if (pauze > 0) return;
        if (ding == vlek && klus() == Klus.POETSEN) {
            // The pitch rises by 0.1 per earlier hit, so each clean sounds higher than the last.
            geluid(p, Holder.direct(SoundEvents.HONEYCOMB_WAX_ON), 0.9F, 1.2F + 0.1F * raak);
            level.sendParticles(p, ParticleTypes.SCRAPE, true, true,
                    ding.getX(), ding.getY() + 0.3, ding.getZ(), 10, 0.25, 0.25, 0.25, 0.1);
            raak++;
            // A hit advances stap just as an expiry does, so poets spawns the next stain on the
            // following tick.
            stap++;
            weg(vlek);
            vlek = null;
        } else if (ding == draak) {
            // During the burp chore a click on the dragon counts as a beat; in other chores it
            // only shows a heart on ticks divisible by 10.
            if (klus() == Klus.BOERTJE) klop(p);
            else if (tijd % 10 == 0) level.sendParticles(p, ParticleTypes.HEART, true, true,
                    ding.getX(), ding.getY() + 1.5, ding.getZ(), 1, 0.3, 0.2, 0.3, 0);
        }
    }

    @Override
    protected void klik(Deelnemer d, ServerPlayer p, int knop) {
        if (klus() == Klus.BOERTJE && pauze == 0) klop(p);   // klikken in de lucht telt ook als klop
    }

    /** Testhaak: klikt de huidige vlek aan via dezelfde weg als een echte klik (klikDing). */
    void vlekVoorTest(Deelnemer d, ServerPlayer p) {
        if (vlek == null) return;
        // Set here because klikDing itself does not mark input.
        d.invoer = true;
        klikDing(d, p, vlek);
    }

    // ── Boertje: op de maat kloppen ─────────────────────────────────────────

    private void boertje(ServerPlayer p) {
        // Without a rhythm or a dragon, the chore is counted as a success.
        if (ritme == null || draak == null) { af(true); return; }
        // The rhythm is advanced by one tick; its result is checked below for a missed beat.
        RitmeSpel.Oordeel o = ritme.stap();
        // Tijdens het aftellen alleen de tel tonen.
        if (ritme.telt()) {
            if (ritme.aftelTel() > 0) {
                geluid(p, SoundEvents.NOTE_BLOCK_HAT, 0.9F, 1.4F);
                p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.pension.boertje.tel", ritme.aftelTel())
                        .withStyle(ChatFormatting.GOLD));
            }
            return;
        }
        // Vonkjes zolang het venster voor de komende slag open is.
        if (ritme.open(ritme.komend()) && tijd % 3 == 0) level.sendParticles(p,
                new DustParticleOptions(0xFFD37A, 1.5F), true, true,
                draak.getX(), draak.getY() + 1.9, draak.getZ(), 4, 0.3, 0.1, 0.3, 0);
        // The display shows the 1-based beat number out of BEATS together with the hits so far.
        if (ritme.beat() >= 0) {                                            // een tik op elke tel
            geluid(p, SoundEvents.NOTE_BLOCK_BASEDRUM, 0.9F, 0.9F);
            p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.pension.boertje.hud",
                            ritme.beat() + 1, BEATS, ritme.geraakt())
                    .withStyle(ChatFormatting.YELLOW));
        }
        // Gemiste slag: lage toon.
        if (o == RitmeSpel.Oordeel.GEMIST) geluid(p, SoundEvents.NOTE_BLOCK_BASS, 0.4F, 0.6F);
        if (ritme.voorbij()) {
            // Genoeg slagen geraakt: de draak laat een vlammend boertje.
            boolean lukt = ritme.geraakt() >= BEATS_GOED;
            if (lukt) {
                level.sendParticles(p, ParticleTypes.FLAME, true, true, draak.getX(), draak.getY() + 1.6,
                        draak.getZ(), 14, 0.2, 0.2, 0.2, 0.06);
                geluid(p, Holder.direct(SoundEvents.PLAYER_BURP), 1F, 0.6F);
            }
            af(lukt);
        }
    }

    /** Een klop op de maat: een goede of perfecte tik geeft een bel en telt als invoer. */
    private void klop(ServerPlayer p) {
        // Only GOED or PERFECT results ring a bell and mark input; any other result of raak is
        // silent here.
        if (ritme == null) return;
        RitmeSpel.Oordeel o = ritme.raak(0);
        if (o == RitmeSpel.Oordeel.GOED || o == RitmeSpel.Oordeel.PERFECT) {
            geluid(p, SoundEvents.NOTE_BLOCK_BELL, 0.8F, o == RitmeSpel.Oordeel.PERFECT ? 1.5F : 1.2F);
            Deelnemer d = deelnemer(p);
            if (d != null) d.invoer = true;
        }
    }

    // ── Marshmallow: roosteren op de stok (vasthouden) ──────────────────────

    private void marshmallow(Deelnemer d, ServerPlayer p) {
        // The stick is lent on ticks 1, 21, 41 and so on of the chore, so the first one arrives on
        // the first tick.
        if (stap >= MARSH) { af(raak >= 2); return; }   // twee van de drie goed is genoeg
        // Elke seconde de stok (opnieuw) uitlenen.
        if (tijd % 20 == 1) leen(d, p, Z8SpelenRegistry.STOK.get());
        // De kleur toont hoe lang de stok al vastgehouden wordt.
        if (p.isUsingItem() && p.getUseItem().is(Z8SpelenRegistry.STOK.get()) && tijd % 4 == 0) {
            int n = p.getTicksUsingItem();
            // With thresholds 36, 62 and 100, holding for 30 ticks shows white, 50 gold, 80 brown
            // and 120 black; brown and black share the dark grey colour.
            String s = n < GOUD_VAN ? "wit" : n <= GOUD_TOT ? "goud" : n <= ZWART_TOT ? "bruin" : "zwart";
            p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.pension.marsh." + s)
                    .withStyle(n < GOUD_VAN ? ChatFormatting.WHITE : n <= GOUD_TOT ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
            if (draak != null) {
                // Vlammetjes van de draak richting de speler.
                Vec3 v = draak.position().add(0, 1.2, 0);
                // The unit vector from the dragon's head height toward the player's eyes places
                // the flames one block out in that direction.
                Vec3 r = p.getEyePosition().subtract(v).normalize();
                level.sendParticles(p, ParticleTypes.SMALL_FLAME, true, true,
                        v.x + r.x, v.y + r.y, v.z + r.z, 3, 0.1, 0.1, 0.1, 0.02);
            }
        }
    }

    @Override
    protected void losgelaten(Deelnemer d, ServerPlayer p, LeenItem item, int ticks) {
        // Releases under 10 ticks are ignored and cost no attempt. Each counted release uses one
        // of three attempts. A hold under GOUD_VAN is raw, one up to GOUD_TOT is perfect, and any
        // longer hold, even past ZWART_TOT, counts as a hit. After the third attempt, marshmallow
        // ends the chore on the next tick.
        if (klus() != Klus.MARSHMALLOW || pauze > 0 || ticks < 10 || stap >= MARSH) return;
        stap++;
        String s;
        if (ticks < GOUD_VAN) s = "rauw";
        else { raak++; s = ticks <= GOUD_TOT ? "perfect" : "pittig"; }   // ook pittig telt als raak
        p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.pension.marsh." + s, stap, MARSH)
                .withStyle(s.equals("rauw") ? ChatFormatting.GRAY : ChatFormatting.GOLD));
        geluid(p, SoundEvents.GENERIC_EAT, 0.8F, 1.1F);
    }

    // ── Uitlaten: de draak naar de geurplekken brengen ──────────────────────

    private void laatUit(ServerPlayer p) {
        // Without a dragon the chore fails at once; it succeeds once all SNUFFEL spots are done.
        if (draak == null || stap >= SNUFFEL) { af(draak != null); return; }
        Vec3 doel = Pension.snuffel(stap);
        if (tijd % 10 == 0) level.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, true,
                doel.x, doel.y + 0.8, doel.z, 5, 0.3, 0.6, 0.3, 0);
        // De draak volgt de speler, of loopt naar de geur als de speler daar in de buurt is.
        double ver = draak.position().distanceTo(p.position());
        Vec3 naar = p.position();
        // 25 is 5 squared, so the dragon heads for the scent only while the player is within 5
        // blocks of it.
        boolean bij = p.position().distanceToSqr(doel) < 25;
        if (bij) naar = doel;          // de geur heeft voorrang
        Vec3 dv = naar.subtract(draak.position());
        // Rustig lopen en op enige afstand stoppen.
        double stil = bij ? 0.8 : 2.4;
        if (dv.length() > stil) {
            // Each step is at most 0.26 blocks and never passes the stopping distance; at 2.5
            // blocks from the player, the dragon moves only 0.1.
            Vec3 s = dv.normalize().scale(Math.min(0.26, dv.length() - stil));
            draak.zet(draak.position().add(s), true);
            draak.anim("loop");
        } else draak.anim("idle");
        // Te lang of te ver achter: de draak wordt achter de speler neergezet.
        achter = ver > 8 ? achter + 1 : 0;
        // ver is measured before this tick's step. The dragon is placed 1.5 blocks opposite the
        // player's horizontal view after more than 200 consecutive ticks beyond 8 blocks, or at
        // once beyond 24 blocks.
        if (achter > 200 || ver > 24) {
            achter = 0;
            draak.zet(p.position().add(p.getLookAngle().multiply(1, 0, 1).scale(-1.5)), false);
            level.sendParticles(p, ParticleTypes.POOF, true, true, draak.getX(), draak.getY() + 0.5,
                    draak.getZ(), 10, 0.4, 0.3, 0.4, 0.02);
        }
        // Sniffing needs both the player near the spot and the dragon within about 1.48 blocks
        // (squared distance 2.2). Breaking either condition resets the count, so the 40 ticks must
        // be consecutive.
        if (!bij || draak.position().distanceToSqr(doel) >= 2.2) { teller = 0; return; }
        // Bij de geur: 40 ticks snuffelen telt als gevonden.
        if (++teller % 10 == 0) level.sendParticles(p, ParticleTypes.CLOUD, true, true,
                draak.getX(), draak.getY() + 0.6, draak.getZ(), 1, 0.2, 0.1, 0.2, 0.01);
        if (teller < 40) return;
        teller = 0;
        p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.pension.snuffel." + stap)
                .withStyle(ChatFormatting.YELLOW));
        geluid(p, Holder.direct(SoundEvents.FOX_SNIFF), 0.9F, 0.8F);
        // On the next tick, Pension.snuffel gives the next scent spot for the new stap.
        stap++;
        Deelnemer d = deelnemer(p);
        if (d != null) d.invoer = true;
    }

    // ── Afronden ────────────────────────────────────────────────────────────

    @Override
    protected void hud(Deelnemer d, CompoundTag tag) {
        // Time is reported as -1 during the pause, and as ticks left out of MAX_KLUS otherwise.
        tag.putInt("Tijd", pauze > 0 ? -1 : MAX_KLUS - tijd);
        tag.putInt("Duur", MAX_KLUS);
        tag.putInt("Score", goed);
        regel(tag, Component.translatable(gast().naamKey()).withStyle(ChatFormatting.GOLD));
        // The chore line appears only while a chore is active.
        if (nu >= 0 && nu < klussen.size()) {
            regel(tag, Component.translatable("vadsrijk.z8spelen.pension.hud." + klus().name().toLowerCase(),
                    Math.max(0, nu + 1), KLUSSEN));
        }
    }

    @Override
    protected int lintjes(Deelnemer d, ServerPlayer p, int sterren) {
        // The guest book entry and the star are written on every visit, but ribbons are granted
        // once per day: the day is stored under pensiondag, and a second visit on the same day
        // returns 0.
        Z8SpelData data = Z8SpelData.get(p.level().getServer());
        GastenBoek.schrijf(data, p.getUUID(), gast, sterren);
        Lintjes.zetSter(p, "pension", sterren);
        String dag = Z3Data.dag();
        if (dag.equals(Lintjes.tag(p).getStringOr("pensiondag", ""))) return 0;
        Lintjes.tag(p).putString("pensiondag", dag);
        return Lintjes.verdien(p, "pension", sterren);
    }

    @Override protected boolean opBord() { return false; }   // niet op het scorebord

    @Override
    protected Component uitslagTekst(Deelnemer d) {
        // Shows the successful chores out of KLUSSEN, not the star count.
        return Component.translatable("vadsrijk.z8spelen.pension.uitslag",
                Component.translatable(gast().naamKey()), goed, KLUSSEN);
    }

    @Override
    protected void meld(Deelnemer d, ServerPlayer p, int sterren) {
        // The notification and Pension.alleAcht run only when the visit earned at least one star.
        if (sterren > 0) {
            NpcApi.meld(p, "z8spel", "pension:gast");
            Pension.alleAcht(p);
        }
    }

    /**
     * p can be null; the farewell plays only for a present player who finished at least one chore.
     */
    @Override
    protected void naUitslag(Deelnemer d, @Nullable ServerPlayer p, @Nullable Uitslag u) {
        // De gast bedankt en neemt afscheid.
        if (p != null && goed > 0) Praat.scene(p, "vr_z8_pension",
                List.of(new Praat.Regel(null, gast().naamKey(), "vadsrijk.z8spelen.pension.dank." + gast().id()),
                        new Praat.Regel(null, gast().naamKey(), "vadsrijk.z8spelen.pension.thuis." + gast().id())));
    }

    /**
     * The safe spot is the position that Pension.plek gives for z8_schubje, moved 2 along z.
     */
    @Override protected Vec3 veilig(Deelnemer d) { return Pension.plek("z8_schubje", 0, 0, -3).add(0, 0, 2); }

    @Override
    protected void verlaat(Deelnemer d, @Nullable ServerPlayer p, Stopreden r) {
        // Closes only this pension dialogue, and only when the player stops for a reason other
        // than KLAAR, so scenes with another id stay open.
        if (p != null && r != Stopreden.KLAAR && "vr_z8_pension".equals(Praat.lopend(p))) Praat.sluit(p);
    }
}
