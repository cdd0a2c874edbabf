/*
 * A GeckoLib entity with no physics or gravity whose species, skin variant, current animation and
 * scale live in synced entity data, so server and client agree. The server spawns it with maak and
 * drives it through zet, kijk, anim and eenmalig. On the server, tick counts down a one-shot
 * animation and then switches to the queued loop. On the client, tick interpolates position and
 * runs every CLIENT_TIK hook, and the GeckoLib controller reads anim(), treating a "1:" prefix as
 * play-and-hold. Damage is refused, player clicks and hits are forwarded to PpAlbum, and no extra
 * save data is written.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Een paradijsbeestje: een GeckoLib-entiteit zonder fysica of zwaartekracht,
 * die je kunt aaien (knuffelalbum) maar niet kunt doden. Soort, variant,
 * animatie en schaal worden naar de client gesynct.
 */
public class PpDier extends Entity implements GeoEntity {

    /**
     * Holds the species id; soort() turns it back into a PpSoort.
     */
    private static final EntityDataAccessor<String> SOORT =
            SynchedEntityData.defineId(PpDier.class, EntityDataSerializers.STRING);
    /** Welke skin uit de tex-lijst van de soort. */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(PpDier.class, EntityDataSerializers.INT);
    /** Wat er nú afspeelt: een loop-naam, of {@code "1:naam"} eenmalig. */
    private static final EntityDataAccessor<String> ANIM =
            SynchedEntityData.defineId(PpDier.class, EntityDataSerializers.STRING);

