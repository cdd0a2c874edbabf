/*
 * Provides a decorative GeckoLib entity without AI, collision, gravity, damage, clicking or
 * saving. maak spawns it with model, texture, animation file, animation and scale stored in synced
 * data, so clients render whatever the server sets. On the server, tick glides it toward doel at
 * snelheid blocks per tick through zet, which also turns it to face the move, and counts leven
 * down to remove it. The single animation controller turns the synced ANIM string into a cached
 * RawAnimation through raw.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Een eenvoudige figurant: alleen een GeckoLib-model dat speelt en glijdt, zonder AI.
 * Onverzettbaar, onschadbaar en niet aan te klikken; verdwijnt eventueel na
 * {@link #leven} ticks.
 */
public class Z3Figurant extends Entity implements GeoEntity {

    /** Welk GeckoLib-model dit is. */
    private static final EntityDataAccessor<String> MODEL = SynchedEntityData.defineId(Z3Figurant.class,
            EntityDataSerializers.STRING);
    /** De textuur van het model. */
    private static final EntityDataAccessor<String> TEXTUUR = SynchedEntityData.defineId(Z3Figurant.class,
            EntityDataSerializers.STRING);
    /** Het animatiebestand. */
    private static final EntityDataAccessor<String> ANIMBESTAND = SynchedEntityData.defineId(Z3Figurant.class,
            EntityDataSerializers.STRING);
    /** De af te spelen animatie; met "1:" ervoor speelt hij één keer en blijft staan. */
    private static final EntityDataAccessor<String> ANIM = SynchedEntityData.defineId(Z3Figurant.class,
            EntityDataSerializers.STRING);
    /** De schaal van het model. */
    private static final EntityDataAccessor<Float> SCHAAL = SynchedEntityData.defineId(Z3Figurant.class,
            EntityDataSerializers.FLOAT);
    /** Welke botten verborgen zijn. */
    private static final EntityDataAccessor<String> VERBORGEN = SynchedEntityData.defineId(Z3Figurant.class,
            EntityDataSerializers.STRING);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * One RawAnimation per distinct animation string, built once by raw and reused on every
     * controller call.
     */
    private final Map<String, RawAnimation> anims = new HashMap<>();

    /** Ticks tot de figurant verdwijnt; negatief is blijvend. */
    public int leven = -1;
    /** Waarheen hij glijdt, met {@link #snelheid} blokken per tick. */
    @Nullable public Vec3 doel;
    public double snelheid = 0.25;

