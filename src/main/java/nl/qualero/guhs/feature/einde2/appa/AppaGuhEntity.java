package nl.qualero.guhs.feature.einde2.appa;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;

/**
 * Appa: een vliegend rijdier met een kist, van één eigenaar. Naast de baas kunnen gasten
 * en een team meerijden, en hij kan zelf naar een landingsplek vliegen ({@link #vliegNaar}).
 */
public class AppaGuhEntity extends PathfinderMob implements GeoEntity {

    public static final int TEAM_STOELEN = 5;
    /** Stoelen voor gasten in de mand. */
    public static final int GASTEN = 3;
    /** Vakken in de kist. */
    public static final int KIST_VAKKEN = 27;

    /** Vliegsnelheid bij zelf sturen; met sprint; stijgen en dalen. */
    public static final double SNELHEID = 0.46;
    public static final double SPRINT = 0.6;
    public static final double STIJGEN = 0.3;

    // Hetzelfde, maar tijdens een reis.
    public static final double REIS_SNELHEID = 0.92;
    public static final double REIS_SPRINT = 1.2;
    public static final double REIS_STIJGEN = 0.55;

    // --- Vlucht -------------------------------------------------------------------------

    /** Kruishoogte van de autopiloot boven het doel; {@link #MARGE} is de ruimte boven het hoogste terrein op de route. */
    private static final double KRUISHOOGTE = 10;
    private static final double MARGE = 7;
    private static final double BOVEN_PAD = 2.5;

    /** Afstanden vooruit waarop de autopiloot de terreinhoogte peilt. */
    private static final double[] VOORUIT = {0, 4, 8, 14, 22, 32, 44, 58};

    /** Ticks zonder invoer voordat Appa het sturen overneemt. */
    public static final int LOSLATEN = 60;

    private static final EntityDataAccessor<String> DATA_EIGENAAR =
            SynchedEntityData.defineId(AppaGuhEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ZELF =
            SynchedEntityData.defineId(AppaGuhEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_LUCHT =
            SynchedEntityData.defineId(AppaGuhEntity.class, EntityDataSerializers.BOOLEAN);
    /** De team-stoelen, als komma-lijst van passagier-id's in volgorde van vastklikken. */
    private static final EntityDataAccessor<String> DATA_TEAM =
            SynchedEntityData.defineId(AppaGuhEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_REIS =
            SynchedEntityData.defineId(AppaGuhEntity.class, EntityDataSerializers.BOOLEAN);

    /** Waar de baas op zit, voor in de nek. */
    private static final Vec3 KOP = new Vec3(0, 2.44, 2.25);
    /**
     * Three seats, one per GASTEN.
     */
    private static final Vec3[] MAND = {
            new Vec3(0.66, 2.50, 0.62), new Vec3(-0.66, 2.50, 0.62), new Vec3(0.00, 2.50, 0.05)
    };
    /**
     * Five seats, one per TEAM_STOELEN; the team seat index relies on both being the same size.
     */
    private static final Vec3[] TEAM = {
            new Vec3(0.82, 2.50, -0.10), new Vec3(-0.82, 2.50, -0.10), new Vec3(0.00, 2.50, 0.82),
            new Vec3(0.50, 2.50, -0.62), new Vec3(-0.50, 2.50, -0.62)
    };

    /**
     * Compared against squared distance, so 10 blocks.
     */
    public static final double KIST_BEREIK = 10.0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** De kist van de eigenaar; gelezen en bewaard via {@link Appa}. */
    private final SimpleContainer kist = new SimpleContainer(KIST_VAKKEN) {
        @Override
        public void setChanged() {
            super.setChanged();
            kistVeranderd();
        }

        @Override
        public boolean stillValid(Player player) {
            return kistGeldig(player);
        }
    };

    /** Generatie van de eigenaar bij het koppelen; klopt die niet meer, dan blijft de kist dicht. */
    private int gen;
    /** Pas na het lezen schrijven we terug -- anders wist een verse entity de kist. */
    private boolean kistGelezen;
    /**
     * True while the chest is being filled from Appa or from save data, so that filling it does
     * not trigger a write-back through setChanged.
     */
    private boolean kistStil;
    /**
     * True only while zetTeam mounts someone, so canAddPassenger checks free team seats instead of
     * guest seats.
     */
    private boolean teamBezig;
    /** Gezet tijdens bewust uitstappen: dan wordt een speler niet op de grond gezet. */
    boolean uitstappen;
    @Nullable
    private Vec3 laatsteGrond;

    // --- De reis: waar heen, wie stuurt ---------------------------------------------------

    public static final double TERUG_SNELHEID = 0.30;

    /** De lopende vlucht, alleen op de server. */
    @Nullable
    private Vlucht vlucht;
    private float vorigeYaw;
    /** Ruiter tegen een muur geramd: even klimmen, niet proberen er doorheen te duwen. */
    private boolean ruiterBotste;

    private static final class Vlucht {
        final UUID speler;
        /** Waar Appa landt. */
        final Vec3 doel;
        final Appa.Landing landing;
        /** Stuurt de speler zelf? Na {@link #LOSLATEN} ticks zonder invoer neemt Appa het over. */
        final boolean spelerStuurt;
        int stil;
        int klok;
        double beste = Double.MAX_VALUE;
        int vast;

        Vlucht(UUID speler, Appa.Landing landing, boolean spelerStuurt) {
            this.speler = speler;
            this.doel = landing.appa();
            this.landing = landing;
            this.spelerStuurt = spelerStuurt;
        }
    }

    public AppaGuhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, Appa never despawns.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.16)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_EIGENAAR, "");
        builder.define(DATA_ZELF, false);
        builder.define(DATA_LUCHT, false);
        builder.define(DATA_TEAM, "");
        builder.define(DATA_REIS, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 10.0f));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    // --- Eigenaar -----------------------------------------------------------------------

