package nl.qualero.guhs.feature.safari;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.EmotesFeature;
import nl.qualero.guhs.feature.safari.gedrag.GuhReacties;
import nl.qualero.guhs.feature.safari.gedrag.Kijkplekken;
import nl.qualero.guhs.feature.safari.gedrag.SafariDebug;
import nl.qualero.guhs.feature.safari.spullen.SafariGeluid;

/**
 * Een dier in de safari: dwaalt binnen een straal rond zijn thuispositie. Soort, variant,
 * actie-animatie, slaap, bewoner en kleur gaan via gesynchroniseerde entity-data; de
 * instellingen per soort komen uit {@link ParkData}.
 *
 * Een <em>wild</em> dier heeft de entity-tag {@code guhs_wild_safaridier}: dat despawnt op
 * afstand en is niet persistent. De overige dieren blijven altijd bestaan.
 */
public class SafariDier extends PathfinderMob implements GeoEntity {

    private static final EntityDataAccessor<String> DATA_SOORT =
            SynchedEntityData.defineId(SafariDier.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT =
            SynchedEntityData.defineId(SafariDier.class, EntityDataSerializers.STRING);
    /** Huidige actie-animatie ("" = idle/walk). */
    private static final EntityDataAccessor<String> DATA_ACTIE =
            SynchedEntityData.defineId(SafariDier.class, EntityDataSerializers.STRING);
    /** Slaapt het dier nu. */
    private static final EntityDataAccessor<Boolean> DATA_SLAAPT =
            SynchedEntityData.defineId(SafariDier.class, EntityDataSerializers.BOOLEAN);
    /** De bewoner-id; "" voor gewone safaridieren. */
    private static final EntityDataAccessor<String> DATA_BEWONER =
            SynchedEntityData.defineId(SafariDier.class, EntityDataSerializers.STRING);
    /** Gekozen kleur uit de soort-lijst; "" = geen. */
    private static final EntityDataAccessor<String> DATA_KLEUR =
            SynchedEntityData.defineId(SafariDier.class, EntityDataSerializers.STRING);

    /** De actie-animaties die ook tijdens het lopen blijven spelen. */
    static final Set<String> BEWEGEND = Set.of("buikglij", "draag", "ren", "bouw_sjouw");

    /** Hoe ver buiten de straal het dier terug naar huis wordt gezet. */
    static final int TELEPORT_MARGE = 8;
    /** Hoe ver buiten de straal het dier terug naar huis loopt. */
    static final int LOOP_MARGE = 2;

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("walk");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Thuispositie + straal; bepalen het dwaalgebied. */
    private BlockPos thuis = BlockPos.ZERO;
    private int straal = 8;
    /** Zone-index (-1 = geen); het dier blijft in deze zone. */
    private int zone = -1;
    /** Plek-index + generatie bij het spawnen; een dier uit een oudere generatie wordt verwijderd. */
    private int plek = -1;
    private int generatie;

    /** Ticks tot de actie-animatie stopt. */
    private int actieTot;
    /** Instellingen van deze soort uit ParkData. */
    @Nullable
    private ParkData.Soort info;
    /** Is {@link #regel} voor de huidige soort al uitgevoerd? */
    boolean geregeld;
    /** Plek waar het dier hangt; dan zweeft het daar zonder zwaartekracht. */
    @Nullable
    private BlockPos hangPlek;
    /** Teller voor hoe lang een landdier al in diep water staat. */
    private int diepTel;
    /** Ticks tot de volgende poging voor een idle-mix-animatie. */
    private int mixPauze = 40;
    /** Ticks dat het dier nog een dutje doet. */
    int dutTot;
    /** Plek die het dier bezoekt, met de extra straal daaromheen; null = geen bezoek. */
    @Nullable
    BlockPos bezoek;
    int bezoekStraal;
    /** Ticks tot een passagier weer afstijgt. */
    private int rijdtTot;
    /** Toont het dier nu een debug-naam? */
    private boolean debugNaam;
    private boolean zichtbaarVoorDebug;
    /** De eigen naam die de debug-naam tijdelijk vervangt (terug bij debug-uit). */
    @Nullable
    private Component naamVoorDebug;

    /**
     * Vaste plek waar het dier zonder AI en zwaartekracht blijft. Null = gewoon dier.
     */
    @Nullable
    private Vec3 vast;

    /** Aftellen tot de volgende kleur-wissel (bij {@code kleurwissel}). */
    private int kleurPauze = 600;

    static final int BINNEN = 4;

    /**
     * Als true slapen de dieren niet volgens de dag/nacht-cyclus.
     */
    public static boolean ALTIJD_ACTIEF = false;

    /**
     * Dieren waarvoor dit geldt vluchten niet voor spelers.
     */
    public static Predicate<SafariDier> KALM = d -> false;

    /** Het bezigheid-doel; null vóór {@link #registerGoals}. */
    @Nullable
    BezigheidGoal bezigheid;

    /** Entity-tag van een wild dier (niet persistent, despawnt op afstand). */
    public static final String WILD = "guhs_wild_safaridier";

    public SafariDier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The isPersistenceRequired override below decides persistence from the WILD tag, so a
        // wild animal can still despawn even though this flag is set.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    /** Stel soort, variant, thuisgebied en spawn-gegevens in en pas de soort-instellingen toe. */
    public void zet(String soort, String variant, BlockPos thuis, int straal, int zone,
                    int plek, int generatie) {
        this.entityData.set(DATA_SOORT, soort);
        this.entityData.set(DATA_VARIANT, variant);
        this.thuis = thuis.immutable();
        // The radius is at least 2; 0 or negative becomes 2.
        this.straal = Math.max(2, straal);
        this.zone = zone;
        this.plek = plek;
        this.generatie = generatie;
        // regel must run first, because the colour pick below reads info. An existing colour, for
        // example a loaded one, is kept.
        regel();
        // Geef hem een willekeurige kleur als de soort kleuren heeft en hij er nog geen heeft.
        if (info != null && !info.kleuren().isEmpty() && kleur().isEmpty()) {
            this.entityData.set(DATA_KLEUR, info.kleuren().get(this.random.nextInt(info.kleuren().size())));
        }
    }

    /** Zet het dier vast op deze plek: geen zwaartekracht en geen AI. */
    public void zetVast(Vec3 p) {
        this.vast = p;
        this.snapTo(p.x, p.y, p.z, this.getYRot(), 0);
        this.regel();
    }

    /** De vaste plek, of null als dit een gewoon dier is. */
    @Nullable
    public Vec3 vast() {
        return vast;
    }

    /** Verschuif een vast dier naar een nieuwe plek en richting. */
    public void schuifVast(Vec3 p, float yaw) {
        this.vast = p;
        this.setPos(p);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /** De gekozen kleur, of "" als er geen is. */
    public String kleur() {
        return this.entityData.get(DATA_KLEUR);
    }

    /** Koppel aan de soort-instellingen en pas navigatie, besturing en AI daarop aan (alleen op de server). */
    private void regel() {
        this.info = ParkData.get().soort(soort());
        this.geregeld = true;
        this.refreshDimensions();
        // info and size are updated on both sides. Movement, navigation and AI are changed only on
        // the server and only for a known soort. geregeld is set even when the soort is unknown,
        // so aiStep does not retry.
        if (level().isClientSide() || info == null) return;
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(info.snelheid());
        if (info.zee()) {
            // Zeedier: alleen door water navigeren en vloeiend zwemmen.
            this.navigation = new WaterBoundPathNavigation(this, level());
            this.moveControl = new SmoothSwimmingMoveControl(
                    this, 85, 10, 0.02F, 0.1F, true);
            this.lookControl = new SmoothSwimmingLookControl(this, 10);
            // Malus 0 makes water cost the same as land.
            this.setPathfindingMalus(PathType.WATER, 0.0F);
        } else if (info.water()) {
            // Amfibie: over land en door water.
            this.navigation = new AmphibiousPathNavigation(this, level());
            this.moveControl = new MoveControl(this);
            this.lookControl = new LookControl(this);
            this.setPathfindingMalus(PathType.WATER, 0.0F);
        } else {
            this.navigation = new GroundPathNavigation(this, level());
            // wadend: water mag, met een malus; anders wordt water gemeden.
            this.setPathfindingMalus(PathType.WATER,
                    info.wadend() ? 8.0F : -1.0F);
        }
        // Gravity is restored here whenever the animal does not hang.
        setNoGravity(hangPlek != null);
        // Decor en vaste dieren hebben geen AI.
        setNoAi(info.decor() || vast != null);
        // This runs after the lines above, so a fixed spot wins over gravity and AI. noPhysics
        // also lets the animal pass through blocks.
        if (vast != null) {
            setNoGravity(true);
            this.noPhysics = true;
        }
    }

    /** Stel het thuisgebied in. */
    public void zetThuis(BlockPos thuis, int straal) {
        this.thuis = thuis.immutable();
        this.straal = Math.max(2, straal);
    }

    /** Ligt (x, z) binnen de straal rond thuis? */
    protected boolean binnenThuis(int x, int z) {
        double dx = x - thuis.getX();
        double dz = z - thuis.getZ();
        // Inclusive, measured from the corner of the thuis block. With straal 8, offset (6,6) is
        // 8.49 and falls outside.
        return Math.hypot(dx, dz) <= straal;
    }

    public void doeActie(String animatie, int ticks) {
        this.entityData.set(DATA_ACTIE, animatie);
        // At least 1 tick, so the countdown in aiStep always reaches zero and clears the action.
        // With 0 the action would never be cleared.
        this.actieTot = Math.max(1, ticks);
    }

    /** Laat dit dier op deze plek hangen, zonder zwaartekracht. */
    public void hang(BlockPos plek) {
        this.hangPlek = plek.immutable();
        setNoGravity(true);
    }

    /** Hangt dit dier nu? */
    public boolean hangt() {
        return hangPlek != null;
    }

    /** Speel een actie-animatie voor dit aantal ticks. */
    public void speelActie(String actie, int ticks) {
        this.entityData.set(DATA_ACTIE, actie);
        // Same rule as doeActie: at least 1 tick.
        this.actieTot = Math.max(1, ticks);
    }

    public void zetThuis(BlockPos thuis, int straal, int zone) {
        this.thuis = thuis.immutable();
        this.straal = Math.max(2, straal);
        this.zone = zone;
    }

    /** De zone-index (-1 als geen). */
    public int zoneIndex() {
        return zone;
    }

    @Override
    protected void registerGoals() {
        // Alleen landdieren drijven vanzelf omhoog.
        goalSelector.addGoal(0, new FloatGoal(this) {
            @Override
            public boolean canUse() {
                return info != null && !info.zee() && !info.water() && super.canUse();
            }
        });
        // Verstoppers vluchten voor spelers die niet sluipen.
        goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, 7.0F, 1.0, 1.25,
                e -> e instanceof Player p && !p.isCrouching() && !p.isSpectator()) {
            @Override
            public boolean canUse() {
                return info != null && info.heeft("verstopper") && hangPlek == null && !slaapt()
                        && !KALM.test(SafariDier.this)
                        // In het echte park niet vluchten zolang een kijkplek het dier in zicht heeft.
                        && (!Safari.echt(level())
                            || !Kijkplekken.get().inZicht(getX(), getY(), getZ()))
                        && super.canUse();
            }
        });
        // bezigheid is null until this point; the getters check for that.
        bezigheid = new BezigheidGoal(this);
        goalSelector.addGoal(5, bezigheid);
        // Kijken naar spelers en rondkijken, niet tijdens het slapen.
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F) {
            @Override
            public boolean canUse() {
                return !slaapt() && super.canUse();
            }
        });
        goalSelector.addGoal(7, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return !slaapt() && super.canUse();
            }
        });
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SOORT, "");
        builder.define(DATA_VARIANT, "vrouw");
        builder.define(DATA_ACTIE, "");
        builder.define(DATA_SLAAPT, false);
        builder.define(DATA_BEWONER, "");
        builder.define(DATA_KLEUR, "");
    }

    /** Bij een nieuwe soort of variant: soort-instellingen opnieuw ophalen en de grootte aanpassen. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // On the client this is the only place where info and dimensions follow a soort or variant
        // change.
        if (DATA_SOORT.equals(key) || DATA_VARIANT.equals(key)) {
            this.info = ParkData.get().soort(soort());
            this.refreshDimensions();
        }
    }

    public String soort() {
        return this.entityData.get(DATA_SOORT);
    }

    public String variant() {
        return this.entityData.get(DATA_VARIANT);
    }

    public String actie() {
        return this.entityData.get(DATA_ACTIE);
    }

    public boolean slaapt() {
        return this.entityData.get(DATA_SLAAPT);
    }

    /** De bewoner-id, of "" als dit geen bewoner is. */
    public String bewoner() {
        return this.entityData.get(DATA_BEWONER);
    }

    /** Maak dit dier een bewoner: bewoner-id + een altijd zichtbare naam. */
    public void zetBewoner(String id, String naam) {
        this.entityData.set(DATA_BEWONER, id);
        this.setCustomName(Component.literal(naam));
        this.setCustomNameVisible(true);
    }

    /** De plek die het dier bezoekt, of null. */
    @Nullable
    public BlockPos bezoek() {
        return bezoek;
    }

    @Nullable
    public BezigheidGoal.Soort bezigheid() {
        return bezigheid == null ? null : bezigheid.nu();
    }

    @Nullable
    ParkData.Soort info() {
        return info;
    }

    void zetActie(String actie, int ticks) {
        this.entityData.set(DATA_ACTIE, actie);
        // Same rule as doeActie: at least 1 tick.
        this.actieTot = Math.max(1, ticks);
    }

    /** Wis de actie-animatie nu. */
    void stopActie() {
        this.entityData.set(DATA_ACTIE, "");
        this.actieTot = 0;
    }

    /**
     * Laat een guh meerijden. Geeft false als dat niet mag (zie {@link #canAddPassenger}),
     * het dier slaapt of het opstappen mislukt.
     */
    public boolean neemMee(Entity guh) {
        if (!canAddPassenger(guh) || slaapt()) return false;
        // This calls the guh's startRiding; this class's own override always refuses rides.
        if (guh.startRiding(this, true, true)) {
            // The passenger rides for 160..279 ticks.
            rijdtTot = 160 + random.nextInt(120);
            return true;
        }
        return false;
    }

    /** Alleen een capibara draagt een guh, en maar één tegelijk. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only a capibara carries, only a GuhEntity, and at most one at a time.
        return "capibara".equals(soort()) && passenger instanceof GuhEntity && getPassengers().isEmpty();
    }

    public BlockPos thuis() {
        return thuis;
    }

    public int straal() {
        return straal;
    }

    public int plek() {
        return plek;
    }

    @Override
    public boolean isBaby() {
        return "baby".equals(variant());
    }

    /** Grootte volgt de soort-maten en schaal (incl. baby); zonder soort neutrale waarden. */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // When info is not yet set, the soort is looked up directly. Without any soort, the size
        // is 0.9 by 1.2, and a baby gets 0.55 of that.
        ParkData.Soort info = this.info != null ? this.info : ParkData.get().soort(soort());
        float schaal = info == null ? 1.0F : info.schaal();
        float breedte = info == null ? 0.9F : info.breedte();
        float hoogte = info == null ? 1.2F : info.hoogte();
        float baby = isBaby() ? (info == null ? 0.55F : info.babySchaal()) : 1.0F;
        // For example babySchaal 0.5 and schaal 2 give factor 1.0, so a baby is full soort size.
        float f = baby * schaal;
        return EntityDimensions.scalable(breedte * f, hoogte * f);
    }

    /** De vertaalde soortnaam. */
    @Override
    protected Component getTypeName() {
        String s = soort();
        return s.isEmpty() ? super.getTypeName()
                : Component.translatable("entity.guhs.safari." + s);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The client never calls regel. Its info and size come only from onSyncedDataUpdated.
        if (!(level() instanceof ServerLevel level)) {
            // Client: alleen particles.
            if (soort().equals("narwal") && (tickCount + getId()) % 5 == 0) {
                double r = getBbWidth() * 0.8;
                level().addParticle(ParticleTypes.GLOW,
                        getX() + (random.nextDouble() - 0.5) * r * 2,
                        getY() + random.nextDouble() * getBbHeight(),
                        getZ() + (random.nextDouble() - 0.5) * r * 2,
                        0, 0.01, 0);
                if (random.nextInt(3) == 0) {
                    level().addParticle(ParticleTypes.END_ROD,
                            getX() + (random.nextDouble() - 0.5) * r * 2,
                            getY() + getBbHeight() * (0.5 + random.nextDouble() * 0.6),
                            getZ() + (random.nextDouble() - 0.5) * r * 2,
                            0, 0.005, 0);
                }
            }
            // Een slapend dier krijgt zzz-particles boven zijn kop.
            if (slaapt() && (tickCount + getId()) % 30 == 10) {
                level().addParticle(EmotesFeature.GUH_ZZZ.get(),
                        getX(), getY() + getBbHeight() + 0.1, getZ(),
                        0.01 + random.nextDouble() * 0.01, 0.03, 0);
            }
            return;
        }
        // After loading, geregeld is false, so the soort settings are applied here on the first
        // server tick.
        if (!geregeld) regel();
        SafariOpslag opslag = SafariOpslag.get(level.getServer());
        // Only animals spawned on a plek (plek >= 0) are removed for an old generation; the others
        // stay.
        if (generatie < opslag.generatie() && plek >= 0) {
            discard(); // uit een oudere generatie
            return;
        }
        // The animal never stays a passenger; startRiding below refuses as well.
        if (isPassenger()) stopRiding();
        if (vast != null) {
            // Terug op de vaste plek als hij is weggedreven.
            if (distanceToSqr(vast) > 0.0025) setPos(vast);
            setDeltaMovement(Vec3.ZERO);
        } else if (hangPlek != null) {
            hangStil();
        } else if ((tickCount + getId()) % 10 == 0) {
            bewaak(level);
        }
        // Met {@code kleurwissel} af en toe een andere kleur uit de soort-lijst (nooit dezelfde als nu).
        if (info != null && info.heeft("kleurwissel") && !slaapt() && --kleurPauze <= 0) {
            kleurPauze = 900 + random.nextInt(1500);
            List<String> k = info.kleuren();
            // This needs at least two colours: with one colour that equals the current one, the
            // loop below would never end.
            if (k.size() > 1) {
                String nu = kleur();
                String nieuw = nu;
                while (nieuw.equals(nu)) nieuw = k.get(random.nextInt(k.size()));
                this.entityData.set(DATA_KLEUR, nieuw);
            }
        }
        if ((tickCount + getId()) % 10 == 0) slaap(level);
        // actieTot only counts down while positive, so the zero set in hangStil keeps "hang" from
        // being cleared.
        if (actieTot > 0 && --actieTot == 0) {
            this.entityData.set(DATA_ACTIE, ""); // terug naar idle/walk
        }
        // Idle-mix: stilstaand af en toe een gewogen willekeurige animatie uit de soort-instellingen.
        if (hangPlek == null && info != null && !info.idleMix().isEmpty()
                && actie().isEmpty() && !slaapt() && getNavigation().isDone() && --mixPauze <= 0) {
            // The next try comes after 20..59 ticks, and a chosen animation lasts 120..319 ticks.
            mixPauze = 20 + random.nextInt(40);
            float r = random.nextFloat();
            float som = 0;
            // Weights are summed against r in [0,1). With weights {a:0.2, b:0.3}, r=0.4 picks b
            // and r=0.7 picks nothing. Weights summing below 1 leave some draws without an
            // animation.
            for (var e : info.idleMix().entrySet()) {
                som += e.getValue();
                if (r < som) {
                    this.entityData.set(DATA_ACTIE, e.getKey());
                    actieTot = 120 + random.nextInt(200);
                    break;
                }
            }
        }
        if (dutTot > 0) dutTot--;
        // Een passagier stijgt na een tijdje weer af.
        if (isVehicle() && --rijdtTot <= 0) ejectPassengers();
        if ((tickCount + getId()) % 40 == 0 && !slaapt()
                && level.hasNearbyAlivePlayer(getX(), getY(), getZ(), 24)) {
            GuhReacties.kijk(level, this);
        }
        if ((tickCount + getId()) % 60 == 0 && !slaapt() && hangPlek == null) {
            nieuwsgierig(level);
        }
        debug();
    }

    /** Debug via {@link SafariDebug}: meten en/of de bezigheid als naam boven de kop. */
    private void debug() {
        if (SafariDebug.meten) {
            double dx = getX() - xo;
            double dz = getZ() - zo;
            SafariDebug.tik(soort(), getId(), Math.sqrt(dx * dx + dz * dz), slaapt(),
                    bezigheid() != null && !BezigheidGoal.rustig(bezigheid()));
        }
        boolean aan = SafariDebug.labels;
        if (aan && (tickCount + getId()) % 10 == 0) {
            BezigheidGoal.Soort b = bezigheid();
            String t = (b == null ? "-" : b.name().toLowerCase(Locale.ROOT))
                    + (bezigheid == null || bezigheid.actie().isEmpty() ? "" : " " + bezigheid.actie())
                    + (actie().isEmpty() ? "" : " [" + actie() + "]")
                    + (slaapt() ? " zzz" : "")
                    + (getNavigation().isDone() ? "" : " >");
            // The own name is saved only when labels first appear, so later label updates do not
            // overwrite it.
            if (!debugNaam) { // bewaar de eigen naam, zodat debug-uit hem terugzet
                naamVoorDebug = getCustomName();
                zichtbaarVoorDebug = isCustomNameVisible();
            }
            this.setCustomName(Component.literal(t));
            this.setCustomNameVisible(true);
            debugNaam = true;
        } else if (!aan && debugNaam) {
            debugNaam = false;
            this.setCustomName(naamVoorDebug);
            this.setCustomNameVisible(zichtbaarVoorDebug);
        }
    }

    /** Soms een nabije speler aankijken, met een animatie en af en toe een roep. Niet voor verstoppers. */
    private void nieuwsgierig(ServerLevel level) {
        ParkData.Soort info = this.info;
        if (info == null || !actie().isEmpty()) return;
        if (info.heeft("verstopper")) return;
        if (random.nextInt(4) != 0) return;
        // Triggered every 60 ticks with a 1 in 4 chance, for a player within 6 blocks. A call
        // follows 1 time in 3.
        Player p = level.getNearestPlayer(this, 6);
        if (p == null || p.isSpectator()) return;
        if (bezigheid() == BezigheidGoal.Soort.GEDRAG) return;
        getNavigation().stop();
        this.getLookControl().setLookAt(p, 30, 30);
        // With both animations available, each has half the chance; "blz" is never used.
        String anim = info.animaties().contains("rondkijk") && random.nextBoolean()
                ? "rondkijk" : (info.animaties().contains("blij") ? "blij" : "");
        if (!anim.isEmpty()) zetActie(anim, 50);
        if (random.nextInt(3) == 0) roep();
    }

    /** Speel het geluid van de soort. */
    void roep() {
        playAmbientSound();
    }

    /** Blijf stil op de hangplek, met de hang-animatie. */
    private void hangStil() {
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        // 0.25 is 0.5 blocks squared from the centre of the hang block.
        if (distanceToSqr(hangPlek.getX() + 0.5, hangPlek.getY(), hangPlek.getZ() + 0.5) > 0.25) {
            this.teleportTo(hangPlek.getX() + 0.5, hangPlek.getY(), hangPlek.getZ() + 0.5);
        }
        // The value is written only when it differs, so unchanged data is not set again.
        if (!"hang".equals(actie())) this.entityData.set(DATA_ACTIE, "hang");
        actieTot = 0;
    }

    /** Aantal blokken vloeistof vanaf deze positie omlaag (maximaal 3). */
    static int waterDiepte(Level level, BlockPos p) {
        int n = 0;
        while (n < 3 && !level.getFluidState(p.below(n)).isEmpty()) n++;
        return n;
    }

    /**
     * Houdt het dier in zijn gebied: een landdier in diep water gaat naar de kant of wordt
     * teruggezet, en een dier dat te ver weg, uit zijn zone of gevallen is gaat terug naar huis.
     */
    protected void bewaak(ServerLevel level) {
        ParkData.Soort info = this.info;

        if (info != null && !info.zee() && !info.water()) {
            // Depth is the larger of the count from the feet and the count from the block above
            // plus one. So feet and head both in fluid already give at least 2.
            int diep = isInWater()
                    ? Math.max(waterDiepte(level, blockPosition()),
                            waterDiepte(level, blockPosition().above()) + 1) : 0;
            if (diep >= 2) {
                // bewaak runs every 10 ticks, so more than 10 counts means about 110 ticks in deep
                // water before the teleport.
                if (++diepTel > 10) { // te lang in diep water → terug naar huis
                    diepTel = 0;
                    terugNaarHuis(level);
                    return;
                }
                if (getNavigation().isDone()) { // nog geen pad → loop naar de grond bij thuis
                    BlockPos g = grond(level, thuis.getX(), thuis.getZ());
                    getNavigation().moveTo(g.getX() + 0.5, g.getY(), g.getZ() + 0.5, 1.2);
                }
            } else {
                diepTel = 0;
            }
        }

        // Distance is measured from the centre of the thuis block, while binnenThuis measures from
        // its corner.
        double dx = getX() - (thuis.getX() + 0.5);
        double dz = getZ() - (thuis.getZ() + 0.5);
        double afstand = Math.sqrt(dx * dx + dz * dz);
        // Bij een bezoek telt de afstand tot de bezoekplek plus de bezoekstraal mee.
        int straal = this.straal;
        if (bezoek != null) {
            // A visit widens the allowed radius. For example straal 8, a visit spot 20 blocks from
            // thuis and bezoekStraal 3 give 23.
            straal = Math.max(straal, (int) Math.ceil(
                    Math.hypot(bezoek.getX() - thuis.getX(), bezoek.getZ() - thuis.getZ())) + bezoekStraal);
        }
        boolean uitZone = zone >= 0 && Safari.echt(level)
                && ParkData.get().zone(getBlockX(), getBlockZ()) != zone;
        // Fallen means more than 24 blocks below thuis, or within 2 blocks of the world's minimum
        // height.
        boolean gevallen = getY() < thuis.getY() - 24 || getY() < level.getMinY() + 2;
        // The literals 8 and 2 match TELEPORT_MARGE and LOOP_MARGE: beyond straal+8 the animal is
        // teleported, beyond straal+2 it walks home, but only when it has no current path.
        if (afstand > straal + 8 || uitZone || gevallen) {
            // te ver weg, uit de zone, of gevallen → terug naar thuis
            terugNaarHuis(level);
        } else if (afstand > straal + 2 && getNavigation().isDone()) {
            // iets buiten het gebied → loop terug
            getNavigation().moveTo(thuis.getX() + 0.5, thuis.getY(), thuis.getZ() + 0.5, 1.0);
        }
    }

    /** Teleporteer naar de grond bij thuis en stop alle beweging. */
    protected void terugNaarHuis(ServerLevel level) {
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        BlockPos p = grond(level, thuis.getX(), thuis.getZ());
        this.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        this.fallDistance = 0;
    }

    /**
     * Een standplek op kolom (x, z). Ligt het oppervlak ver boven thuis, dan wordt onder dat
     * dak gezocht rond de thuishoogte; een zeedier krijgt een plek in het water.
     */
    public BlockPos grond(ServerLevel level, int x, int z) {
        int y = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // A heightmap at or below the minimum height means the column has no blocks; thuis is
        // returned instead.
        if (y <= level.getMinY()) return thuis; // lege kolom
        // Skipped while thuis is still ZERO. Otherwise a surface more than 4 above thuis counts as
        // a roof, and the search continues below it around the thuis height.
        if (!thuis.equals(BlockPos.ZERO) && y > thuis.getY() + 4) {
            BlockPos b = binnenGrond(level, x, z, thuis.getY(), info != null && info.zee(),
                    info != null && info.heeft("bodem"));
            return b != null ? b : thuis;
        }
        if (info != null && info.zee()) {
            // When the block under the surface holds no fluid, the surface spot itself is
            // returned, even for a sea animal.
            if (level.getFluidState(new BlockPos(x, y - 1, z)).isEmpty()) return new BlockPos(x, y, z);
            return waterPlek(level, x, y - 1, z, level.getMinY() + 1, info.heeft("bodem"));
        }
        return new BlockPos(x, y, z);
    }

    /**
     * Zoekt van boven naar beneden rond hoogte {@code rond} een plek: voor een zeedier het eerste
     * water (null als eerst een vast blok komt), anders een lege voet op een vaste vloer.
     */
    @Nullable
    static BlockPos binnenGrond(LevelReader level, int x, int z, int rond,
            boolean zee, boolean bodem) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scans 12 levels, from rond+3 down to rond-8.
        for (int y = rond + 3; y >= rond - 8; y--) {
            p.set(x, y, z);
            if (zee) {
                // The water column search may go down to rond-12. A solid block met before any
                // water ends the search with null.
                if (!level.getFluidState(p).isEmpty()) return waterPlek(level, x, y, z, rond - 12, bodem);
                if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return null;
            } else {
                BlockPos voet = p.immutable();
                if (level.getBlockState(voet).getCollisionShape(level, voet).isEmpty()
                        && level.getFluidState(voet).isEmpty()
                        && !level.getBlockState(voet.below()).getCollisionShape(level, voet.below()).isEmpty()) {
                    return voet;
                }
            }
        }
        return null;
    }

    /**
     * Een plek in de waterkolom vanaf {@code boven}: met {@code bodem} op de bodem, anders rond
     * het midden en in ondiep water iets onder het oppervlak.
     */
    static BlockPos waterPlek(LevelReader level, int x, int boven, int z,
            int ondergrens, boolean bodem) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int onder = boven;
        while (onder > ondergrens && !level.getFluidState(p.set(x, onder - 1, z)).isEmpty()) onder--;
        if (bodem) return new BlockPos(x, onder, z);
        int diep = boven - onder + 1;
        int y = (boven + onder) / 2;
        // In water at least 2 deep the spot stays 1 below the surface, or 2 below when at least 4
        // deep. For example 58..64 (diep 7) gives midpoint 61, capped by 62, so 61. Math.max keeps
        // it inside the column.
        if (diep >= 2) y = Math.min(y, boven - (diep >= 4 ? 2 : 1));
        return new BlockPos(x, Math.max(onder, y), z);
    }

    /** "nacht" = altijd een nachtdier; "nachtzaal" = alleen buiten het park. */
    public static boolean nachtdier(@Nullable ParkData.Soort info, boolean inPark) {
        // && binds tighter than ||, so this reads "nacht" or ("nachtzaal" and outside the park).
        return info != null && (info.heeft("nacht") || info.heeft("nachtzaal") && !inPark);
    }

    private void slaap(ServerLevel level) {
        // Buiten hun actieve tijd slaapt a fixed share of the animals. The hash of the UUID modulo
        // 10 picks them, and floorMod keeps a negative hash in 0..9. A day animal sleeps in the
        // dark and a night animal in daylight (nacht != donker). The share is 7 in 10 for day
        // animals and 4 in 10 for night animals; for example hash%10 = 5 sleeps as a day animal
        // but not as a night animal. A visit blocks sleep, and a nap (dutTot) forces it even when
        // ALTIJD_ACTIEF is set.
        boolean nacht = nachtdier(info, Safari.echt(level));
        boolean donker = level.isDarkOutside();
        int deel = nacht && !donker ? 4 : 7;
        // Buiten hun actieve tijd slaapt een deel van de dieren (gekozen op UUID), niet tijdens een
        // bezoek; een dutje geldt altijd.
        boolean moet = (!ALTIJD_ACTIEF && nacht != donker
                && Math.floorMod(getUUID().hashCode(), 10) < deel
                && bezoek == null)
                || dutTot > 0;
        if (moet != slaapt()) {
            this.entityData.set(DATA_SLAAPT, moet);
            // Navigation is stopped only at the moment the animal falls asleep, not on every
            // check.
            if (moet) getNavigation().stop();
        }
    }

    /** Een zeedier zwemt met eigen beweging en demping; de rest zoals standaard. */
    @Override
    protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
        if (info != null && info.zee()) {
            moveRelative(getSpeed(), input);
            move(MoverType.SELF, getDeltaMovement());
            // A sea animal has no gravity in water and loses 10% of its speed each tick.
            setDeltaMovement(getDeltaMovement().scale(0.9));
        } else {
            super.travelInWater(input, baseGravity, isFalling, oldY);
        }
    }

    /** Het geluid van de soort. */
    @Override
    protected SoundEvent getAmbientSound() {
        return SafariGeluid.voorSoort(soort());
    }

    @Override
    public int getAmbientSoundInterval() {
        return 300;
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    @Override
    public boolean canBreatheUnderwater() {
        // No animal of this class can drown.
        return true;
    }

    /** Een zeedier wordt niet door stroming meegevoerd. */
    @Override
    public boolean isPushedByFluid() {
        return info == null || !info.zee();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Onkwetsbaar; alleen een sluipende speler in creative verwijdert het dier.
        if (source.isCreativePlayer() && source.getEntity() instanceof Player p && p.isShiftKeyDown()) {
            discard();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    /** Het dier rijdt zelf nooit mee op iets. */
    @Override
    public boolean startRiding(Entity entity, boolean force, boolean sendEventAndTriggers) {
        return false;
    }

    /** Is dit een wild dier (met de tag {@link #WILD})? */
    public boolean isWild() {
        return this.entityTags().contains(WILD);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return isWild();
    }

    @Override
    public boolean isPersistenceRequired() {
        return !isWild();
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Bewoner, Kleur, Vast and Hang are only written when set. Reading uses defaults to detect
        // their absence.
        tag.putString("Soort", soort());
        tag.putString("Variant", variant());
        tag.putInt("ThuisX", thuis.getX());
        tag.putInt("ThuisY", thuis.getY());
        tag.putInt("ThuisZ", thuis.getZ());
        tag.putInt("Straal", straal);
        tag.putInt("Zone", zone);
        tag.putInt("Plek", plek);
        tag.putInt("Generatie", generatie);
        if (!bewoner().isEmpty()) tag.putString("Bewoner", bewoner());
        if (!kleur().isEmpty()) tag.putString("Kleur", kleur());
        if (vast != null) {
            tag.putDouble("VastX", vast.x);
            tag.putDouble("VastY", vast.y);
            tag.putDouble("VastZ", vast.z);
        }
        if (hangPlek != null) {
            tag.putInt("HangX", hangPlek.getX());
            tag.putInt("HangY", hangPlek.getY());
            tag.putInt("HangZ", hangPlek.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(DATA_SOORT, tag.getStringOr("Soort", ""));
        this.entityData.set(DATA_VARIANT, tag.getStringOr("Variant", "vrouw"));
        this.thuis = new BlockPos(
                tag.getIntOr("ThuisX", this.getBlockX()),
                tag.getIntOr("ThuisY", this.getBlockY()),
                tag.getIntOr("ThuisZ", this.getBlockZ()));
        this.straal = tag.getIntOr("Straal", 8);
        this.zone = tag.getIntOr("Zone", -1);
        this.plek = tag.getIntOr("Plek", -1);
        this.generatie = tag.getIntOr("Generatie", 0);
        this.entityData.set(DATA_BEWONER, tag.getStringOr("Bewoner", ""));
        this.entityData.set(DATA_KLEUR, tag.getStringOr("Kleur", ""));
        // NaN in VastY and Integer.MIN_VALUE in HangY act as markers for "not saved".
        double vy = tag.getDoubleOr("VastY", Double.NaN);
        this.vast = Double.isNaN(vy) ? null
                : new Vec3(tag.getDoubleOr("VastX", 0), vy, tag.getDoubleOr("VastZ", 0));
        int hy = tag.getIntOr("HangY", Integer.MIN_VALUE);
        this.hangPlek = hy == Integer.MIN_VALUE ? null
                : new BlockPos(tag.getIntOr("HangX", 0), hy, tag.getIntOr("HangZ", 0));
        this.geregeld = false; // regel() volgt bij de eerste AI-tik
    }

    /**
     * Eén controller: hang, slaap, de actie-animatie (stilstaand, of lopend bij {@link #BEWEGEND})
     * of anders idle/walk.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The order is hang, then sleep (only when the soort has a "slaap" animation), then
        // action, then walk/idle. Transitions blend over 4 ticks.
        controllers.add(new AnimationController<SafariDier>("beweeg", 4, state -> {
            String actie = actie();
            if ("hang".equals(actie)) {
                return state.setAndContinue(RawAnimation.begin().thenLoop("hang"));
            }
            if (slaapt() && info != null && info.animaties().contains("slaap")) {
                return state.setAndContinue(SLAAP);
            }
            // While moving, an action plays only when it is in BEWEGEND; otherwise walk takes
            // over.
            if (!actie.isEmpty() && (!state.isMoving() || BEWEGEND.contains(actie))) {
                return state.setAndContinue(RawAnimation.begin().thenLoop(actie));
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
    }

    /**
     * Defined after its use in registerControllers; as a static field it is already set when the
     * controller runs.
     */
    private static final RawAnimation SLAAP =
            RawAnimation.begin().thenLoop("slaap");

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Een willekeurig toegestaan doel binnen de straal, of null na 8 mislukte pogingen. */
    @Nullable
    BlockPos kiesDoel(ServerLevel level) {
        boolean boom = info.heeft("boom");
        // Een boombewoner zoekt dicht bij zijn huidige plek, op zijn huidige hoogte.
        int r = boom ? Math.min(4, straal) : straal;
        for (int poging = 0; poging < 8; poging++) {
            double hoek = random.nextDouble() * (float) (Math.PI * 2);
            // The square root spreads the points evenly over the disc area instead of bunching
            // them at the centre.
            double d = Math.sqrt(random.nextDouble()) * r;
            int x = (boom ? getBlockX() : thuis.getX()) + (int) Math.round(Math.cos(hoek) * d);
            int z = (boom ? getBlockZ() : thuis.getZ()) + (int) Math.round(Math.sin(hoek) * d);
            // A tree dweller searches around its own position, but the point must still lie within
            // straal of thuis.
            if (!binnenThuis(x, z)) continue;
            BlockPos p = magStaan(level, x, z);
            if (p != null) {
                // A tree dweller keeps its current height.
                return boom ? new BlockPos(x, getBlockY(), z) : p;
            }
        }
        return null;
    }

    /**
     * Is dit punt een toegestane standplaats? Niet buiten de eigen zone, geen natte grond voor
     * landdieren (behalve ondiep water voor wadende), alleen water voor zeedieren, en genoeg ruimte.
     */
    @Nullable
    BlockPos magStaan(ServerLevel level, int x, int z) {
        if (zone >= 0 && Safari.echt(level) && ParkData.get().zone(x, z) != zone) {
            return null;
        }
        if (info.heeft("boom")) return new BlockPos(x, getBlockY(), z);
        BlockPos p = grond(level, x, z);
        FluidState fluidVloer = level.getFluidState(p.below());
        boolean nat = !fluidVloer.isEmpty()
                || !level.getFluidState(p).isEmpty();
        if (info.zee() && !nat) return null;
        if (!info.zee() && !info.water() && nat) {
            // A wading animal may stand in fluid only with at most 1 block of fluid in total,
            // counting the floor and the feet block.
            if (!info.wadend() || waterDiepte(level, p.below()) + waterDiepte(level, p) > 1) {
                return null;
            }
        }
        if (!info.zee() && !ruimte(level, p)) return null;
        return p;
    }

    /** Is dit dier groot genoeg voor een ruimte-check? */
    public boolean groot() {
        // Only animals wider than 1.2 or taller than 2.6 get a collision check.
        return getBbWidth() > 1.2F || getBbHeight() > 2.6F;
    }

    /** Past het dier op deze plek zonder blokken te raken? Altijd ja voor kleine dieren. */
    public boolean ruimte(LevelReader level, BlockPos p) {
        if (!groot()) return true;
        AABB box = getDimensions(getPose()).makeBoundingBox(p.getX() + 0.5, p.getY(), p.getZ() + 0.5)
                .deflate(0.05);
        // A LevelReader that is not a Level always passes.
        return level instanceof Level l ? l.noBlockCollision(this, box) : true;
    }

    int straalThuis() {
        return straal;
    }
    int zoneIdx() {
        return zone;
    }
}
