package nl.qualero.guhs.feature.einde2.vetbootje;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * De heteluchtballon: een vliegend vaartuig met plek voor de eigenaar aan het stuur en één passagier.
 * Met de brander aan stijgt hij, zonder zakt hij; onderweg drijft hij mee op de wind.
 */
public class HeteluchtballonEntity extends Entity implements GeoEntity {

    /** Stijgsnelheid met de brander aan en daalsnelheid zonder (blokken per tick). */
    public static final double STIJG = 0.12;
    /**
     * STIJG is reached from standstill in about 20 ticks and ZAK in about 10, because zweef
     * changes vy by at most 0.006 up or 0.004 down per tick.
     */
    public static final double ZAK = 0.06;
    /** Grootste kracht van de wind (blokken per tick). */
    public static final double WIND = 0.07;
    public static final double WINDTRAP = 72.0;

    /**
     * The owner is synced so the client gets the same magSturen result. getControllingPassenger
     * and bestuurdHier depend on it there.
     */
    private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> DATA_EIGENAAR =
            SynchedEntityData.defineId(HeteluchtballonEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);
    private static final EntityDataAccessor<Boolean> DATA_BRANDER =
            SynchedEntityData.defineId(HeteluchtballonEntity.class, EntityDataSerializers.BOOLEAN);

    /** Client: of de brandertoets nu ingedrukt is; `null` op de server. */
    @Nullable
    public static BooleanSupplier branderToets;
    /** Client: meldt een verandering van de brander door naar de server. */
    @Nullable
    public static BiConsumer<Integer, Boolean> meld;
    /** Client: wordt elke tick met deze ballon aangeroepen. */
    @Nullable
    public static Consumer<HeteluchtballonEntity> clientTick;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Nummer van deze ballon bij zijn eigenaar. */
    int nr;
    public double vy;
    /**
     * This is the burner key state on the client. brander() reports it at once, without waiting
     * for the synced flag to come back from the server.
     */
    private boolean lokaleBrander;
    /** Server: al eens naar de geldigheid van dit vaartuig gekeken? */
    private boolean gekeken;
    /** Server: de laatst gemelde windstreek; -1 = nog niets gemeld. */
    private int windRichting = -1;

