package nl.qualero.guhs.feature.vadsrijk.economie;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.Continent;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;

public class RijdierEntity extends PathfinderMob implements GeoEntity {

    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.defineId(RijdierEntity.class, EntityDataSerializers.INT);
    /** Kleur van de pluim (kosmetiek) — gesynct voor de render. */
    private static final EntityDataAccessor<Integer> DATA_KLEUR =
            SynchedEntityData.defineId(RijdierEntity.class, EntityDataSerializers.INT);
    /** Gesyncte rijsnelheid, zodat de client dezelfde waarde gebruikt als de server. */
    private static final EntityDataAccessor<Float> DATA_SNELHEID =
            SynchedEntityData.defineId(RijdierEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_SPRONG =
            SynchedEntityData.defineId(RijdierEntity.class, EntityDataSerializers.FLOAT);
    /** Gesynct uiterlijk-id; leeg als er geen eigen uiterlijk is gezet. */
    private static final EntityDataAccessor<String> DATA_UITERLIJK =
            SynchedEntityData.defineId(RijdierEntity.class, EntityDataSerializers.STRING);

    public boolean silhouet;

    /** True voor voorbeeld-exemplaren: die spelen altijd de idle-animatie. */
    public boolean voorbeeld;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID eigenaar;
    private boolean geladen;

    /**
     * Ticks without a steering rider. More than 10 removes the animal.
     */
    private int zonderRuiter;

    /** Cooldown op het springen (ticks). */
    private int springWacht;
    /** Dubbele sprong gebruikt? Op de grond weer vrij. */
    private boolean dubbelGebruikt;
    /** Knop losgelaten na de gewone sprong? (voor de dubbele) */
    private boolean springLos;
    /** Afgelegde horizontale afstand die nog niet als XP is uitbetaald. */
    private double afstand;
    public RijdierEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Soorten met een eigen stapverhoging overschrijven de standaard uit attributen().
        AttributeInstance stap = getAttribute(Attributes.STEP_HEIGHT);
        // 2F is the STEP_HEIGHT default from attributen(). Only species that differ overwrite it.
        if (stap != null && soort().stap() != 2F) {
            stap.setBaseValue(soort().stap());
        }
    }

    /** Client-kant extensiepunt: wordt elke client-tick voor elk rijdier aangeroepen. */
    public static final List<Consumer<RijdierEntity>> CLIENT_TIK = new CopyOnWriteArrayList<>();

