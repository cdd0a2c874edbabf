package nl.qualero.guhs.feature.vadsrijk.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.Balans;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;

/**
 * Bazencoördinator voor aanvalsvisuals (VFX). De staat per baas staat in een
 * aparte {@link WeakHashMap}. Kiest aanvallen uit het profiel met cooldowns,
 * start {@link Vfx}/{@link Bouwdoos} en onthoudt de laatste bouwdoos.
 */
public final class BaasVfx {

    /** Eén opname in de state-map: lopende bouwdoos + per-aanval-cooldowns + housekeeping. */
    static final class Staat {
        /** De op dit moment draaiende bouwdoos (null als er niets loopt). */
        @Nullable
        Bouwdoos lopend;

        /** id → server-gametick wanneer die aanval weer mag. */
        final Map<String, Long> klaarOp = new HashMap<>();

        /** Tick waarop de huidige fase begon (voor de fase-aanloop). */
        long faseStart = -1L;

        /** Tick waarop de huidige gevecht-episode begon; -1 = geen gevecht. */
        long gevechtStart = -1L;

        /** Tick van de laatste flinch (flinch-throttle). */
        long laatsteFlinch;

        /** Tick waarop de laatste bouwdoos afliep (wachttijd tot de volgende). */
        long laatsteBouwdoos;

        /** Tick waarna de treffer-anim volgt; -1 = geen wind-up. */
        long windupTot = -1L;

        /** Laatst geziene fase (voor fase-detectie). */
        int faseGezien = 1;

        /** Of de woede-fase al geactiveerd werd deze episode. */
        boolean woede;

        /** Laatst afgelopen of gestopte bouwdoos. */
        @Nullable
        Bouwdoos laatste;
    }

    /** De staat pro baas — weak, dus verdwenen bazen blijven niet in de map hangen. */
    private static final Map<VadsrijkBaas, Staat> STATEN = new WeakHashMap<>();

    /** Na zoveel ticks gevecht komt woede (basiswaarde, per zone geschaald in {@link #woedeNa}). */
    public static final int WOEDE_NA = 7200;

    /** Wachttijd in ticks na een bouwdoos voor de volgende (in woede de helft). */
    public static final int TUSSEN = 180;

    /** Of profiel-aanvallen ook op een {@link GameTestServer} lopen; standaard uit. */
    public static boolean OOK_IN_TESTS = false;

    /** De woede-grens, geschaald met de zonefactor uit {@link Balans}. */
    public static long woedeNa(VadsrijkBaas b) {
        // The result is rounded to whole ticks.
        return Math.round(WOEDE_NA * nl.qualero.guhs.feature.vadsrijk.kern.Balans.bazenEnrageZone(b.baasZone()));
    }

    private BaasVfx() {
    }

    static Staat staat(VadsrijkBaas b) {
        // Creates the entry on first use. Use STATEN.get where no entry should be created.
        return STATEN.computeIfAbsent(b, k -> new Staat());
    }

    /** Het profiel-id van een baas: {@code Z2Baas}/{@code BazenBaas} → zijn baas-id,
     *  {@code Klodderreus} → "klodderreus", anders z'n entity-type-pad. */
    public static String sleutel(VadsrijkBaas b) {
        if (b instanceof Z2Baas z) {
            return z.baasId();
        }
        if (b instanceof BazenBaas bz) {
            return bz.baasId();
        }
        if (b instanceof Klodderreus) {
            return "klodderreus";
        }
        return BuiltInRegistries.ENTITY_TYPE.getKey(b.getType()).getPath();
    }

    /** Wie er nu vecht: bij Z2-bazen de strijders, anders de gewone vechters. */
    public static List<ServerPlayer> vechters(VadsrijkBaas b) {
        return b instanceof Z2Baas z ? z.strijders() : b.vechters();
    }

    /** Het huidige doel (Z2-bazen hebben hun eigen doel). */
    @Nullable
    public static ServerPlayer doel(VadsrijkBaas b) {
        return b instanceof Z2Baas z ? z.zDoel() : b.doel();
    }

