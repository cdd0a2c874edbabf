/*
 * Runs a water boss as a small state machine on the server tick: a single countdown timer and the
 * state field decide what it does. In the resting state, once the timer runs out, it chooses the
 * next move from the phase and a move counter: a roll around the arena centre, a charge past its
 * target, a slime ball, or an aimed jump that ends in landing damage through geland. From phase 2
 * on it also spits small blobs on a fixed 240-tick timer, and when it dies it defeats the small
 * blobs still alive near it.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.feature.vadsrijk.tmodels.KlodderGeo;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * De Klodderreus: een waterbaas die op spelers springt, vanaf fase 2 kleine
 * klodders en slijmballen spuugt en in fase 3 rolt en aanstormt.
 */
public class Klodderreus extends VadsrijkBaas {

    /**
     * Behaviour states read by tick; RUST is the only one that chooses a new move.
     */
    private enum Doet { RUST, MIKT, SPRINGT, ROLT, CHARGE }

    private Doet doet = Doet.RUST;
    /**
     * Ticks left in the current state; in CHARGE it keeps counting below zero to limit how long
     * the dash lasts.
     */
    private int timer = 40;
    /**
     * Current angle in whole degrees on the roll circle around the arena centre.
     */
    private int rolHoek;
    /**
     * Move counter raised once per chosen move; its remainders mod 2, 3 and 4 pick the attack.
     */
    private int zet;
    /**
     * Target point of the aimed jump or of the charge.
     */
    private Vec3 landing = Vec3.ZERO;
    /**
     * Ticks until the next periodic spit; counted down only from phase 2.
     */
    private int spuugTimer;

