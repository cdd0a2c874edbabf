/*
 * Runs a solo apple-shooting game. The player stands at a shooting spot with a lent bow, and each
 * released draw fires a simulated arrow through Schoten. Each participant's progress is a Baan
 * stored in Deelnemer.staat. losgelaten and schiet fire a shot, and the shot's callbacks call raak
 * and then tel at most once per shot. tel starts the HERLAAD countdown, which tik runs down before
 * moving to the next arrow. The first two arrows aim at a fixed point above the tukje, and the
 * rest at a swaying apple prop near each schijf.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.klassen.schot.Schoten;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelProp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.Z9SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;

/**
 * Appelschieten met {@link Schoten}: de eerste twee pijlen gaan op het tukje, daarna op bewegende appels
 * bij de schijven.
 */
public final class Appels extends Z9Potje {
    public static final int PIJLEN = 6;
    public static final int VOL = PIJLEN + 14;
    /** Ticks wachten na een schot voor de volgende pijl. */
    public static final int HERLAAD = 18;
    /**
     * Height above the tukje spot at which the first two targets float.
     */
    public static final double APPEL_HOOG = 2.05;
    /**
     * Hit radius in blocks, measured by langs from the arrow's path to the target: 0.55 for arrows
     * 0 and 1, 0.6 for the apples.
     */
    public static final double RAAK_TUKJE = 0.55;
    public static final double RAAK = 0.6;
    private static final double SNEL = 3.0;
    /**
     * Gravity set on every fired shot.
     */
    private static final double ZWAARTE = 0.035;

    /**
     * Per-participant progress. pijl is the current arrow index (0 to PIJLEN), raak counts hits
     * and wacht holds the reload ticks left. vliegt blocks new shots while one is in flight, and
     * gemeld records that the tukje story was told. appel and schot hold the live prop and shot so
     * verlaat can remove them.
     */
    static final class Baan {
        int pijl;
        int raak;
        int wacht;
        boolean vliegt;
        boolean gemeld;
        @Nullable
        SpelProp appel;
        @Nullable
        Schoten.Schot schot;
    }

    private Appels(SpelSoort soort, ServerLevel level, long seed) {
        super(soort, level, seed);
    }

    public static SpelSoort soort() {
        return new SpelSoort("z9_appel", Appels::new, 1, () -> Z9Plek.nodig("z9_04_appelschot"), 9.0,
                () -> Z9Plek.nodig("z9_04_appelschot"), new int[]{1, 3, 5}, false, 20, PIJLEN, 1);
    }

    /** Start appelschieten, pas als de quest {@code z9_gu1_bende} bereikt is. */
    public static boolean start(ServerPlayer p) {
        if (!Z9Dag.vanaf(p, "z9_gu1_bende")) {
            Z9Taak.balk(p, "appel.nog");
            return false;
        }
        return Z9Potje.start(p, soort()) != null;
    }

    static Baan baan(Deelnemer d) {
        // A missing staat, or one belonging to another game, is replaced by a fresh Baan, so state
        // is created on first use.
        if (!(d.staat instanceof Baan)) {
            d.staat = new Baan();
        }
        return (Baan) d.staat;
    }

    /**
     * Waar zit appel {@code pijl} op tik {@code t}? Pijl 0 en 1: op het tukje; daarna bij de schijven,
     * heen en weer bewegend.
     */
    public static Vec3 appel(int pijl, double t) {
        // Arrows 0 and 1 share one fixed target. From arrow 2 on, the spot is schijf_(pijl-1), so
        // arrows 2 to 5 use schijf_1 to schijf_4.
        if (pijl < 2) {
            return Z9Plek.nodig("z9_04_tukje").add(0, APPEL_HOOG, 0);
        }
        // The apple sways ±0.7 blocks along x with a period of about 94 ticks (2π·15), shifted by
        // pijl. For example, arrow 2 at t=0 sits 0.7·sin(2) ≈ 0.64 blocks off centre.
        return Z9Plek.nodig("z9_04_schijf_" + (pijl - 1)).add(0.7 * Math.sin(t / 15.0 + pijl), 1.5, -1.2);
    }

    /** Kortste afstand van punt {@code m} tot het lijnstuk van {@code a} naar {@code b}. */
    static double langs(Vec3 a, Vec3 b, Vec3 m) {
        var d = b.subtract(a);
        var l = d.lengthSqr();
        // f is the projection of m onto the segment as a fraction of its length, clamped to [0,1]
        // so the nearest point stays between a and b; a zero-length segment falls back to a.
        // Example: a=(0,0,0), b=(2,0,0), m=(3,1,0) gives f=1.5, clamped to 1, and a distance of √2
        // ≈ 1.41.
        var f = l < 1e-9 ? 0.0 : Math.max(0, Math.min(1, m.subtract(a).dot(d) / l));
        return a.add(d.scale(f)).distanceTo(m);
    }