    public static AttributeSupplier.Builder attributen() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.STEP_HEIGHT, 2.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0);
    }

    public RijdierSoort soort() {
        return EcoSpul.soort(getType());
    }

    /**
     * The defaults of 0 for speed and jump are what the getters treat as unset.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LEVEL, 1);
        builder.define(DATA_KLEUR, 0);
        builder.define(DATA_SNELHEID, 0F);
        builder.define(DATA_SPRONG, 0F);
        builder.define(DATA_UITERLIJK, "");
    }

    public int rijLevel() {
        return entityData.get(DATA_LEVEL);
    }

    /** Extra snelheid bovenop de soortsnelheid van het huidige level. */
    public void zetExtraSnelheid(double extra) {
        extraSnelheid = extra;
        // Stores the sum of the species speed and the extra. Because zetLevel recomputes with the
        // current extra, the extra survives a level change.
        entityData.set(DATA_SNELHEID, (float) (soort().snelheid(rijLevel()) + extraSnelheid));
    }
    public double extraSnelheid() { return extraSnelheid; }
    private double extraSnelheid;

    void zetLevel(int level) {
        // Levels below 1 are clamped to 1 before speed and jump are derived from them.
        entityData.set(DATA_LEVEL, Math.max(1, level));
        entityData.set(DATA_SNELHEID, (float) (soort().snelheid(rijLevel()) + extraSnelheid));
        entityData.set(DATA_SPRONG, (float) soort().sprong(rijLevel()));
    }

    /** Rijsnelheid zonder continent-bonus. */
    public double rijSnelheidBasis() {
        float v = entityData.get(DATA_SNELHEID);
        // A synced value of 0 means it was never set (the defined default), so the species value
        // for the level is used instead.
        return v > 0F ? v : soort().snelheid(rijLevel());
    }

    /** Rijsnelheid inclusief continent-bonus. */
    public double rijSnelheid() {
        return rijSnelheidBasis() + continentBonus();
    }

    /** Het continent wordt hooguit eens per 10 ticks opnieuw bepaald. */
    private int continentT = -1;
    private boolean continent;
    public double continentBonus() {
        // A negative continentT forces the first lookup. After that the result is reused for 10
        // ticks.
        if (continentT < 0 || tickCount - continentT >= 10) {
            continentT = tickCount;
            continent = Continent.op(this);
        }
        return continent ? soort().continentBonus() : 0;
    }

    public double rijSprong() {
        float v = entityData.get(DATA_SPRONG);
        // Same fallback as the speed: 0 means unset.
        return v > 0F ? v : soort().sprong(rijLevel());
    }

    /** Kleur van de pluim (kosmetiek). */
    public RijdierSoort.PluimKleur kleur() {
        RijdierSoort.PluimKleur[] k = RijdierSoort.PluimKleur.values();
        // floorMod keeps any stored int inside the enum range, negative values included.
        return k[Math.floorMod(entityData.get(DATA_KLEUR), k.length)];
    }

    public void zetKleur(RijdierSoort.PluimKleur kleur) {
        entityData.set(DATA_KLEUR, kleur.ordinal());
    }

    /** Het eigen uiterlijk; leeg als er geen is gezet. */
    public String uiterlijk() {
        return entityData.get(DATA_UITERLIJK);
    }

    public void zetUiterlijk(String uiterlijk) {
        // null is stored as the empty string, because the synced value must not be null.
        entityData.set(DATA_UITERLIJK, uiterlijk == null ? "" : uiterlijk);
    }

    /** Gametijd van de laatste schrik; hooguit eens per 200 ticks. */
    private long schrikOp = -1000L;

    boolean vangSchrikOp() {
        long nu = level().getGameTime();
        // The initial value of -1000 lets the first call pass. After that it is true at most once
        // per 201 ticks, since the test is strictly greater than.
        if (nu - schrikOp > 200) {
            schrikOp = nu;
            return true;
        }
        return false;
    }

    void zetEigenaar(UUID eigenaar, int rijLevel) {
        this.eigenaar = eigenaar;
        zetLevel(rijLevel);
    }

    @Nullable
    public UUID eigenaar() {
        return eigenaar;
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return eigenRuiter();
    }

    @Nullable
    public Player eigenRuiter() {
        // Heeft het dier een eigenaar, dan stuurt alleen die; een passagier achterop niet.
        for (Entity e : getPassengers()) {
            if (e instanceof Player p) {
                // The owner wins regardless of seat order. A tandem passenger never steers while
                // the owner is on.
                if (eigenaar != null && p.getUUID().equals(eigenaar)) return p;
            }
        }
        // Zonder eigenaar, of op de client, stuurt de eerste passagier.
        if (eigenaar == null && getFirstPassenger() instanceof Player p) return p;
        // eigenaar is a plain field and not synced data, so on the client the first passenger
        // steers.
        if (level().isClientSide() && getFirstPassenger() instanceof Player p) return p;
        return null;
    }

    @Override
    protected void tickRidden(Player player, Vec3 travelVector) {
        super.tickRidden(player, travelVector);
        // Draai geleidelijk (halve stap per tick) naar de kijkrichting van de ruiter.
        float nieuw = getYRot() + Mth.wrapDegrees(player.getYRot() - getYRot()) * 0.5F;
        setRot(nieuw, 0F);
        yHeadRot = nieuw;
        yBodyRot = nieuw;
        // yRotO is set too, so the client does not interpolate from the old rotation.
        yRotO = nieuw;
    }

    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 travelVector) {
        // Achteruit gaat trager dan vooruit.
        float voor = player.zza <= 0F ? player.zza * 0.35F : player.zza;
        // Berg-af: achteruit remt (of rolt nog door bij veel vaart), bij volle rol
        // blijft het dier vanzelf vooruit gaan.
        if (soort().heeft(RijdierSoort.Eigenschap.BERGAF)) {
            // When the rider pulls back, it rolls forward at 0.5 while rol is above 1.15,
            // otherwise reverses at 0.5. Forward gets at least 0.85 while rol is above 1.25.
            voor = player.zza < 0F
                    ? (rol > 1.15D ? 0.5F : -0.5F)
                    : Math.max(player.zza, rol > 1.25D ? 0.85F : 0F);
        }
        // Sideways input is halved and no vertical input is passed.
        return new Vec3(player.xxa * 0.5F, 0, voor);
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        double snelheid = rijSnelheidBasis();
        if (soort().heeft(RijdierSoort.Eigenschap.ZANDLOPER) && opZand()) {
            snelheid *= 1.3D;
        }
        // Wegrijder: snel op de weg, traag daarbuiten.
        if (soort().heeft(RijdierSoort.Eigenschap.WEGRIJDER)) {
            snelheid *= opWeg() ? 1.35D : 0.6D;
        }
        // Opwind: hoe langer het dier doorloopt, hoe sneller.
        if (soort().heeft(RijdierSoort.Eigenschap.OPWIND)) {
            snelheid *= RijdierSoort.opwind(opwind);
        }
        if (soort().heeft(RijdierSoort.Eigenschap.BERGAF)) {
            snelheid *= rol;
        }
        // The continent bonus is added after all multipliers, so it is never scaled by sand, road,
        // wind-up or roll.
        return (float) (snelheid + continentBonus());
    }

    /** Staat het dier op of boven een wegblok? */
    public boolean opWeg() {
        if (RijdierSoort.isWeg(level().getBlockState(getBlockPosBelowThatAffectsMyMovement()))) return true;
        return RijdierSoort.isWeg(level().getBlockState(blockPosition()));
    }
    /** Opwind-ophoping in ticks (max 60). */
    private int opwind;
    private int stilTicks;
    public int opwindTicks() { return opwind; }

    // ===== KLIMMERS =====
    @Override
    public boolean onClimbable() {
        return klimt || super.onClimbable();
    }

    /** Mag dit dier tegen de muur vóór zich op klimmen? Alleen met een ruiter, tot
     *  6 blokken boven de laatste grond, en niet tegen barriers of onzichtbare blokken. */
    public boolean magKlimmen() {
        if (!soort().heeft(RijdierSoort.Eigenschap.KLIMT) || getControllingPassenger() == null) return false;
        // grondY stays NaN until the animal has stood on the ground once, and until then there is
        // no height limit.
        if (!Double.isNaN(grondY) && getY() - grondY > 6.0D) return false;
        Vec3 kijk = Vec3.directionFromRotation(0F, getYRot());
        // The probe sits 0.35 past the front edge of the bounding box, at knee height (0.4) and
        // chest height (1.2).
        double rx = getBbWidth() / 2 + 0.35D;
        boolean muur = false;
        for (double dy : new double[] {0.4D, 1.2D}) {
            BlockPos bp = BlockPos.containing(getX() + kijk.x * rx, getY() + dy, getZ() + kijk.z * rx);
            BlockState b = level().getBlockState(bp);
            if (b.isAir()) continue;
            if (b.is(Blocks.BARRIER)
                    || b.getRenderShape() == RenderShape.INVISIBLE) return false;
            // Any non-air block with collision at either height counts as a wall, but a barrier or
            // invisible block at either height vetoes climbing.
            if (!b.getCollisionShape(level(), bp).isEmpty()) muur = true;
        }
        return muur;
    }
    /** Hoogte waarop het dier voor het laatst op de grond stond. */
    private double grondY = Double.NaN;
    private boolean klimt;

    // ===== WATERDIEREN =====
    /** Top van het wateroppervlak bij de voeten, of NaN als er geen water vlak
     *  onder of om het dier is. */
    public double waterTop() {
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        // Scans from 2 above to 1 below the feet and takes the highest water block found. It
        // returns NaN only when the feet are 0.35 or more above that surface, so deep submersion
        // still returns the top.
        for (int dy = 2; dy >= -1; dy--) {
            bp.set(getBlockX(), Mth.floor(getY() + 0.1D) + dy, getBlockZ());
            FluidState f = level().getFluidState(bp);
            if (f.is(FluidTags.WATER)) {
                double top = bp.getY() + f.getHeight(level(), bp);
                return getY() - top < 0.35D ? top : Double.NaN;
            }
        }
        return Double.NaN;
    }
    private double rol = 1.0D;
    /** Zwemt het dier (of net nog)? De client leest dit voor de animatie. */
    private boolean zwemt;
    private int zwemTik;

    public double rol() { return rol; }

    public boolean zwemt() { return zwemt; }

    /** Hoogte van de eerste vaste bovenkant onder (x,z), zoekend van net boven
     *  tot 5 blokken onder de voeten. */
    private double grondOnder(double x, double z) {
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        // Searches from about 2 blocks above down to 5 below the feet. Deeper drops give NaN.
        for (int y = Mth.floor(getY() + 2.2D); y >= Mth.floor(getY()) - 5; y--) {
            bp.set(Mth.floor(x), y, Mth.floor(z));
            VoxelShape vorm = level().getBlockState(bp).getCollisionShape(level(), bp);
            if (!vorm.isEmpty()) return y + vorm.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /** Helling in de kijkrichting: hoogteverschil tussen 3 blokken voor en 2 blokken
     *  achter, per blok. */
    public double helling() {
        Vec3 kijk = Vec3.directionFromRotation(0F, getYRot());
        double voor = grondOnder(getX() + kijk.x * 3D, getZ() + kijk.z * 3D);
        double achter = grondOnder(getX() - kijk.x * 2D, getZ() - kijk.z * 2D);
        // Geen grond vooruit (afgrond) telt als licht dalend; een te hoge stap vooruit als vlak.
        if (Double.isNaN(voor) || Double.isNaN(achter) || voor - getY() > 1.6D) {
            return Double.isNaN(voor) && !Double.isNaN(achter) ? -0.20D : 0D;
        }
        // The two probe points are 5 blocks apart. Example: ground 1 higher in front and 0.5 lower
        // behind gives 1.5 / 5 = 0.3.
        return (voor - achter) / 5D;
    }

    private void z7Tik() {
        RijdierSoort soort = soort();
        if (soort.heeft(RijdierSoort.Eigenschap.BERGAF)) {
            rolTik();
        }
        if (soort.heeft(RijdierSoort.Eigenschap.ZWEMMER)) {
            // Houdt 6 ticks vast na het verlaten van het water, zodat de pose niet flikkert.
            zwemTik = Double.isNaN(waterTop()) ? Math.max(0, zwemTik - 1) : 6;
            zwemt = zwemTik > 0;
        }
        if (soort.heeft(RijdierSoort.Eigenschap.OPWIND)) {
            Player r = eigenRuiter();
            double dx = getX() - xo;
            double dz = getZ() - zo;
            // 0.0025 is 0.05 blocks per tick squared. Slower movement counts as standing still.
            if (r != null && dx * dx + dz * dz > 0.0025) {
                // Checked before the increment, so the message and sound fire once, on the step
                // from 59 to the cap of 60.
                if (opwind == 59 && r instanceof ServerPlayer sp) {
                    sp.sendOverlayMessage(Component.translatable("vadsrijk.z7rijdier.opgewonden"));
                    level().playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                            SoundSource.NEUTRAL, 0.6F, 1.6F);
                }
                opwind = Math.min(60, opwind + 1);
                stilTicks = 0;
            } else if (++stilTicks > 10) {
                opwind = 0;
            }
        }
        if (soort.heeft(RijdierSoort.Eigenschap.KLIMT)) {
            // grondY is updated before magKlimmen reads it, so the 6-block limit counts from this
            // tick's ground.
            if (onGround()) grondY = getY();
            klimt = horizontalCollision && magKlimmen();
        }
    }


    /** Laat de rol-factor naar het doel van de helling bewegen: remmen (achteruit)
     *  gaat snel, optrekken geleidelijk; tegen een muur nooit boven 1. */
    private void rolTik() {
        Player r = eigenRuiter();
        double doel = r == null ? 1.0D : RijdierSoort.rolFactor(helling());
        if (r != null && r.zza < 0F) {
            // Braking multiplies rol by 0.86 per tick but never goes below min(1, target).
            // Example: 1.5 becomes 1.29 after one tick.
            rol = Math.max(Math.min(1.0D, doel), rol * 0.86D);
        } else if (doel > rol) {
            // Speeding up is limited to 0.07 per tick.
            rol = Math.min(doel, rol + 0.07D);
        } else {
            // Above 1 it slows by 0.035 per tick, below 1 by 0.08.
            rol = Math.max(doel, rol - (rol > 1.0D ? 0.035D : 0.08D));
        }
        if (r != null && horizontalCollision) {
            rol = Math.min(rol, 1.0D); // tegen de berg: geen vaart erin
        }
    }

    // ===== ZWEMMERS =====

    /** Zwembeweging: stuurt naar de gewenste richting met demping en houdt het dier
     *  net onder het wateroppervlak. */
    private void zwem(Vec3 input, double top) {
        Vec3 dm = getDeltaMovement();
        double max = soort().zwemSnelheid(rijLevel());
        Vec3 kijk = Vec3.directionFromRotation(0F, getYRot());
        // Perpendicular to the look direction in the horizontal plane.
        Vec3 zij = new Vec3(kijk.z, 0D, -kijk.x);
        Vec3 wens = kijk.scale(input.z).add(zij.scale(input.x * 0.6D));
        double lengte = wens.horizontalDistance();
        // Normalised only when longer than 1, so diagonal input is not faster but light input
        // stays light.
        if (lengte > 1.0D) wens = wens.scale(1.0D / lengte);
        // Steers 10% toward the target per tick with input, 6% without, which gives the damping.
        double f = lengte > 0.05D ? 0.1D : 0.06D;
        double vx = dm.x + (wens.x * max - dm.x) * f;
        double vz = dm.z + (wens.z * max - dm.z) * f;
        // Aims 0.2 below the surface. Example: 1 block too deep gives 0.8 × 0.3 = 0.24, clamped to
        // 0.22.
        double vy = Mth.clamp((top - 0.2D - getY()) * 0.3D, -0.12D, 0.22D);
        // Against a bank while steering, it jumps up to climb out.
        if (horizontalCollision && lengte > 0.05D) vy = 0.34D; // tegen de oever: eruit klimmen
        setDeltaMovement(vx, vy, vz);
        move(MoverType.SELF, getDeltaMovement());
        resetFallDistance();
        if (level().isClientSide() && vx * vx + vz * vz > 0.05D && tickCount % 2 == 0) {
            Vec3 achter = kijk.scale(-0.9D);
            for (int k = -1; k <= 1; k += 2) {
                level().addParticle(ParticleTypes.SPLASH, getX() + achter.x + zij.x * k * 0.7D, top + 0.05D,
                        getZ() + achter.z + zij.z * k * 0.7D, 0D, 0.1D, 0D);
            }
        }
    }

    public boolean opZand() {
        BlockState b =
                level().getBlockState(getBlockPosBelowThatAffectsMyMovement());
        if (b.is(BlockTags.SAND)) return true;
        // Vangnet voor zandblokken die niet in de tag staan.
        String id = BuiltInRegistries.BLOCK.getKey(b.getBlock()).getPath();
        return id.contains("sand") || id.contains("zand");
    }

    @Override
    protected float getFlyingSpeed() {
        return soort().vliegt() && getControllingPassenger() instanceof Player
                ? getSpeed() * 0.21F
                : super.getFlyingSpeed();
    }

    /** Vliegen met een ruiter: springen stijgt, vooruit met de blik meer dan 25° omlaag
     *  duikt, anders zakt het dier langzaam. Een barrière vooruit kaatst het terug. */
    public void vlieg(Player rider, Vec3 input) {
        Vec3 dm = getDeltaMovement();
        boolean omhoog = rider.isJumping();
        double vy;
        if (omhoog) {
            // Rising adds 0.10 per tick to any upward speed, up to 0.42.
            vy = Math.min(0.42D, Math.max(dm.y, 0D) + 0.10D);
        } else if (onGround()) {
            vy = dm.y;
        } else if (input.z > 0D && rider.getXRot() > 25F) {
            // Duik: daalsnelheid volgt de neerwaartse blik van de ruiter.
            vy = -Math.sin(Math.toRadians(rider.getXRot())) * 0.55D;
        } else {
            // Sinks 0.02 faster per tick, to at most -0.04.
            vy = Math.max(dm.y - 0.02D, -0.04D);
        }
        if (getY() > 290D) vy = Math.min(vy, -0.05D); // plafond: niet hoger
        // Kijk 4 ticks vooruit; komt het dier dan in een barrière, kaats terug.
        double nx = getX() + dm.x * 4, nz = getZ() + dm.z * 4;
        double ny = getY() + vy * 4;
        // Bounces only while the current position is still free, so an animal already inside a
        // barrier area is not locked in place.
        if (!Barrieres.vrij(nx, ny, nz) && Barrieres.vrij(getX(), getY(), getZ())) {
            setDeltaMovement(-dm.x * 0.3D, Math.min(vy, 0D), -dm.z * 0.3D);
        } else {
            setDeltaMovement(dm.x, vy, dm.z);
        }
        // Gravity is off while airborne or rising and returns on landing.
        setNoGravity(!onGround() || omhoog);
        resetFallDistance();
    }

    @Override
    public void travel(Vec3 input) {
        // Vliegende soorten vliegen zolang er een ruiter op zit.
        if (soort().vliegt() && getControllingPassenger() instanceof Player rider) {
            vlieg(rider, input);
            // vlieg only sets the velocity. super.travel still does the movement.
            super.travel(input);
            return;
        }
        if (soort().heeft(RijdierSoort.Eigenschap.ZWEMMER)) {
            double top = waterTop();
            if (!Double.isNaN(top)) {
                // Without a rider the input is zero and it only holds its depth.
                zwem(getControllingPassenger() instanceof Player ? input : Vec3.ZERO, top);
                // zwem already moved the animal, so super.travel is skipped to avoid moving twice.
                return;
            }
        }
        // Zonder ruiter valt een vliegend dier weer gewoon.
        if (soort().vliegt() && isNoGravity()) setNoGravity(false);
        if (getControllingPassenger() instanceof Player ruiter) {
            if (springWacht > 0) springWacht--;
            boolean springt = ruiter.isJumping();
            // Landing refills the double jump before the jump checks read it.
            if (onGround()) dubbelGebruikt = false; // grond = de dubbele sprong terug
            // Gewone sprong, met een duwtje vooruit als de ruiter vooruit stuurt.
            if (onGround() && springt && springWacht <= 0) {
                Vec3 dm = getDeltaMovement();
                // The forward push of 0.25 is only given while steering forward.
                Vec3 kijk = Vec3.directionFromRotation(0F, getYRot()).scale(input.z > 0D ? 0.25D : 0D);
                setDeltaMovement(dm.x + kijk.x, rijSprong(), dm.z + kijk.z);
                // 8 ticks before the next ground jump.
                springWacht = 8;
                springLos = false;
            } else if (!onGround() && springt && springLos && !dubbelGebruikt && soort().zweeft()) {
                // De dubbele sprong in de lucht, alleen voor zwevende soorten.
                Vec3 dm = getDeltaMovement();
                setDeltaMovement(dm.x, rijSprong() * 0.85D, dm.z);
                dubbelGebruikt = true;
                springLos = false;
                for (int i = 0; i < 8; i++) {
                    level().addParticle(ParticleTypes.CLOUD,
                            getX() + (random.nextDouble() - 0.5D), getY(),
                            getZ() + (random.nextDouble() - 0.5D), 0, -0.05D, 0);
                }
            }
            if (!springt) springLos = true; // knop los ⇒ klaar voor de dubbele
            // Zwevende soorten vallen met een ruiter hooguit 0,08 per tick.
            if (soort().zweeft() && !onGround() && getDeltaMovement().y < -0.08D) {
                Vec3 dm = getDeltaMovement();
                setDeltaMovement(dm.x, -0.08D, dm.z);
            }
        }
        super.travel(input);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // Tandem: wie niet stuurt, zit achterop.
        if (soort().zitplaatsen() > 1 && passenger != getControllingPassenger()
                && getPassengers().size() > 1) {
            // Seats the non-steering rider 0.85 along the body axis, rotated with the animal.
            return new Vec3(0D, soort().zit - 0.12D, 0.85D)
                    .yRot(-getYRot() * Mth.DEG_TO_RAD);
        }
        // Een eigen uiterlijk kan een eigen zitpositie hebben.
        double[] zit = Uiterlijk.zit(soort(), uiterlijk());
        if (zit != null) {
            return new Vec3(0D, zit[0], zit[1])
                    .yRot(-getYRot() * Mth.DEG_TO_RAD);
        }
        // Standaard per soort; bij SLAKKIE en meerzitters iets naar achteren.
        return new Vec3(0D, soort().zit, soort() == RijdierSoort.SLAKKIE
                        ? -0.28D : soort().zitplaatsen() > 1 ? -0.25D : 0D)
                .yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Wie van een vliegend dier in de lucht afstapt, krijgt 20 s Slow Falling.
        if (soort().vliegt() && !onGround() && passenger instanceof ServerPlayer sp) {
            sp.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0, false, false, true));
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Alleen spelers, tot het aantal zitplaatsen van de soort.
        return getPassengers().size() < soort().zitplaatsen() && passenger instanceof Player;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the owner mounts an empty animal. Others only get in through the tandem branch.
        if (!level().isClientSide() && player instanceof ServerPlayer sp
                && sp.getUUID().equals(eigenaar) && !isVehicle()) {
            sp.startRiding(this);
        // Tandem: een andere speler stapt achterop als de eigenaar al rijdt en er plek is.
        } else if (!level().isClientSide() && player instanceof ServerPlayer sp
                && !sp.getUUID().equals(eigenaar) && !sp.isPassenger()
                && soort().zitplaatsen() > 1 && eigenRuiter() != null
                && getPassengers().size() < soort().zitplaatsen()) {
            sp.startRiding(this);
            // Looked up after startRiding, so the owner is the steering rider and not the new
            // passenger.
            if (eigenRuiter() instanceof ServerPlayer baas) {
                baas.sendOverlayMessage(Component.translatable("vadsrijk.rijdier.tandem.erbij",
                        sp.getDisplayName()));
            }
            sp.sendOverlayMessage(Component.translatable("vadsrijk.rijdier.tandem.achterop"));
        }
        // Returns SUCCESS even when nothing happened, so the interaction is always consumed.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
        z7Tik();
        if (level().isClientSide()) {
            for (Consumer<RijdierEntity> c : CLIENT_TIK) c.accept(this);
            return;
        }
        // Unowned animals that were not loaded from a save are left alone here. Only whistled ones
        // (owner set) or loaded ones go through the Vadsrijk checks below.
        if (eigenaar == null && !geladen) return;
        // Een gefloten rijdier binnen Vadsrijk blijft zolang het bereden wordt;
        // uit een save geladen of buiten Vadsrijk wordt het opgeruimd.
        if (!geladen && Vadsrijk.in(this)) {
            if (eigenRuiter() instanceof ServerPlayer rijdend) {
                zonderRuiter = 0;
                // The arena lookup runs only every 5 ticks. When it matches, the tick ends here
                // and no distance is counted.
                if ((tickCount % 5 == 0)
                        && "arena".equals(Rijdieren.afReden(true, getX(), getY(), getZ()))) {
                    Rijdieren.arena(rijdend, this);
                    return;
                }
                double dx = getX() - xo;
                double dz = getZ() - zo;
                // At most 2 blocks count per tick, so a teleport or large correction cannot earn a
                // burst of XP.
                afstand += Math.min(2.0, Math.sqrt(dx * dx + dz * dz));
                // Elke seconde de hele afgelegde blokken als XP uitbetalen.
                if (tickCount % 20 == 0 && afstand >= 1.0D) {
                    // Only whole blocks are paid out and the fraction is carried over. Example:
                    // afstand 3.7 pays 3 XP and keeps 0.7 for the next second.
                    long geheel = (long) afstand;
                    afstand -= geheel;
                    Rijdieren.geefXp(rijdend, soort(), geheel);
                }
            } else if (++zonderRuiter > 10) {
                Rijdieren.poef(this); // te lang zonder ruiter
            }
            return;
        }
        // Reached when the animal was loaded from a save or is outside Vadsrijk. It is removed in
        // either case.
        Rijdieren.poef(this);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Geen schade: geraakt met ruiter ⇒ ruiter wordt afgehandeld, zonder ruiter ⇒ weg.
        if (eigenRuiter() instanceof ServerPlayer s) {
            Rijdieren.geraakt(s);
        } else {
            Rijdieren.poef(this);
        }
        // Always false: the animal never takes damage. A hit either routes to the rider or removes
        // the animal.
        return false;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    // Niet duwbaar en duwt zelf niets.
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Only a flag is saved, not the owner UUID. After a reload, geladen is true and eigenaar
        // is null, so the first server tick reaches poef and the animal is removed.
        tag.putBoolean("Gefloten", eigenaar != null);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // Defaults to false when the key is absent, so saves without the flag are treated as not
        // whistled.
        geladen = tag.getBooleanOr("Gefloten", false);
    }

    // ===== GeckoLib =====

    private static final RawAnimation STIL = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation HUP = RawAnimation.begin().thenLoop("hop");
    private static final RawAnimation LUCHT = RawAnimation.begin().thenLoop("sprong");
    /** Rennen — apart van {@link #HUP}, voor hogere snelheden. */
    private static final RawAnimation REN = RawAnimation.begin().thenLoop("ren");
    /** Zwemmen in het water. */
    private static final RawAnimation ZWEM = RawAnimation.begin().thenLoop("zwem");
    /** Snel zwemmen. */
    private static final RawAnimation ZWEMSNEL = RawAnimation.begin().thenLoop("zwemsnel");

    /** Subklassen op een spoor tellen niet als in de lucht voor de animatie. */
    protected boolean opSpoor() {
        return false;
    }

    /** Horizontale verplaatsing sinds de vorige tick. */
    private double tempo() {
        double dx = getX() - xo;
        double dz = getZ() - zo;
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 4 is the transition length in ticks between animations.
        controllers.add(new AnimationController<RijdierEntity>("beweeg", 4, state -> {
            if (voorbeeld) return state.setAndContinue(STIL);
            // Above 0.35 blocks per tick it uses the fast swim.
            if (zwemt) return state.setAndContinue(tempo() > 0.35D ? ZWEMSNEL : ZWEM);
            // In de lucht: vliegende soort, of merkbare verticale beweging.
            boolean lucht = !opSpoor() && !onGround() && !isInWater()
                    && (soort().vliegt()
                        || Math.abs(getY() - yo) > 0.02D);
            double v = tempo();
            // Above 0.2 blocks per tick it runs, at 0.015 or below and not moving it idles, and
            // otherwise it hops.
            return state.setAndContinue(lucht ? LUCHT
                    : v > 0.2 ? REN
                    : !(v > 0.015) && !state.isMoving() ? STIL
                    : HUP);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