    public Klodderreus(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Only looking at and targeting players are registered (the third argument, false, means the
     * target need not be seen); all movement and attacks come from tick.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(6, new LookAtPlayerGoal(
                this, Player.class, 24.0F));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(
                this, Player.class, false));
    }

    public int grootte() {
        return 6;
    }

    @Override
    protected double basisVads(int level) {
        // Level 1 gives 1000, level 3 gives 1400.
        return 1000 + 200 * (level - 1);
    }

    @Override
    protected double basisSchade(int level) {
        // Level 1 gives 14, level 4 gives 23.
        return 14 + 3 * (level - 1);
    }

    @Override
    public int xp() {
        // mobLevel 3 gives 180 + 60 = 240.
        return 180 + 20 * mobLevel();
    }

    @Override
    @Nullable
    public String lootTabel() {
        return "kern:klodderreus";
    }

    @Override
    public Element standaardElement() {
        return Element.WATER;
    }

    @Override
    protected double[] fases() {
        // Two entries; the move logic below tells phases 1, 2 and 3 apart.
        return new double[]{0.5, 0.2};
    }

    @Override
    public String titelKey() {
        return "vadsrijk.kern.baas.klodderreus";
    }

    /**
     * Launches straight up and forces RUST with a 60-tick wait, breaking off whatever state was
     * running.
     */
    @Override
    protected void signatuur() {
        // sprong recht omhoog
        setDeltaMovement(0, 1.1, 0);
        doet = Doet.RUST;
        timer = 60;
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, blockPosition(), SoundEvents.SLIME_JUMP, SoundSource.HOSTILE, 3.0f, 0.4f);
        }
    }

    /**
     * Phase 2 spits four blobs at once and starts the 240-tick spit timer; phase 3 drops back to
     * RUST so the next move is chosen 20 ticks later.
     */
    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.0f, 1.4f);
        KlodderGeo.speel(this, "brul");
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 2, getZ(), 40, 1.5, 1.5, 1.5, 0.05);
        if (fase == 2) {
            spuug(4);
            spuugTimer = 240;
        }
        if (fase == 3) {
            doet = Doet.RUST; // even op adem
            timer = 20;
        }
    }

    /** Spuugt tot n kleine klodders uit, met hooguit 6 levend in de buurt. */
    private void spuug(int n) {
        ServerLevel sl = (ServerLevel) level();
        int levend = sl.getEntitiesOfClass(ProefKlodder.class, getBoundingBox().inflate(30),
                m -> m.klein() && !m.geplofd()).size();
        for (int i = 0; i < n && levend + i < 6; i++) {
            ProefKlodder k = KernRegistry.PROEFKLODDERTJE.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
            if (k == null) return;
            double a = Math.PI * 2 * i / n + getRandom().nextDouble();
            k.snapTo(getX(), getY() + 2, getZ(), (float) Math.toDegrees(a), 0.0f);
            k.stelIn(mobLevel(), Element.WATER, false, Set.of());
            k.setDeltaMovement(Math.cos(a) * 0.6, 0.6, Math.sin(a) * 0.6);
            sl.addFreshEntity(k);
        }
        sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 2.0f, 0.5f);
        KlodderGeo.speel(this, "spuug");
        sl.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getY() + 2.5, getZ(), 40, 1, 0.5, 1, 0.2);
    }

    @Override
    public void tick() {
        // The spit timer runs before the inSprong and BaasVfx checks, so spitting continues during
        // jumps and effects while the state timer stands still.
        super.tick();
        if (level().isClientSide() || geplofd() || stil()) return;
        if (!(level() instanceof ServerLevel sl)) return;
        if (fase() >= 2 && --spuugTimer <= 0) {
            spuug(2);
            spuugTimer = 240;
        }
        if (inSprong()) return;
        if (BaasVfx.loopt(this)) return;
        // Decremented only when no jump or effect is running, so those pause the current state.
        timer--;

        switch (doet) {
            case RUST -> {
                if (onGround()) {
                    // Halves horizontal speed on each tick on the ground while resting.
                    setDeltaMovement(getDeltaMovement().multiply(0.5, 1.0, 0.5));
                }
                if (timer <= 0) {
                    ServerPlayer t = volgendDoel();
                    // Without a target it tries again in 10 ticks and zet is not raised.
                    if (t == null) {
                        timer = 10;
                        return;
                    }
                    // BaasVfx mag eerst; geeft het een duur terug, dan wacht hij zo lang.
                    int vfx = BaasVfx.probeer(this, sl);
                    if (vfx > 0) {
                        timer = vfx;
                        return;
                    }
                    // Phase 3 with a ranged player: zet 3 rolls, 4 charges, 5 jumps (5 % 2 = 1, 5
                    // % 4 = 1), 6 rolls, 7 charges, 8 throws at the ranged player. Phase 2: even
                    // values throw at the ranged player if there is one, 3 and 7 throw at the
                    // target, the rest jump.
                    zet++;
                    ServerPlayer ver = afstandsSpeler();
                    if (fase() >= 3 && zet % 3 == 0) {
                        // fase 3: rollen in een cirkel om het midden
                        doet = Doet.ROLT;
                        timer = 120;
                        // The roll starts at the boss's current bearing from the centre, atan2 of
                        // the z and x offsets, cut to whole degrees.
                        rolHoek = (int) Math.toDegrees(Math.atan2(
                                getZ() - midden().z, getX() - midden().x));
                        return;
                    }
                    if (fase() >= 3 && zet % 3 == 1) {
                        // fase 3: aanstormen langs het doel tot 6 blokken erachter,
                        // binnen de arena
                        doet = Doet.CHARGE;
                        timer = 26;
                        // Horizontal direction to the target; under 0.01 squared length it falls
                        // back to +x, because a zero vector cannot be normalized.
                        Vec3 d = voetenVan(t).subtract(position()).multiply(1, 0, 1);
                        d = d.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : d.normalize();
                        // A target 10 blocks away gives a point 16 blocks along that line, which
                        // binnenArena then pulls inside the arena.
                        landing = binnenArena(position().add(d.scale(position().distanceTo(voetenVan(t)) + 6)));
                        Telegraaf.lijn(sl, position(), landing,
                                3.4, timer, 0xFF2A2A);
                        // The windup and cast last the 26 ticks of the wait, the same as the
                        // telegraph line.
                        BaasVfx.windup(this, timer);
                        BaasVfx.cast(this, "rolaanval", timer);
                        sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.2F, 1.8F);
                        return;
                    }
                    if (fase() >= 2 && ver != null && zet % 2 == 0) {
                        // vanaf fase 2: slijmbal naar een speler op afstand
                        spuugBal(ver);
                        timer = 30;
                        return;
                    }
                    if (fase() >= 2 && zet % 4 == 3) {
                        spuugBal(t);
                        timer = 30;
                        return;
                    }
                    doet = Doet.MIKT;
                    // Aim time shrinks with phase: 30, 24, then 20 ticks; the circle and cast run
                    // 14 ticks longer, the same 14 that MIKT passes to springNaar.
                    timer = fase() >= 3 ? 20 : fase() >= 2 ? 24 : 30;
                    landing = voetenVan(t);
                    Telegraaf.cirkel(sl, landing,
                            3.5, timer + 14, 0xFF2A2A);
                    KlodderGeo.speel(this, "aanloop");
                    BaasVfx.windup(this, timer);
                    BaasVfx.cast(this, "plettersprong", timer + 14);
                    sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 2.0F, 0.6F);
                }
            }
            case MIKT -> {
                // The jump goes to the point saved when aiming began, so a target that moved since
                // then is not followed.
                if (timer <= 0) {
                    springNaar(landing, 14, 5.0);
                    Vfx.spoor(sl, this, 0xB8C0B0, 14, 1.6);
                    Vfx.pose(sl, this, "treffer", 10);
                    BaasAnims.speel(this, "vfx_treffer");
                    doet = Doet.SPRINGT;
                    sl.playSound(null, blockPosition(), SoundEvents.SLIME_JUMP, SoundSource.HOSTILE, 3.0f, 0.5f);
                }
            }
            // Reached only on a tick when inSprong() is false; it returns to RUST with a 20-tick
            // wait.
            case SPRINGT -> {
                doet = Doet.RUST;
                timer = 20;
            }
            case ROLT -> {
                // rolt in een cirkel om het midden
                Vec3 m = midden();
                // 5 degrees per tick over 120 ticks is 600 degrees, about one and two-thirds laps,
                // on a circle of 0.6 times the fight radius.
                rolHoek += 5;
                double r = gevechtsStraal() * 0.6;
                double a = Math.toRadians(rolHoek);
                Vec3 doel = new Vec3(m.x + Math.cos(a) * r, getY(), m.z + Math.sin(a) * r);
                Vec3 v = doel.subtract(position()).multiply(1, 0, 1);
                // Limits the step to 0.9 blocks per tick, so after a long way to the circle it
                // moves toward it rather than jumping there.
                if (v.length() > 0.9) v = v.normalize().scale(0.9);
                move(MoverType.SELF, v);
                // Every 10 ticks a 12-tick line warns of the path 35 degrees ahead on the circle.
                if (timer % 10 == 0) {
                    double b = Math.toRadians(rolHoek + 35);
                    Telegraaf.lijn(sl, position(),
                            new Vec3(m.x + Math.cos(b) * r, getY(), m.z + Math.sin(b) * r),
                            3.0, 12, 0xFF2A2A);
                    sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.5f, 0.4f);
                }
                rolRaak(sl);
                if (timer <= 0) {
                    doet = Doet.RUST;
                    timer = 40;
                }
            }
            case CHARGE -> {
                // eerst wachten tot de timer op is, dan hooguit 40 ticks naar de landing
                if (timer > 0) return;
                Vec3 v = landing.subtract(position()).multiply(1, 0, 1);
                if (v.length() < 1.2 || timer < -40) {
                    doet = Doet.RUST;
                    timer = 35;
                    sl.playSound(null, blockPosition(), SoundEvents.SLIME_BLOCK_FALL, SoundSource.HOSTILE, 2.0F, 0.5F);
                    return;
                }
                move(MoverType.SELF, v.normalize());
                sl.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getY() + 0.3, getZ(), 6, 1, 0.2, 1, 0.05);
                // Fires once, on the second dash tick, since timer reaches -1 only then.
                if (timer == -1) {
                    Vfx.spoor(sl, this, 0x9AD86A, 30, 2.2);
                    BaasAnims.speel(this, "vfx_treffer");
                }
                rolRaak(sl);
            }
        }
    }

    /** Gooit een slijmbal naar een speler. */
    private void spuugBal(ServerPlayer p) {
        KlodderGeo.speel(this, "spuug");
        lob(p, 2.8, 26, 1.1, "spuug", null, 0,
                new ItemParticleOption(
                        ParticleTypes.ITEM, Items.SLIME_BALL), 0xFF2A2A);
    }

    /** Houdt een punt binnen de arena: hooguit max(3, straal - 2) van het midden. */
    private Vec3 binnenArena(Vec3 v) {
        // Without an arena the point is returned unchanged.
        if (arena == null) return v;
        Vec3 m = midden();
        Vec3 d = v.subtract(m).multiply(1, 0, 1);
        // Radius 6 gives a limit of 4; a point 10 blocks from the centre is moved back to 4 blocks
        // on the same bearing, with its y kept. Radii up to 5 give the floor of 3.
        double max = Math.max(3, arena.straal() - 2);
        return d.length() > max ? new Vec3(m.x + d.normalize().x * max, v.y, m.z + d.normalize().z * max) : v;
    }

    /** Raakt wie er tegen het rollende lijf aan zit. */
    private void rolRaak(ServerLevel sl) {
        // Only fighters in vechters with no hit protection are hit; the 15 protection ticks set
        // below stop the same player from being hit on each tick of contact.
        for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(0.8))) {
            if (p.invulnerableTime <= 0 && vechters().contains(p)) {
                Schade.doe(
                        new Schade.Klap(this, p,
                                basisSchade(mobLevel()) * 1.2, element(),
                                Schade.Soort.MELEE, false, "rollen"));
                Vec3 weg = p.position().subtract(position())
                        .multiply(1, 0, 1).normalize();
                p.setDeltaMovement(weg.x * 1.4, 0.6, weg.z * 1.4);
                p.hurtMarked = true;
                p.invulnerableTime = 15;
            }
        }
    }

    @Override
    protected void geland() {
        // Landing damage first, then the wait before the next move: 45, 38 or 30 ticks by phase.
        if (level() instanceof ServerLevel sl) neerkomen(sl);
        doet = Doet.RUST;
        // in latere fases volgt de volgende zet sneller
        timer = fase() >= 3 ? 30 : fase() >= 2 ? 38 : 45;
    }

    private Vec3 midden() {
        return gevechtsMidden();
    }

    /** De landing: geluid, een ring van deeltjes en schade rondom. */
    private void neerkomen(ServerLevel sl) {
        // Sounds, a 32-point double ring of slime and cloud particles at radii 3.5 and 3, then
        // area damage through raakRond around the boss.
        sl.playSound(null, blockPosition(), SoundEvents.SLIME_BLOCK_FALL, SoundSource.HOSTILE, 3.0f, 0.4f);
        sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.0f, 0.7f);
        for (int i = 0; i < 32; i++) {
            double a = 2 * Math.PI * i / 32;
            sl.sendParticles(ParticleTypes.ITEM_SLIME,
                    getX() + Math.cos(a) * 3.5, getY() + 0.3, getZ() + Math.sin(a) * 3.5, 2, 0.1, 0.1, 0.1, 0.05);
            sl.sendParticles(ParticleTypes.CLOUD,
                    getX() + Math.cos(a) * 3, getY() + 0.2, getZ() + Math.sin(a) * 3, 1, 0, 0, 0, 0.03);
        }
        raakRond(position(), 3.6, 1.7, "plet", null, 0, 1.0);
        BaasVfx.treffer(this, position(), 4.2, 0x9AD86A);
        Vfx.deeltjes(sl,
                Deeltje.SLIJM,
                position().add(0, 0.4, 0), 30, 0x9AD86A, 2.5, 0.3);
    }

    @Override
    protected void opPlof() {
        // After super.opPlof, small living blobs within 32 blocks are defeated too, with no player
        // passed as killer.
        super.opPlof();
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, getX(), getY() + 2, getZ(), 200, 3, 2, 3, 0.1);
            sl.sendParticles(ParticleTypes.HEART, getX(), getY() + 4, getZ(), 20, 2, 1, 2, 0);
            sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, getX(), getY() + 2, getZ(), 80, 2, 2, 2, 0.4);
            sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE, 2.0f, 0.6f);
            // de kleine klodders in de buurt gaan mee
            for (ProefKlodder k : sl.getEntitiesOfClass(ProefKlodder.class, getBoundingBox().inflate(32),
                    m -> m.klein() && !m.geplofd())) {
                k.verslagen(null);
            }
        }
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }
}