    /** Elke tick: de lopende bouwdoos en de wind-up afhandelen; eens per seconde
     *  de gevecht-/woededetectie. Zonder staat en zonder vechters gebeurt niets. */
    public static void tick(VadsrijkBaas b, ServerLevel sl) {
        Staat s = STATEN.get(b);
        if (s == null) {
            // Without a staat, one is only created on a whole-second tick with fighters present.
            // Idle bosses therefore get no map entry.
            if (b.tickCount % 20 != 0 || vechters(b).isEmpty()) {
                return;
            }
            s = staat(b);
        }
        long nu = sl.getGameTime();
        // de lopende bouwdoos tikt door, ook als de baas geplofd is
        if (s.lopend != null && !s.lopend.tick(sl)) {
            s.laatste = s.lopend;
            s.lopend = null;
            s.laatsteBouwdoos = nu; // start de wachttijd tot de volgende bouwdoos
        }
        if (b.geplofd()) {
            return;
        }
        // wind-up verlopen → treffer-anim
        if (s.windupTot > 0 && nu > s.windupTot) {
            s.windupTot = -1;
            // The hit animation is skipped while a bouwdoos plays.
            if (s.lopend == null) {
                BaasAnims.speel(b, "vfx_treffer");
            }
        }
        if (b.tickCount % 20 != 0) {
            return;
        }
        boolean vecht = !vechters(b).isEmpty();
        if (vecht && s.gevechtStart < 0) {
            s.gevechtStart = nu;
            s.faseStart = nu;
        } else if (!vecht && b.vads() >= b.maxVads()) {
            s.gevechtStart = -1; // reset → volgende challenger start vers
            s.woede = false;
        }
        // woede (soft-enrage): te lang gevochten → de baas wordt woedend
        if (vecht && !s.woede && s.gevechtStart >= 0 && nu - s.gevechtStart > woedeNa(b)) {
            s.woede = true;
            BaasAnims.speel(b, "vfx_woede");
            Vfx.pose(sl, b, "fase", 20);
            Vfx.golf(sl, b.position(), 10, 0xFF3030, 16);
            for (ServerPlayer p : Vfx.kijkers(b, sl)) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.vfx.woede",
                        Component.translatable(b.titelKey())).withStyle(ChatFormatting.RED));
            }
        }
        // This runs inside the whole-second block, so smoke appears every other second.
        if (s.woede && b.tickCount % 40 == 0) {
            Vfx.deeltjes(sl, Deeltje.ROOK, b.position().add(0, b.getBbHeight() * 0.6, 0),
                    6, 0xC02020, b.getBbWidth() * 0.5, 0.03);
        }
    }

    /** Speelt er nu een bouwdoos? */
    public static boolean loopt(VadsrijkBaas b) {
        Staat s = STATEN.get(b);
        return s != null && s.lopend != null;
    }

    /**
     * Probeert een aanval uit het profiel te starten (gewogen keuze). Geeft de
     * ticks tot de volgende poging; 0 = geen profiel-aanval gestart.
     */
    public static int probeer(VadsrijkBaas b, ServerLevel sl) {
        Staat s = staat(b);
        if (s.lopend != null) {
            // Returns the remaining ticks of the running attack plus 10.
            return s.lopend.aanval.duur() - s.lopend.t() + 10;
        }
        if (b.geplofd() || vechters(b).isEmpty() || b.inIntro()) {
            return 0; // geplofd, geen vechters of nog in de intro
        }
        // geen profiel-aanvallen op een GameTestServer, tenzij OOK_IN_TESTS
        if (!OOK_IN_TESTS && sl.getServer() instanceof GameTestServer) {
            return 0;
        }
        long nu = sl.getGameTime();
        // cooldown na de laatste bouwdoos — in woede kortere adem (sneller achter elkaar)
        int tussen = s.woede ? TUSSEN / 2 : TUSSEN;
        // A value of 0 means no bouwdoos has ended yet, so no wait applies. Otherwise the wait is
        // 180 ticks, or 90 in woede.
        if (s.laatsteBouwdoos > 0 && nu - s.laatsteBouwdoos < tussen) {
            return 0;
        }
        // nieuwe fase → weer aanloop
        if (b.fase() != s.faseGezien) {
            s.faseGezien = b.fase();
            s.faseStart = nu;
        }
        if (s.faseStart < 0) {
            s.faseStart = nu;
        }
        List<Aanval> klaar = new ArrayList<>();
        int som = 0;
        for (Aanval a : BaasProfielen.van(sleutel(b))) {
            if (b.fase() < a.minFase || b.fase() > a.maxFase) {
                continue;
            }
            // eersteWacht only applies in the attack's lowest phase. In later phases it is ready
            // from the start of the phase.
            if (nu - s.faseStart < (a.minFase == b.fase() ? a.eersteWacht : 0)) {
                continue;
            }
            // An attack missing from klaarOp counts as ready (0).
            if (nu < s.klaarOp.getOrDefault(a.id, 0L)) {
                continue;
            }
            klaar.add(a);
            som += a.gewicht;
        }
        // in ~2 van de 3 pogingen een gewogen keuze
        if (klaar.isEmpty() || b.getRandom().nextInt(3) == 0) {
            return 0;
        }
        // Weighted pick. With weights 3 and 1, som is 4; r values 0 to 2 pick the first attack and
        // 3 picks the second.
        int r = b.getRandom().nextInt(som);
        for (Aanval a : klaar) {
            r -= a.gewicht;
            if (r < 0) {
                return start(b, sl, a);
            }
        }
        return 0;
    }

    /** Start `a` nu. Stopt een eventuele lopende, zet `a` op cooldown en geeft
     *  de duur van de aanval plus marge. */
    public static int start(VadsrijkBaas b, ServerLevel sl, Aanval a) {
        Staat s = staat(b);
        if (s.lopend != null) {
            s.lopend.stop(sl, false);
        }
        s.lopend = new Bouwdoos(b, a);
        // in woede de halve cooldown
        s.klaarOp.put(a.id, sl.getGameTime() + (s.woede ? a.wacht / 2 : a.wacht));
        s.lopend.start(sl);
        return a.duur() + 12;
    }

    /**
     * Unlike a bouwdoos that ends by itself, a stop does not set laatsteBouwdoos, so no wait
     * follows.
     */
    public static void stop(VadsrijkBaas b, ServerLevel sl) {
        Staat s = STATEN.get(b);
        if (s != null && s.lopend != null) {
            s.lopend.stop(sl, false);
            s.laatste = s.lopend;
            s.lopend = null;
        }
    }

    /** De lopende bouwdoos, of anders de laatste. */
    @Nullable
    public static Bouwdoos laatste(VadsrijkBaas b) {
        Staat s = STATEN.get(b);
        return s == null ? null : s.lopend != null ? s.lopend : s.laatste;
    }

    /** Flinch bij een treffer, met throttle op zowel tijd als aandeel van z'n
     *  maximum; tijdens een bouwdoos wordt de schade alleen opgeteld. */
    public static void geraakt(VadsrijkBaas b, double schade) {
        // Client-side levels and non-positive damage are ignored.
        if (!(b.level() instanceof ServerLevel sl) || schade <= 0) {
            return;
        }
        Staat s = staat(b);
        if (s.lopend != null) {
            // tijdens een bouwdoos geen flinch, alleen de schade optellen
            s.lopend.castSchade += schade;
            return;
        }
        long nu = sl.getGameTime();
        // The negated comparison also rejects NaN. The hit must be at least 0.4% of maxVads, e.g.
        // 20 for a max of 5000.
        if (nu - s.laatsteFlinch < 30 || !(schade >= b.maxVads() * 0.004)) {
            return;
        }
        s.laatsteFlinch = nu; // minstens 30 ticks tussen flinches
        BaasAnims.speel(b, "vfx_geraakt");
        Vfx.pose(sl, b, "geraakt", 8);
    }

    /** Fase-overgang: lopende bouwdoos stoppen, dan de grote fase-stoot. */
    public static void fase(VadsrijkBaas b, int fase) {
        if (!(b.level() instanceof ServerLevel sl)) {
            return;
        }
        // The bouwdoos stops before the phase run-up resets.
        stop(b, sl);
        Staat s = staat(b);
        s.faseGezien = fase;
        s.faseStart = sl.getGameTime(); // aanloop voor de nieuwe fase weer
        BaasAnims.speel(b, "vfx_fase");
        Vfx.pose(sl, b, "fase", 24);
        Vec3 v = b.position();
        // The radius is at least 8; a gevechtsStraal of 20 gives 16.
        Vfx.golf(sl, v, Math.max(8, b.gevechtsStraal() * 0.8), 0xFFFFFF, 16);
        Vfx.golf(sl, v, Math.max(5, b.gevechtsStraal() * 0.5), 0xFF5FC8, 12);
        Vfx.zuil(sl, v, 14, 0xFFE0A0, 30);
        Vfx.deeltjes(sl, Deeltje.STER, v.add(0, b.getBbHeight() * 0.7, 0), 30, 0xFFF0A0, b.getBbWidth(), 0.25);
        Vfx.schud(sl, v, 32, 0.45F, 16);
    }

    /** Verslagen: de juich-pose + confetti- of kristalregen, daarna wordt de
     *  staat opgeruimd. */
    public static void verslagen(VadsrijkBaas b) {
        if (!(b.level() instanceof ServerLevel sl)) {
            return;
        }
        stop(b, sl);
        BaasAnims.speel(b, "vfx_juich");
        Vfx.pose(sl, b, "juich", 40);
        Vec3 v = b.position().add(0, b.getBbHeight() * 0.6, 0);
        // Z2-bazen (maar geen Z3-bazen) krijgen kristal, de rest confetti
        boolean kristal = b instanceof Z2Baas && !(b instanceof Z3Baas);
        if (kristal) {
            Vfx.deeltjes(sl, Deeltje.KRISTAL, v, 60, 0xB8C8E0, b.getBbWidth() * 0.7, 0.35);
            Vfx.flits(sl, v, 4, 0xD8E8FF);
        } else {
            Vfx.deeltjes(sl, Deeltje.CONFETTI, v, 80, 0xFFFFFF, b.getBbWidth() * 0.6, 0.45);
            Vfx.deeltjes(sl, Deeltje.HART, v.add(0, 1, 0), 18, 0xFF7AC8, b.getBbWidth() * 0.6, 0.12);
            Vfx.flits(sl, v, 5, 0xFF8AD0);
            Vfx.zuil(sl, b.position(), 18, 0xFF8AD0, 50);
        }
        Vfx.golf(sl, b.position(), 12, kristal ? 0xD8E8FF : 0xFF8AD0, 20);
        // Removing the staat drops cooldowns and woede. The next whole-second tick with fighters
        // creates a fresh one.
        STATEN.remove(b);
    }

    // --- Gedeelde primitieven voor custom aanvallen ---

    /** Wind-up: wind-up-pose + gloed; de treffer-anim volgt na `ticks` + 8 ticks.
     *  Vuurt níet als er een bouwdoos loopt. */
    public static void windup(VadsrijkBaas b, int ticks) {
        if (!(b.level() instanceof ServerLevel sl) || loopt(b)) {
            return;
        }
        // For example, ticks 20 at game time 1000 gives 1028. tick() then plays the hit animation
        // from 1029.
        staat(b).windupTot = sl.getGameTime() + ticks + 8L;
        BaasAnims.speel(b, "vfx_windup");
        Vfx.pose(sl, b, "windup", ticks);
        Vfx.deeltjes(sl, Deeltje.GLOED, b.position().add(0, b.getBbHeight() * 0.5, 0),
                8, 0xFFE0A0, b.getBbWidth() * 0.5, 0.02);
    }

    /** Toont de cast-melding `vadsrijk.vfx.aanval.<id>`, als er geen bouwdoos loopt. */
    public static void cast(VadsrijkBaas b, String id, int ticks) {
        if (!loopt(b)) {
            Vfx.cast(b, "vadsrijk.vfx.aanval." + id, ticks, false);
        }
    }

    /** De impact: treffer-pose + golf + flits, als er geen bouwdoos loopt. */
    public static void treffer(VadsrijkBaas b, Vec3 waar, double r, int kleur) {
        if (!(b.level() instanceof ServerLevel sl) || loopt(b)) {
            return;
        }
        // Clearing this keeps tick() from playing the hit animation a second time.
        staat(b).windupTot = -1; // de wind-up is afgehandeld
        BaasAnims.speel(b, "vfx_treffer");
        Vfx.pose(sl, b, "treffer", 8);
        Vfx.golf(sl, waar, r, kleur, 10);
        Vfx.flits(sl, waar.add(0, 0.8, 0), Math.max(1.5, r * 0.6), kleur);
    }
}
