/*
 * A raid boss that runs three mechanics from its per-tick vecht method. Poster waves spawn
 * Plakposter adds and track them by UUID. Rules are announced with a warning countdown and then
 * punish players who break them. In phase 2 one player at a time is stuck to the floor by a Z3Doel
 * that follows them until it is destroyed or its timer runs out. The state fields regelT and plakT
 * use -1 to mean no rule is running and no one is stuck. vecht, startRegel and plak set this
 * state, and remove discards every spawned entity still being tracked.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * De Posterwand. Mechanieken:
 *  - POSTER-GOLF: posters verschijnen aan de muren als adds.
 *  - REGELS: de baas kondigt een regel af, daarna straft ze wie 'm breekt.
 *  - AANGEPLAKT (fase 2): een Z3Doel aan de voeten van een speler, dat kapot moet.
 * Fase 2 begint op 50%.
 */
public class Posterwand extends Z7RaidBaas {

    /** De regels die de baas kan afkondigen. */
    public static final String[] REGELS = { "springen", "rennen", "rij",
            "afstand", "stilte" };

    /**
     * UUIDs of the posters that golf spawned. vecht drops entries whose entity is gone, plakTerug
     * and posterWeg remove single entries, and remove discards whatever is left.
     */
    private final List<UUID> posters = new ArrayList<>();
    /**
     * Set together with aangeplakt in plak and cleared together in plakEinde, so both are null or
     * both are set.
     */
    @Nullable private UUID plakpak;   // het plakpak-doel bij de aangeplakte speler
    @Nullable private UUID aangeplakt;
    /**
     * plakTick counts this down from 200; at 0 the stuck player is punished, and -1 means no one
     * is stuck.
     */
    private int plakT = -1;                 // resterende plaktijd
    /**
     * Counted down in vecht only while no cast or intro is running and there are players; at 0
     * golf runs and sets it to 500 or 700.
     */
    private int golfCd = 400;               // 20s: posters golven
    /**
     * Only decremented in phase 2 while no one is stuck; opFase sets it to 60 and each new
     * sticking sets it to 440.
     */
    private int plakCd = 240;               // aangeplakt alleen fase 2
    /**
     * Starts at 0 in startRegel and regelTick raises it by one each tick; -1 lets kiesAanval pick
     * the next rule.
     */
    private int regelT = -1;                // lopende regel
    /**
     * Index into REGELS of the latest rule; kiesAanval reads it to make repeats less likely, and
     * -1 matches no rule.
     */
    private int regelNr = -1;
    private int rennenT;
    /**
     * Ends of the 40-block line for the rule at index 2, set in startRegel and checked when the
     * warning ends.
     */
    private Vec3 rijA = Vec3.ZERO;
    private Vec3 rijB = Vec3.ZERO;

    /**
     * Counters that only go up: posters that reached the boss, punishments, stickings and
     * stickings that were broken.
     */
    public int geplakt;
    public int gestraft;
    public int vastgeplakt;
    public int losgescheurd;

    public Posterwand(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override public String baasId() { return "posterwand"; }
    @Override public int verdieping() { return 1; }
    @Override protected double basisHp() { return 34000D; }
    @Override protected double basisKlap() { return 205D; }
    /**
     * A single threshold at 0.5, so there is one phase change and opFase acts only on fase 2.
     */
    @Override protected double[] fases() { return new double[] { 0.5 }; }
    @Override protected String[] actieAnimaties() {
        return new String[] { "klap", "plak", "schud", "roep" };
    }

    @Override
    protected void opFase(int fase) {
        if (fase == 2) {
            kaartAlle("vadsrijk.z7raid.posterwand.fase2", 0xFF2A2A);
            // Pulls the next wave forward to at most 40 ticks away, but leaves a shorter remaining
            // cooldown as it is.
            golfCd = Math.min(golfCd, 40);
            plakCd = 60;
        }
    }

    public int postersOver() { return posters.size(); }
    public boolean regelBezig() { return regelT >= 0; }

    // ---- aanvallen ----

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // No new rule while there are no players, a rule is running or a cast is under way; a rest
        // of 10 makes the boss try again shortly.
        if (l.isEmpty() || regelBezig() || giet()) {
            rustT = 10;
            return;
        }
        // willekeurige regel, bij herhaling soms de volgende
        int n = getRandom().nextInt(REGELS.length);
        // A repeated pick moves on to the next rule half the time, so repeats stay possible. For
        // example, with regelNr 4 and n 4, (4+1)%5 gives 0.
        if (n == regelNr && getRandom().nextBoolean()) {
            n = (n + 1) % REGELS.length;
        }
        startRegel(sl, n);
    }