    /** Wie op 'm mag rijden en z'n kist opent, of null als hij nog aan niemand behoort. */
    @Nullable
    public UUID eigenaar() {
        String s = entityData.get(DATA_EIGENAAR);
        // An empty or unparsable value both mean no owner.
        if (s.isEmpty()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isEigenaar(@Nullable Entity e) {
        // With no owner this is always false, because equals(null) is false.
        return e != null && e.getUUID().equals(eigenaar());
    }

    /** Koppelt Appa aan een eigenaar en diens generatie. */
    void zetEigenaar(UUID eigenaar, int gen) {
        entityData.set(DATA_EIGENAAR, eigenaar.toString());
        this.gen = gen;
    }

    public int gen() {
        return gen;
    }

    // --- Kist ---------------------------------------------------------------------------

    public SimpleContainer kist() {
        return kist;
    }

    /** Vult de kist via {@link Appa}; pas daarna schrijven we wijzigingen weer terug. */
    void leesKist(ServerPlayer eigenaar) {
        // Reading runs with kistStil set, so loading the chest does not write it straight back.
        // kistGelezen is set only after the read returns, so if it throws, nothing is ever written
        // back.
        kistStil = true;
        try {
            Appa.leesKist(eigenaar, kist);
        } finally {
            kistStil = false;
        }
        kistGelezen = true;
    }

    boolean isKistGelezen() {
        return kistGelezen;
    }

    /** Schrijft wijzigingen terug voor de eigenaar, maar niet vanuit een oude generatie. */
    private void kistVeranderd() {
        if (kistStil || level().isClientSide() || isWeggehaald()) return;
        ServerPlayer baas = baas();
        // Write-back needs the owner online, the chest read at least once, and a generation that
        // still matches. An Appa from an older generation never overwrites the owner's chest.
        if (baas == null || !kistGelezen || gen != Appa.gen(baas)) return;
        Appa.schrijfKist(baas, kist);
    }

    private boolean isWeggehaald() {
        // True only for a removal that destroys the entity, such as being killed or discarded, and
        // not for one that only unloads it.
        return getRemovalReason() != null && getRemovalReason().shouldDestroy();
    }

    boolean kistGeldig(Player player) {
        return isAlive() && !isRemoved()
                && isEigenaar(player)
                && player.distanceToSqr(this) <= KIST_BEREIK * KIST_BEREIK
                && (!(player instanceof ServerPlayer sp) || gen == Appa.gen(sp));
    }

    @Nullable
    public ServerPlayer baas() {
        UUID e = eigenaar();
        // This is null without an owner, on the client, or while the owner is offline.
        return e == null || level().getServer() == null ? null : level().getServer().getPlayerList().getPlayer(e);
    }

    /** Een duw, alleen op de server. */
    public void duw(Vec3 impuls) {
        if (!level().isClientSide()) {
            // hurtMarked sends the new velocity to clients.
            this.setDeltaMovement(this.getDeltaMovement().add(impuls));
            this.hurtMarked = true;
        }
    }

    // --- Passagiers ---------------------------------------------------------------------

    /** De baas, als ie aan boord zit. */
    @Nullable
    public Entity bestuurder() {
        for (Entity p : getPassengers()) {
            if (isEigenaar(p)) return p;
        }
        return null;
    }

    private List<Integer> teamIds() {
        List<Integer> out = new ArrayList<>();
        // An empty string splits into one empty token, which is skipped. Tokens that are not
        // numbers are dropped silently.
        for (String s : entityData.get(DATA_TEAM).split(",")) {
            if (!s.isEmpty()) {
                try {
                    out.add(Integer.parseInt(s));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    public boolean isTeam(Entity e) {
        return teamIds().contains(e.getId());
    }

    /** Passagiers die baas noch team zijn. */
    public List<Entity> gasten() {
        List<Integer> team = teamIds();
        List<Entity> out = new ArrayList<>();
        for (Entity p : getPassengers()) {
            if (!isEigenaar(p) && !team.contains(p.getId())) out.add(p);
        }
        return out;
    }

    /** Passagiers op de team-stoelen. */
    public List<Entity> team() {
        List<Integer> team = teamIds();
        List<Entity> out = new ArrayList<>();
        for (Entity p : getPassengers()) {
            if (team.contains(p.getId())) out.add(p);
        }
        return out;
    }

    private Vec3 stoel(Entity passenger) {
        if (isEigenaar(passenger)) return KOP;
        List<Integer> team = teamIds();
        int i = team.indexOf(passenger.getId());
        // With at most TEAM_STOELEN ids, the index stays within the five team seats; the modulo
        // only guards against a longer list.
        if (i >= 0) return TEAM[i % TEAM.length];
        // indexOf gives -1 for someone not yet in the passenger list, which is clamped to the
        // first basket seat. A fourth guest would share a seat through the modulo.
        return MAND[Math.max(0, gasten().indexOf(passenger)) % MAND.length];
    }

    /** Zet iemand op een team-stoel; false als die vol zijn of het instappen mislukt. */
    public boolean zetTeam(Entity e) {
        if (level().isClientSide() || e == this || isEigenaar(e)) return false;
        if (hasPassenger(e) && isTeam(e)) return true;
        // Stale ids are cleared before counting, so seats held by people who already left are free
        // again.
        teamOpruimen();
        if (teamIds().size() >= TEAM_STOELEN) return false;
        // Someone already riding as a guest only has their id added; they are not mounted again.
        if (hasPassenger(e)) {
            schrijfTeam(e.getId(), true);
            return true;
        }
        teamBezig = true;
        try {
            if (!e.startRiding(this, true, false)) return false;
        } finally {
            teamBezig = false;
        }
        // The id is written only after mounting succeeds, so a failed mount leaves the team list
        // unchanged.
        schrijfTeam(e.getId(), true);
        return true;
    }

    /** Alle team-stoelen weer leeg. */
    public void teamAf() {
        if (level().isClientSide()) return;
        // uitstappen keeps team players where they are instead of dropping them to the ground.
        // Each stopRiding also removes that player's id through removePassenger.
        uitstappen = true;
        try {
            for (Entity e : team()) e.stopRiding();
        } finally {
            uitstappen = false;
        }
        entityData.set(DATA_TEAM, "");
    }

    private void schrijfTeam(int id, boolean erbij) {
        List<Integer> team = teamIds();
        // The cast to Integer makes this List.remove(Object), which removes the id itself; a plain
        // int would remove by index instead.
        team.remove((Integer) id);
        // Appending at the end keeps the list in the order people were clicked on. Adding an id
        // that was already present moves it to the last team seat.
        if (erbij) team.add(id);
        StringBuilder sb = new StringBuilder();
        for (int t : team) {
            sb.append(sb.length() == 0 ? "" : ",").append(t);
        }
        entityData.set(DATA_TEAM, sb.toString());
    }

    /** Een team-id van wie niet meer meerijdt telt niet meer mee. */
    private void teamOpruimen() {
        // teamIds returns a fresh list, so schrijfTeam can rewrite the team data during this loop.
        for (int id : teamIds()) {
            boolean er = false;
            for (Entity p : getPassengers()) er |= p.getId() == id;
            if (!er) schrijfTeam(id, false);
        }
    }

    // --- Rijden -------------------------------------------------------------------------

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // During zetTeam only the team-seat limit applies, not the guest limit or the owner rule.
        if (teamBezig) return teamIds().size() < TEAM_STOELEN;
        // The owner can board only while no driver is aboard, and the driver is always the owner.
        if (isEigenaar(passenger)) return bestuurder() == null;
        return gasten().size() < GASTEN;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The seat offset is rotated by Appa's yaw, so seats turn along with the body.
        return stoel(passenger).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        if (passenger != getControllingPassenger()) {
            // Passengers other than the driver turn along by however much Appa turned this tick.
            // Jumps of 45° or more, such as a snap onto a landing, are not passed on.
            float turn = Mth.wrapDegrees(getYRot() - vorigeYaw);
            if (Math.abs(turn) < 45) {
                passenger.setYRot(passenger.getYRot() + turn);
                passenger.setYHeadRot(passenger.getYHeadRot() + turn);
            }
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (level().isClientSide()) return;
        // In de lucht afgestapt: zachte val.
        if (isLucht() && passenger instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0, false, false));
            // Een speler die niet bewust uitstapt, wordt op de grond eronder gezet.
            if (passenger instanceof ServerPlayer sp && !uitstappen) {
                Appa.zetNeer(sp, veiligeGrondOnder(sp));
            }
        }
        // Wie afstapt, is geen team meer.
        if (isTeam(passenger)) schrijfTeam(passenger.getId(), false);
    }

    /** Eerst een veilige plek naast of achter Appa, dan een vrije plek daar, dan een vrije plek in de buurt. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Zijkanten en achterkant, niet voor de kop.
        Vec3[] kanten = {
                new Vec3(2.3, 0, 0), new Vec3(-2.3, 0, 0), new Vec3(0, 0, -3.6),
                new Vec3(2.3, 0, 1.6), new Vec3(-2.3, 0, 1.6)
        };
        for (Vec3 kant : kanten) {
            Vec3 at = position().add(kant.yRot(-getYRot() * Mth.DEG_TO_RAD));
            // Each side is tried from one block above down to two below.
            for (int dy = 1; dy >= -2; dy--) {
                Vec3 plek = DismountHelper.findSafeDismountLocation(
                        passenger.getType(), level(), BlockPos.containing(at.x, at.y + dy, at.z), true);
                if (plek != null) return plek;
            }
        }
        // Geen veilige plek gevonden: dan de eerste plek aan z'n zijkant waar de passagier vrij staat.
        for (Vec3 kant : kanten) {
            Vec3 at = position().add(kant.yRot(-getYRot() * Mth.DEG_TO_RAD));
            if (level().noCollision(passenger, passenger.getDimensions(passenger.getPose()).makeBoundingBox(at))) return at;
        }
        Vec3 vrij = Appa.vrijePlek(level(), passenger.getType(), position(), 6, false);
        return vrij != null ? vrij : position().add(0, getBbHeight(), 0);
    }

    /** Grond onder de speler, anders Appa's laatste grond, anders waar de speler is. */
    private Vec3 veiligeGrondOnder(ServerPlayer p) {
        Vec3 grond = Appa.grondOnder(level(), p.getType(), p.position());
        return grond != null ? grond : laatsteGrond != null ? laatsteGrond : p.position();
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // While Appa flies itself there is no controlling passenger, so travel runs the autopilot
        // and rider input is ignored.
        if (entityData.get(DATA_ZELF)) return null;
        return bestuurder() instanceof Player player ? player : null;
    }

    public boolean isLucht() {
        return entityData.get(DATA_LUCHT);
    }

    public boolean vliegtZelf() {
        return entityData.get(DATA_ZELF);
    }

    @Override
    protected void tickRidden(Player player, Vec3 travelVector) {
        super.tickRidden(player, travelVector);
        // Each tick Appa turns 14% of the remaining way toward the rider's view.
        float yaw = getYRot() + Mth.wrapDegrees(player.getYRot() - getYRot()) * 0.14f;
        setRot(yaw, 0);
        this.yHeadRot = yaw;
        this.yBodyRot = yaw;
        this.yRotO = yaw;
    }

    protected Vec3 getRiddenInput(Player player, Vec3 travelVector) {
        // Backward input works at 40% and strafing at 50%.
        float forward = player.zza <= 0 ? player.zza * 0.4f : player.zza;
        return new Vec3(player.xxa * 0.5f, 0, forward);
    }

    protected float getRiddenSpeed(Player player) {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    public boolean isFlyingVehicle() {
        return true;
    }

    // --- Bewegen ------------------------------------------------------------------------

    @Override
    public void travel(Vec3 input) {
        if (getControllingPassenger() instanceof Player rider) {
            stuur(rider, input);
        } else if (!level().isClientSide() && vliegtZelf() && vlucht != null) {
            vliegZelf();
        } else {
            zweef();
        }
    }

    private void stuur(Player rider, Vec3 input) {
        boolean op = rider.isJumping();
        boolean neer = rider.isShiftKeyDown();
        // Standing on the ground, Appa walks with vanilla movement. Pressing jump takes off.
        if (onGround() && !op) {
            super.travel(input);
            return;
        }
        Vec3 look = rider.getLookAngle();
        // This is the horizontal left of the view direction. Looking straight up or down makes it
        // zero instead of normalizing a near-zero vector.
        Vec3 links = new Vec3(look.z, 0, -look.x);
        links = links.lengthSqr() < 1.0E-6 ? Vec3.ZERO : links.normalize();
        boolean reis = isReis();
        double speed = reis ? (rider.isSprinting() ? REIS_SPRINT : REIS_SNELHEID) : (rider.isSprinting() ? SPRINT : SNELHEID);
        double stijgen = reis ? REIS_STIJGEN : STIJGEN;
        
        // The full view vector includes pitch, so flying forward while looking up also climbs.
        Vec3 want = look.scale(input.z * speed).add(links.scale(input.x * speed));
        if (op) want = want.add(0, stijgen, 0);
        if (neer) want = want.add(0, -stijgen, 0);
        // Velocity keeps 86% of itself and takes 14% of the target, so it settles at the target;
        // forward at SNELHEID approaches 0.46 blocks per tick.
        vlieg(getDeltaMovement().scale(0.86).add(want.scale(0.14)));
    }

    /** Een vliegstap; zou een ruiter daarbij in een blok komen, dan alleen verticaal, of helemaal niet. */
    private void vlieg(Vec3 motion) {
        // Descent stops within 2 blocks of the world's bottom.
        if (getY() + motion.y < level().getMinY() + 2 && motion.y < 0) motion = new Vec3(motion.x, 0, motion.z);
        Vec3 van = position();
        setDeltaMovement(motion);
        move(MoverType.SELF, motion);
        // If the move would push a rider into a block, Appa goes back and tries only the vertical
        // part. If that also hits, Appa stays put and keeps half its vertical speed.
        if (ruiterRaakt(position().subtract(van))) {
            setPos(van);
            move(MoverType.SELF, new Vec3(0, motion.y, 0));
            if (ruiterRaakt(position().subtract(van))) setPos(van);
            setDeltaMovement(new Vec3(0, getDeltaMovement().y * 0.5, 0));
            ruiterBotste = true;
        }
        calculateEntityAnimation(true);
        resetFallDistance();
    }

    /** Komt een rijdende speler door deze verschuiving in een blok terecht? */
    private boolean ruiterRaakt(Vec3 verschuiving) {
        if (verschuiving.lengthSqr() < 1.0E-8) return false;
        for (Entity e : getPassengers()) {
            if (!(e instanceof Player speler)) continue;
            AABB doos = speler.getBoundingBox();
            // Only a rider who is clear now counts, so one already stuck inside a block does not
            // freeze Appa.
            if (level().noCollision(speler, doos) && !level().noCollision(speler, doos.move(verschuiving))) return true;
        }
        return false;
    }

    private void zweef() {
        if (onGround() || level().isClientSide()) {
            super.travel(Vec3.ZERO);
            return;
        }
        Vec3 m = getDeltaMovement();
        // Geen grond onder hem: terug naar de laatste grond drijven.
        if (!grondOnder(64) && laatsteGrond != null) {
            Vec3 naar = new Vec3(laatsteGrond.x - getX(), 0, laatsteGrond.z - getZ());
            double ver = naar.length();
            Vec3 stap = ver < 0.001 ? Vec3.ZERO : naar.scale(Math.min(0.30, ver) / ver);
            double dy = Mth.clamp(laatsteGrond.y + 2 - getY(), -0.14, 0.14);
            // En ondertussen de kop naar die grond draaien.
            if (ver > 0.001) {
                // atan2 gives a mathematical angle; subtracting 90 turns it into Minecraft yaw.
                setYRot(Mth.approachDegrees(getYRot(), (float) (Mth.atan2(naar.z, naar.x) * (180 / Math.PI)) - 90, 4));
            }
            vlieg(new Vec3(stap.x, dy, stap.z));
            return;
        }
        // Otherwise horizontal speed fades by 20% per tick, and Appa sinks at 0.14 only while
        // ground lies within 64 blocks.
        vlieg(new Vec3(m.x * 0.8, grondOnder(64) ? -0.14 : 0, m.z * 0.8));
    }

    /** Zit er binnen {@code diep} blokken nog grond (of hindernis) onder zijn voeten? */
    private boolean grondOnder(double diep) {
        return grondOnder(this, diep);
    }

    static boolean grondOnder(Entity e, double diep) {
        Vec3 van = e.position().add(0, 0.2, 0);
        // Fluids count as a hit, so water or lava below also counts as ground.
        return e.level().clip(new ClipContext(van, van.add(0, -diep, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, e)).getType()
                != HitResult.Type.MISS;
    }

    /** De laatst bekende plek op de grond. */
    @Nullable Vec3 laatsteGrond() {
        return laatsteGrond;
    }

    // --- De vlucht ------------------------------------------------------------------------

    /** Start een reis naar {@code landing}, door de ruiter zelf gestuurd, of niet. */
    void vliegNaar(ServerPlayer speler, Appa.Landing landing, boolean spelerStuurt) {
        vlucht = new Vlucht(speler.getUUID(), landing, spelerStuurt);
        entityData.set(DATA_ZELF, !spelerStuurt);
        entityData.set(DATA_REIS, true);
    }

    /** Vliegt hij op z'n reissnelheid? */
    public boolean isReis() {
        return entityData.get(DATA_REIS);
    }

    /** De landing van de lopende vlucht, of null. */
    @Nullable
    public Appa.Landing vluchtLanding() {
        return vlucht == null ? null : vlucht.landing;
    }

    /** Waar Appa tijdens de lopende vlucht landt, of null. */
    @Nullable
    public Vec3 vluchtDoel() {
        return vlucht == null ? null : vlucht.doel;
    }

    /** De reis is om: voor wie 'm afbreekt, en voor aankomst. */
    void stopVlucht() {
        vlucht = null;
        entityData.set(DATA_ZELF, false);
        entityData.set(DATA_REIS, false);
    }

    /** Elke tick op de server: bijhouden wie stuurt en de ruiter de weg wijzen. */
    private void vluchtTick() {
        Vlucht v = vlucht;
        if (v == null) {
            if (vliegtZelf()) entityData.set(DATA_ZELF, false); // zonder vlucht niet zelf blijven vliegen
            return;
        }
        ServerPlayer p = level().getServer() == null ? null : level().getServer().getPlayerList().getPlayer(v.speler);
        // When the rider is offline or no longer aboard, the flight still ends with a landing if
        // Appa is inside the landing area. Anywhere else, the flight is simply dropped.
        if (p == null || p.getVehicle() != this) {
            // Ruiter niet meer aan boord: binnen het landingsgebied alsnog landen, anders stoppen.
            if (p != null && v.landing.gebied() != null && v.landing.gebied().contains(position())) {
                zetOpLanding(v.landing);
                Appa.zetNeer(p, v.landing.spelerOf(this, p));
                land();
                return;
            }
            stopVlucht();
            return;
        }
        v.klok++;
        double dx = v.doel.x - getX(), dz = v.doel.z - getZ();
        double ver = Math.sqrt(dx * dx + dz * dz);
        boolean zelf = true;
        // Within 12 blocks of the target, zelf stays true, so the autopilot always flies the final
        // approach, even for a steering player.
        if (v.spelerStuurt && ver >= 12) {
            Input in = p.getLastClientInput();
            if (in.forward() || in.backward() || in.left() || in.right() || in.jump() || in.shift()) {
                v.stil = 0;
            } else {
                v.stil++;
            }
            // LOSLATEN is 60 ticks, so three seconds without any key pressed hands control to
            // Appa. Any key press resets the count.
            zelf = v.stil >= LOSLATEN;
        }
        // When control switches, the stuck counters are reset, so time spent under the player's
        // control never counts toward teleporting onto the landing.
        if (zelf != vliegtZelf()) {
            entityData.set(DATA_ZELF, zelf);
            v.beste = Double.MAX_VALUE;
            v.vast = 0;
        }
        // This fires on the first tick of the flight and then once every 20 ticks.
        if (v.klok % 20 == 1) wijs(p, v, ver, zelf);
    }

    private void wijs(ServerPlayer p, Vlucht v, double ver, boolean zelf) {
        int blokken = (int) Math.round(ver);
        if (zelf) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.vliegt_zelf", getDisplayName(), blokken)
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.wijst", getDisplayName(), pijl(p, v.doel), blokken)
                .withStyle(ChatFormatting.AQUA));
        // Een spoor van deeltjes vanaf de neus richting het doel, alleen voor deze speler.
        Vec3 neus = position().add(new Vec3(0, 1.6, 3.2).yRot(-getYRot() * Mth.DEG_TO_RAD));
        Vec3 richting = v.doel.subtract(neus).normalize();
        if (level() instanceof ServerLevel server) {
            for (int i = 1; i <= 6; i++) {
                Vec3 at = neus.add(richting.scale(i * 1.4));
                server.sendParticles(p, ParticleTypes.END_ROD, true, true, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0);
            }
        }
    }

    /** Achthoekig pijltje: waar de bestemming ligt t.o.v. de kijkrichting van de speler. */
    static String pijl(Player p, Vec3 doel) {
        // This gives the target's direction as a Minecraft yaw. The player's yaw is subtracted,
        // the result is rounded to a 45° sector, and floorMod maps -4..4 onto 0..7. Facing south
        // (yaw 0) with the target due east: atan2(-1, 0) = -90, then -2, then 6, which is "←".
        double hoek = Math.toDegrees(Math.atan2(-(doel.x - p.getX()), doel.z - p.getZ()));
        int k = Math.floorMod(Math.round(Mth.wrapDegrees((float) hoek - p.getYRot()) / 45f), 8);
        return new String[]{"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"}[k];
    }

    /** De autopiloot: richt op de plek, klimt over het terrein, en zet zich op de landing als hij vastzit. */
    private void vliegZelf() {
        Vlucht v = vlucht;
        double dx = v.doel.x - getX(), dz = v.doel.z - getZ();
        double ver = Math.sqrt(dx * dx + dz * dz);
        double dy = v.doel.y - getY();
        if (ver < 1.0 && (onGround() || Math.abs(dy) < 0.35)) {
            land();
            return;
        }
        Vec3 want;
        float yawDoel;
        if (ver > 2.5) {
            // Op ruime hoogte boven het terrein op de route blijven; onbekend terrein remt af.
            double[] h = veiligeHoogte(dx / ver, dz / ver, ver);
            // Cruise height is at least 10 above the target and at least MARGE above the highest
            // terrain ahead, capped 6 below the build limit. With a target at y 64 and terrain at
            // 80, that is max(74, 87) = 87.
            double hoogte = Math.min(level().getMaxY() - 6, Math.max(v.doel.y + KRUISHOOGTE, h[0] + MARGE));
            // Speed grows with distance and is capped at REIS_SNELHEID. At 10 blocks this is 0.08
            // + 0.45 = 0.53; the cap of 0.92 is reached at about 18.7 blocks.
            double tempo = Math.min(REIS_SNELHEID, 0.08 + ver * 0.045);
            // h[1] is 2 when an unloaded chunk lies within 8 blocks, which stops horizontal
            // flight. A value of 1 means an unloaded chunk further out, which only caps the speed.
            if (h[1] > 1) tempo = 0; // onbekend terrein vlakbij: wachten tot het geladen is
            else if (h[1] > 0) tempo = Math.min(tempo, 0.276);
            double klim = hoogte - getY();
            double vy = Mth.clamp(klim * 0.12, -0.55, 0.55);
            // More than 3 blocks below cruise height, horizontal speed drops to 30% so Appa climbs
            // before moving on.
            if (klim > 3) tempo *= 0.3;
            want = new Vec3(dx / ver * tempo, vy, dz / ver * tempo);
            yawDoel = (float) Math.toDegrees(Math.atan2(-dx, dz));
        } else {
            // Close in, it closes 15% of the remaining horizontal gap per tick. Vertical speed is
            // limited to 0.45 down and 0.2 up.
            want = new Vec3(dx * 0.15, Mth.clamp(dy * 0.1, -0.45, 0.2), dz * 0.15);
            // A NaN yaw means the landing has no heading, so Appa keeps its current one.
            yawDoel = Float.isNaN(v.landing.yaw()) ? getYRot() : v.landing.yaw();
        }
        // After hitting a wall, or after a rider would have been pushed into a block, horizontal
        // speed drops to a fifth and Appa climbs at 0.55. ruiterBotste is consumed here for one
        // tick only.
        if (horizontalCollision || ruiterBotste) {
            want = new Vec3(want.x * 0.2, 0.55, want.z * 0.2);
        }
        ruiterBotste = false;
        vlieg(getDeltaMovement().scale(0.8).add(want.scale(0.2)));
        float yaw = Mth.approachDegrees(getYRot(), yawDoel, 5f);
        setRot(yaw, 0);
        this.yHeadRot = yaw;
        this.yBodyRot = yaw;

        double afstand = position().distanceTo(v.doel);
        // Progress only counts when it gets more than 0.5 blocks closer than its best so far.
        // After 160 ticks without that, eight seconds, it is teleported onto the landing.
        if (afstand < v.beste - 0.5) {
            v.beste = afstand;
            v.vast = 0;
        } else if (++v.vast > 160) {
            // Komt hij al een tijd niet dichterbij: direct op de landing zetten.
            zetOpLanding(v.landing);
            land();
        }
    }

    /** Hoogste blok onder de vliegroute vooruit, plus hoe dichtbij ongeladen terrein ligt (0 geen, 1 ver, 2 dichtbij). */
    private double[] veiligeHoogte(double nx, double nz, double ver) {
        double hoogste = level().getMinY();
        int onbekend = 0;
        for (double d : VOORUIT) {
            // Samples stop 3 blocks past the target, so terrain beyond the landing does not raise
            // the cruise height.
            if (d > ver + 3) break;
            // Three lanes are sampled: the route itself and 3.5 blocks to each side of it,
            // perpendicular to the heading.
            for (double opzij : new double[]{-3.5, 0, 3.5}) {
                int x = Mth.floor(getX() + nx * d - nz * opzij);
                int z = Mth.floor(getZ() + nz * d + nx * opzij);
                if (!level().hasChunkAt(new BlockPos(x, getBlockY(), z))) {
                    onbekend = Math.max(onbekend, d <= 8 ? 2 : 1);
                } else {
                    hoogste = Math.max(hoogste, level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
                }
            }
        }
        return new double[]{hoogste, onbekend};
    }

    /** Zet Appa direct op de landingsplek, in de landingsrichting, en stil. */
    private void zetOpLanding(Appa.Landing landing) {
        Vec3 a = landing.appa();
        // This loads the destination chunk before Appa is moved into it.
        if (level() instanceof ServerLevel server) server.getChunk(BlockPos.containing(a));
        float yaw = Float.isNaN(landing.yaw()) ? getYRot() : landing.yaw();
        // Placed 0.05 above the landing point so it does not start inside the ground.
        snapTo(a.x, a.y + 0.05, a.z, yaw, 0);
        this.yHeadRot = yaw;
        this.yBodyRot = yaw;
        setDeltaMovement(Vec3.ZERO);
    }

    private void land() {
        // The flight is kept here because stopVlucht clears the field and the player is still
        // looked up through it.
        Vlucht v = vlucht;
        stopVlucht();
        setDeltaMovement(Vec3.ZERO);
        brul();
        ServerPlayer p = v == null || level().getServer() == null ? null
                : level().getServer().getPlayerList().getPlayer(v.speler);
        if (p != null && v.landing.afstappen() && p.getVehicle() == this) {
            Vec3 naar = v.landing.spelerOf(this, p);
            // With uitstappen set, removePassenger does not move the player to the ground below.
            // The player goes to the landing's own spot instead.
            uitstappen = true;
            try {
                p.stopRiding();
            } finally {
                uitstappen = false;
            }
            p.teleportTo(naar.x, naar.y, naar.z);
            p.resetFallDistance();
            p.setDeltaMovement(Vec3.ZERO);
        }
        if (p != null) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.aangekomen", getDisplayName())
                    .withStyle(ChatFormatting.AQUA));
            Appa.AANGEKOMEN.forEach(h -> h.accept(p));
        }
    }

    // --- Leven --------------------------------------------------------------------------

    @Override
    public void tick() {
        // Captured before super.tick so positionRider can measure this tick's turn.
        vorigeYaw = getYRot();
        super.tick();
        if (level().isClientSide()) return;
        // In de lucht: niet op de grond en ook vrij vlak onder hem.
        boolean lucht = !onGround() && level().noCollision(this, getBoundingBox().move(0, -0.75, 0));
        if (onGround() && tickCount % 10 == 0) laatsteGrond = position();
        if (lucht != isLucht()) {
            entityData.set(DATA_LUCHT, lucht);
            // Opstijgen met de baas aan boord: jip-jip.
            if (lucht && bestuurder() != null) jipJip();
        }
        vluchtTick();
        if (tickCount % 10 == 3) {
            teamOpruimen();
            Appa.meld(this);
        }
    }

    // --- Jip-jip & brul -----------------------------------------------------------------

    /** Geluid en animatie, met een melding aan de spelers aan boord. */
    public void jipJip() {
        playSound(E2AppaFeature.JIP_JIP.get(), 1.4f, 0.9f + random.nextFloat() * 0.2f);
        triggerAnim("actie", "jipjip");
        for (Entity e : getPassengers()) {
            if (e instanceof ServerPlayer p) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.jip_jip")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
    }

    public void brul() {
        playSound(E2AppaFeature.BRUL.get(), 1.2f, 0.9f + random.nextFloat() * 0.2f);
        triggerAnim("actie", "brul");
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return E2AppaFeature.BRUL.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 900;
    }

    @Override
    public void playAmbientSound() {
        // It roars by itself only when nobody is riding.
        if (!isVehicle()) brul();
    }

    @Override
    protected float getSoundVolume() {
        return 0.8f;
    }

    // --- Interactie ---------------------------------------------------------------------

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        UUID eigenaar = eigenaar();
        boolean baas = isEigenaar(player);
        // PASS lets the owner use a name tag on Appa normally.
        if (stack.is(Items.NAME_TAG) && baas) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        ServerPlayer sp = (ServerPlayer) player;
        if (eigenaar == null) {
            brul();
            zeg(sp, Component.translatable("gui.guhs.einde2_appa.wild"));
            return InteractionResult.SUCCESS;
        }
        if (baas) {
            // The owner's first interaction loads the chest, and write-back only starts after
            // that.
            if (!kistGelezen) leesKist(sp);
            // Guhs aan boord zetten gaat voor.
            if (guhsErop(sp, stack)) return InteractionResult.SUCCESS;
            if (player.isSecondaryUseActive()) {
                openKist(sp);
            } else if (Appa.KLIK.test(sp)) {
                return InteractionResult.SUCCESS;
            } else if (!hasPassenger(sp) && sp.startRiding(this)) {
                zeg(sp, Component.translatable("gui.guhs.einde2_appa.opstappen", getDisplayName()));
            }
            return InteractionResult.SUCCESS;
        }
        Component naam = Appa.naamVan(level().getServer(), eigenaar);
        if (player.isSecondaryUseActive()) {
            zeg(sp, Component.translatable("gui.guhs.einde2_appa.kist_niet", naam));
        } else if (hasPassenger(sp)) {
            return InteractionResult.SUCCESS;
        } else if (gasten().size() >= GASTEN) {
            zeg(sp, Component.translatable("gui.guhs.einde2_appa.vol"));
        } else if (sp.startRiding(this)) {
            zeg(sp, Component.translatable("gui.guhs.einde2_appa.instappen", getDisplayName(), naam));
        }
        return InteractionResult.SUCCESS;
    }

    private static void zeg(ServerPlayer p, Component tekst) {
        p.sendOverlayMessage(tekst.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** De kist als 9x3-menu. */
    public void openKist(ServerPlayer baas) {
        baas.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> ChestMenu.threeRows(id, inventory, kist),
                Component.translatable("gui.guhs.einde2_appa.kist", getDisplayName())));
    }

    /**
     * Zet guhs van de baas op Appa: een opgepakte guh uit de hand, en anders de guhs in de
     * buurt die de baas aan de lijn heeft. True als er iets te doen was.
     */
    private boolean guhsErop(ServerPlayer baas, ItemStack stack) {
        if (stack.is(ModItems.PICKED_UP_GUH.get())) { // In de hand naar Appa toe
            if (gasten().size() >= GASTEN) {
                zeg(baas, Component.translatable("gui.guhs.einde2_appa.vol"));
                return true;
            }
            Entity e = PickedUpGuhItem.release(
                    level(), PickedUpGuhItem.guhData(stack), getX(), getY() + 2.6, getZ(), getYRot());
            if (e != null) {
                // The item is used up once a guh is released, even if it then fails to board.
                stack.shrink(1);
                if (e instanceof GuhEntity guh && guh.isOwnedBy(baas)
                        && guh.startRiding(this, true, false)) {
                    zeg(baas, Component.translatable("gui.guhs.einde2_appa.guh_erop", guh.getDisplayName()));
                    guh.playSound(ModSounds.GUH_HAPPY.get(), 1, 1);
                }
            }
            return true;
        }
        boolean iemand = false;
        for (GuhEntity guh : level().getEntitiesOfClass(GuhEntity.class,
                getBoundingBox().inflate(12), g -> g.isLeashed() && g.getLeashHolder() == baas && g.isOwnedBy(baas))) {
            // Finding a leashed guh claims the click even when the basket is already full.
            iemand = true;
            if (gasten().size() >= GASTEN) {
                zeg(baas, Component.translatable("gui.guhs.einde2_appa.vol"));
                break;
            }
            guh.removeLeash();
            // The removed leash is given back to the owner as a lead.
            Minigames.give(baas, new ItemStack(Items.LEAD));
            if (guh.startRiding(this, true, false)) {
                zeg(baas, Component.translatable("gui.guhs.einde2_appa.guh_erop", guh.getDisplayName()));
                guh.playSound(ModSounds.GUH_HAPPY.get(), 1, 1);
            }
        }
        return iemand;
    }

    /** Laat alle guhs onder de gasten afstappen; true als er een was. */
    public boolean guhsEraf() {
        boolean iemand = false;
        uitstappen = true;
        try {
            for (Entity e : gasten()) {
                if (e instanceof GuhEntity) {
                    e.stopRiding();
                    iemand = true;
                }
            }
        } finally {
            uitstappen = false;
        }
        return iemand;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only damage that bypasses invulnerability goes through; everything else does nothing and
        // returns false.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);
        // Schade doet niets. Een slag van de eigenaar klopt op de grond de guhs eraf.
        if (source.getEntity() instanceof ServerPlayer p) {
            if (isEigenaar(p)) {
                if (!isLucht() && guhsEraf()) zeg(p, Component.translatable("gui.guhs.einde2_appa.guhs_eraf"));
            } else if (eigenaar() == null && p.getAbilities().instabuild && p.isShiftKeyDown()) {
                discard(); // een wilde Appa mag in creative sluipend worden opgeruimd
            }
        }
        return false;
    }

    // Onder de wereld gezakt: terug tot net boven de bodem.
    @Override
    protected void onBelowWorld() {
        setPos(getX(), level().getMinY() + 4, getZ());
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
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
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered up to 224 blocks away.
        return distance < 224 * 224;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Appa is dropped from the register for every removal reason, unloading included.
        Appa.vergeet(this); // ongeacht de reden uit het register
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Eigenaar", entityData.get(DATA_EIGENAAR));
        tag.putInt("Gen", gen);
        ContainerHelper.saveAllItems(tag, kist.getItems());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_EIGENAAR, tag.getStringOr("Eigenaar", ""));
        gen = tag.getIntOr("Gen", 0);
        // The loaded items go in under kistStil and leave kistGelezen false. Until leesKist runs,
        // nothing from the save is written back to the owner.
        kistStil = true;
        try {
            // Clear first, so slots missing from the save end up empty instead of keeping old
            // items.
            kist.clearContent();
            ContainerHelper.loadAllItems(tag, kist.getItems());
        } finally {
            kistStil = false;
        }
    }

    // --- Animatie -----------------------------------------------------------------------

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation VLIEG = RawAnimation.begin().thenLoop("vlieg");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("beweeg", 6, state ->
                state.setAndContinue(isLucht() ? VLIEG : state.isMoving() ? WALK : IDLE)));
        // Eenmalige animaties, los af te spelen: jip-jip en brul.
        controllers.add(new AnimationController<>("actie", 2, state -> PlayState.STOP)
                .triggerableAnim("jipjip", RawAnimation.begin().thenPlay("jipjip"))
                .triggerableAnim("brul", RawAnimation.begin().thenPlay("brul")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
