package nl.qualero.guhs.feature.vadsrijk.huisdieren;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Een mee-wandelend huisdier. Het volgt zijn eigenaar niet via een AI-doel, maar
 * vanuit tick(): dicht genoeg erbij, dan blijft het staan. Te ver weg, onder de
 * wereld, in het water of klem, dan verschijnt het opnieuw naast zijn eigenaar.
 */
public class HuisdierEntity extends PathfinderMob implements GeoEntity {

    private static final EntityDataAccessor<String> DATA_SOORT =
            SynchedEntityData.defineId(HuisdierEntity.class, EntityDataSerializers.STRING);
    /** De grootte van dit dier; standaard 1.0. */
    private static final EntityDataAccessor<Float> DATA_GROOTTE =
            SynchedEntityData.defineId(HuisdierEntity.class, EntityDataSerializers.FLOAT);

    /** Vanaf zoveel afstand teleporteert het dier naar zijn eigenaar. */
    public static final double TELEPORT = 12.0;
    /** Binnen deze afstand van zijn baas blijft het dier staan. */
    public static final double VOLG = 2.6;
    /** Voorbeeld-stand: het model speelt alleen de stilstaan-animatie. */
    public boolean voorbeeld;
    public boolean silhouet;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * This stays null until zet is called, so an unassigned pet is discarded on its first server
     * tick.
     */
    @Nullable
    private UUID eigenaar;
    /** Aantal ticks achter elkaar dat het dier nauwelijks bewoog terwijl het nog ver
     *  van zijn eigenaar was — dan zit het klem en teleporteert het. */
    private int vast;