    @Override
    protected boolean plaats(Deelnemer d, ServerPlayer p) {
        // Puts the player at the shooting spot with angles 180 and 0; placement succeeds only as
        // far as lending the bow does.
        naar(d, p, Z9Plek.nodig("z9_04_appelschot"), 180, 0);
        Z9Taak.zeg(p, "appel.uitleg", PIJLEN);
        return leen(d, p, Z9SpelenRegistry.BOOG.get());
    }

    @Override
    protected int duur() {
        // 1800 ticks, which is 90 seconds at the standard 20 ticks per second.
        return 1800;
    }

    @Override
    protected void tik(int t) {
        for (var d : actief()) {
            var b = baan(d);
            var p = speler(d);
            // The countdown runs before the online check, so an offline participant still moves
            // through the arrows and finishes.
            if (b.wacht > 0) {
                if (--b.wacht == 0) {
                    b.pijl++;
                    // The old target goes as the index moves on; the spawn branch below creates
                    // the next apple in this same tick.
                    weg(b.appel);
                    b.appel = null;
                    /* Laatste pijl geschoten: deelnemer is klaar. */
                    if (b.pijl >= PIJLEN) {
                        af(d);
                        continue;
                    }
                }
            }
            if (p == null) {
                continue;
            }
            // Arrows 0 and 1 use the fixed tukje point and get no prop; a new apple appears only
            // once the reload is over.
            if (b.pijl >= 2 && b.appel == null && b.wacht == 0) {
                var hap = nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelProp.nieuw(
                        level, appel(b.pijl, t), 0, "vr_z8_spel_appel",
                        "textures/vadsrijk/z8spelen/appel.png", "", 0.7f);
                if (hap != null) {
                    // Only this participant's player sees the prop.
                    hap.ziet = s -> s == p;
                }
                b.appel = maak(hap);
            }
            if (b.appel != null) {
                var a = appel(b.pijl, t);
                b.appel.setPos(a.x, a.y, a.z);
            }
            // Every 5 ticks outside the reload, a sparkle marks the current target, the tukje
            // included.
            if (t % 5 == 0) {
                if (b.wacht == 0) {
                    Z9Taak.vonk(p, ParticleTypes.HAPPY_VILLAGER, appel(b.pijl, t).add(0, .5, 0), 1, .15, 0);
                }
            }
            /* Elke seconde de boog opnieuw lenen, mocht hij kwijt zijn. */
            if (t % 20 == 0) {
                leen(d, p, Z9SpelenRegistry.BOOG.get());
            }
        }
    }

    @Override
    protected void losgelaten(Deelnemer d, ServerPlayer p, LeenItem item, int ticks) {
        var b = baan(d);
        // A release is ignored while a shot flies, during reload, after the last arrow, or after a
        // draw shorter than 4 ticks.
        if (b.vliegt || b.wacht > 0 || b.pijl >= PIJLEN || ticks < 4) {
            return;
        }
        /* Alleen schieten vanaf de schietplek. */
        if (p.position().distanceTo(Z9Plek.nodig("z9_04_appelschot")) > 3.5) {
            Z9Taak.balk(p, "appel.streep");
            return;
        }
        // Strength reaches 1 at 20 ticks of draw. For example, 10 ticks give 0.5, which schiet
        // turns into a speed factor of 0.8+2.2·0.5 = 1.9; the factor ranges from 1.24 at 4 ticks
        // to 3.0.
        schiet(d, p, p.getEyePosition().add(0, -0.1, 0), p.getLookAngle(), Math.min(1, ticks / 20.0));
    }

