package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;

/**
 * Een tijdelijk GeckoLib-busje voor de spellen. Model, textuur, animatie en maat
 * komen in gesynchroniseerde data mee, zodat een nieuw busje geen nieuwe klasse
 * hoeft. {@code shouldBeSaved()} houdt hem buiten de wereld-save.
 */
public class SpelProp extends Entity implements GeoEntity {

    private static final EntityDataAccessor<String>  MODEL   = SynchedEntityData.defineId(SpelProp.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String>  TEXTUUR = SynchedEntityData.defineId(SpelProp.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String>  ANIM    = SynchedEntityData.defineId(SpelProp.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float>   SCHAAL  = SynchedEntityData.defineId(SpelProp.class, EntityDataSerializers.FLOAT);
    // Kantelhoek en roldraai (graden), gesynchroniseerd naar de client.
    private static final EntityDataAccessor<Float>   KANTEL  = SynchedEntityData.defineId(SpelProp.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float>   ROL     = SynchedEntityData.defineId(SpelProp.class, EntityDataSerializers.FLOAT);
    // De breedte en hoogte van de bounding box (blokken).
    private static final EntityDataAccessor<Float>   MAAT    = SynchedEntityData.defineId(SpelProp.class, EntityDataSerializers.FLOAT);

    /**
     * One cache per entity, so GeckoLib animation state is never shared between props.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Built animations keyed by their full name, including any "1:" prefix, so each name is built
     * once per prop.
     */
    private final Map<String, RawAnimation> anims = new HashMap<>();
    // Soepel glijden tussen syncs: de client interpoleert over 3 ticks.
    private final InterpolationHandler glijden = new InterpolationHandler(this, 3);
    /** Vorige tick (graden), voor de interpolatie van kantel en roldraai. */
    public float kantelO, rolO;

    /** Het potje erboven (server); null voor losse busjes. */
    @Nullable Potje potje;
    /**
     * Server-hook: mag deze speler dit ding zien? Wie niet mag, krijgt hem niet naar
     * de client gestuurd (zie {@link #broadcastToPlayer}). {@code null} = iedereen.
     */
    @Nullable
    public Predicate<ServerPlayer> ziet;
    /** Server-hook voor een klik; ongezet gaat de klik naar het potje. */
    @Nullable
    public BiConsumer<ServerPlayer, SpelProp> opKlik;

    public String naam = "";

    public SpelProp(EntityType<?> type, Level level) {
        super(type, level);
        // Without physics the prop moves through blocks when placed with zet or setPos.
        this.noPhysics = true;
        // Blijft zweven op de plek waar 'ie staat (geen zwaartekracht).
        this.setNoGravity(true);
    }

    /** Maak een nieuw busje; het wordt nog niet aan de wereld toegevoegd. */
    @Nullable
    public static SpelProp nieuw(ServerLevel sl, Vec3 waar, float yaw,
                                  String model, String textuur, String anim, float schaal) {
        // create can return null, so callers must handle a null prop. The prop still has to be
        // added to the level by the caller.
        SpelProp f = Z8SpelenRegistry.PROP.get().create(sl, EntitySpawnReason.EVENT);
        if (f == null) return null;
        f.entityData.set(MODEL, model);
        f.entityData.set(TEXTUUR, textuur);
        f.entityData.set(ANIM, anim);
        f.entityData.set(SCHAAL, schaal);
        f.snapTo(waar.x, waar.y, waar.z, yaw, 0);
        return f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // These defaults are what a client sees until the server sets other values.
        b.define(MODEL, "vr_z8_spel_ballon");
        b.define(TEXTUUR, "textures/vadsrijk/z8spelen/ballon.png");
        b.define(ANIM, "");
        b.define(SCHAAL, 1F);
        b.define(KANTEL, 0F);
        b.define(ROL, 0F);
        b.define(MAAT, 0.8F);
    }

    public String model() { return entityData.get(MODEL); }
    public String textuur() { return entityData.get(TEXTUUR); }
    public void textuur(String t) { entityData.set(TEXTUUR, t); }
    public String anim() { return entityData.get(ANIM); }
    public void anim(String a) { entityData.set(ANIM, a); }
    public float schaal() { return entityData.get(SCHAAL); }
    public void schaal(float s) { entityData.set(SCHAAL, s); }

    /** De breedte en hoogte die dit busje raakbaar maakt. */
    public void maat(float m) {
        entityData.set(MAAT, m);
        // Recomputes the box on the server. Clients do the same in onSyncedDataUpdated once MAAT
        // arrives.
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        float m = entityData.get(MAAT);
        // Width and height are both m, so maat(2) gives a box 2 wide and 2 tall.
        return EntityDimensions.scalable(m, m);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        // Ververst de bounding box mee wanneer een client 'm binnenkrijgt.
        super.onSyncedDataUpdated(accessor);
        if (MAAT.equals(accessor)) refreshDimensions();
    }

    public float kantel() { return entityData.get(KANTEL); }
    public void kantel(float graden) { entityData.set(KANTEL, graden); }
    public float rol() { return entityData.get(ROL); }
    public void rol(float graden) { entityData.set(ROL, graden); }

    @Override
    public void tick() {
        // Stored before super.tick so the renderer can blend from last tick's tilt and roll to the
        // current ones.
        this.kantelO = kantel();
        this.rolO = rol();
        super.tick();
        // Client: glij vloeiend naar de gesynchroniseerde positie.
        if (level().isClientSide()) {
            // Only clients interpolate; the server only checks the 12000-tick removal.
            glijden.interpolate();
        } else if (potje == null && opKlik == null && ziet == null && tickCount > 12000) {
            // Een los busje zonder potje of hooks verdwijnt na 12000 ticks (10 minuten).
            discard();
        }
    }

    public InterpolationHandler getInterpolation() { return glijden; }

    /** Zet naar {@code v}. {@code draai}: kijk mee in de bewegingsrichting. */
    public void zet(Vec3 v, boolean draai) {
        // Yaw from atan2(-dx, dz): a step along +z gives 0 degrees, along +x gives -90. Steps
        // under 0.01 blocks horizontally keep the current yaw, so tiny moves do not spin the prop.
        var d = v.subtract(position());
        if (draai && d.horizontalDistanceSqr() > 1.0E-4D)
            setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // The server jumps straight to v; clients glide there over 3 ticks through glijden.
        setPos(v.x, v.y, v.z);
    }

    /** Alleen spelers die {@link #ziet} toelaat krijgen dit busje doorgestuurd. */
    public boolean broadcastToPlayer(ServerPlayer player) {
        // The predicate is asked per player, so a prop can be visible to some players and hidden
        // from others.
        return ziet == null || ziet.test(player);
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Only the main hand counts, so one click cannot fire the hook twice.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer p) {
            if (opKlik != null) {
                opKlik.accept(p, this);
            } else if (potje != null) {
                Deelnemer d = potje.deelnemer(p);
                // Clicks only count while the round is BEZIG and the participant is not done.
                // invoer is set before klikDing runs.
                if (d != null && potje.fase() == Potje.Fase.BEZIG && !d.klaar) {
                    d.invoer = true;
                    potje.klikDing(d, p, this);
                }
            }
        }
        // Returns SUCCESS even when the click was ignored, so it always counts as handled.
        return InteractionResult.SUCCESS;
    }

    /**
     * Props never take damage.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return true; }       // anders mist de klik
    @Override public boolean isPushable() { return false; }      // niemand duwt ze opzij
    // Nooit de wereld-save in: zo weg als 't potje weg is (ook na herstart).
    @Override public boolean shouldBeSaved() { return false; }
    /**
     * Nothing to read or write, since shouldBeSaved keeps the prop out of the save.
     */
    @Override protected void readAdditionalSaveData(ValueInput in) {}
    @Override protected void addAdditionalSaveData(ValueOutput out) {}

    /** Het vak voor culling: groter dan de bounding box, meegroeiend met de schaal. */
    public AABB cullDoos() {
        // Grows by 1 + 2 × scale on every side: scale 1 adds 3 blocks, scale 0.5 adds 2.
        return getBoundingBox().inflate(1.0F + 2.0F * schaal());
    }

    /**
     * "1:wave" plays "wave" once and holds its last frame; "wave" loops.
     */
    private RawAnimation raw(String a) {
        // Een animatienaam met prefix "1:" speelt één keer af en blijft dan staan.
        // Zonder prefix loopt 'ie rond.
        return anims.computeIfAbsent(a, k -> k.startsWith("1:")
                ? RawAnimation.begin().thenPlayAndHold(k.substring(2))
                : RawAnimation.begin().thenLoop(k));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Changing anim blends over 4 ticks; an empty name stops the controller.
        controllers.add(new AnimationController<>("anim", 4, s -> {
            String a = ((SpelProp) s.animatable()).anim();
            return a.isEmpty() ? PlayState.STOP
                               : s.setAndContinue(raw(((SpelProp) s.animatable()).anim()));
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
