package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Balans;
import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.beleving.Beleving;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.MobBalans;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;

import org.slf4j.Logger;

/**
 * Basis voor bazen, gebouwd op {@link VadsrijkMob}: fases, een
 * per-speler {@link Bijdrage}, gevechten in een arena of binnen een losse
 * straal, en een kist als beloning. Per baas bouw je een kind dat
 * [titelKey] en [fases] invult.
 */
public abstract class VadsrijkBaas extends VadsrijkMob {

    public static final int INTRO_TICKS = 100;
    public static final int KORT_TICKS = 30;

    protected final Bijdrage bijdragen = new Bijdrage();
    @Nullable protected Arena arena;
    public String arenaId = "";
    private int fase = 1;
    protected long introTot;
    private int spelersGeschaald = 1;

    protected VadsrijkBaas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Bosses never despawn on their own.
        this.setPersistenceRequired();
    }

    /** Drempels van Vads-fase-overgangen, aflopend, als fractie van [maxVads]. */
    protected abstract double[] fases();

    /** Wordt aangeroepen bij het begin van een nieuwe fase. */
    protected void opFase(int fase) {}

    public abstract String titelKey();

    public String ondertitelKey() { return titelKey() + ".onder"; }

    /**
     * Straal in blokken waarbinnen een baas zonder arena zijn naam, Vads en
     * fase toont, of 0 voor geen.
     */
    public int losseStraal() { return 0; }

    private final Set<UUID> losseKijkers = new HashSet<>();

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && level() instanceof ServerLevel sl) {
            vechtTick(sl);
            BaasVfx.tick(this, sl);
        }
        // Losse baas-balk: toon naam/Vads/fase elke 5 ticks aan wie in de buurt is.
        if (!level().isClientSide() && this.tickCount % 5 == 0
                && level() instanceof ServerLevel sl2) {
            if (arena == null && losseStraal() > 0 && !geplofd()) {
                double r = losseStraal();
                Set<UUID> nu = new HashSet<>();
                for (ServerPlayer p : sl2.players()) {
                    if (p.isSpectator() || p.distanceToSqr(this) > r * r) continue;
                    nu.add(p.getUUID());
                    KernPayloads.stuur(p, new KernPayloads.BaasBalk(getId(),
                            Component.translatable(titelKey()), fase(),
                            (float) vads(), (float) maxVads(),
                            muziek() == null ? "" : muziek().toString()));
                }
                // A bar with id -1 and zero values is sent to clear it for players who walked out
                // of range.
                for (UUID weg : losseKijkers) {
                    if (!nu.contains(weg)
                            && sl2.getEntity(weg) instanceof ServerPlayer p) {
                        KernPayloads.stuur(p,
                                new KernPayloads.BaasBalk(-1, Component.empty(), 0, 0f, 0f));
                    }
                }
                losseKijkers.clear();
                losseKijkers.addAll(nu);
                // De losse baas schaalt mee met het aantal spelers in zijn straal.
                schaal(nu.size());
                // Skips the clearing below. Players who left the radius already got an empty bar
                // in the loop above.
                return;
            }
            // With an arena, with no loose radius, or after death, every former viewer gets an
            // empty bar.
            for (UUID weg : losseKijkers) {
                if (sl2.getEntity(weg) instanceof ServerPlayer p) {
                    KernPayloads.stuur(p, new KernPayloads.BaasBalk(-1, Component.empty(), 0, 0f, 0f));
                }
            }
            losseKijkers.clear();
        }
    }

    // --- Inslagen ---------------------------------------------------------
    // Een projectiel vliegt in een boog van de baas naar de inslag-plek en
    // raakt bij aankomst, met geluid en deeltjes.

    private record Inslag(Vec3 van, Vec3 plek, double straal, int duur,
                          int[] t,
                          double factor, String skill, @Nullable Status st,
                          int stTicks, ParticleOptions deeltje) {}

    private final List<Inslag> inslagen = new ArrayList<>();
    // Huidig doelwit; wisselt af en toe naar de dichtstbijzijnde vechter.
    @Nullable private UUID doelId;
    private int doelWissel;
    private int buitenT;         // ticks buiten de arena → terugspringen
    private int leegT;           // ticks zonder speler in de arena
    private long teVerBericht;   // cooldown van de te-ver-melding

    /** Midden van het gevecht: arena-centrum, anders de thuisplek. */
    public Vec3 gevechtsMidden() {
        if (arena != null) return Vec3.atBottomCenterOf(arena.centrum());
        return thuis != null ? thuis : position();
    }

    /** Straal van het gevechtsgebied in blokken. */
    public double gevechtsStraal() {
        return arena != null ? arena.straal()
                : losseStraal() > 0 ? losseStraal() : 24.0;
    }

    /**
     * Of een speler-positie binnen het eigen vechtgebied valt: de arena,
     * of voor losse bazen de gevechtsstraal.
     */
    public boolean inGevecht(Player p) {
        if (p.isSpectator()) return false;
        if (arena != null) return arena.binnen(p.getX(), p.getY(), p.getZ());
        double r = gevechtsStraal();
        return p.distanceToSqr(this) <= r * r;
    }

    /** Extra filter op welke spelers als vechter meetellen. */
    public Predicate<ServerPlayer> testFilter = p -> true;

    /** Levende, doel-waardige spelers in het gevechtsgebied; creatief alleen als er niemand anders is. */
    public List<ServerPlayer> vechters() {
        List<ServerPlayer> l = new ArrayList<>();
        List<ServerPlayer> creatief = new ArrayList<>();
        if (!(level() instanceof ServerLevel sl)) return l;
        for (ServerPlayer p : sl.players()) {
            if (!p.isAlive() || !testFilter.test(p) || !inGevecht(p) || Flauwvallen.beschermd(p)
                    || RijkScenes.bezig(p)) {
                continue;
            }
            (p.isCreative() ? creatief : l).add(p);
        }
        // Creative players are returned only when no other player qualifies.
        return l.isEmpty() ? creatief : l;
    }

    /** Het huidige spelersdoel, zolang het leeft. */
    @Nullable
    public ServerPlayer doel() {
        if (doelId == null || !(level() instanceof ServerLevel sl)
                || !(sl.getEntity(doelId) instanceof ServerPlayer p) || !p.isAlive()) return null;
        return p;
    }

    /** De verste vechter. */
    @Nullable
    public ServerPlayer verste() {
        ServerPlayer best = null; double d = -1;
        for (ServerPlayer p : vechters()) {
            double x = p.distanceToSqr(this);
            if (x > d) { d = x; best = p; }
        }
        return best;
    }

    /** De verste vechter die al minstens [VER_TICKS] ticks verder dan [VER] blokken staat. */
    @Nullable
    public ServerPlayer afstandsSpeler() {
        ServerPlayer best = null; double d = -1;
        for (ServerPlayer p : vechters()) {
            if (verT.getOrDefault(p.getUUID(), 0) >= VER_TICKS && p.distanceToSqr(this) > d) {
                d = p.distanceToSqr(this); best = p;
            }
        }
        return best;
    }

    /** Meestal (2 op 3) de afstandsspeler als die er is, anders het huidige doel. */
    @Nullable
    public ServerPlayer volgendDoel() {
        ServerPlayer v = afstandsSpeler();
        // nextInt(3) > 0 picks the distant player 2 times out of 3.
        return v != null && getRandom().nextInt(3) > 0 ? v : doel();
    }

    /** Voetpunt van een doelwit, binnen de arena gehouden. */
    public Vec3 voetenVan(LivingEntity p) {
        // The +.01 keeps a player standing just below a whole block from flooring one block too
        // low.
        Vec3 v = new Vec3(p.getX(), Math.floor(p.getY() + .01), p.getZ());
        if (arena != null) {
            Vec3 m = gevechtsMidden(), d = v.subtract(m).multiply(1, 0, 1);
            // Targets are pulled to at most radius minus 2 from the centre, but never closer than
            // 3.
            double max = Math.max(3, arena.straal() - 2);
            if (d.length() > max) {
                Vec3 r = m.add(d.normalize().scale(max)); v = new Vec3(r.x, v.y, r.z);
            }
        }
        return v;
    }

    // --- Sprong -----------------------------------------------------------

    private int sprongT = -1, sprongDuur;
    private Vec3 sprongVan = Vec3.ZERO, sprongNaar = Vec3.ZERO;
    private double sprongHoogte;
    @Nullable private Vec3 thuis;

    /**
     * Sprong naar een punt in een boog. Landt hij, dan roept hij [geland]
     * aan.
     */
    public void springNaar(Vec3 naar, int ticks, double hoogte) {
        sprongVan = position();
        sprongNaar = naar;
        // Jumps last at least 4 ticks.
        sprongDuur = Math.max(4, ticks);
        sprongT = 0;
        sprongHoogte = hoogte;
        setNoGravity(true);
        getNavigation().stop();
    }

    /** Zit de baas midden in een sprong door de lucht? */
    public boolean inSprong() { return sprongT >= 0; }

    /** Wordt aangeroepen bij de landing van een sprong. */
    protected void geland() {}

    /**
     * Gooi een projectiel naar het huidige voetpunt van [p], met een geplande
     * inslag en meteen een zichtbare telegraaf op de grond.
     */
    public void lob(LivingEntity p, double straal, int ticks, double factor,
                    String skill, @Nullable Status st, int stTicks,
                    ParticleOptions deeltje, int kleur) {
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 plek = voetenVan(p);
        Telegraaf.cirkel(sl, plek, straal, ticks, kleur);
        Vec3 van = position().add(0, getBbHeight() * .8, 0);
        inslagen.add(new Inslag(van, plek, straal, ticks, new int[1], factor,
                skill, st, stTicks, deeltje));
        swing(InteractionHand.MAIN_HAND);
        sl.playSound(null, blockPosition(), SoundEvents.LLAMA_SPIT,
                SoundSource.HOSTILE, 2f, .5f);
    }

    /** Raak vechters binnen [r] van [v]; geeft het aantal geraakten terug. */
    public int raakRond(Vec3 v, double r, double factor, String skill,
                        @Nullable Status st, int stTicks, double duw) {
        int n = 0;
        for (ServerPlayer p : vechters()) {
            double dx = p.getX() - v.x, dz = p.getZ() - v.z;
            // Only the horizontal circle counts, plus a vertical band of under 3 blocks.
            if (dx * dx + dz * dz > r * r || Math.abs(p.getY() - v.y) >= 3) continue;
            Schade.doe(new Schade.Klap(this, p, basisSchade(mobLevel())
                    * factor, element(), Schade.Soort.MELEE, false, skill));
            // Status strength is half the mob level, with a floor of 0.4.
            if (st != null) Statussen.geef(p, st, stTicks, Math.max(.4, mobLevel() * .5), this);
            if (duw > 0) {
                Vec3 weg = new Vec3(dx, 0, dz);
                // A player exactly at the centre is pushed along +x.
                weg = weg.lengthSqr() < .01 ? new Vec3(1, 0, 0) : weg.normalize();
                p.setDeltaMovement(weg.x * duw, .5, weg.z * duw); p.hurtMarked = true;
            }
            n++;
        }
        return n;
    }

    /** Subklassen met eigen gevechtslogica slaan de standaard doelkeuze en arena-bewaking over. */
    protected boolean eigenGevecht() { return false; }

    /** Verdwijnt met een wolkje wanneer de arena te lang leeg is. */
    protected void leegReset() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1, getZ(), 30, 1.5, 1, 1.5, .02);
        }
        discard();
    }

    /** Ticks dat elke vechter verder dan [VER] blokken van de baas staat. */
    private final Map<UUID, Integer> verT = new HashMap<>();
    public static final double VER = 9.0;
    public static final int VER_TICKS = 50;

    private void vechtTick(ServerLevel sl) {
        if (thuis == null) thuis = position();
        Iterator<Inslag> it = inslagen.iterator();
        while (it.hasNext()) {
            Inslag i = it.next();
            // Record fields are final, so the tick counter lives in a one-element array.
            int t = ++i.t()[0];
            double f = (double) t / i.duur();
            Vec3 v = i.van().lerp(i.plek(), f)
                    .add(0, 4 * Math.max(3, i.van().distanceTo(i.plek()) * .35) * f * (1 - f), 0);
            sl.sendParticles(i.deeltje(), v.x, v.y, v.z, 3, .15, .15, .15, .01);
            if (t >= i.duur()) {
                it.remove();
                sl.sendParticles(i.deeltje(), i.plek().x, i.plek().y + .4, i.plek().z, 40,
                        i.straal() * .4, .3, i.straal() * .4, .05);
                sl.playSound(null, BlockPos.containing(i.plek()), SoundEvents.SLIME_SQUISH,
                        SoundSource.HOSTILE, 1.6f, .6f);
                // Particles and sound still play if the boss died mid-flight, but no damage is
                // dealt.
                if (!geplofd()) raakRond(i.plek(), i.straal(), i.factor(), i.skill(), i.st(), i.stTicks(), .4);
            }
        }
        if (sprongT >= 0) {
            sprongT++;
            double f = Math.min(1, (double) sprongT / sprongDuur);
            Vec3 v = sprongVan.lerp(sprongNaar, f).add(0, 4 * sprongHoogte * f * (1 - f), 0);
            setPos(v.x, v.y, v.z);
            // Velocity and fall distance are reset every jump tick, so physics does not fight the
            // position set above and the landing deals no fall damage.
            setDeltaMovement(Vec3.ZERO);
            resetFallDistance();
            if (f >= 1) {
                // Cleared before geland(), so a geland() that calls springNaar starts a new jump
                // that is not cancelled here.
                sprongT = -1;
                setNoGravity(false);
                // Niet in een blok blijven steken: hooguit zes blokken omhoog.
                for (int up = 0; up < 6 && !sl.noCollision(this); up++) {
                    setPos(getX(), Math.floor(getY()) + 1, getZ());
                }
                if (!geplofd()) geland();
            }
        }
        // Targeting and arena upkeep run only every 5 ticks. They are skipped after death and for
        // bosses with their own fight logic.
        if (geplofd() || tickCount % 5 != 0 || eigenGevecht()) return;
        List<ServerPlayer> l = vechters();
        Set<UUID> nu = new HashSet<>();
        for (ServerPlayer p : l) {
            nu.add(p.getUUID());
            // This runs every 5 ticks, so the counter grows by 5 per check. Any check closer than
            // VER resets it, so VER_TICKS of 50 means 10 checks in a row beyond 9 blocks.
            verT.put(p.getUUID(), p.distanceToSqr(this) > VER * VER
                    ? verT.getOrDefault(p.getUUID(), 0) + 5 : 0);
        }
        // Drops counters of players no longer fighting, so returning players start from zero.
        verT.keySet().retainAll(nu);
        ServerPlayer d = doel();
        // && binds tighter than ||. A new target is chosen when there is none, when it left the
        // fight, or on every 16th check (every 80 ticks) with a 1 in 3 chance. The counter only
        // advances when the first two tests fail.
        if (d == null || !l.contains(d) || ++doelWissel % 16 == 0 && getRandom().nextInt(3) == 0) {
            ServerPlayer best = null; double bd = Double.MAX_VALUE;
            for (ServerPlayer p : l) {
                double x = p.distanceToSqr(this);
                if (x < bd) { bd = x; best = p; }
            }
            // Bij een geldig huidig doel blijft het de helft van de keren staan.
            if (best != null && d != null && l.contains(d) && getRandom().nextBoolean()) best = d;
            d = best;
            doelId = d == null ? null : d.getUUID();
        }
        if (d != null) {
            // A creative player is looked at but never made the mob's target.
            if (!d.isCreative() && getTarget() != d) setTarget(d);
            getLookControl().setLookAt(d, 30f, 30f);
        } else if (getTarget() instanceof Player) {
            setTarget(null);
        }
        // Upkeep runs only while the registered arena for this id is this same object, and not
        // during a jump.
        if (arena != null && Arenas.van(arena.id()) == arena && !inSprong()) {
            Vec3 m = gevechtsMidden();
            double dx = getX() - m.x, dz = getZ() - m.z;
            // Outside means beyond the arena radius plus a 2-block margin. Six checks outside
            // (about 30 ticks) trigger a 20-tick jump back to the centre.
            buitenT = dx * dx + dz * dz > Math.pow(arena.straal() + 2, 2) ? buitenT + 5 : 0;
            if (buitenT >= 30) {
                buitenT = 0;
                springNaar(m, 20, 6);
            }
            boolean iemand = false;
            for (ServerPlayer p : sl.players()) {
                iemand |= !p.isSpectator() && arena.binnen(p.getX(), p.getY(), p.getZ());
            }
            leegT = iemand ? 0 : leegT + 5;
            // 600 ticks (about 30 seconds) with nobody inside removes the boss only if it is
            // damaged. A boss at full Vads stays.
            if (leegT >= 600 && vads() < maxVads()) leegReset();
        }
    }

    /** Spelers in de arena tellen ook mee voor quest-voortgang. */
    @Override
    protected List<ServerPlayer> ookVoorQuests(ServerLevel sl) {
        return arena == null ? List.of() : Arenas.spelersBinnen(sl, arena);
    }

    // --- Fases ------------------------------------------------------------

    public int fase() { return fase; }
    public Bijdrage bijdragen() { return bijdragen; }
    @Nullable public Arena arena() { return arena; }
    public void zetArena(Arena a) { this.arena = a; this.arenaId = a.id(); }
    public boolean inIntro() { return level().getGameTime() < introTot; }

    /** Levensfactor voor bazen, geschaald per zone. */
    @Override
    protected double levenFactor(int level) {
        return MobBalans.baas(level) * Balans.bazenLevenZone(baasZone());
    }

    /** Zone van de baas voor de levensschaal. */
    public int baasZone() { return 0; }

    /**
     * Divides out the zone factor that levenFactor multiplies in.
     */
    public double maxVadsZonderZone() { return maxVads() / Balans.bazenLevenZone(baasZone()); }

    @Override
    protected boolean volNaOudeOpslag() { return true; }

    /**
     * Schaal de baas op met het aantal spelers: de pool groeit additief per
     * extra speler — 1,75x bij 2 spelers, 2,5x bij 3, op de solo-basis.
     */
    public void schaal(int spelers) {
        // Zero players counts as one, so an empty radius brings the pool back to solo size.
        // Unchanged counts skip the recalculation.
        spelers = Math.max(1, spelers);
        if (spelers == spelersGeschaald || geplofd()) return;
        spelersGeschaald = spelers;
        // The pool is additive per extra player. Example: 3 players give 1 + 0.75·2 = 2.5 times
        // the solo Vads.
        zetMaxVads(vadsOp(mobLevel()) * (1.0 + 0.75 * (spelers - 1)), true);
    }

    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // During the intro the boss takes no damage at all and records no contribution.
        if (inIntro()) return; // onwrikbaar tijdens de entree
        // Spelers buiten het gevechtsgebied doen geen schade.
        if (bron instanceof ServerPlayer p && !inGevecht(p)) {
            long nu = level().getGameTime();
            if (nu > teVerBericht) {
                // The out-of-range message shows at most once per 40 ticks.
                teVerBericht = nu + 40;
                p.sendOverlayMessage(Component.translatable("vadsrijk.kern.baas.te_ver")
                        .withStyle(ChatFormatting.GOLD));
            }
            return;
        }
        // The contribution is capped at the Vads left before the hit, so overkill on the last blow
        // does not inflate a player's share. This is recorded before super applies the damage.
        if (bron instanceof ServerPlayer p) bijdragen.schade(p.getUUID(), Math.min(n, vads()));
        double voor = vads();
        super.krijgSchade(n, bron);
        // Measured after super, so it is the Vads actually lost, not the raw amount passed in.
        BaasVfx.geraakt(this, voor - vads());

        // Fases volgen de resterende Vads-fractie.
        double[] f = fases();
        // The floor of 1 keeps the fraction finite when max Vads is zero.
        double frac = vads() / Math.max(1, maxVads());
        // One hit can cross several thresholds. Each crossed phase then fires its own callbacks in
        // order. Example: thresholds {0.66, 0.33}, 1000 max Vads, a hit down to 300 gives frac 0.3
        // and moves phase 1 to 2 to 3. The thresholds must be descending. The phase never exceeds
        // fases().length + 1.
        while (!geplofd() && fase - 1 < f.length && frac <= f[fase - 1]) {
            fase++;
            Beleving.faseMoment(this, fase);
            BaasVfx.fase(this, fase);
            opFase(fase);
            GeluidRegistry.fase(this, fase, f.length + 1);
        }
    }

    @Override public boolean stil() { return super.stil() || inIntro(); }

    // --- Intro ------------------------------------------------------------

    /** Mag deze speler een intro krijgen? */
    public boolean magIntro(ServerPlayer p) { return true; }

    /**
     * De eerste keer een camera-scène van [INTRO_TICKS] ticks met titel;
     * daarna alleen een korte titel.
     */
    public void intro(ServerPlayer p, boolean eersteKeer) {
        var titel = Component.translatable(titelKey()).withStyle(ChatFormatting.BOLD);
        var onder = Component.translatable(ondertitelKey());
        if (!eersteKeer) {
            RijkScenes.titel(p, titel, onder, KORT_TICKS, 12728890);
            return;
        }
        Vec3 b = position().add(0, getBbHeight() * 0.6, 0);
        Vec3 van = p.getEyePosition();
        // Horizontale richting van de baas naar de speler.
        Vec3 richting = van.subtract(b).multiply(1, 0, 1).normalize();
        Vec3 dichtbij = b.add(richting.scale(getBbWidth() * 2.2 + 5.0)).add(0, 2.5, 0);
        // (−z, 0, x) is the horizontal perpendicular, so this camera point sits 5 blocks to the
        // side.
        Vec3 opzij = dichtbij.add(new Vec3(-richting.z, 0, richting.x).scale(5.0)).add(0, 1.5, 0);
        RijkScene s = RijkScene.maak("baas_" + arenaId, INTRO_TICKS)
                .camera(0, van, b)
                .camera(30, dichtbij, b)
                .cameraVolgt(60, dichtbij.add(0, 1.0, 0), getId())
                .cameraVolgt(INTRO_TICKS, opzij, getId())
                .titel(titelKey(), ondertitelKey(), 45, 55, 12728890)
                .bouw();
        RijkScenes.speel(p, s);
        introTot = level().getGameTime() + INTRO_TICKS;
        signatuur();
    }

    /** Eigen opening na de intro. */
    protected void signatuur() {}

    @Nullable
    public Identifier muziek() { return KernMuziek.BAAS; }

    // --- Beloning ---------------------------------------------------------

    private static final Logger GEVECHT_LOG = LogUtils.getLogger();
    public static final double EERSTE_DEEL = 0.5;
    public static final double HERHAAL_DEEL = 0.1;
    public static final double HERHAAL_RAID = 0.2;
    public static final long XP_WACHT_MS = 10 * 60 * 1000L;
    public static final String XP_WACHT = "baas_xp";

    /** Inhoud van de kist voor een speler, uit de loottabel van de baas. */
    protected LootTabel.Resultaat kistInhoud(ServerPlayer p, boolean eersteKill) {
        LootTabel t = lootTabel() == null ? null : LootTabellen.van(lootTabel());
        return t == null ? new LootTabel.Resultaat(List.of(), 0L)
                : t.rol(mobLevel(), getRandom());
    }

    /** Het midden van de kist-cirkel: de arena, anders de baas zelf. */
    protected Vec3 kistMidden() {
        return arena != null ? Vec3.atBottomCenterOf(arena.centrum()) : position();
    }

    /** Wordt aangeroepen nadat een kist voor een speler is geplaatst. */
    protected void kistGeplaatst(ServerPlayer p, BlockPos pos) {}

    /** Sleutel waaronder kills van dit baastype per speler worden bijgehouden. */
    protected String killSleutel() { return "baaskill:" + BuiltInRegistries.ENTITY_TYPE.getKey(getType()); }

    public final String killSleutelVoorBuit() { return killSleutel(); }

    /** Logt duur, schaal en bijdrage per speler van een gewonnen gevecht. */
    protected void gevechtslog(ServerLevel sl) {
        try {
            StringBuilder b = new StringBuilder("[Vadsrijk] boss defeated: ")
                    .append(killSleutel().replace("baaskill:", "")).append(" lv ").append(mobLevel())
                    .append(String.format(Locale.ROOT, " in %.1fs, max Vads %.0f, scaled for %d player(s); helpers:",
                            bijdragen.seconden(), maxVads(), Math.max(1, spelersGeschaald)));
            double totaal = 0;
            // The total is summed first so each share can be given as a percentage. Zero totals
            // and zero durations print 0.
            for (UUID id : bijdragen.spelers()) totaal += bijdragen.van(id)[0];
            for (UUID id : bijdragen.spelers()) {
                double[] w = bijdragen.van(id);
                ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
                // Offline players are shown by the first 8 characters of their UUID.
                String naam = p != null ? p.getGameProfile().name() : id.toString().substring(0, 8);
                String wie = p != null ? " lv " + Spelers.level(p) + " " + Spelers.data(p).klasse : "";
                b.append(String.format(Locale.ROOT, " %s%s dmg %.0f (%.0f%%, %.0f/s) heal %.0f tank %.0f;", naam, wie,
                        w[0], totaal > 0 ? 100.0 * w[0] / totaal : 0.0,
                        bijdragen.seconden() > 0 ? w[0] / bijdragen.seconden() : 0.0,
                        w[1], w[2]));
            }
            GEVECHT_LOG.info(b.toString());
        } catch (RuntimeException e) {
            GEVECHT_LOG.warn("[Vadsrijk] boss fight log failed: {}", e.toString());
        }
    }

    protected double herhaalDeel() { return HERHAAL_DEEL; }

    /** XP voor een kill: een deel van de levelbeloning, minder bij herhaling. */
    public long baasXp(boolean eerste) {
        // The level is clamped to 1..99 before looking up the reward.
        int l = Math.max(1, Math.min(99, mobLevel()));
        long stap = Levels.beloningXp(l);
        // Example: a level reward of 1000 gives a first kill min(xp(), 500) and a repeat min(that,
        // 100). Both are at least 1.
        long eersteXp = Math.max(1L, Math.min(xp(), Math.round(stap * EERSTE_DEEL)));
        return eerste ? eersteXp : Math.min(eersteXp, Math.max(1L, Math.round(stap * herhaalDeel())));
    }

    /** Geeft baas-XP; herhaalde kills pas weer na [XP_WACHT_MS]. */
    public long geefBaasXp(ServerPlayer p, boolean eerste) {
        long n = baasXp(eerste);
        if (n <= 0) return 0;
        CompoundTag t = Spelers.data(p).extra(XP_WACHT);
        long nu = System.currentTimeMillis();
        // rest is the time left in the 10-minute wait. Only a value in (0, wait] blocks XP, so a
        // timestamp in the future does not. First kills always pay out and restart the wait.
        long rest = t.getLongOr(killSleutel(), 0L) + XP_WACHT_MS - nu;
        if (!eerste && rest > 0 && rest <= XP_WACHT_MS) {
            // Rounds up to whole seconds. Example: 61500 ms gives 62, shown as "1:02".
            long s = (rest + 999) / 1000;
            p.sendSystemMessage(Component.translatable("vadsrijk.kern.baas_xp_wacht",
                    Component.translatable(titelKey()),
                    String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60))
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // The timestamp is written only when XP is actually granted.
        t.putLong(killSleutel(), nu);
        return Spelers.geefXpVijand(p, n, "baas", mobLevel());
    }

    public double tVfxSlag() { return basisSchade(mobLevel()); }

    @Override
    protected void beloon(ServerLevel sl, Set<ServerPlayer> helpers) {
        BaasVfx.verslagen(this);

        int kist = 0;
        // XP voor bijdragers in de buurt; partijleden in de buurt krijgen de herhaal-XP.
        Map<ServerPlayer, Boolean> ontvangers = new LinkedHashMap<>();
        for (UUID id : bijdragen.spelers()) {
            // The first-kill flag is read before the loop below adds the kill key to gezien.
            // Swapping the two loops would make every player a repeat kill.
            if (sl.getEntity(id) instanceof ServerPlayer p && p.distanceTo(this) <= 64)
                ontvangers.put(p, !Spelers.data(p).gezien.contains(killSleutel()));
        }
        for (ServerPlayer p : new ArrayList<>(ontvangers.keySet()))
            for (ServerPlayer l : Partijen.ledenInBuurt(p, 48)) ontvangers.putIfAbsent(l, false);
        ontvangers.forEach(this::geefBaasXp);
        gevechtslog(sl);
        for (UUID id : bijdragen.spelers()) {
            if (!(sl.getEntity(id) instanceof ServerPlayer p) || p.distanceTo(this) > 64) continue;
            Spelers.data(p).opgevrolijkt++;
            boolean eerste = Spelers.data(p).gezien.add(killSleutel());
            if (bijdragen.verdientKist(id)) {
                LootTabel.Resultaat r = kistInhoud(p, eerste);
                if (r != null && (!r.items().isEmpty() || r.munten() > 0)) {
                    // Kisten verspreid in een cirkel rond het midden.
                    double a = kist++ * 2.4;
                    Vec3 plek = kistMidden().add(Math.cos(a) * 3.0, 0, Math.sin(a) * 3.0);
                    BlockPos bp = BlockPos.containing(plek);
                    BaasKist.plaats(sl, p, bp, r);
                    kistGeplaatst(p, bp);
                }
            }
        }
        for (UUID id : losseKijkers) {
            if (sl.getEntity(id) instanceof ServerPlayer p) {
                KernPayloads.stuur(p, new KernPayloads.BaasBalk(-1, Component.empty(), 0, 0f, 0f));
            }
        }
        losseKijkers.clear();
        // De arena ná de loot, voor bijdragers en spelers in de arena.
        Arena ar = arena != null ? arena : (arenaId.isEmpty() ? null : Arenas.van(arenaId));
        if (ar != null) {
            // Contributors and players standing in the arena both count, with no duplicates.
            Set<UUID> erbij = new HashSet<>(bijdragen.spelers());
            Arenas.spelersBinnen(sl, ar).forEach(p -> erbij.add(p.getUUID()));
            Arenas.verslagen(ar, erbij);
        }
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putString("vr_arena", arenaId);
        out.putInt("vr_fase", fase);
    }

    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        arenaId = in.getStringOr("vr_arena", "");
        // The saved phase is kept only when the stored "vr_max" value is positive. Otherwise the
        // boss restarts at phase 1, whatever "vr_fase" holds.
        fase = in.getFloatOr("vr_max", -1) > 0 ? in.getIntOr("vr_fase", 1) : 1;
    }
}