    private void schiet(Deelnemer d, ServerPlayer p, Vec3 van, Vec3 richting, double kracht) {
        var b = baan(d);
        // vliegt is set before firing so that losgelaten rejects further releases until tel clears
        // it.
        b.vliegt = true;
        var s = Schoten.vuur(level, p.getUUID(), van, richting.scale(0.8 + 2.2 * kracht));
        b.schot = s;
        s.spel = true;
        s.zwaartekracht = ZWAARTE;
        s.maxLeeftijd = 50;
        // The shot gets an empty target list; apple hits are judged by raak inside spoor.
        s.doelen = List::of;
        // A one-element array gives both callbacks a shared, mutable flag. Whichever callback
        // counts first wins, so an end after a hit records no extra miss.
        var geteld = new boolean[1];
        s.spoor = (l, pos, ar, leeftijd) -> {
            /* Eén schot telt maar één keer. */
            if (!geteld[0] && raak(d, pos, ar)) {
                geteld[0] = true;
                tel(d, true);
                s.stop();
            }
            Z9Taak.vonk(p, ParticleTypes.CRIT, ar, 1, 0, 0);
        };
        s.opEinde = (l, pos, blok) -> {
            if (!geteld[0]) {
                geteld[0] = true;
                tel(d, false);
            }
        };
        Schoten.metBeeld(s, "minecraft:arrow", 0.7f, true);
        level.playSound(null, van.x, van.y, van.z, SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.6f, 1);
    }

    /** Raakt het stuk baan van {@code a} naar {@code c} de huidige appel? */
    boolean raak(Deelnemer d, Vec3 a, Vec3 c) {
        var k = baan(d).pijl;
        // Once all arrows are used this is false. Otherwise it compares the segment's nearest
        // distance to the target at the current game tick against the radius for that arrow.
        return k < PIJLEN && langs(a, c, appel(k, tikken())) <= (k < 2 ? RAAK_TUKJE : RAAK);
    }

    /** De afloop van één schot: tellen, wachten op de volgende pijl en melden. */
    void tel(Deelnemer d, boolean raak) {
        // Outcomes arriving after the game has left BEZIG, or after the participant has gone, are
        // dropped.
        if (fase() != Potje.Fase.BEZIG || d.weg) {
            return;
        }
        var b = baan(d);
        var p = speler(d);
        // Read before anything changes; pijl itself only advances later, in tik, when the reload
        // ends.
        var tukje = b.pijl < 2;
        b.vliegt = false;
        b.schot = null;
        b.wacht = HERLAAD;
        if (raak) {
            b.raak++;
            // The score equals the hit count, so it can reach at most PIJLEN.
            d.score = b.raak;
        }
        // State is updated before this check so an offline participant still proceeds; only the
        // feedback needs the player.
        if (p == null) {
            return;
        }
        // A hit with arrow 0 or 1 shows appel.tukje, other hits show appel.raak, and misses show
        // appel.mis.
        Z9Taak.balk(p, raak ? tukje ? "appel.tukje" : "appel.raak" : "appel.mis");
        geluid(p, raak ? SoundEvents.NOTE_BLOCK_BELL : SoundEvents.NOTE_BLOCK_BASS, 0.9f,
                raak ? 1.4f : 0.6f);
        if (!raak) {
            return;
        }
        Z9Taak.vonk(p, ParticleTypes.CHERRY_LEAVES, appel(b.pijl, tikken()), 12, 0.3, 0.05);
        /* Een raak op het tukje vertelt het verhaal, eenmalig. */
        if (tukje && !b.gemeld) {
            b.gemeld = true;
            Z9Dag.verhaal(p, "appelschot");
        }
    }

    @Override
    protected void hud(Deelnemer d, CompoundTag tag) {
        var b = baan(d);
        regel(
                tag,
                Component.translatable(
                        "vadsrijk.z9spelen." + (b.pijl < 2 ? "appel.hud.tukje" : "appel.hud"),
                        Math.min(PIJLEN, b.pijl + 1),
                        PIJLEN)
                    .withStyle(ChatFormatting.WHITE));
    }

    @Override
    protected boolean gelukt(Deelnemer d) {
        // Success means a tukje hit while the player was online, because gemeld is only set on
        // that path in tel.
        return baan(d).gemeld;
    }

    @Override
    protected boolean alGemeld(Deelnemer d) {
        return baan(d).gemeld;
    }

    @Override
    protected void verlaat(Deelnemer d, @Nullable ServerPlayer p, Stopreden r) {
        var b = baan(d);
        weg(b.appel);
        b.appel = null;
        if (b.schot != null) {
            // The callbacks are detached before stop() so the ending shot cannot reach raak or tel
            // for a participant who has left.
            b.schot.opEinde = null;
            b.schot.spoor = null;
            b.schot.stop();
        }
    }

    @Override
    protected int maximum() {
        // The highest possible score: one point per arrow.
        return PIJLEN;
    }

    @Override
    protected String gespeeld() {
        return "appelschieten";
    }

    @Override
    protected String verhaal() {
        return "appelschot";
    }

    @Override
    protected String quest() {
        return "z9_gu1_bende";
    }
}