    public Z3Figurant(EntityType<?> type, Level level) {
        super(type, level);
        // Lets the entity move through blocks without collision.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Maakt en plaatst een figurant; null als die niet gemaakt kon worden. */
    @Nullable
    public static Z3Figurant maak(ServerLevel sl, Vec3 waar, float yaw, String model, String textuur,
            String animBestand, String anim, float schaal) {
        // If create returns null, nothing is spawned and the caller gets null.
        Z3Figurant f = Z3BazenRegistry.FIGURANT.get().create(sl, EntitySpawnReason.EVENT);
        if (f == null) return null;
        // The synced values are set before addFreshEntity, so they are already in place when the
        // entity first goes out to clients.
        f.entityData.set(MODEL, model);
        f.entityData.set(TEXTUUR, textuur);
        f.entityData.set(ANIMBESTAND, animBestand);
        f.entityData.set(ANIM, anim);
        f.entityData.set(SCHAAL, schaal);
        f.snapTo(waar.x, waar.y, waar.z, yaw, 0);
        sl.addFreshEntity(f);
        return f;
    }

    /** Een muisje met een willekeurige kijkrichting, kaal of blij. */
    @Nullable
    public static Z3Figurant muisje(ServerLevel sl, Vec3 waar, boolean kaal) {
        // Same model and animation file in both cases; kaal switches to the bald texture and the
        // idle animation instead of blij.
        return maak(sl, waar, sl.getRandom().nextFloat() * 360f, "pieppiepmuisje",
                kaal ? "textures/vadsrijk/z3bazen/muisje_kaal.png" : "textures/entity/pieppiepmuisje.png",
                "pieppiepmuisje", kaal ? "idle" : "blij", 1f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(MODEL, "pieppiepmuisje");
        b.define(TEXTUUR, "textures/entity/pieppiepmuisje.png");
        b.define(ANIMBESTAND, "pieppiepmuisje");
        b.define(ANIM, "idle");
        b.define(SCHAAL, 1f);
        b.define(VERBORGEN, "");
    }

    public String model() {
        return entityData.get(MODEL);
    }

    public String textuur() {
        return entityData.get(TEXTUUR);
    }

    public void zetTextuur(String textuur) {
        entityData.set(TEXTUUR, textuur);
    }

    public String animBestand() {
        return entityData.get(ANIMBESTAND);
    }

    public String anim() {
        return entityData.get(ANIM);
    }

    /** Wisselt van animatie. */
    public void anim(String anim) {
        entityData.set(ANIM, anim);
    }

    public float schaal() {
        return entityData.get(SCHAAL);
    }

    public void zetSchaal(float schaal) {
        entityData.set(SCHAAL, schaal);
    }

    public String verborgen() {
        return entityData.get(VERBORGEN);
    }

    public void verberg(String botten) {
        entityData.set(VERBORGEN, botten);
    }

    /** Zet de figurant op een plek en laat hem in de richting van de verplaatsing kijken. */
    public void zet(Vec3 naar) {
        // The yaw comes from atan2(-x, z), so a move along +x gives -90°. Moves under 0.01 blocks
        // horizontally, including purely vertical ones, keep the old yaw instead of snapping to
        // atan2(0, 0).
        Vec3 weg = naar.subtract(position());
        if (weg.horizontalDistanceSqr() > 1.0E-4) {
            setYRot((float) Math.toDegrees(Math.atan2(-weg.x, weg.z)));
        }
        setPos(naar.x, naar.y, naar.z);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (doel != null) {
            Vec3 weg = doel.subtract(position());
            double lengte = weg.length();
            // Snaps onto doel once less than one step remains. At 0.25 per tick and 1 block away,
            // it reaches the target on tick 4, and doel is cleared on tick 5 when the leftover
            // distance is near zero.
            if (lengte < snelheid) {
                zet(doel);
                doel = null;
            } else {
                zet(position().add(weg.scale(snelheid / lengte)));
            }
        }
        // A negative leven is never decremented. Otherwise the figurant is removed on the tick
        // that brings it to zero: leven = 3 lasts three ticks, and leven = 0 is removed on the
        // first tick.
        if (leven >= 0 && --leven <= 0) discard();
    }

    /** Neemt geen schade. */
    @Override
    public boolean hurtServer(ServerLevel sl, DamageSource bron, float schade) {
        return false;
    }

    /** Niet aan te klikken. */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Figuranten worden niet opgeslagen. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /** Grote figuranten blijven van verder weg zichtbaar. */
    @Override
    public boolean shouldRenderAtSqrDistance(double afstandKwadraat) {
        // A scale of 2 or more renders up to 256 blocks away, smaller ones up to 96; both limits
        // are squared to match the squared argument.
        double zicht = schaal() >= 2 ? 256 : 96;
        return afstandKwadraat < zicht * zicht;
    }

    /** Ruime cullingbox, zodat grote modellen niet te vroeg wegvallen. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the box by 6 blocks per unit of scale, never less than 6: a scale of 3 gives 18
        // blocks on every side.
        double straal = Math.max(1, schaal()) * 6;
        return getBoundingBox().inflate(straal, straal, straal);
    }

    /**
     * Nothing is read or written, in line with shouldBeSaved returning false.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}

    private RawAnimation raw(String anim) {
        // A "1:" prefix plays the rest of the name once and holds the last frame, so "1:open"
        // holds "open"; any other string loops. The full string is the cache key, so "open" and
        // "1:open" are separate entries.
        return anims.computeIfAbsent(anim, k -> k.startsWith("1:")
                ? RawAnimation.begin().thenPlayAndHold(k.substring(2))
                : RawAnimation.begin().thenLoop(k));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Reads anim() on every call, so a new ANIM value from the server switches the animation
        // with a 4-tick blend.
        controllers.add(new AnimationController<>("anim", 4, s -> s.setAndContinue(
                raw(((Z3Figurant) s.animatable()).anim()))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

}
