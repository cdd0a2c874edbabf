package nl.qualero.guhs.feature.einde2.sponsguh;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.RijGuard;

/**
 * De rijdende knabbelburgermobiel.
 *
 * <p>Een eigen voertuig met een eenvoudige motor: {@link #snelheid()} stijgt en
 * daalt geleidelijk met de invoer van de bestuurder, sturen gaat alleen als de
 * mobiel beweegt, en zonder invoer rolt hij uit. Botst hij horizontaal op iets,
 * dan zakt de snelheid; is er voor de neus geen grond meer, dan stopt hij met
 * een toeter.</p>
 *
 * <p>Alleen de eigenaar ({@link #voor()}) mag besturen; bijrijden mag ieder die
 * [RijGuard] toelaat.</p>
 */
public class KnabbelburgermobielEntity extends Entity implements GeoEntity {
    /// Rijdt hij (voor de animatie op de client).
    private static final EntityDataAccessor<Boolean> DATA_RIJDT =
            SynchedEntityData.defineId(KnabbelburgermobielEntity.class, EntityDataSerializers.BOOLEAN);

    /// De topsnelheid vooruit, in blokken per tick.
    public static final double TOP = 0.22;
    /// De topsnelheid achteruit, in blokken per tick.
    public static final double ACHTERUIT = 0.1;
    /// Hoeveel graden hij per tick draait bij vol sturen.
    public static final float DRAAI = 3.2F;
    /// Aantal zitplaatsen.
    public static final int PLAATSEN = 3;

    /// Hoever voor de mobiel er grond moet zijn, in blokken.
    public static final double KIJK_VOORUIT = 1.5;

    /**
     * Unused in this class; the edge check below instead probes four block levels, from the probe
     * height down to three blocks below it.
     */
    public static final int MAX_AFSTAP = 2;

    /// De eigenaar - alleen die mag besturen; null betekent: iedereen.
    @Nullable
    private UUID voor;
    /// De huidige voorwaartse snelheid, in blokken per tick (negatief is achteruit).
    private double snelheid;
    /// Cooldown tussen twee randmeldingen, in ticks.
    private int randBericht;

    /// Vaste invoer (vooruit, stuur) die de spelersinvoer vervangt zolang er een bestuurder is.
    @Nullable
    float[] proefInvoer;