    public HeteluchtballonEntity(EntityType<? extends HeteluchtballonEntity> type, Level level) {
        super(type, level);
        // The game treats this entity like a boat, so blocks cannot be placed inside it.
        this.blocksBuilding = true;
        this.setNoGravity(true); // we handelen de zwaartekracht zelf af
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_EIGENAAR, Optional.empty());
        b.define(DATA_BRANDER, false);
    }

    public void zetEigenaar(@Nullable UUID id) {
        entityData.set(DATA_EIGENAAR, Optional.ofNullable(id).map(EntityReference::of));
    }

    @Nullable
    public UUID eigenaar() {
        return entityData.get(DATA_EIGENAAR).map(EntityReference::getUUID).orElse(null);
    }

    /** Alleen de eigenaar mag sturen; zonder eigenaar iedereen. */
    public boolean magSturen(Player player) {
        UUID e = eigenaar();
        return e == null || e.equals(player.getUUID());
    }

    public boolean brander() {
        return entityData.get(DATA_BRANDER) || lokaleBrander;
    }

    public void zetBrander(boolean aan) {
        entityData.set(DATA_BRANDER, aan);
    }

    /**
     * De wind op deze hoogte, voor alle ballonnen in deze dimensie dezelfde: de richting hangt af van de dimensie,
     * de hoogte en langzaam van de tijd, de kracht schommelt zacht. Client en server rekenen zo dezelfde wind uit.
     */
    public static Vec3 wind(Level level, double y, long tijd) {
        // Two angles make up the direction. The dimension hash gives a base angle of 0 to 359
        // degrees, and each block of height adds 5 degrees. A slow sine then sways this by up to
        // 35 degrees, with one period of about 15,000 ticks.
        int zaad = level.dimension().identifier().hashCode();
        double graden = Math.floorMod(zaad, 360) + y * 5.0 + Math.sin(tijd / 2400.0 + (zaad % 17)) * 35.0;
        // The strength varies between 0.75 × 0.07 = 0.0525 and 0.07 blocks per tick. The modulo
        // phases can be negative, which only shifts the sine.
        double kracht = WIND * (0.75 + 0.25 * Math.sin(tijd / 1700.0 + (zaad % 13)));
        double hoek = Math.toRadians(graden);
        // At 0 degrees the wind blows towards +Z, and at 90 degrees towards +X.
        return new Vec3(Math.sin(hoek) * kracht, 0, Math.cos(hoek) * kracht);
    }

    /** De windstreek van deze wind in acht richtingen (0 tot en met 7). */
    public static int windstreek(Vec3 wind) {
        // This angle follows the yaw convention, so a wind built at angle g gives -g. For example,
        // g = 90 gives round(-2) and floorMod(-2, 8) = 6.
        double graden = Math.toDegrees(Math.atan2(-wind.x, wind.z));
        return Math.floorMod((int) Math.round(graden / 45.0), 8);
    }

    /** Doelpositie en resterende stappen voor het glijden naar een positie van elders. */
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ, lerpYRot;

    @Override
    public void tick() {
        super.tick();
        // Naar ontvangen posities glijden, tenzij deze kant zelf bestuurt.
        if (lerpSteps > 0 && !bestuurdHier()) {
            // f grows from 1/10 to 1 as the steps run out, so the motion is linear and the last
            // step lands exactly on the target.
            double f = 1.0 / lerpSteps;
            setPos(getX() + (lerpX - getX()) * f, getY() + (lerpY - getY()) * f, getZ() + (lerpZ - getZ()) * f);
            setYRot(getYRot() + (float) Mth.wrapDegrees(lerpYRot - getYRot()) * (float) f);
            lerpSteps--;
        }
        if (bestuurdHier()) {
            // Wie hier bestuurt, beweegt de ballon zelf; op de client komt de brander van de toets van de rijder.
            boolean rijder = getControllingPassenger() != null;
            boolean aan = false;
            // Only the rider's own client reads the key. The server never turns the burner on
            // here, so a vessel moved by the server always sinks.
            if (rijder && level().isClientSide() && branderToets != null) {
                aan = branderToets.getAsBoolean();
                if (aan != lokaleBrander) {
                    lokaleBrander = aan;
                    // A change is only sent when it differs from the last state, not every tick.
                    if (meld != null) meld.accept(getId(), aan);
                }
            }
            zweef(aan, rijder);
        } else {
            // The key state only matters where this side steers. Clearing it stops a stale flame
            // from showing.
            lokaleBrander = false;
            // The client zeroes its movement so it does not add its own extrapolation on top of
            // the gliding.
            if (level().isClientSide()) setDeltaMovement(Vec3.ZERO); // elders bestuurd: alleen glijden
        }
        if (!level().isClientSide()) serverTick();
        else if (clientTick != null) clientTick.accept(this);
    }

    /**
     * Eén tick varen: met de brander stijgen, anders zakken; met {@code metWind} drijft hij mee op de wind,
     * anders loopt de horizontale snelheid langzaam uit. Op de grond blijft hij staan.
     */
    public void zweef(boolean brander, boolean metWind) {
        double doel = brander ? STIJG : -ZAK;
        // Ver boven de bouwhoogte stijgt hij niet verder.
        if (brander && getY() >= level().getMaxY() + 24) doel = 0;
        // Vlak boven de onderkant van de wereld altijd licht omhoog.
        if (getY() <= level().getMinY() + 3) doel = Math.max(doel, 0.03);
        // This eases vy towards the target. Going from 0.12 to -0.06 takes 0.18 / 0.004 = 45
        // ticks.
        vy += Mth.clamp(doel - vy, -0.004, 0.006);

        Vec3 nu = getDeltaMovement();
        double hx = nu.x, hz = nu.z;
        // Op de grond en niet aan het stijgen: stil blijven staan.
        boolean staat = onGround() && vy <= 0;
        if (staat) {
            // A small downward speed keeps it pressed to the ground, so onGround stays true on the
            // next tick.
            vy = -0.02;
            hx = hz = 0;
        } else if (metWind) {
            // Langzaam de snelheid van de wind aannemen en de neus voorzichtig met de wind mee draaien.
            Vec3 w = wind(level(), getY(), level().getGameTime());
            // The balloon closes 4% of the gap to the wind each tick, which is about 56% after 20
            // ticks.
            hx += (w.x - hx) * 0.04;
            hz += (w.z - hz) * 0.04;
            float neus = (float) Math.toDegrees(Math.atan2(-w.x, w.z));
            setYRot(Mth.approachDegrees(getYRot(), neus, 0.5F));
        } else {
            // After 20 ticks about 0.9^20 ≈ 12% of the speed is left.
            hx *= 0.9;
            hz *= 0.9; // zonder wind langzaam uitlopen
        }
        setDeltaMovement(hx, vy, hz);
        move(MoverType.SELF, getDeltaMovement());
        if (verticalCollision && vy > 0) vy = 0; // tegen een plafond: niet blijven proberen door te duwen
        if (horizontalCollision) setDeltaMovement(getDeltaMovement().multiply(0.3, 1, 0.3)); // tegen een wand: afremmen
    }

    /** Server: eerst en daarna elke seconde de geldigheid controleren, de brander zonder rijder uitzetten,
     *  het brandergeluid spelen en de rijder een nieuwe windstreek melden. */
    private void serverTick() {
        // The check runs on the first server tick, including after loading, and then once a
        // second.
        if (!gekeken || tickCount % 20 == 0) {
            gekeken = true;
            UUID e = eigenaar();
            if (e != null && !Heteluchtballon.geldig(((ServerLevel) level()).getServer(), e, nr)) {
                weg();
                // The entity has just been discarded, so nothing else should run this tick.
                return;
            }
        }
        LivingEntity rijder = getControllingPassenger();
        // This reads the synced flag rather than brander(), because lokaleBrander only lives on
        // the client.
        if (rijder == null && entityData.get(DATA_BRANDER)) zetBrander(false); // niemand aan het stuur: brander uit
        // The burner sound plays every 12 ticks while the burner is on, with a slightly random
        // pitch.
        if (entityData.get(DATA_BRANDER) && tickCount % 12 == 0)
            level().playSound(null, this, E2VetbootjeFeature.BRANDER.get(), SoundSource.NEUTRAL, 0.8F, 0.9F + random.nextFloat() * 0.2F);
        // Elke seconde in de lucht: een veranderde windstreek aan de rijder melden.
        if (rijder instanceof ServerPlayer sp && tickCount % 20 == 0 && !onGround()) {
            // The same wind as in zweef, so the message matches the drift the rider feels.
            int streek = windstreek(wind(level(), getY(), level().getGameTime()));
            if (streek != windRichting) {
                windRichting = streek;
                sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.ballon.wind",
                        Component.translatable("gui.guhs.einde2_vetbootje.wind." + streek)).withStyle(ChatFormatting.AQUA));
            }
        }
    }

    private void weg() {
        ejectPassengers();
        ((ServerLevel) level()).sendParticles(ParticleTypes.POOF, getX(), getY() + 1.5, getZ(), 16, 0.6, 1.0, 0.6, 0.02);
        discard();
    }

    /** True als deze kant de beweging doet: bij een spelende rijder diens eigen client, anders de server. */
    public boolean bestuurdHier() {
        // On the server isLocalPlayer is false, so the server leaves a balloon steered by a player
        // to that player's client.
        return getControllingPassenger() instanceof Player p ? p.isLocalPlayer() : !level().isClientSide();
    }

    /** Ontvangen posities worden in tick() over een aantal stappen ingehaald. */
    private final net.minecraft.world.entity.InterpolationHandler glijden =
            new net.minecraft.world.entity.InterpolationHandler(this) {
                @Override
                public void interpolateTo(Vec3 position, float yRot, float xRot) {
                    lerpX = position.x;
                    lerpY = position.y;
                    lerpZ = position.z;
                    lerpYRot = yRot;
                    // New positions are caught up over 10 ticks. xRot is ignored because only yaw
                    // is used.
                    lerpSteps = 10;
                }

                @Override public boolean hasActiveInterpolation() { return lerpSteps > 0; }
                @Override public void interpolate() { /* gebeurt via lerpSteps in tick() */ }
                @Override public void cancel() { lerpSteps = 0; }
            };

    @Override
    public net.minecraft.world.entity.InterpolationHandler getInterpolation() {
        return glijden;
    }

    @Override
    public boolean isFlyingVehicle() {
        return true;
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // This returns the first player passenger who may steer. Without an owner, that is any
        // player.
        for (Entity e : getPassengers()) {
            if (e instanceof Player p && magSturen(p)) return p;
        }
        return null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Wie mag sturen kan aan het stuur als dat vrij is; daarnaast past er één passagier in.
        if (passenger instanceof Player p && magSturen(p) && getControllingPassenger() == null) return true;
        // Passengers other than the controller must be fewer than one. A driver plus a guh gives 2
        // - 1 = 1, so boarding is refused. An empty balloon gives 0, so it lets in anyone, as a
        // passenger if they may not steer.
        return getPassengers().size() - (getControllingPassenger() == null ? 0 : 1) < 1;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // Bestuurder en passagier elk aan een eigen kant van de mand.
        Vec3 voor = Vec3.directionFromRotation(0, getYRot());
        // This vector points sideways: forward turned 90 degrees in the horizontal plane.
        Vec3 opzij = new Vec3(-voor.z, 0, voor.x);
        double kant = passenger == getControllingPassenger() ? 0.20 : -0.22;
        // The driver stands 0.20 to one side and 0.10 back. The passenger stands 0.22 to the other
        // side and 0.12 forward. Both are raised by 0.10.
        return opzij.scale(kant).add(voor.scale(passenger == getControllingPassenger() ? -0.10 : 0.12)).add(0, 0.10, 0);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        // Spelers draaien mee met de ballon, behalve bij grote sprongen in de draaiing.
        if (passenger instanceof Player) {
            float draai = Mth.wrapDegrees(getYRot() - yRotO);
            // Small turns are passed on to the player. Larger jumps of 45 degrees or more are
            // skipped so the player's view is not flung round.
            if (Math.abs(draai) < 45) {
                passenger.setYRot(passenger.getYRot() + draai);
                passenger.setYHeadRot(passenger.getYHeadRot() + draai);
            }
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // This runs after super, when the passenger is already off.
        Meevaren.zachtLanden(this, passenger);
    }

    @Override
    public boolean shouldRiderSit() {
        return false; // staan in de mand
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Alleen de hoofdhand telt.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            var held = player.getItemInHand(hand);
            if (held.is(ModItems.KAAS_KNABBELS.get())) {
                // Met kaasknabbels eigen guhs aan of van boord halen, alleen als je mag sturen.
                if (magSturen(player)) Meevaren.wissel(this, sp, 1 - (getPassengers().size() - (getControllingPassenger() == null ? 0 : 1)));
                else nietVanJou(sp);
                return InteractionResult.SUCCESS;
            }
            if (player.isSecondaryUseActive()) {
                if (!magSturen(player)) { nietVanJou(sp); return InteractionResult.SUCCESS; }
                // Sluipend: de ballon opvouwen.
                vouwOp(sp);
                return InteractionResult.SUCCESS;
            }
            // Anders instappen.
            if (!player.isPassenger() && player.startRiding(this)) {
                // De eerste keer aan het stuur een uitleg met de springtoets.
                if (getControllingPassenger() == player && !GuhQuests.saved(sp).getBooleanOr("guhs_einde2_vetbootje_ballon_uitleg", false)) {
                    GuhQuests.saved(sp).putBoolean("guhs_einde2_vetbootje_ballon_uitleg", true);
                    sp.sendSystemMessage(Component.translatable("gui.guhs.einde2_vetbootje.ballon.uitleg",
                            Component.keybind("key.jump")).withStyle(ChatFormatting.AQUA));
                }
                // Resetting this makes the next airborne second announce the current wind
                // direction again.
                windRichting = -1; // de windstreek opnieuw melden
            } else if (!player.isPassenger()) {
                // Instappen lukte niet: de ballon is vol.
                sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.ballon.vol").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return InteractionResult.SUCCESS;
        }
        // On the client nothing happens beyond returning success; the server side does the work.
        return InteractionResult.SUCCESS;
    }

    private void nietVanJou(ServerPlayer sp) {
        // The owner cannot be null here, because magSturen only refuses when an owner is set.
        Vloot.Boot b = Vloot.van(sp.level().getServer()).boot(eigenaar());
        sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.ballon.niet_van_jou", b.eigenaarNaam).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Server: passagiers eruit, de opgevouwen ballon aan de speler geven en de entity verwijderen. */
    public void vouwOp(ServerPlayer player) {
        ejectPassengers();
        // The item carries the owner and number, so Heteluchtballon.geldig can recognise the
        // balloon when it is unfolded.
        Minigames.give(player, Heteluchtballon.stapel(eigenaar(), nr));
        level().playSound(null, blockPosition(), E2VetbootjeFeature.VOUW.get(), SoundSource.NEUTRAL, 0.9F, 1.15F);
        player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.ballon.opgevouwen").withStyle(ChatFormatting.GOLD));
        discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // onbreekbaar
    }

    @Override
    public boolean isPickable() {
        // The balloon can still be targeted and clicked even though nothing collides with it.
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }
    @Override
    public boolean isPushable() {
        return false;
    }
    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return new ItemStack(E2VetbootjeFeature.HETELUCHTBALLON_ITEM.get());
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // It stays visible up to 192 blocks away.
        return distance < 192 * 192;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        tag.read("Eigenaar", UUIDUtil.CODEC).ifPresent(this::zetEigenaar);
        // Missing data gives number 0 and no owner.
        nr = tag.getIntOr("Nr", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        UUID e = eigenaar();
        if (e != null) tag.store("Eigenaar", UUIDUtil.CODEC, e);
        tag.putInt("Nr", nr);
    }

    private static final RawAnimation ZWEVEN = RawAnimation.begin().thenLoop("animation.heteluchtballon.zweven");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition of 0 ticks means the floating loop starts at once.
        controllers.add(new AnimationController<>("zweven", 0, state -> state.setAndContinue(ZWEVEN)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
