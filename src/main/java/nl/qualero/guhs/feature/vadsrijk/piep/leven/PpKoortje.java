package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.RitmeSpel;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Het koortje: een ritmespel bij de zangkom. Je gaat op de dirigeerplek staan en
 * klikt de koorleden op hun beurt aan, in de maat van het stuk.
 */
public final class PpKoortje {

    /** Het stuk, als index van het koorlid in PpNpcs.KOOR per tel. */
    static final int[] WIJS = {0, 2, 4, 2, 0, 2, 4, 4, 3, 2, 1, 2, 0, 1, 2, 0};
    /**
     * Every value in WIJS must be a valid index into PpNpcs.KOOR, HALVE_TONEN and KLEUR, which is
     * 0..4 here. MAAT is 16 beats.
     */
    public static final int MAAT = WIJS.length;

    /** Punten die nodig zijn om te slagen; MAX is de volle score. */
    public static final int GENOEG = 10;
    /**
     * At most two points per beat, so MAX is 32. The star thresholds in sterren are measured
     * against this.
     */
    public static final int MAX = 2 * MAAT;

    /* =====================  Het draaiboek  ===================== */

    static final int TEL = 18;
    static final int AFTEL = 4;
    static final int RAAK_GOED = 8;
    static final int RAAK_PERFECT = 3;

    /* =====================  Plek bij de kom  ===================== */

    /** Verder dan dit van de zangkom en het spel stopt. */
    static final double VER = 24.0;

    /** Zo dicht moet je bij de dirigeerplek staan om te beginnen. */
    static final double OP_PLEK = 1.50;

    /** ~90 seconden wachten tot je op de plek staat: daarna stopt het spel. */
    static final int WACHT_MAX = 20 * 90;

    /* =====================  Extra reik  ===================== */

    /** Tijdelijke extra interactiereik, zodat de koorleden vanaf de dirigeerplek
     * aan te klikken zijn. */
    static final Identifier REIK = Guhs.id("pp_koortje_reik");
    static final double EXTRA_REIK = 3.5;

    /** Hoe lang een melding in de actiebalk blijft staan, in ticks. */
    static final int MELD_TICKS = 16;

    /* =====================  Wat je in beeld ziet en hoort  ===================== */

    /** Halve tonen boven de grondnoot, per koorlid. */
    static final int[] HALVE_TONEN = {0, 2, 4, 5, 7};

    /** Kleur per koorlid. */
    static final int[] KLEUR = {0xF4A6C8, 0xFFE38A, 0x8FE3E8, 0xC7A6F0, 0x8FB8F4};

    /** Kleur van de kring om de dirigeerplek en van de titel. */
    static final int LILA = 0xC7A6F0;

    static final String K = "vadsrijk.pp_leven.koor.";

    /* =====================  Wie er nu zit te zingen  ===================== */

    private static final Map<UUID, PpKoortje> LOPEND = new ConcurrentHashMap<>();

    private final RitmeSpel spel = new RitmeSpel(WIJS, TEL, AFTEL, RAAK_GOED, RAAK_PERFECT);

    private boolean opPlek;
    private int wacht;
    /** Welke noot nu gloeit, zodat er maar één tegelijk oplicht. -1: niemand. */
    private int gloeit = -1;
    private Component melding;
    private int meldingTot;

    private PpKoortje() {}

    /* =====================  Starten en stoppen  ===================== */

    public static boolean bezig(ServerPlayer p) {
        return LOPEND.containsKey(p.getUUID());
    }

    public static void begin(ServerPlayer p) {
        // Any running game is replaced. Only its glow is turned off here, because the reach is set
        // again below.
        PpKoortje oud = LOPEND.put(p.getUUID(), new PpKoortje());
        /* Een lopend spel wordt vervangen; de gloed van het oude gaat uit. */
        if (oud != null && p.level() instanceof ServerLevel sl) oud.gloei(p, sl, -1);
        // Three explanation lines, uitleg.1..3, each given GENOEG and MAX. The first is
        // highlighted.
        for (int r = 1; r <= 3; r++)
            p.sendSystemMessage(Component.translatable(K + "uitleg." + r, GENOEG, MAX)
                    .withStyle(r == 1 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE));
        reik(p, true);
        geluid(p, SoundEvents.NOTE_BLOCK_CHIME, 0.8f, 1.2f);
    }

    /** Vergeet het spel van deze speler zonder verder op te ruimen. */
    static void vergeet(UUID id) {
        // The reach modifier and any glow are left as they are.
        LOPEND.remove(id);
    }