    public HuisdierEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Onkwetsbaar en nooit automatisch verwijderd.
        this.setInvulnerable(true);
        this.setPersistenceRequired();
    }

    /** Eigen attributen, met een verhoogde stapelhoogte zodat het dier trapjes en
     *  blokken opstapt. */
    public static AttributeSupplier.Builder attributen() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.STEP_HEIGHT, 1.05)
                // Ruim bereik voor het plannen van paden naar de eigenaar.
                .add(Attributes.FOLLOW_RANGE, 32.0)
                // Geen schade van valletjes.
                .add(Attributes.SAFE_FALL_DISTANCE, 256.0)
                // Niet weg te slaan.
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** Voorwaarden waarbij het dier zijn eigen gang gaat: geeft er één true, dan
     *  slaat tick() het volgen van de eigenaar over. */
    public static final java.util.List<java.util.function.Predicate<HuisdierEntity>> ZELFSTANDIG =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override
    protected void registerGoals() {
        // Géén volg-doel: "volgen" gebeurt in tick(). Alleen een zwem-doel, zodat het
        // niet verdrinkt.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // This is empty until zetSoort is called. getTypeName falls back to the default name when
        // soort() gives null.
        builder.define(DATA_SOORT, "");
        // Standaard-grootte 1.0; `zetGrootte` past dat aan.
        builder.define(DATA_GROOTTE, 1.0F);
    }

    /** De soort-id, gesynchroniseerd zodat de client het juiste model/textuur kiest. */
    public String soortId() {
        return this.entityData.get(DATA_SOORT);
    }

    /** De soort, of `null` als die niet bestaat. */
    @Nullable
    public Huisdier soort() {
        return Huisdieren.van(soortId());
    }

    /** De schaal van dit dier. */
    public float grootte() {
        return this.entityData.get(DATA_GROOTTE);
    }

    /** Zet de grootte — wordt gesynchroniseerd zodat de client de schaal direct ziet. */
    public void zetGrootte(float grootte) {
        // Alleen bij een merkbare wijziging opnieuw zetten.
        if (Math.abs(this.grootte() - grootte) > 0.001f) {
            this.entityData.set(DATA_GROOTTE, grootte);
        }
    }

    /** Zet (en synchroniseert) welke soort dit dier is. */
    public void zetSoort(String id) {
        this.entityData.set(DATA_SOORT, id);
    }

    /** De naam van de soort, of de standaardnaam als de soort onbekend is. */
    @Override
    protected Component getTypeName() {
        Huisdier h = soort();
        return h != null ? Component.translatable(h.naamKey()) : super.getTypeName();
    }

    /** Verberg de naam-tag boven het hoofd. */
    @Override
    public boolean shouldShowName() {
        return false;
    }

    /** Wijs een soort en de eigenaar van dit huisdier toe. */
    void zet(String id, UUID eigenaar) {
        zetSoort(id);
        this.eigenaar = eigenaar;
    }

    /** De eigenaar van dit huisdier. */
    @Nullable
    public UUID eigenaar() {
        return eigenaar;
    }

    /**
     * Een vrije plek met vloer eronder, schuin achter of recht achter de speler; lukt
     * dat niet, dan de positie van de speler zelf.
     */
    static Vec3 plekBij(Player p) {
        // Zijwaartse richting, loodrecht op de horizontale kijkrichting.
        Vec3 kijk = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, p.getYRot());
        // (rx, rz) is the horizontal look direction turned 90 degrees. The look vector comes from
        // yaw only, with pitch 0, so it has unit length.
        double rx = -kijk.z;
        double rz = kijk.x;
        // Probeer achter aan de ene kant, achter aan de andere kant en recht erachter,
        // totdat er één vrij is.
        double[][] opties = {
                {-kijk.x * 0.5 + rx, -kijk.z * 0.5 + rz},
                {-kijk.x * 0.5 - rx, -kijk.z * 0.5 - rz},
                {-kijk.x * 1.3, -kijk.z * 1.3}
        };
        for (double[] opt : opties) {
            // The candidates are 0.5 behind and 1 to either side, then 1.3 straight behind.
            Vec3 plek = new Vec3(p.getX() + opt[0], p.getY(), p.getZ() + opt[1]);
            // The test box is 0.4 wide and 0.45 high, starting at the player's feet height.
            AABB vakje = new AABB(plek.x - 0.2, plek.y, plek.z - 0.2, plek.x + 0.2, plek.y + 0.45, plek.z + 0.2);
            // Een bruikbare plek heeft een vaste vloer onder de voeten.
            BlockPos bodem = BlockPos.containing(plek.x, plek.y - 0.5, plek.z);
            // A spot counts only if the box is free and the block half a block below has a
            // non-empty collision shape. The fallback below is returned without either check.
            if (p.level().noCollision(vakje) && !p.level().getBlockState(bodem).getCollisionShape(p.level(), bodem).isEmpty()) {
                return plek;
            }
        }
        // Fallback: de positie van de baas zelf.
        return p.position();
    }

    /** De eigenaar als verbonden speler op de server, anders null. */
    @Nullable
    private ServerPlayer baas() {
        // This returns null on the client, without an owner, or when the owner is offline. tick
        // then discards the pet.
        if (this.eigenaar == null || !(this.level() instanceof ServerLevel sl)) {
            return null;
        }
        return sl.getPlayerByUUID(this.eigenaar) instanceof ServerPlayer sp ? sp : null;
    }

    @Override
    public void tick() {
        super.tick();
        // Het volgen gebeurt alleen op de server.
        if (this.level().isClientSide()) {
            return;
        }

        // Gaat het dier zijn eigen gang, dan volgt het de eigenaar niet.
        for (var z : ZELFSTANDIG) {
            if (z.test(this)) {
                return;
            }
        }

        ServerPlayer p = baas();
        // This is an identity check. Any instance that is not the exact object Huisdieren.uit
        // returns for this owner removes itself, so only one pet per owner survives.
        if (p == null || Huisdieren.uit(p) != this) {
            // Eigenaar niet verbonden, of dit is niet het huidige huisdier — opruimen.
            this.discard();
            return;
        }

        double afstand = distanceTo(p);
        // Teleporteren als het te ver weg is, onder de wereld zakt, klem zit of in het
        // water ligt en niet dichtbij is.
        boolean teVerre = afstand > TELEPORT || getY() < level().getMinY() + 2
                || (afstand > 5.0 && vast > 60)
                || (this.isInWater() && afstand > 6.0);
        // For a spectator owner the teleport is skipped and the pet falls through to normal
        // pathing.
        if (teVerre && !p.isSpectator()) {
            teleporteer(p);
            return;
        }

        // Kijk naar de baas en werk elke 8 ticks het pad bij: erheen lopen als het
        // buiten VOLG is, anders stoppen.
        this.getLookControl().setLookAt(p, 30.0F, 30.0F);
        // The pet looks at its owner every tick, but the path is recomputed only every 8th tick to
        // limit pathfinding work.
        if (tickCount % 8 == 0) {
            if (afstand > VOLG) {
                // Sneller als de baas verder weg is.
                getNavigation().moveTo(p, afstand > 6.0 ? 1.35 : 1.0);
            } else {
                getNavigation().stop();
            }
        }

        // "Zit klem" meten: nauwelijks verplaatst sinds de vorige tick terwijl nog ver
        // van de baas.
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        // 0.0004 is a squared distance, so this means it moved less than 0.02 blocks horizontally
        // since the previous tick.
        boolean nauwelijks = (dx * dx + dz * dz) < 0.0004;
        // The counter grows only while the pet is over 4 blocks away and barely moving. Any real
        // movement or coming closer resets it to 0. Counting starts at 4 blocks but the teleport
        // needs over 5.
        this.vast = (afstand > 4.0 && nauwelijks) ? this.vast + 1 : 0;

        // Af en toe een sprongetje als het bij de baas staat.
        if (afstand <= VOLG && this.onGround() && this.random.nextInt(220) == 0) {
            this.jumpFromGround();
        }
    }

    /** Verschijn naast de eigenaar (met een poefje op beide plekken). */
    void teleporteer(ServerPlayer p) {
        if (!(this.level() instanceof ServerLevel sl)) {
            return;
        }
        // The first poof is placed before moving, so it marks the old spot.
        Huisdieren.poefBij(sl, this.position().add(0, 0.2, 0), 0.4);
        Vec3 plek = plekBij(p);
        this.getNavigation().stop();
        this.snapTo(plek.x, plek.y, plek.z, p.getYRot(), 0.0f);
        this.setDeltaMovement(Vec3.ZERO);
        // Resetting the fall distance keeps a fall from before the teleport from counting at the
        // new spot.
        this.fallDistance = 0.0;
        this.vast = 0;
        Huisdieren.poefBij(sl, plek.add(0, 0.2, 0), 0.4);
    }

    // ---- Onverwoestbaar ----

    /** Geen schade van wat dan ook. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /** Immuun voor elke schadebron. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return true;
    }

    // ---- Geen aanval, geen duw, geen valschade, geen lijn ----

    /** Niet aan te wijzen of te raken. */
    @Override
    public boolean isPickable() {
        return false;
    }

    /** Niet aan te vallen. */
    @Override
    public boolean isAttackable() {
        return false;
    }

    /** Geen botsvlak voor anderen. */
    @Override
    public boolean canBeCollidedWith(@Nullable Entity e) {
        return false;
    }

    /** Niet wegduwbaar. */
    @Override
    public boolean isPushable() {
        return false;
    }

    /** Duwt zelf ook niemand weg. */
    @Override
    protected void pushEntities() {
    }

    /** Niet aan de lijn te leggen. */
    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /** Geen valschade. */
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource damageSource) {
        return false;
    }

    /** Wordt niet opgeruimd als er geen speler in de buurt is. */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /** Kan geen portalen gebruiken. */
    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    /** Geen klik-acties. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Een huisdier wordt nooit in de wereld opgeslagen. */
    @Override
    public boolean shouldBeSaved() {
        // Because the pet is never saved, the owner and species are not written to the save data.
        return false;
    }

    // ---- Geen eigen opslag-data (zie `shouldBeSaved`) ----

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
    }

    // ------------------------------------------------------------------
    // GeckoLib — animaties: stilstaan ("idle"), hoppen ("hop") en in de
    // lucht ("sprong").
    // ------------------------------------------------------------------

    private static final RawAnimation STIL = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation HUP = RawAnimation.begin().thenLoop("hop");
    private static final RawAnimation LUCHT = RawAnimation.begin().thenLoop("sprong");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("beweeg", 3, state -> {
            // Voorbeeld-stand: altijd stilstaan.
            if (this.voorbeeld) {
                return state.setAndContinue(STIL);
            }
            // In de lucht, lopend of stil.
            boolean lucht = !this.onGround() && !this.isInWater() && Math.abs(this.getY() - this.yo) > 0.02;
            double tx = this.getX() - this.xo;
            double tz = this.getZ() - this.zo;
            // 0.0002 is squared, about 0.014 blocks of horizontal movement per tick.
            boolean loopt = (tx * tx + tz * tz) > 0.0002 || state.isMoving();
            return state.setAndContinue(lucht ? LUCHT : (loopt ? HUP : STIL));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