    // ---- POSTER-GOLF ----

    /** Zet een golf posters uit bij willekeurige borden aan de muur. */
    public void golf(ServerLevel sl) {
        int n = adds(Z7Schaal.adds(n()));
        for (int i = 0; i < n; i++) {
            // One of eight wall boards, chosen independently for each poster, so several posters
            // can share a board.
            int bord = getRandom().nextInt(8);
            // in een test rond het midden, anders bij het bord op 18.5 blokken
            Vec3 v = testN > 0
                    ? zMidden().add(Math.cos(i) * 12D, 0D, Math.sin(i) * 12D)
                    : Vec3.atBottomCenterOf(Z7RaidPlekken.midden(1))
                            .add(Math.cos(Z7RaidPlekken.posterHoek(bord)) * 18.5D,
                                    0D, Math.sin(Z7RaidPlekken.posterHoek(bord)) * 18.5D);
            // If create returns nothing or another type, this poster is skipped, so n is the
            // planned count and not a guaranteed one.
            if (Z7RaidRegistry.PLAKPOSTER.get().create(sl,
                    EntitySpawnReason.MOB_SUMMONED) instanceof Plakposter p) {
                p.meester = getUUID();
                p.testN = testN;
                p.testFilter = testFilter;
                p.stelIn(mobLevel(), element(), false, Set.of());
                p.schaal(0);
                p.snapTo(v.x, v.y, v.z, 0f, 0f);
                p.zetThuis(zMidden());
                sl.addFreshEntity(p);
                // Recorded only after the entity is added, so vecht's pruning and remove can find
                // it again.
                posters.add(p.getUUID());
                Vfx.deeltjes(sl, Deeltje.CONFETTI, v.add(0D, 1.2D, 0D),
                        12, 0xF0E8DC, 0.6D, 0.1D);
                // lamp bij het bord aan
                if (testN == 0) Z7RaidBouw.lamp(sl, 1, bord * 2, true);
            }
        }
        anim("roep");
        zeg("vadsrijk.z7raid.posterwand.golf", ChatFormatting.GOLD, n);
        // Also overrides the 40-tick cap from opFase once that wave has fired.
        golfCd = fase() >= 2 ? 500 : 700;
    }

    /** Een poster die de baas bereikt: ze heelt 3% en de poster verdwijnt. */
    void plakTerug(ServerLevel sl, Plakposter p) {
        // Removed from tracking before discard so postersOver stays accurate.
        posters.remove(p.getUUID());
        geplakt++;
        // For example, with maxVads at 34000 this heals 1020.
        heal((float) (maxVads() * 0.03));
        Vfx.straal(sl, p.position().add(0D, 1D, 0D),
                position().add(0D, 2D, 0D), 0.5D, 0xF0E8DC, 8);
        zeg("vadsrijk.z7raid.posterwand.terug", ChatFormatting.RED);
        p.discard();
    }

    /**
     * Lets a poster that ends some other way drop out of tracking right away.
     */
    void posterWeg(UUID u) { posters.remove(u); }

    // ---- AANGEPLAKT ----

    /** Je voeten worden aan de vloer geplakt; je komt los door het plakpak kapot te maken. */
    public void plak(ServerLevel sl, ServerPlayer p) {
        if (Z7RaidRegistry.PLAKPAK.get().create(sl,
                EntitySpawnReason.MOB_SUMMONED) instanceof Z3Doel d) {
            // plakpak met 2% van de max-vads, 10s tot de straf
            d.koppel(this, 0, maxVadsZonderZone() * 0.02, p.position());
            sl.addFreshEntity(d);
            plakpak = d.getUUID();
            aangeplakt = p.getUUID();
            plakT = 200;
            vastgeplakt++;
            // Shows the sticking as the active rule; plakEinde puts the display back to rust.
            regel("aangeplakt", 0xF0F0B0A8);
            sector(p.position(), 0.4D);
            meld(p, "vadsrijk.z7raid.posterwand.jij_geplakt",
                    ChatFormatting.RED);
            anim("plak");
        }
    }

    public boolean plakt() { return plakT >= 0; }

    /** Het plakpak is kapot: de speler is los. */
    @Override
    public void doelKapot(Z3Doel d, @Nullable LivingEntity bron) {
        // Other Z3Doel targets that break are ignored, and only the current plakpak frees the
        // player.
        if (!d.getUUID().equals(plakpak)) return;
        if (!(level() instanceof ServerLevel sl)) return;
        losgescheurd++;
        d.discard();
        sl.sendParticles(ParticleTypes.WHITE_ASH,
                d.getX(), d.getY() + 1D, d.getZ(), 40, 0.5D, 0.8D, 0.5D, 0.1D);
        plakEinde(sl);
        zeg("vadsrijk.z7raid.posterwand.los", ChatFormatting.GREEN);
    }