    static void stop(ServerPlayer p) {
        PpKoortje k = LOPEND.remove(p.getUUID());
        if (k != null && p.level() instanceof ServerLevel sl) k.gloei(p, sl, -1);
        // The reach is reset even when no game was running.
        reik(p, false);
    }

    /* =====================  Per tick  ===================== */

    static void tick(ServerLevel sl) {
        if (LOPEND.isEmpty()) return;
        // Entries are removed while looping, by the line below and by stop. ConcurrentHashMap
        // iteration tolerates that without throwing.
        for (var e : LOPEND.entrySet()) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(e.getKey());
            // The player is gone, so there is nothing to clean up; only the entry is dropped.
            if (p == null) { LOPEND.remove(e.getKey()); continue; }
            // A player in another level, or more than VER blocks from the song bowl, ends the
            // game. The distance is compared squared, against 576.
            if (p.level() != sl
                    || p.distanceToSqr(Vec3.atCenterOf(PpLevenPlekken.poi("pp_zangkom"))) > VER * VER) {
                stop(p);
                p.sendOverlayMessage(Component.translatable(K + "gestopt").withStyle(ChatFormatting.GRAY));
                continue;
            }
            e.getValue().stap(p, sl);
        }
    }

    /** Voor tests: één stap van het spel. */
    static void stapVoorTest(ServerPlayer p, ServerLevel sl) {
        PpKoortje k = LOPEND.get(p.getUUID());
        if (k != null) k.stap(p, sl);
    }

    static int nuNoot(ServerPlayer p) {
        PpKoortje k = LOPEND.get(p.getUUID());
        int beat = k == null ? -1 : k.spel.beat();
        return beat < 0 ? -1 : WIJS[beat];
    }

    /** Voor tests: welke noot nu gloeit (-1: niemand). */
    static int gloeitVoorTest(ServerPlayer p) {
        PpKoortje k = LOPEND.get(p.getUUID());
        return k == null ? -1 : k.gloeit;
    }

    /** Voor tests: of de speler op de dirigeerplek staat. */
    static boolean opPlekVoorTest(ServerPlayer p) {
        PpKoortje k = LOPEND.get(p.getUUID());
        return k != null && k.opPlek;
    }

    /** Het midden van de vaste plekken van het koor. */
    static Vec3 dirigeerplek() {
        // The centroid of the choir's fixed spots, snapped to a block. It is recomputed every tick
        // while waiting.
        double x = 0, y = 0, z = 0;
        for (String id : PpNpcs.KOOR) {
            Vec3 v = Vec3.atBottomCenterOf(PpLevenPlekken.NPC.get(id));
            x += v.x; y += v.y; z += v.z;
        }
        int n = PpNpcs.KOOR.size();
        return Vec3.atBottomCenterOf(BlockPos.containing(x / n, y / n, z / n));
    }

    /* =====================  Een stap van het spel  ===================== */

    private void stap(ServerPlayer p, ServerLevel sl) {
        // The message timer keeps running down while the player is still walking to the spot.
        if (meldingTot > 0) meldingTot--;

        if (!opPlek) {
            /* Nog niet op de plek: toon de kring en wacht. */
            Vec3 d = dirigeerplek();
            double dx = p.getX() - d.x;
            double dz = p.getZ() - d.z;
            // The player must be within 1.5 blocks horizontally (2.25 squared) and within 1.5
            // blocks vertically.
            if (dx * dx + dz * dz > OP_PLEK * OP_PLEK || Math.abs(p.getY() - d.y) > 1.5) {
                // Only ticks spent off the spot count. After 1800 of them (90 s at 20 ticks per
                // second) the game stops.
                if (++wacht > WACHT_MAX) {
                    stop(p);
                    p.sendSystemMessage(Component.translatable(K + "wachtte").withStyle(ChatFormatting.GRAY));
                    return;
                }
                // The ring is drawn every 4 ticks and the prompt is repeated every 10.
                if (p.tickCount % 4 == 0) kring(p, sl, d);
                if (p.tickCount % 10 == 0)
                    p.sendOverlayMessage(Component.translatable(K + "opstellen").withStyle(ChatFormatting.LIGHT_PURPLE));
                return;
            }
            // opPlek is never reset. Once started, walking off the spot does not pause the game or
            // restart the wait.
            opPlek = true;
            geluid(p, SoundEvents.NOTE_BLOCK_CHIME, 0.8f, 1.6f);
        }

        // The game advances before the window is read, so the glow, dust and display all reflect
        // this tick.
        RitmeSpel.Oordeel o = spel.stap();
        int komend = raam();
        gloei(p, sl, komend >= 0 ? WIJS[komend] : -1);

        /* Stof bij het koorlid dat nu moet zingen, elke 3 ticks. */
        if (komend >= 0 && p.tickCount % 3 == 0) stof(p, sl, WIJS[komend]);

        if (spel.aftelTel() > 0) geluid(p, SoundEvents.NOTE_BLOCK_HAT, 0.9f, 1.4f);
        else if (spel.beat() >= 0) geluid(p, SoundEvents.NOTE_BLOCK_HAT, 0.7f, 1.8f);

        if (o == RitmeSpel.Oordeel.GEMIST) {
            // The missed beat is rebuilt from the tick count: beat k's window closes at
            // k*TEL+RAAK_GOED, so for na from k*18+9 through k*18+26 this gives k. For example, na
            // 63 gives (63-9)/18 = 3. The result is clamped to 0..MAAT-1 so WIJS is never indexed
            // out of range.
            int miste = Math.max(0, Math.min(MAAT - 1, (spel.na() - RAAK_GOED - 1) / TEL));
            geluid(p, SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.6f);
            meld(Component.translatable(K + "gemist", naam(WIJS[miste])).withStyle(ChatFormatting.GRAY));
        }

        // einde calls stop, which removes this game. The return keeps toon from overwriting the
        // end overlay.
        if (spel.voorbij()) { einde(p, sl); return; }

        // The action bar is refreshed every second tick, and immediately whenever something was
        // judged.
        if (p.tickCount % 2 == 0 || o != RitmeSpel.Oordeel.NIETS) toon(p);
    }

    /** De noot waarvan de tel nú in haar raam valt (-1: geen). */
    private int raam() {
        int k = spel.komend();
        // A beat is open to a click only within RAAK_GOED ticks of its tick k*TEL. With TEL 18 and
        // RAAK_GOED 8, beat 2's window runs 28..44 and beat 3's starts at 46, so windows never
        // overlap.
        return spel.open(k) && Math.abs(spel.na() - k * TEL) <= RAAK_GOED ? k : -1;
    }

    /* =====================  Klikken  ===================== */

    static boolean klik(ServerPlayer p, RijkGuh g) {
        PpKoortje k = LOPEND.get(p.getUUID());
        if (k == null) return false;
        // indexOf gives -1 when the clicked NPC is not in the choir. The click is still consumed,
        // because true is returned whenever a game runs.
        k.raak(p, PpNpcs.KOOR.indexOf(g.npcId()));
        return true;
    }

    void raak(ServerPlayer p, int noot) {
        // Before the player stands on the spot, clicks only repeat the instruction and are not
        // judged.
        if (!opPlek) {
            p.sendOverlayMessage(Component.translatable(K + "opstellen").withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        RitmeSpel.Oordeel o = spel.raak(noot);

        if (o == RitmeSpel.Oordeel.NIETS) {
            meld(Component.translatable(K + "wacht").withStyle(ChatFormatting.YELLOW));
            toon(p);
            return;
        }
        // This is the beat the judgement refers to, used to name the member who should have been
        // clicked.
        int laatste = spel.laatsteRaak();
        if (o == RitmeSpel.Oordeel.FOUT) {
            geluid(p, Holder.direct(BlubGeluid.SCHRIK.get()), 0.6f, 1.0f);
            meld(Component.translatable(K + "fout", naam(Math.max(0, noot)), naam(WIJS[laatste]))
                    .withStyle(ChatFormatting.RED));
            toon(p);
            return;
        }

        /* Raak: de noot klinkt op de toonhoogte van het koorlid. */
        float toonhoogte = 0.75f * (float) Math.pow(2, HALVE_TONEN[Math.max(0, noot)] / 12.0);
        // The pitch is 0.75 * 2^(semitones/12). For member 4 (7 semitones) that is about 0.75 *
        // 1.498 ≈ 1.12.
        geluid(p, SoundEvents.NOTE_BLOCK_BELL, 0.9f, toonhoogte);
        // The second sound rises 0.08 per member, from 0.9 up to 1.22.
        geluid(p, Holder.direct(BlubGeluid.BLIJ.get()), 0.5f, 0.9f + noot * 0.08f);

        // This is the offset from the beat's own tick. A negative value means the click was early.
        int naast = spel.na() - laatste * TEL;
        meld(o == RitmeSpel.Oordeel.PERFECT
                ? Component.translatable(K + "perfect").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                : Component.translatable(K + "goed." + (naast < 0 ? "vroeg" : "laat")).withStyle(ChatFormatting.GREEN));

        if (p.level() instanceof ServerLevel sl) {
            // With a particle count of 0, the x offset acts as the note colour value; member 4
            // gives 4/6 ≈ 0.67.
            Vec3 v = plek(sl, noot);
            /* Een NOTE-partikel waarvan de kleur met de noot meeschuift. */
            sl.sendParticles(p, ParticleTypes.NOTE, true, false,
                    v.x, v.y + 1.4, v.z, 0, noot / 24.0 * 4.0, 0, 0, 1.0);
            if (o == RitmeSpel.Oordeel.PERFECT)
                sl.sendParticles(p, ParticleTypes.END_ROD, true, false,
                        v.x, v.y + 1.2, v.z, 6, 0.25, 0.25, 0.25, 0.04);
            gloei(p, sl, -1); /* geraakt: de gloed gaat uit */
        }
        toon(p);
    }

    /** Zet een melding die MELD_TICKS lang in de actiebalk blijft. */
    private void meld(Component c) {
        melding = c;
        meldingTot = MELD_TICKS;
    }

    /* =====================  Het bord dat je leest  ===================== */

    private void toon(ServerPlayer p) {
        MutableComponent c = Component.empty();
        if (meldingTot > 0 && melding != null) c.append(melding).append(Component.literal("   "));
        // The priority is: the beat whose window is open, then the countdown, then the next beat.
        // The countdown rounds -na/TEL up and never shows less than 1; na -20 shows (20+17)/18 =
        // 2.
        int komend = raam();
        if (komend >= 0)
            c.append(Component.translatable(K + "nu", naam(WIJS[komend]).withStyle(ChatFormatting.BOLD))
                    .withStyle(ChatFormatting.WHITE));
        else if (spel.telt())
            c.append(Component.translatable(K + "aftellen", Math.max(1, (-spel.na() + TEL - 1) / TEL))
                    .withStyle(ChatFormatting.GOLD));
        else {
            int straks = spel.komend();
            // If the upcoming beat is already closed, the one after it is shown. Past the last
            // beat, nothing is shown.
            straks = spel.open(straks) ? straks : straks + 1;
            if (straks < MAAT)
                c.append(Component.translatable(K + "straks", naam(WIJS[straks]))
                        .withStyle(ChatFormatting.GRAY));
        }
        /* De score, altijd in beeld. */
        int punten = spel.punten();
        c.append(Component.literal("   "));
        c.append(Component.translatable(K + "punten", punten, GENOEG)
                .withStyle(punten >= GENOEG ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        /* Nummer van de komende noot (1..MAAT); 0 tijdens het aftellen. */
        int beat = Math.min(MAAT, Math.max(0, spel.komend()) + 1);
        c.append(Component.literal("   ♪ " + (spel.telt() ? 0 : beat) + "/" + MAAT)
                .withStyle(ChatFormatting.DARK_GRAY));
        p.sendOverlayMessage(c);
    }

    /** De naam van het koorlid, in zijn eigen kleur. */
    private static MutableComponent naam(int noot) {
        return Component.translatable("vadsrijk.npc.naam." + PpNpcs.KOOR.get(noot))
                .withColor(KLEUR[noot]);
    }

    /* =====================  De woorden licht je op met de noot  ===================== */

    /** De plek van het koorlid, of zijn vaste plek als het er niet levend is. */
    private static Vec3 plek(ServerLevel sl, int noot) {
        String id = PpNpcs.KOOR.get(noot);
        RijkGuh g = Npcs.levend(sl, id);
        return g != null ? g.position() : Vec3.atBottomCenterOf(PpLevenPlekken.NPC.get(id));
    }

    /** Laat de noot voor de speler gloeien en dooft de vorige; -1 dooft alles. */
    private void gloei(ServerPlayer p, ServerLevel sl, int noot) {
        // The previous member is dimmed only when the glow moves to another member or goes out.
        if (gloeit >= 0 && gloeit != noot) {
            RijkGuh oud = Npcs.levend(sl, PpNpcs.KOOR.get(gloeit));
            if (oud != null) oud.gloeiVoor(p, false);
        }
        /* Elke 10 ticks herbevestigen zolang dezelfde noot gloeit. */
        if (noot >= 0 && (noot != gloeit || p.tickCount % 10 == 0)) {
            RijkGuh g = Npcs.levend(sl, PpNpcs.KOOR.get(noot));
            if (g != null) g.gloeiVoor(p, true);
        }
        gloeit = noot;
    }

    /** Gekleurd stof bij het koorlid dat nu moet zingen. */
    private static void stof(ServerPlayer p, ServerLevel sl, int noot) {
        Vec3 v = plek(sl, noot);
        ParticleOptions stof = new DustParticleOptions(KLEUR[noot], 1.6f);
        sl.sendParticles(p, stof, true, false, v.x, v.y + 1.1, v.z, 6, 0.30, 0.25, 0.30, 0);
        sl.sendParticles(p, ParticleTypes.END_ROD, true, false,
                v.x, v.y + 1.6, v.z, 1, 0.1, 0.1, 0.1, 0.01);
    }

    /** Een draaiende kring van stof om de dirigeerplek. */
    private static void kring(ServerPlayer p, ServerLevel sl, Vec3 d) {
        ParticleOptions stof = new DustParticleOptions(LILA, 1.4f);
        for (int k = 0; k < 12; k++) {
            // 12 points 30° apart on a 0.7-block radius, turning 0.05 rad per tick.
            double a = k * Math.PI / 6 + p.tickCount * 0.05;
            sl.sendParticles(p, stof, true, false,
                    d.x + Math.cos(a) * 0.7, d.y + 0.15, d.z + Math.sin(a) * 0.7, 1, 0, 0, 0, 0);
        }
        // Because kring runs only on ticks divisible by 4, this fires every 12 ticks.
        if (p.tickCount % 12 == 0)
            sl.sendParticles(p, ParticleTypes.NOTE, true, false,
                    d.x, d.y + 1.2, d.z, 0, 0.75, 0, 0, 1.0);
    }

    /** Zet de extra reik aan of uit. */
    private static void reik(ServerPlayer p, boolean aan) {
        AttributeInstance a = p.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (a == null) return;
        // The old modifier is removed first, because adding a transient modifier whose id is
        // already present throws. Calling begin twice therefore stays valid.
        a.removeModifier(REIK);
        if (aan) a.addTransientModifier(new AttributeModifier(REIK, EXTRA_REIK, AttributeModifier.Operation.ADD_VALUE));
    }

    /* =====================  Afloop  ===================== */

    /** Het aantal sterren (0..3) voor een score. */
    static int sterren(int punten) {
        // Out of 32 points, 28 or more gives three stars, 20 gives two, and GENOEG (10) gives one.
        return punten >= 28 ? 3 : punten >= 20 ? 2 : punten >= GENOEG ? 1 : 0;
    }

    private void einde(ServerPlayer p, ServerLevel sl) {
        // The game is stopped first, so the reach and glow are reset before any rewards are given.
        stop(p);
        int punten = spel.punten();
        int s = sterren(punten);
        p.sendSystemMessage(Component.translatable(K + "einde." + s, punten, MAX, spel.besteReeks())
                .withStyle(s > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        p.sendOverlayMessage(Component.translatable(K + "punten", punten, GENOEG)
                .withStyle(s > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        if (s == 0) {
            /* Niet genoeg punten: zeg hoeveel er nodig zijn. */
            p.sendSystemMessage(Component.translatable(K + "einde.nodig", GENOEG)
                    .withStyle(ChatFormatting.WHITE));
            geluid(p, Holder.direct(BlubGeluid.SCHRIK.get()), 0.7f, 1.0f);
            return;
        }

        geluid(p, Holder.direct(BlubGeluid.LIEDJE.get()), 1.0f, 1.0f);
        /* Hartjes en noten bij elk koorlid. */
        for (int n = 0; n < PpNpcs.KOOR.size(); n++) {
            Vec3 v = plek(sl, n);
            sl.sendParticles(p, ParticleTypes.HEART, true, false,
                    v.x, v.y + 1.3, v.z, 3, 0.3, 0.2, 0.3, 0);
            sl.sendParticles(p, ParticleTypes.NOTE, true, false,
                    v.x, v.y + 1.6, v.z, 2, 0.3, 0.2, 0.3, 1.0);
        }

        /* De eerste keer: titel en advancement. */
        boolean eerste = !PpHaken.meldGedaan(p, "koortje_klaar");
        // This is checked before NpcApi.meld records completion below. Reversing the order would
        // mean the title and advancement never fire.
        if (eerste) {
            RijkScenes.titel(p, Component.translatable(K + "titel").withStyle(ChatFormatting.LIGHT_PURPLE),
                    Component.translatable(K + "titel.onder"), 80, LILA);
            GuhAdvancements.grant(p, "vr_pp_koortje");
        }
        NpcApi.meld(p, "pp", "koortje_klaar");
    }

    private static void geluid(ServerPlayer p, Holder<SoundEvent> s, float volume, float toon) {
        // The sound is sent only to this player, at the player's own position.
        p.connection.send(new ClientboundSoundPacket(s, SoundSource.PLAYERS,
                p.getX(), p.getY(), p.getZ(), volume, toon, p.getRandom().nextLong()));
    }
}