    public KnabbelburgermobielEntity(EntityType<? extends KnabbelburgermobielEntity> type, Level level) {
        super(type, level);
        // Stops blocks from being placed inside the vehicle's box.
        blocksBuilding = true;
    }
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_RIJDT, false);
    }

    /// De eigenaar, of null.
    @Nullable
    public UUID voor() {
        return voor;
    }

    void zetVoor(@Nullable UUID voor) {
        this.voor = voor;
    }

    /// Mag deze speler besturen?
    public boolean magRijden(Player player) {
        return voor == null || voor.equals(player.getUUID());
    }

    /// Rijdt hij?
    public boolean rijdt() {
        return entityData.get(DATA_RIJDT);
    }

    /// De huidige voorwaartse snelheid.
    public double snelheid() {
        return snelheid;
    }

    /// De eerste passagier, als dat een speler is die mag besturen.
    @Nullable
    public Player bestuurder() {
        return getFirstPassenger() instanceof Player p && magRijden(p) ? p : null;
    }

    /**
     * Driving runs only on the server. The client only smooths the positions it receives.
     */
    @Override
    public void tick() {
        super.tick();

        // Op de client alleen interpoleren
        if (level().isClientSide()) {
            interpolation.interpolate();
            return;
        }

        float vooruit = 0;
        float stuur = 0;
        // Fixed test input takes over only while there is a driver. It must hold at least two
        // values: forward, then steering.
        if (proefInvoer != null && bestuurder() != null) {
            vooruit = proefInvoer[0];
            stuur = proefInvoer[1];
        } else if (bestuurder() instanceof ServerPlayer rijder) {
            // Laatst ontvangen toetsinvoer van de client
            Input in = rijder.getLastClientInput();
            // Holding forward and back together gives 0, so the vehicle rolls out.
            vooruit = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
            stuur = (in.right() ? 1 : 0) - (in.left() ? 1 : 0);
        }

        // Runs every server tick even without a driver, so an empty vehicle still coasts to a stop
        // and falls.
        rijd(vooruit, stuur);

        // Niet meer de mobiel van de eigenaar: opruimen
        if (voor != null && tickCount % 20 == 0) {
            ServerPlayer baas = ((ServerLevel) level()).getServer().getPlayerList().getPlayer(voor);
            if (baas != null && !Knabbelburgermobiel.isDeEchte(baas, getUUID())) {
                opgeruimd();
            }
        }

        // Onder de wereld gevallen: weg
        if (getY() < level().getMinY() - 16) {
            discard();
        }
    }

    /// Rijdt de mobiel
    public void rijd(float vooruit, float stuur) {
        // Versnellen, achteruit of uitrollen
        if (vooruit > 0.1F) {
            snelheid = Math.min(TOP, snelheid + 0.012);
        } else if (vooruit < -0.1F) {
            snelheid = Math.max(-ACHTERUIT, snelheid - 0.012);
        } else {
            // Coasting keeps 80% each tick. From 0.22 it drops below 0.004 after 18 ticks and is
            // then set to exactly 0.
            snelheid *= 0.8;
            if (Math.abs(snelheid) < 0.004) {
                snelheid = 0;
            }
        }
        // Sturen alleen tijdens het rijden; achteruit keert het stuur om
        if (Math.abs(snelheid) > 0.01) {
            setYRot(getYRot() + stuur * DRAAI * (snelheid < 0 ? -1 : 1));
        }

        Vec3 richting = Vec3.directionFromRotation(0, getYRot());
        // Only on the ground. The probe sits 1.5 blocks ahead in the direction of travel, so
        // behind the vehicle when reversing. With no ground there, the vehicle stops at once.
        if (snelheid != 0 && onGround()) {
            Vec3 voorruit = position().add(richting.scale(Math.signum(snelheid) * KIJK_VOORUIT));
            if (!heeftGrond(level(), voorruit)) {
                snelheid = 0;
                if (randBericht <= 0 && bestuurder() instanceof ServerPlayer rijder) {
                    // The message and horn come at most once per 60 ticks, however often the edge
                    // is hit.
                    randBericht = 60;

                    rijder.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sponsguh_wezens.mobiel.rand")
                            .withStyle(ChatFormatting.GOLD));

                    level().playSound(null, blockPosition(), E2SponsguhFeature.MOBIEL_TOET.get(), SoundSource.NEUTRAL, 0.8F, 1);
                }
            }
        }
        if (randBericht > 0) {
            randBericht--;
        }

        // On the ground a fixed -0.08 keeps it pressed down so onGround stays true. In the air,
        // gravity adds 0.08 per tick, capped at a 1.2 blocks per tick fall.
        double vy = onGround() ? -0.08 : Math.max(-1.2, getDeltaMovement().y - 0.08);
        // Horizontal velocity is replaced each tick, not added to, so outside pushes never carry
        // over.
        setDeltaMovement(richting.x * snelheid, vy, richting.z * snelheid);
        move(MoverType.SELF, getDeltaMovement());
        
        // Keeps 30% on each tick against a wall: 0.22 becomes 0.066, then 0.0198.
        if (horizontalCollision) {
            snelheid *= 0.3;
        }

        // The synced flag is written only when it changes. Below 0.02 the idle animation plays.
        boolean rijdt = Math.abs(snelheid) > 0.02;
        if (rijdt != rijdt()) {
            entityData.set(DATA_RIJDT, rijdt);
        }
        if (rijdt && tickCount % 30 == 0) {
            // The engine sounds every 30 ticks. Pitch rises with speed, reaching 1.12 at top
            // speed.
            level().playSound(null, blockPosition(), E2SponsguhFeature.MOBIEL_MOTOR.get(), SoundSource.NEUTRAL, 0.5F, 0.9F + (float) Math.abs(snelheid));
        }
    }

    /**
     * Is er op deze plek grond, tot een paar blokken omlaag?
     */
    public static boolean heeftGrond(Level level, Vec3 plek) {
        // The 0.1 lift keeps a point that sits slightly below a block top inside the block the
        // vehicle stands in.
        BlockPos p = BlockPos.containing(plek.x, plek.y + 0.1, plek.z);
        // Checks the probe block and three below it. A drop of up to three blocks counts as
        // ground, anything deeper as an edge.
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos onder = p.below(dy);
            if (!level.getBlockState(onder).getCollisionShape(level, onder).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public float maxUpStep() {
        // Rijdt een blok omhoog
        return 1;
    }

    // ======================= Interpolatie =======================

    /// Vloeiende positie op de client.
    private final InterpolationHandler interpolation = new InterpolationHandler(this);
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    // ======================= In en uitstappen =======================

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player.isSecondaryUseActive() || player.getVehicle() == this) {
            return InteractionResult.PASS;
        }
        stapIn(player);
        return InteractionResult.SUCCESS;
    }

    /**
     * Laat een speler instappen als er plek is en [RijGuard] het toelaat. Op de
     * bestuurdersplaats mag alleen wie mag rijden.
     */
    public boolean stapIn(Player player) {
        // The first passenger is the driver, so only someone allowed to drive may take the empty
        // vehicle. The other seats are for anyone RijGuard allows.
        if (getPassengers().size() >= PLAATSEN || !RijGuard.mag(player, this)) {
            return false;
        }
        if (getPassengers().isEmpty() && !magRijden(player)) {
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sponsguh_wezens.mobiel.niet_van_jou")
                        .withStyle(ChatFormatting.GRAY));
            }
            return false;
        }
        return player.startRiding(this);
    }

    /**
     * Zet een entity mee als bijrijder, alleen als er al iemand in zit en er plek is.
     */
    public boolean zetMee(Entity e) {
        // Needs someone already seated, so a non-player never becomes the first passenger. The
        // seat count is checked here as well as in canAddPassenger.
        if (level().isClientSide() || getPassengers().isEmpty() || getPassengers().size() >= PLAATSEN) {
            return false;
        }
        return RijGuard.mag(e, this) && e.startRiding(this, true, true);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < PLAATSEN;
    }
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // indexOf gives -1 for an entity not yet in the list, which is clamped to the driver's
        // seat. Seat 0 is front left, seats 1 and 2 are at the back.
        int index = Math.max(0, getPassengers().indexOf(passenger));
        Vec3 plek = switch (index) {
            case 0 -> new Vec3(-0.28, 0.8, 0.12);
            case 1 -> new Vec3(0.34, 0.8, -0.3);
            default -> new Vec3(-0.34, 0.8, -0.3);
        };
        // Seat offsets turn with the vehicle's heading.
        return plek.yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        
        if (passenger instanceof Player) {
            // Spelers draaien mee met de mobiel
            float turn = Mth.wrapDegrees(getYRot() - yRotO);
            if (Math.abs(turn) < 45) {
                passenger.setYRot(passenger.getYRot() + turn);
                passenger.setYHeadRot(passenger.getYHeadRot() + turn);
            }
        } else {
            // Non-players face the way the vehicle faces.
            passenger.setYRot(getYRot());
            passenger.setYBodyRot(getYRot());
        }
    }

    @Override
    public boolean shouldRiderSit() {
        return true;
    }

    /**
     * Alleen een sluipende speler in creatief kan hem opruimen; andere schade telt niet.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any other damage returns false and has no effect.
        if (source.getEntity() instanceof Player player && player.getAbilities().instabuild && player.isShiftKeyDown()) {
            opgeruimd();
            return true;
        }
        return false;
    }

    /**
     * Ejecting and particles happen only on the server. Discard happens on both sides.
     */
    void opgeruimd() {
        if (level() instanceof ServerLevel server) {
            ejectPassengers();
            server.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.8, getZ(), 16, 0.6, 0.4, 0.8, 0.02);
        }
        discard();
    }

    @Override
    public boolean isPickable() {
        // Can be clicked but is not solid and cannot be pushed.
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

    // =================== Opslaan en laden ===================

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        // With no owner the key is left out, so after loading anyone may drive. Speed is not
        // stored, so the vehicle loads at standstill.
        if (voor != null) {
            tag.store("Voor", UUIDUtil.CODEC, voor);
        }
    }
    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        voor = tag.read("Voor", UUIDUtil.CODEC).orElse(null);
    }

    // -----------------------------------------------------------------
    // Animaties voor de knabbelburgermobiel
    // -----------------------------------------------------------------
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation RIJ = RawAnimation.begin().thenLoop("rij");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends between idle and driving over 4 ticks, using the synced flag so the client sees
        // the change.
        controllers.add(new AnimationController<>("rij", 4, state ->
                state.setAndContinue(rijdt() ? RIJ : IDLE)));
    }
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