    /** Client-kant: elke tik per beestje aangeroepen. */
    public static final List<Consumer<PpDier>> CLIENT_TIK = new CopyOnWriteArrayList<>();
    /**
     * The absolute scale, which is the species base scale times the factor given to maak.
     */
    private static final EntityDataAccessor<Float> SCHAAL =
            SynchedEntityData.defineId(PpDier.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Caches one RawAnimation per name, so the controller's repeated polling reuses the same
     * object.
     */
    private final Map<String, RawAnimation> anims = new HashMap<>();
    private final InterpolationHandler interpolatie = new InterpolationHandler(this);
    /**
     * Ticks left of the running one-shot. While it is above zero, anim(String) only queues into
     * daarna.
     */
    private int eenmaligT;
    private String daarna = "";

    public PpDier(EntityType<? extends PpDier> type, Level level) {
        super(type, level);
        // With physics and gravity off, positions set through zet stay exactly where they were
        // put.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Maak er een en zet hem in de wereld; null als dat niet lukt. */
    @Nullable
    static PpDier maak(ServerLevel sl, PpSoort s, Vec3 waar, float kijkteYaw, int variant, float schaalFactor) {
        // create may return null, and maak then returns null as well.
        PpDier d = PpWezens.type(s).create(sl, EntitySpawnReason.EVENT);
        if (d == null) return null;
        d.entityData.set(SOORT, s.id());
        d.entityData.set(VARIANT, variant);
        d.entityData.set(ANIM, s.look.idle());
        // For example, base scale 0.5 with factor 2 stores 1.0. refreshDimensions comes after this
        // because getDimensions reads the stored scale.
        d.entityData.set(SCHAAL, s.look.schaal() * schaalFactor);
        d.refreshDimensions();
        d.snapTo(waar.x, waar.y, waar.z, kijkteYaw, 0f);
        // If the level refuses the entity, the caller gets null.
        return sl.addFreshEntity(d) ? d : null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The species is taken from the entity type and falls back to the MUISJE defaults. The
        // null checks in soort and getDimensions cover calls made while entityData is not yet set.
        PpSoort s = PpWezens.eigen(this.getType());
        builder.define(SOORT, s == null ? "muisje" : s.id());
        builder.define(VARIANT, 0);
        builder.define(ANIM, (s == null ? PpSoort.MUISJE : s).look.idle());
        builder.define(SCHAAL, (s == null ? PpSoort.MUISJE : s).look.schaal());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The hitbox depends on both species and scale, so a change to either is re-measured on
        // the receiving side.
        if (SOORT.equals(key) || SCHAAL.equals(key)) this.refreshDimensions();
    }

    // ----- Kant-helpers (server én client hebben EntityData). ---------------

    public PpSoort soort() {
        // A missing entityData or an unknown id falls back to MUISJE, so callers never get null.
        PpSoort s = this.entityData == null ? null : PpSoort.van(this.entityData.get(SOORT));
        return s == null ? PpSoort.MUISJE : s;
    }

    /** De skin van dit beestje, gekozen door de variant. */
    public String textuur() {
        // floorMod keeps any variant inside the list: with 3 textures, variant 5 picks index 2 and
        // variant -1 also picks index 2.
        return soort().look.tex().get(Math.floorMod(this.entityData.get(VARIANT), soort().look.tex().size()));
    }

    public int variant() {
        return this.entityData.get(VARIANT);
    }

    public float schaal() {
        return this.entityData.get(SCHAAL);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        PpSoort s = this.soort();
        // f is the scale relative to the species base. A stored 1.0 over a base of 0.5 gives f =
        // 2, which doubles width and height.
        float f = this.entityData == null ? 1f : this.schaal() / s.look.schaal();
        return EntityDimensions.scalable(s.look.breedte() * f, s.look.hoogte() * f);
    }

    /** Wat hier nú afspeelt. */
    public String anim() {
        return this.entityData.get(ANIM);
    }

    /** Zet de loop die gaat spelen (client volgt dit). */
    public void anim(String naam) {
        // During a one-shot the new loop is only remembered, and a later call replaces it.
        // Otherwise ANIM is set only when the name changes, so an unchanged name sends no update.
        if (this.eenmaligT > 0) this.daarna = naam; // wachtrij
        else if (!naam.equals(this.entityData.get(ANIM))) this.entityData.set(ANIM, naam);
    }

    /** Speel een animatie eenmalig (vasthoudend) af, dan terug naar {@code dan}. */
    public void eenmalig(String naam, int ticks, String dan) {
        // The "1:" prefix marks a one-shot for raw(). This writes ANIM directly, so it also cuts
        // off a one-shot that is already running.
        this.entityData.set(ANIM, "1:" + naam);
        this.eenmaligT = ticks;
        this.daarna = dan;
    }

    public boolean bezig() {
        return this.eenmaligT > 0;
    }

    // ----- Bewegen / kijken. ------------------------------------------------

    /** Zet de pos, met het hoofd meteen die kant op. */
    public void zet(Vec3 v) {
        Vec3 d = v.subtract(this.position());
        // Tiny moves below this squared distance keep the old yaw. atan2(-dx, dz) gives 0 when
        // moving toward +Z and -90 when moving toward +X.
        if (d.horizontalDistanceSqr() > 1e-5) {
            this.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        }
        this.setPos(v.x, v.y, v.z);
    }

    /** Kijk richting een punt. */
    public void kijk(Vec3 v) {
        Vec3 d = v.subtract(this.position());
        // Uses a larger threshold than zet, so points very close by leave the heading unchanged.
        if (d.horizontalDistanceSqr() > 1e-4) {
            this.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            this.interpolatie.interpolate();
            // The client returns here, so the one-shot countdown runs only on the server. The
            // copy-on-write list lets hooks be added while it is being iterated.
            for (Consumer<PpDier> c : CLIENT_TIK) c.accept(this);
            return;
        }
        if (this.eenmaligT > 0) {
            // At zero the counter no longer blocks, so anim() sets the loop directly. An empty
            // daarna falls back to the species idle loop.
            if (--this.eenmaligT == 0) {
                this.anim(this.daarna.isEmpty() ? this.soort().look.idle() : this.daarna);
            }
        }
    }

    // Laat de client de positie vloeiend interpoleren.
    public InterpolationHandler getInterpolation() {
        return this.interpolatie;
    }

    // ----- Interactie. ------------------------------------------------------

    /** Plonsje die onder water zit of duikt is niet te raken. */
    public boolean verstopt() {
        // Compares the synced animation strings, so client and server agree on when Plonsje is
        // hidden.
        return this.soort() == PpSoort.PLONSJE
                && (this.anim().equals("onder") || this.anim().equals("1:duik"));
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved() && !this.verstopt();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Off-hand clicks and spectators pass. Only the server side records the pat; the client
        // just reports SUCCESS.
        if (hand != InteractionHand.MAIN_HAND || player.isSpectator()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) PpAlbum.aai(sp, this);
        return InteractionResult.SUCCESS;
    }

    /**
     * Slaan doet niets behalve het album laten weten; een beestje gaat niet stuk.
     */
    @Override
    public boolean skipAttackInteraction(Entity bron) {
        if (bron instanceof ServerPlayer sp) PpAlbum.nietSlaan(sp, this);
        // Returning true cancels the attack, so no damage path is reached.
        return true;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only damage that bypasses invulnerability, such as /kill, removes the creature. It
        // always reports that no damage was taken.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) this.discard();
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    protected Component getTypeName() {
        return Component.translatable(this.soort().naamKey());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}

    /**
     * De doos voor culling; Plonsje krijgt een ruimere dan de andere soorten.
     */
    public AABB cullDoos() {
        // Grows the hitbox by 2.0 on each side for Plonsje and by 0.8 for the others.
        return this.getBoundingBox().inflate(this.soort() == PpSoort.PLONSJE ? 2.0 : 0.8);
    }

    // ----- Animaties (GeckoLib, alleen zichtbaar op de client). -------------

    private RawAnimation raw(String naam) {
        // "1:duik" becomes a play-and-hold of "duik", and any other name loops.
        return this.anims.computeIfAbsent(naam, k -> k.startsWith("1:")
                ? RawAnimation.begin().thenPlayAndHold(k.substring(2))
                : RawAnimation.begin().thenLoop(k));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller polls anim() with a 4-tick blend, so a change to the synced ANIM switches
        // the animation.
        controllers.add(new AnimationController<PpDier>("anim", 4,
                state -> state.setAndContinue(this.raw(state.animatable().anim()))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