    /**
     * Shared reset for the three ways a sticking ends: the plakpak breaks, the timer expires, or
     * the player or plakpak is lost. After it, plakTick does nothing and vecht's phase-2 countdown
     * resumes.
     */
    private void plakEinde(ServerLevel sl) {
        plakT = -1;
        plakpak = null;
        aangeplakt = null;
        licht(false);
        regel("rust", 0);
    }

    private void plakTick(ServerLevel sl) {
        if (plakT < 0) return;
        // Both entities are looked up by UUID each tick and become null if they are not found or
        // have another type.
        ServerPlayer p = aangeplakt == null ? null
                : sl.getEntity(aangeplakt) instanceof ServerPlayer sp ? sp : null;
        Z3Doel d = plakpak == null ? null
                : sl.getEntity(plakpak) instanceof Z3Doel z ? z : null;
        // A lost or dead player, or a vanished plakpak, ends the sticking without the penalty.
        if (p == null || d == null || !p.isAlive()) {
            if (d != null) d.discard();
            plakEinde(sl);
            return;
        }
        // het plakpak volgt de speler, die zwaar vertraagd wordt
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 10, 6, false, false));
        d.zetPlek(p.position());
        // Pre-decrement means that with plakT at 200 the penalty lands on the 200th tick.
        if (--plakT == 0) {
            mech(p, 0.4D, "aangeplakt");
            d.discard();
            plakEinde(sl);
        }
    }

    // ---- REGELS ----

    public void startRegel(ServerLevel sl, int nr) {
        regelNr = nr;
        regelT = 0;
        String p = REGELS[nr];
        // The silence rule runs through giet and not through regelTick. Its callback punishes
        // every strijder and gives each PLAKKERIG for 80, while gestraft rises once per cast and
        // not per player.
        if (nr == 4) {
            anim("roep");
            // stilte: na het gieten straf en Plakkerig voor iedereen
            giet(tg(60), 0.04, () -> {
                for (ServerPlayer a : strijders()) {
                    mech(a, 0.3D, "stilte");
                    Statussen.geef(a, Status.PLAKKERIG, 80,
                            1.0D, this);
                }
                Vfx.golf(sl, zMidden(), 22D, 0x9A9AA6, 18);
                gestraft++;
            }, null);
            // With regelT at -1, regelBezig is false and regelTick skips this rule.
            regelT = -1;    // de giet#tick draagt 'm
            laatsteAanval = p;
            rustT = tg(60) + 30;
            return;
        }
        regel(p, nr == 2 ? 0xF0FFC8E8 : 0xF0F0B0A8);
        anim("schud");
        if (nr == 2) {
            // One of 8 directions in steps of 45 degrees, and the line runs 20 blocks each way
            // through the centre.
            double hoek = getRandom().nextInt(8) * Math.PI / 4D;
            Vec3 r = new Vec3(Math.cos(hoek), 0D, Math.sin(hoek));
            rijA = zMidden().subtract(r.scale(20D));
            rijB = zMidden().add(r.scale(20D));
            Telegraaf.lijn(sl, rijA, rijB, 4D, tg(60), 0xFF5FC8);
            // lampen in de sector van de rij aan
            if (testN == 0 ) {
                Z7RaidBouw.sector(sl, 1, hoek, 0.25D);
                for (int i = 0; i < 16; i++) {
                    // Angle between a lamp and the direction of rijA (hoek plus pi), wrapped into
                    // 0 to pi with atan2 of sin and cos. For example, with hoek 0 the lamp at
                    // angle pi gives d 0 and is lit.
                    double d = Math.abs(Math.atan2(
                            Math.sin(Z7RaidPlekken.lampHoek(i) - hoek - Math.PI),
                            Math.cos(Z7RaidPlekken.lampHoek(i) - hoek - Math.PI)));
                    if (d <= 0.25D) Z7RaidBouw.lamp(sl, 1, i, true);
                }
            }
        } else if (nr == 3) {
            licht(true);
            // afstand: een cirkel rond elke speler
            for (ServerPlayer a : strijders()) {
                // The circles last tg(50), the same warning regelTick uses for rule 3.
                Telegraaf.cirkel(sl, voetVan(a), 3.0D, tg(50),0xFF2A2A);
            }
        } else {
            licht(true);
        }
        laatsteAanval = p;
        // Rennen keeps checking for 60 ticks after the warning, so it gets 80 extra rest against
        // 40 for the others.
        rustT = tg(60) + (nr == 1 ? 60 : 20) + 20;
    }

    private void regelTick(ServerLevel sl) {
        if (regelT < 0) return;
        regelT++;
        // Must match the telegraph times set in startRegel, which are 50 for afstand and 60
        // otherwise.
        int waarschuw = tg(nr() == 3 ? 50 : 60);
        switch (regelNr) {
            // A single check on the tick the warning ends, then the rule is over.
            case 0 -> {     // springen: wie niet op de grond staat
                if (regelT >= waarschuw) {
                    for (ServerPlayer a : strijders()) {
                        if (!a.onGround()) {
                            mech(a, 0.3D, "verboden_springen");
                            Vfx.flits(sl, a.position().add(0D, 1D, 0D), 1.2D, 0x9A9AA6);
                            gestraft++;
                        }
                    }
                    klaarRegel();
                }
            }
            case 1 -> {     // rennen: controle een keer per sec
                // Checks at 0, 20, 40 and 60 ticks past the warning, four in all; the last one
                // runs in the same tick as klaarRegel below.
                if (regelT >= waarschuw && (regelT - waarschuw) % 20 == 0) {
                    for (ServerPlayer a : strijders()) {
                        if (a.isSprinting()
                                || a.getDeltaMovement().horizontalDistanceSqr() > 0.06) {
                            mech(a, 0.15D, "verboden_rennen");
                            a.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2, false, false));
                            gestraft++;
                        }
                    }
                }
                if (regelT >= waarschuw + 60) klaarRegel();   // 3 sec ren-vrij
            }
            case 2 -> {     // rij: buiten de STROOK (4 blokken) = straf
                if (regelT >= waarschuw) {
                    Vfx.straal(sl, rijA.add(0D, 0.3D, 0D),
                            rijB.add(0D, 0.3D, 0D), 2D, 0xFF9AD8, 10);
                    for (ServerPlayer a : strijders()) {
                        if (!inStrook(a.position(), rijA, rijB, 4D)) {
                            mech(a, 0.4D, "niet_in_de_rij");
                            gestraft++;
                        }
                    }
                    klaarRegel();
                }
            }
            case 3 -> {     // afstand: binnen 3 blokken van een ander = straf
                if (regelT >= waarschuw) {
                    List<ServerPlayer> l = strijders();
                    for (ServerPlayer a : l) {
                        boolean te = false;
                        // A squared distance under 9 means closer than 3 blocks. Every player
                        // takes some damage, but only those too close count in gestraft.
                        for (ServerPlayer b : l) if (b != a && b.distanceToSqr(a) < 9D) te = true;
                        mech(a, te ? 0.25D : 0.10D, "afstand");
                        if (te) gestraft++;
                        Vfx.golf(sl, voetVan(a), 3.2D,
                                te ? 0xFF2A2A : 0x9A9AA6, 8);
                    }
                    klaarRegel();
                }
            }
            // Any other index ends the rule at once; index 4 never gets here because its regelT
            // stays -1.
            default -> klaarRegel();
        }
    }

    private int nr() { return regelNr; }

    /**
     * Ends a rule: regelT -1 frees kiesAanval, and the lights and rule display go back to rest.
     */
    private void klaarRegel() {
        regelT = -1;
        licht(false);
        regel("rust", 0);
    }

    // ---- ticks ----

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Rules, the sticking and pruning run before the early return, so they keep going during a
        // cast, the intro or with no players.
        regelTick(sl);
        plakTick(sl);
        // posters die dood zijn tellen niet meer
        posters.removeIf(u -> !(sl.getEntity(u) instanceof Plakposter p) || p.isRemoved());

        if (gietTick() || inIntro() || l.isEmpty()) return;

        if (--golfCd <= 0) golf(sl);

        // aangeplakt alleen in fase 2 en niet als er al iemand vastzit
        if (fase() >= 2 && plakT < 0 && --plakCd <= 0) {
            plakCd = 440;
            plak(sl, l.get(getRandom().nextInt(l.size())));
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Discards the tracked posters and the plakpak before the boss itself goes away.
        if (level() instanceof ServerLevel sl) {
            // posters en plakpak opruimen
            for (UUID u : posters) {
                if (sl.getEntity(u) instanceof Plakposter p) p.discard();
            }
            if (plakpak != null && sl.getEntity(plakpak) instanceof Z3Doel d) d.discard();
        }
        super.remove(reason);
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // geplofd is read before super.verslagen runs, and the group line is said only when it was
        // false.
        boolean was = geplofd();
        if (!was) zegGroep("vadsrijk.z7raid.posterwand.zeg.einde");
        super.verslagen(laatste);
    }
}
