package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;

/**
 * De zeepbel: drijft traag, deint en wiebelt (idle-animatie), en plopt bij een klik, een slag, als
 * een speler erdoorheen loopt, als ze in een blok komt of aan het eind van haar levenstijd.
 */
public class PpZeepbel extends Entity implements GeoEntity {

    /** Maximaal aantal bellen tegelijk. */
    public static final int MAX = 12;

    private static final EntityDataAccessor<Float> MAAT = SynchedEntityData.defineId(PpZeepbel.class, EntityDataSerializers.FLOAT);
    private static final RawAnimation WIEBEL = RawAnimation.begin().thenLoop("idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final InterpolationHandler interpolatie = new InterpolationHandler(this);

    private Vec3 drift = Vec3.ZERO;   // langzaam zweven — de bel beweegt, schuift niet weg.
    private int leven = 160;          // zolang als ze drijft, dan een zachte plof.

    public PpZeepbel(EntityType<? extends PpZeepbel> type, Level level) {
        super(type, level);
        // With noPhysics, setPos moves through blocks. The block check in tick() is what pops it.
        this.noPhysics = true;      // ze DRIJFT; ze botst niet.
        this.setNoGravity(true);
    }

    /** Laat op een plek een bel drijven, met een zachte drift in de gegeven richting. */
    static boolean blaas(ServerLevel sl, Vec3 waar, Vec3 richting) {
        // Refuses at MAX live bubbles, as counted by PpBewoners.
        if (PpBewoners.bellen(sl) >= MAX) return false;
        PpZeepbel b = PpWezens.ZEEPBEL.get().create(sl, EntitySpawnReason.EVENT);
        if (b == null) return false;
        RandomSource r = sl.getRandom();
        // Size lies in 0.5 up to, but not including, 1.2. It is synced so the client renders the
        // same size.
        b.entityData.set(MAAT, 0.5f + r.nextFloat() * 0.7f);
        // Sideways drift is 0.05 of the direction plus up to ±0.015 jitter. The upward drift is
        // 0.022 to 0.037 blocks per tick.
        b.drift = new Vec3(richting.x * 0.05 + (r.nextDouble() - 0.5) * 0.03,
                0.022 + r.nextDouble() * 0.015,
                richting.z * 0.05 + (r.nextDouble() - 0.5) * 0.03);
        // Lifetime is 100–199 ticks, replacing the default of 160.
        b.leven = 100 + r.nextInt(100);
        b.snapTo(waar.x, waar.y, waar.z, 0, 0);
        // Only a bubble actually added to the level is tracked by PpBewoners.
        if (sl.addFreshEntity(b)) { PpBewoners.bel(b); return true; }
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(MAAT, 1f);
    }

    public float maat() {
        return entityData.get(MAAT);
    }

    @Override
    public void tick() {
        super.tick();
        // On the client, position only follows the server through interpolation.
        if (level().isClientSide()) {
            interpolatie.interpolate();
            return;
        }
        // Zweven: drift plus een heel zacht wiebelen — traag, rond, geen rechte lijn.
        double t = tickCount * 0.12 + getId();
        setPos(getX() + drift.x + Math.sin(t) * 0.008,
                getY() + drift.y,
                getZ() + drift.z + Math.cos(t * 0.8) * 0.008);
        // The horizontal drift loses 1.5% per tick, so after 100 ticks about 22% is left. The
        // vertical drift stays constant, so the bubble keeps rising.
        drift = new Vec3(drift.x * 0.985, drift.y, drift.z * 0.985);   // de horizontale drift dempt langzaam

        // Levenstijd voorbij of in een vast blok → plof; anders na 8 ticks om de tick spelers-aanraking checken.
        if (tickCount > leven || !level().getBlockState(blockPosition())
                .getCollisionShape(level(), blockPosition()).isEmpty()) { plop(null); return; }
        // During the first 8 ticks, touching players don't pop it. After that, the contact check
        // runs on even ticks only, with each player box grown by 0.15.
        if (tickCount > 8 && tickCount % 2 == 0) for (Player p : level().players())
            if (!p.isSpectator() && p instanceof ServerPlayer sp
                    && p.getBoundingBox().inflate(0.15).intersects(getBoundingBox())) { plop(sp); return; }
    }

    void plop(@Nullable ServerPlayer p) {
        // discard() makes isRemoved true, so a second pop in the same tick (click plus touch) does
        // nothing.
        if (isRemoved() || !(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 0.3, getZ(), 6, 0.15, 0.15, 0.15, 0.02);
        if (p != null) {
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.3, getZ(), 3, 0.15, 0.15, 0.15, 0.02);
            // Oplopende toonhoogte over zes opeenvolgende plofjes.
            sl.playSound(null, blockPosition(), SoundEvents.BUBBLE_POP, SoundSource.NEUTRAL, 0.8f, 1.1f + (over++ % 6) * 0.12f);
            NpcApi.meld(p, "pp", "bel_geplopt");
        } else {
            // A bubble that pops without a player is quieter and higher-pitched, and sends no NPC
            // report.
            sl.playSound(null, blockPosition(), SoundEvents.BUBBLE_POP, SoundSource.NEUTRAL, 0.3f, 1.6f);
        }
        discard();
    }

    private static int over;

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (player instanceof ServerPlayer p) plop(p);
        return InteractionResult.SUCCESS;
    }

    /**
     * @return true = geen schade; een slag van een speler laat de bel ploppen.
     */
    @Override
    public boolean skipAttackInteraction(Entity bron) {
        if (bron instanceof ServerPlayer p) plop(p);
        // Returning true skips vanilla attack handling, so no damage is dealt.
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolatie;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("anim", 0, s -> s.setAndContinue(WIEBEL)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
