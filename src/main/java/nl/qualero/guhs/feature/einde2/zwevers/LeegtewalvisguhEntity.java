/*
 * Runs a huge floating mob whose walkable back is made of five collidable part entities spaced
 * along its length. Each server tick `customServerAiStep` picks a heading and moves the whale with
 * `setPos`: free wandering for a wild whale, or `eigenAi` for a tamed one. `tick` then moves
 * whatever stands on the back by the same step and turn (`draagMee`) and repositions the parts
 * (`plaatsDelen`). Tracking, part collision, sounds, particles and feeding are limited to players
 * that pass `Walviszicht.ziet`. The static hooks `STUURT`, `MELD`, `GEVOERD` and `RUG_KLIK` let
 * other code decide steering, per-second reports, feeding follow-ups and back clicks.
 */
package nl.qualero.guhs.feature.einde2.zwevers;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.GuhTime;
import nl.qualero.guhs.world.WildeDieren;

/**
 * De leegtewalvis: een reusachtige zwevende walvis waarvan de rug uit losse [Rug]-delen bestaat
 * waarop spelers kunnen staan. Hij zwerft vrij rond, of volgt na het voeren een eigenaar die hem
 * kan sturen of roepen.
 */
public class LeegtewalvisguhEntity extends Mob implements GeoEntity {

    /** Modelschaal (ook als SCALE-attribuut). */
    public static final float SCHAAL = 16.0F;

    /** Hoogte van het rugvlak boven de entity-positie. */
    public static final double RUG = 12.0;

    /** Eén Rug-deel: breedte en hoogte. */
    public static final float DEEL_BREED = 17.0F;
    /**
     * `plaatsDelen` puts each part's base at getY() + 12 - 11, so with this height the top of
     * every part lands exactly on `rugY()`.
     */
    public static final float DEEL_HOOG = 11.0F;

    /** Afstand van de deelcentra langs de lengte-as (blokken, voor→achter). */
    public static final double[] DEEL_PLEK = {14.0, 7.0, 0.0, -7.0, -14.0};

    /** Hoogteband waarbinnen een gestuurde of geroepen walvis blijft. */
    public static final int MIN_Y = 86;
    /**
     * Only `eigenAi` clamps to this band; a wild whale never changes its Y.
     */
    public static final int MAX_Y = 104;

    /**
     * Forward distance per tick of a wild whale: 0.045 × 20 = 0.9 blocks per second.
     */
    public static final double VAART = 0.045;
    /**
     * Largest heading change per tick while wandering, used as the step for `Mth.approachDegrees`.
     */
    public static final float DRAAI = 0.3F;
    /**
     * Length of one song in ticks; with 40-tick notes that is four notes, one for each entry of
     * `ZANG`.
     */
    public static final int ZANG_TICKS = 160;
    /**
     * `zingClient` plays one note and its particles each time its counter is a multiple of this.
     */
    public static final int NOOT_TICKS = 40;
    /** De toonladder van de zang. */
    public static final float[] ZANG = {0.6F, 0.75F, 0.67F, 0.5F};
    /** Horizontale marge rond de te mijden structuren. */
    public static final int MIJD = 44;
    /** Binnen deze afstand moet iemand kijken, anders verdwijnt een wilde walvis. */
    public static final int WEG = 384;

    /** Halve breedte waarmee [#inDeWeg] de grond onder hem aftast. */
    public static final double HALF_BREED = 10.0;

    /** Zoveel blokken ruimte moet er minstens onder hem blijven. */
    public static final int ONDER = 8;

    /** Spelerdata: de dag waarop de speler voor het laatst een parel kreeg. */
    public static final String PAREL_DAG = "guhs_einde2_zwevers_parel_dag";

    /** Server→client: zingt hij. */
    private static final EntityDataAccessor<Boolean> DATA_ZINGT = SynchedEntityData.defineId(
            LeegtewalvisguhEntity.class, EntityDataSerializers.BOOLEAN);

    /** Inrichting van de rug. */
    private static final EntityDataAccessor<Integer> DATA_INRICHTING = SynchedEntityData.defineId(
            LeegtewalvisguhEntity.class, EntityDataSerializers.INT);

    /**
     * Synced flag value read through `vlag()`; like the layout, it is saved only for a tamed
     * whale.
     */
    private static final EntityDataAccessor<Integer> DATA_VLAG = SynchedEntityData.defineId(
            LeegtewalvisguhEntity.class, EntityDataSerializers.INT);

    /** Kant waarnaar hij uitwijkt voor obstakels. */
    private int draaiKant = 1;

    /** Vaart als de eigenaar stuurt. */
    public static final double STUUR_VAART = 0.2;

    /** Maximale vaart naar een roepdoel. */
    public static final double KOM_VAART = 0.42;

    /**
     * Largest heading change per tick while the owner steers.
     */
    public static final float STUUR_DRAAI = 1.4F;
    /**
     * Height change per tick while the owner looks more than 35 degrees up or down.
     */
    public static final double KLIM = 0.05;

    /**
     * Looped by the "beweeg" controller whenever the whale is not singing and no cutscene asks for
     * "zing".
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Looped by the same controller while the synced singing flag is set or a cutscene asks for
     * "zing".
     */
    private static final RawAnimation ZING = RawAnimation.begin().thenLoop("zing");

    /** Bepaalt of de eigenaar de walvis op dit moment stuurt. */
    public static volatile BiPredicate<LeegtewalvisguhEntity, ServerPlayer> STUURT = (w, p) -> false;

    /** Elke seconde aangeroepen voor een getemde walvis (server). */
    public static volatile Consumer<LeegtewalvisguhEntity> MELD = w -> {};

    /**
     * Each listener runs in `voer` after the feeding effects and before the daily pearl check; the
     * copy-on-write list lets listeners be added while a feeding iterates it.
     */
    public static final List<BiConsumer<LeegtewalvisguhEntity, ServerPlayer>> GEVOERD = new CopyOnWriteArrayList<>();

    /** Afhandeling van een klik op de rug zonder voer. */
    public static volatile BiFunction<LeegtewalvisguhEntity, Player, InteractionResult> RUG_KLIK = (w,
            p) -> InteractionResult.PASS;

    /** Cache van [#mijd] per level. */
    private static final Map<ServerLevel, List<BoundingBox>> MIJD_DOZEN = new WeakHashMap<>();

    /**
     * Holds GeckoLib's animation state for this whale, handed out through
     * `getAnimatableInstanceCache`.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * One part per `DEEL_PLEK` entry, created in the constructor; part i always gets entity id
     * whale id + i + 1.
     */
    private final Rug[] delen = new Rug[DEEL_PLEK.length];

    /** Huidige koers. */
    private float koers;

    /**
     * Heading that `koers` turns toward a little each tick.
     */
    private float doelKoers;
    /**
     * False until the first server AI step, loading a saved heading, or taming has set `koers`; it
     * keeps that first-tick setup from running again.
     */
    private boolean koersGezet;
    /**
     * Ticks left before `stuur` picks a new random heading.
     */
    private int koersTijd;

    /**
     * Server-side ticks left in the current song; clears `DATA_ZINGT` when it reaches 0.
     */
    private int zangRest;

    /**
     * Countdown to the next spontaneous song attempt, so the first try comes 200 ticks after
     * creation.
     */
    private int volgendeZang = 200;

    /** Positie van de vorige tick (null = net gespawnd), voor het meedragen van passagiers. */
    @Nullable
    private Vec3 vorigePlek;
    /**
     * Yaw at the previous tick, so `draagMee` can turn riders by the change in yaw.
     */
    private float vorigeKoers;

    /**
     * Countdown that limits how often the owner gets the braking message.
     */
    private int stopMelding;

    /**
     * Client-side tick counter within the current song; it picks which note plays and resets
     * whenever the whale stops singing.
     */
    private int zangTik;

    /**
     * Owner UUID; null means wild, which selects free wandering and allows despawning.
     */
    @Nullable
    private UUID eigenaar;
    /**
     * Number set together with the owner in `zetEigenaar` and saved with it.
     */
    private int gen;
    /**
     * Target that a tamed whale flies toward when the owner is not steering; null means no target.
     */
    @Nullable
    private Vec3 roepDoel;

    /**
     * Disables block collision and gravity, so only explicit `setPos` calls move it.
     */
    public LeegtewalvisguhEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
        // Creates the parts before the id reservation so that `setId` can number them.
        for (int i = 0; i < delen.length; i++) {
            delen[i] = new Rug(this);
        }
        // Reserveer aaneengesloten ids voor de walvis en zijn delen
        setId(ENTITY_COUNTER.getAndAdd(delen.length + 1) + 1);
    }

    /**
     * Gives part i the id id + i + 1, so the parts follow the whale whenever its id changes.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        // Wordt al vanuit de super-constructor aangeroepen, vóór de delen bestaan
        if (delen != null) {
            for (int i = 0; i < delen.length; i++) {
                if (delen[i] != null) {
                    delen[i].setId(id + i + 1);
                }
            }
        }
    }

    /**
     * Scale 16 matches `SCHAAL`; zero movement speed and full knockback resistance fit a mob that
     * only moves through `setPos`.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.SCALE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ZINGT, false);
        builder.define(DATA_INRICHTING, 0);
        builder.define(DATA_VLAG, 0);
    }

    /**
     * No goals: all movement comes from `customServerAiStep`.
     */
    protected void registerGoals() {}

    /**
     * The tracker sends this whale only to players who pass `Walviszicht.ziet`; other players
     * never receive it.
     */
    public boolean broadcastToPlayer(ServerPlayer player) {
        return Walviszicht.ziet(player);
    }

    @Override
    public boolean isSpectator() {
        return true;
    }

    /** Meldt elke walvis opnieuw aan bij de tracker, zodat de zichtbaarheid opnieuw wordt bepaald. */
    public static void herzie(ServerLevel level) {
        // Removing and re-adding each whale to the chunk source rebuilds its tracking, so
        // `broadcastToPlayer` is asked again for every player.
        for (LeegtewalvisguhEntity walvis : alle(level)) {
            level.getChunkSource().removeEntity(walvis);
            level.getChunkSource().addEntity(walvis);
        }
    }

    public static List<? extends LeegtewalvisguhEntity> alle(ServerLevel level) {
        // Only living whales of the registered type in this level are returned.
        return level.getEntities(E2ZweversFeature.LEEGTEWALVISGUH.get(), LeegtewalvisguhEntity::isAlive);
    }

    /** Of de rug deze entity draagt (botst ermee). */
    public boolean draagt(@Nullable Entity e) {
        // Parts never collide with parts or with null; on the client every other entity collides,
        // while the server filters by who can see the whale.
        if (e != null && !(e instanceof Rug)) {
            if (level().isClientSide()) {
                return true;
            }
            if (e instanceof Player p) {
                return Walviszicht.ziet(p);
            }
            // 2304 is 48 squared: a non-player farther than 48 blocks is never carried, before its
            // riders or owner are checked.
            if (e.distanceToSqr(this) > 2304.0) {
                return false;
            }
            for (Entity ruiter : e.getPassengers()) {
                if (ruiter instanceof Player ruiterSpeler && Walviszicht.ziet(ruiterSpeler)) {
                    return true;
                }
            }
            // A non-player is also carried when it is tamed by a player who can see the whale.
            return e instanceof OwnableEntity dier && dier.getOwner() instanceof Player baas && Walviszicht.ziet(baas);
        }
        return false;
    }

    /** Voert iets uit voor elke speler binnen bereik die de walvis kan zien. */
    public void kijkers(double bereik, Consumer<ServerPlayer> doe) {
        if (level() instanceof ServerLevel level) {
            for (ServerPlayer p : level.players()) {
                if (Walviszicht.ziet(p) && p.distanceToSqr(this) <= bereik * bereik) {
                    doe.accept(p);
                }
            }
        }
    }

    /**
     * Sends a sound packet to each viewer instead of playing it in the level, so only players who
     * see the whale hear it; the reach is 16 × max(1, volume), for example 32 blocks at volume 2,
     * and the source sits at back height.
     */
    private void geluid(Holder<SoundEvent> geluid, float volume, float pitch) {
        kijkers(16.0F * Math.max(1.0F, volume),
                p -> p.connection.send(new ClientboundSoundPacket(geluid, SoundSource.NEUTRAL, getX(),
                getY() + 12.0, getZ(), volume, pitch, random.nextLong())));
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    /**
     * Returns the live array of parts, not a copy.
     */
    public PartEntity<?>[] getParts() {
        return delen;
    }

    /**
     * Converts a yaw in degrees into a horizontal unit vector (0.017453292 is π/180): yaw 0 gives
     * (0, 0, 1) and yaw 90 gives (-1, 0, 0).
     */
    public static Vec3 vooruit(float koers) {
        float r = koers * 0.017453292F;
        return new Vec3(-Mth.sin(r), 0.0, Mth.cos(r));
    }

    /**
     * Lays the parts along the current facing at the `DEEL_PLEK` offsets and sets their
     * old-position fields to where they were, so the client blends between the two positions.
     */
    private void plaatsDelen() {
        Vec3 f = vooruit(getYRot());
        for (int i = 0; i < delen.length; i++) {
            Rug deel = delen[i];
            Vec3 oud = deel.position();
            deel.setPos(getX() + f.x * DEEL_PLEK[i], getY() + 12.0 - 11.0, getZ() + f.z * DEEL_PLEK[i]);
            deel.xo = deel.xOld = oud.x;
            deel.yo = deel.yOld = oud.y;
            deel.zo = deel.zOld = oud.z;
        }
    }

    /**
     * Height of the walkable top of the back, matching the top of every part.
     */
    public double rugY() {
        return getY() + 12.0;
    }

    /** Of de entity met de voeten op de rug staat. */
    public boolean staatOp(Entity e) {
        // Feet must be between 0.3 below and 0.2 above the back, and the entity's centre inside
        // some part's footprint widened by half its own width plus 0.05.
        double voet = e.getBoundingBox().minY;
        if (!(voet < rugY() - 0.3) && !(voet > rugY() + 0.2)) {
            double half = e.getBbWidth() / 2.0F + 0.05;
            for (Rug deel : delen) {
                AABB b = deel.getBoundingBox();
                if (e.getX() > b.minX - half && e.getX() < b.maxX + half && e.getZ() > b.minZ - half
                        && e.getZ() < b.maxZ + half) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** Beweegt wat op de rug staat mee met de verplaatsing en draai sinds de vorige tick. */
    private void draagMee() {
        Vec3 nu = position();
        if (vorigePlek == null) {
            vorigePlek = nu;
            vorigeKoers = getYRot();
            return;
        }
        Vec3 stap = nu.subtract(vorigePlek);
        float draai = Mth.wrapDegrees(getYRot() - vorigeKoers);
        // Runs only when the whale actually moved or turned, so a still whale never touches its
        // riders.
        if (stap.lengthSqr() > 1e-10 || Math.abs(draai) > 0.0001F) {
            // A 26-block half-width covers the farthest part edge (14 + 8.5 = 22.5 blocks from the
            // centre), in a thin layer around the old back height.
            AABB zoek = new AABB(vorigePlek.x - 26.0, vorigePlek.y + 12.0 - 0.5, vorigePlek.z - 26.0,
                    vorigePlek.x + 26.0, vorigePlek.y + 12.0 + 1.0, vorigePlek.z + 26.0);
            for (Entity e : level()
                    .getEntities(this, zoek,
                    x -> !(x instanceof Rug) && !x.isPassenger() && x.isLocalInstanceAuthoritative())) {
                // Feet height relative to the old back, using the same −0.3 to +0.2 window as
                // `staatOp`.
                double voet = e.getBoundingBox().minY - (vorigePlek.y + 12.0);
                if (!(voet < -0.3) && !(voet > 0.2) && draagt(e) && opOudeRug(e)) {
                    // The offset from the old centre is rotated by the yaw change and added to the
                    // new centre, so a rider keeps its place on the back while the whale turns.
                    Vec3 rel = e.position().subtract(vorigePlek).yRot(-draai * 0.017453292F);
                    // The `max` with `rugY()` keeps riders from ending up below the back when the
                    // whale climbs.
                    e.setPos(nu.x + rel.x, Math.max(nu.y + rel.y, rugY()), nu.z + rel.z);
                }
            }
        }
        vorigePlek = nu;
        vorigeKoers = getYRot();
    }

    /** Of de entity boven de rug stond zoals die de vorige tick lag. */
    private boolean opOudeRug(Entity e) {
        // Checks against the parts as they lay at the previous tick; 8.5 is half of `DEEL_BREED`.
        Vec3 f = vooruit(vorigeKoers);
        double half = 8.5F + e.getBbWidth() / 2.0F + 0.05;
        for (double plek : DEEL_PLEK) {
            if (Math.abs(e.getX() - (vorigePlek.x + f.x * plek)) < half
                    && Math.abs(e.getZ() - (vorigePlek.z + f.z * plek)) < half) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        // `super.tick` runs the server AI step that moves the whale, so carrying riders and
        // placing the parts must come after it, using the new position.
        super.tick();
        draagMee();
        plaatsDelen();
        if (level().isClientSide()) {
            zingClient();
        }
    }

    /**
     * Empty, so velocity-based movement never moves the whale.
     */
    public void travel(Vec3 input) {}

    /**
     * Null when there is no owner, no server (client side), or the owner is offline.
     */
    @Nullable
    public ServerPlayer baas() {
        return eigenaar != null && level().getServer() != null
                ? level().getServer().getPlayerList().getPlayer(eigenaar) : null;
    }

    @Nullable
    public UUID eigenaar() {
        return eigenaar;
    }

    public int gen() {
        return gen;
    }

    public @Nullable Vec3 roepDoel() {
        return roepDoel;
    }

    /**
     * Passing null cancels a pending call.
     */
    public void roep(@Nullable Vec3 doel) {
        roepDoel = doel;
    }

    /** Maakt de walvis tam voor deze speler. */
    public void zetEigenaar(UUID speler, int generatie) {
        eigenaar = speler;
        gen = generatie;
        removeTag("guhs_kom_en_ga");
        setPersistenceRequired();
        koers = doelKoers = getYRot();
        koersGezet = true;
    }

    public int inrichting() {
        return entityData.get(DATA_INRICHTING);
    }

    public int vlag() {
        return entityData.get(DATA_VLAG);
    }

    /**
     * Writes each synced value only when it differs, so no update goes out for an unchanged value.
     */
    public void zetInrichting(int zones, int vlag) {
        if (zones != inrichting()) entityData.set(DATA_INRICHTING, zones);
        if (vlag != vlag()) entityData.set(DATA_VLAG, vlag);
    }

    /** Vrij zwerven: af en toe een nieuwe koers, en uitwijken voor wat vooruit in de weg ligt. */
    private void stuur(ServerLevel level) {
        if (--koersTijd <= 0) {
            doelKoers = koers + (random.nextFloat() - 0.5F) * 120.0F;
            koersTijd = 300 + random.nextInt(500);
        }
        // Obstacles are checked only every 10 ticks.
        if (tickCount % 10 != 0) return;
        Vec3 f = vooruit(koers);
        // Probes 28 and 56 blocks ahead; on a hit the whale turns 50 degrees toward its fixed
        // `draaiKant` and picks a new random heading after 80 ticks.
        for (int d : new int[]{28, 56}) {
            if (inDeWeg(level, getX() + f.x * d, getZ() + f.z * d)) {
                doelKoers = koers + draaiKant * 50.0F;
                koersTijd = 80;
                return;
            }
        }
    }

    /**
     * A position in a chunk that isn't entity-ticking counts as blocked, so the whale avoids
     * moving into unloaded areas.
     */
    public boolean inDeWeg(ServerLevel level, double x, double z) {
        BlockPos p = BlockPos.containing(x, getY(), z);
        if (!level.isPositionEntityTicking(p)) return true;
        // Samples the centre and four points 10 blocks out; any point whose ground reaches within
        // 8 blocks of the whale's Y blocks the way.
        for (int[] k : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int kx = Mth.floor(x + k[0] * HALF_BREED);
            int kz = Mth.floor(z + k[1] * HALF_BREED);
            if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, kx, kz) > getY() - ONDER) {
                return true;
            }
        }
        // Positions within 44 blocks of an avoided structure box also block the way.
        for (BoundingBox doos : mijd(level)) {
            if (x >= doos.minX() - MIJD && x <= doos.maxX() + MIJD
                    && z >= doos.minZ() - MIJD && z <= doos.maxZ() + MIJD) {
                return true;
            }
        }
        return false;
    }

    /** De structuren die de walvis moet mijden in dit level. */
    public static List<BoundingBox> mijd(ServerLevel level) {
        // A level whose boxes were cached returns them at once; outside Guheinde the empty list is
        // cached on the first call.
        List<BoundingBox> al = MIJD_DOZEN.get(level);
        if (al != null) return al;
        List<BoundingBox> uit = new ArrayList<>();
        if (GuheindeFeature.isGuheinde(level)) {
            for (String sc : Einde2Ids.SPONS_STRUCTUREN) {
                BoundingBox doos = Plekken.doos(level, sc);
                if (doos != null) {
                    uit.add(doos);
                } else if (!Plekken.bekend(level, sc)) {
                    // Plek nog onbekend: niets cachen, later opnieuw proberen
                    return List.of();
                }
            }
        }
        MIJD_DOZEN.put(level, uit);
        return uit;
    }

    /**
     * Replaces the cached boxes for the level, and the next `mijd` call returns them.
     */
    static void zetMijd(ServerLevel level, List<BoundingBox> dozen) {
        MIJD_DOZEN.put(level, dozen);
    }

    /** Is er een kijker binnen bereik? */
    public boolean iemandZiet(double bereik) {
        // A one-element array lets the lambda record a hit, since a captured local can't be
        // assigned.
        boolean[] ja = {false};
        kijkers(bereik, p -> ja[0] = true);
        return ja[0];
    }

    /**
     * Only a wild whale that `WildeDieren.isKomEnGa` accepts is discarded, and only when no viewer
     * is within 384 blocks.
     */
    public void checkDespawn() {
        if (eigenaar == null && WildeDieren.isKomEnGa(this)
                && !iemandZiet(WEG)) {
            discard();
        }
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    public boolean isZingend() {
        return entityData.get(DATA_ZINGT);
    }

    /**
     * Sets the synced flag that drives the client notes and animation; the server clears it after
     * 160 ticks in `customServerAiStep`.
     */
    public void zing() {
        entityData.set(DATA_ZINGT, true);
        zangRest = 160;
    }

    /** Speelt op de client de noten en notendeeltjes zolang hij zingt. */
    private void zingClient() {
        // Resetting the counter makes each new song start at the first note.
        if (!isZingend()) {
            zangTik = 0;
            return;
        }
        if (zangTik % NOOT_TICKS == 0) {
            // The note is counter / 40 modulo 4: at counter 80 it is entry 2, pitch 0.67.
            float toon = ZANG[(zangTik / NOOT_TICKS) % ZANG.length];
            level().playLocalSound(getX(), rugY(), getZ(), E2ZweversFeature.WALVIS_ZANG.get(),
                    SoundSource.NEUTRAL, 7.0F, toon, false);
            // Particles come from 17 blocks ahead of the centre and 12.3 up, five stacked one
            // block apart; for note particles the first speed value sets the colour, here a random
            // step in [0, 1].
            Vec3 gat = position().add(vooruit(getYRot()).scale(17.0)).add(0.0, 12.3, 0.0);
            for (int i = 0; i < 5; i++) {
                level().addParticle(ParticleTypes.NOTE,
                        gat.x + random.nextGaussian() * 1.2, gat.y + i,
                        gat.z + random.nextGaussian() * 1.2, (random.nextInt(25)) / 24.0, 0, 0);
            }
        }
        zangTik++;
    }

    public static boolean isVoer(ItemStack stack) {
        return stack.is(E2BiomesFeature.KNABBELKOORVRUCHT.get());
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return klik(player, hand);
    }

    /** Klik op de walvis of een van zijn delen: voeren, of anders doorgeven aan [#RUG_KLIK]. */
    public InteractionResult klik(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isVoer(stack)) {
            // Non-food in the off hand passes, so the main-hand click is the one that is handled.
            if (hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }
            if (level().isClientSide()) {
                // The client can't run `RUG_KLIK`, so it predicts success only when the back has a
                // layout.
                return inrichting() != 0 ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            return RUG_KLIK.apply(this, player);
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Only a server player who can see the whale may feed it.
        if (player instanceof ServerPlayer sp && Walviszicht.ziet(sp)) {
            voer(sp, stack);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Voert de walvis; geeft true als de speler vandaag een parel kreeg. */
    public boolean voer(ServerPlayer speler, ItemStack eten) {
        // All effects run on every feeding; only the pearl is limited to one per player per game
        // day.
        eten.consume(1, speler);
        triggerAnim("actie", "eet");
        geluid(E2ZweversFeature.WALVIS_HAP, 2.0F, 0.7F + random.nextFloat() * 0.2F);
        ServerLevel level = (ServerLevel) level();
        kijkers(64.0, p -> level.sendParticles(p,
                ParticleTypes.HEART, true, false,
                speler.getX(), speler.getY() + 2.2, speler.getZ(), 6, 0.8, 0.5, 0.8, 0));
        zing();
        GuhAdvancements.grant(speler, "einde2_zwevers_walvis_gevoerd");
        for (BiConsumer<LeegtewalvisguhEntity, ServerPlayer> l : GEVOERD) l.accept(this, speler);

        // Eén parel per speler per dag
        var saved = GuhQuests.saved(speler);
        long dag = GuhTime.day(level);
        // `Long.MIN_VALUE` as the default makes a player's first feeding always earn a pearl.
        if (saved.getLongOr(PAREL_DAG, Long.MIN_VALUE) == dag) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.einde2_zwevers.walvis.morgen")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        saved.putLong(PAREL_DAG, dag);
        Minigames.give(speler,
                new ItemStack(E2ZweversFeature.LEEGTEPAREL.get()));
        speler.sendOverlayMessage(Component.translatable("gui.guhs.einde2_zwevers.walvis.parel")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Alleen schade die onkwetsbaarheid negeert raakt hem. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && super.hurtServer(level, source, amount);
    }

    /**
     * Together with the empty push methods and knockback, this keeps collisions and hits from
     * moving the whale.
     */
    public boolean isPushable() {
        return false;
    }

    protected void pushEntities() {}

    public void push(Entity entity) {}

    @Override
    public void knockback(double power, double xd, double zd) {}

    /**
     * The body can't be targeted; clicks and hits reach the pickable `Rug` parts instead.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 200704 is 448 squared, so the whale renders up to 448 blocks away.
        return distance < 200704.0;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Koers", koers);
        if (eigenaar != null) {
            tag.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
            tag.putInt("Gen", gen);
            tag.putInt("Inrichting", inrichting());
            tag.putInt("Vlag", vlag());
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // The NaN default marks a missing heading; when one is found, the first AI step's setup is
        // skipped and `draaiKant` stays 1.
        float k = tag.getFloatOr("Koers", Float.NaN);
        if (!Float.isNaN(k)) {
            doelKoers = k;
            koers = k;
            koersGezet = true;
        }
        tag.read("Eigenaar", UUIDUtil.CODEC).ifPresent(u -> {
            eigenaar = u;
            gen = tag.getIntOr("Gen", 0);
            zetInrichting(tag.getIntOr("Inrichting", 0), tag.getIntOr("Vlag", 0));
        });
    }

    protected void customServerAiStep(ServerLevel level) {
        // Setup then picks the avoidance side only for a new whale that was neither loaded with a
        // heading nor tamed.
        if (!koersGezet) { // eerste tick na spawn: koers van de huidige draai, willekeurige uitwijkkant
            koers = doelKoers = getYRot();
            draaiKant = random.nextBoolean() ? 1 : -1;
            koersGezet = true;
        }
        if (eigenaar != null) {
            eigenAi(level);
            // `MELD` may have removed the whale, and nothing after it should run then.
            if (isRemoved()) return;
        } else {
            stuur(level);
            koers = Mth.approachDegrees(koers, doelKoers, DRAAI); // soepele bochten
            Vec3 f = vooruit(koers);
            setPos(getX() + f.x * VAART, getY(), getZ() + f.z * VAART);
        }
        // The rotation is copied from `koers` every tick and motion cleared, so vanilla physics
        // never adds movement.
        setYRot(koers);
        setXRot(0);
        yBodyRot = yHeadRot = koers;
        setDeltaMovement(Vec3.ZERO);

        // While a song lasts the next-song countdown is paused; afterwards it restarts at 500–1199
        // ticks, and a song starts only if a viewer is within 128 blocks.
        if (zangRest > 0) {
            if (--zangRest == 0) entityData.set(DATA_ZINGT, false);
        } else if (--volgendeZang <= 0) {
            volgendeZang = 500 + random.nextInt(700);
            if (iemandZiet(128.0)) zing(); // zonder kijkers geen zang
        }

        // Once per second, viewers within 64 blocks are recorded in the GuhDex, and those standing
        // on the back get the advancement.
        if (tickCount % 20 == 0) {
            kijkers(64.0, p -> {
                GuhDex.zie(p, GuhVariant.LEEGTEWALVISGUH);
                if (staatOp(p)) {
                    GuhAdvancements.grant(p, "einde2_zwevers_walvisrug");
                }
            });
        }
    }

    /** Gedrag van een getemde walvis: sturen door de eigenaar, of naar een roepdoel vliegen. */
    private void eigenAi(ServerLevel level) {
        // `MELD` runs once per second and may remove the whale, hence the check that follows it.
        if (tickCount % 20 == 0) {
            MELD.accept(this);
            if (isRemoved()) return;
        }
        ServerPlayer bs = baas();
        // Steering needs the owner online, in the same level and accepted by `STUURT`; it also
        // cancels any call.
        if (bs != null && bs.level() == level && STUURT.test(this, bs)) {
            // De eigenaar stuurt met zijn blikrichting
            roepDoel = null;
            doelKoers = bs.getYRot();
            koers = Mth.approachDegrees(koers, doelKoers, STUUR_DRAAI);
            Vec3 f = vooruit(koers);
            // A negative pitch means looking up: below −35 degrees it climbs by `KLIM`, above +35
            // it sinks.
            double dy = bs.getXRot() < -35 ? KLIM : bs.getXRot() > 35 ? -KLIM : 0.0;
            double y = Mth.clamp(getY() + dy, MIN_Y, MAX_Y);
            // When blocked 22 blocks ahead, only horizontal motion stops; the height change still
            // applies.
            if (inDeWeg(level, getX() + f.x * 22, getZ() + f.z * 22)) {
                if (stopMelding-- <= 0) { // melding hooguit eens per 60 ticks
                    stopMelding = 60;
                    bs.sendOverlayMessage(Component.translatable("gui.guhs.einde2_zwevers.walvis.remt")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                setPos(getX(), y, getZ());
            } else {
                setPos(getX() + f.x * STUUR_VAART, y, getZ() + f.z * STUUR_VAART);
            }
        } else if (roepDoel != null) {
            // Arrival needs less than 3 blocks horizontally and 0.5 blocks vertically.
            Vec3 d = roepDoel.subtract(position());
            double ver = Math.sqrt(d.x * d.x + d.z * d.z);
            if (ver < 3 && Math.abs(d.y) < 0.5) {
                roepDoel = null; // aangekomen
                zing();
            } else {
                if (ver > 0.5) { // dichtbij niet meer bijdraaien
                    // Turns the flat direction into a yaw: a target straight along +z gives atan2
                    // 90 degrees minus 90, which is 0, matching `vooruit(0)` = (0, 0, 1).
                    doelKoers = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0F;
                    koers = Mth.approachDegrees(koers, doelKoers, 2.8F);
                }
                Vec3 f = vooruit(koers);
                // Speed grows with distance and is capped: 10 blocks away gives 0.26, and from 18
                // blocks on the cap of 0.42 applies.
                double tempo = Math.min(KOM_VAART, 0.06 + ver * 0.02); // afremmen bij nadering
                // Height moves at most 0.1 per tick toward the target and stays inside the band.
                double y = getY() + Mth.clamp(d.y, -0.1, 0.1);
                setPos(getX() + f.x * tempo, Mth.clamp(y, MIN_Y, MAX_Y), getZ() + f.z * tempo);
            }
        }
    }

    /**
     * "beweeg" blends over 20 ticks between idle and song; "actie" stays stopped until `voer`
     * triggers "eet".
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("beweeg", 20, state ->
                // Een cutscene kan de zang-animatie ook afdwingen
                state.setAndContinue(isZingend() || "zing".equals(Cutscenes.animatie(this)) ? ZING : IDLE)));
        controllers.add(new AnimationController<>("actie", 4, state -> PlayState.STOP)
                .triggerableAnim("eet", RawAnimation.begin().thenPlay("eet")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Eén stuk van de rug: een botsbaar deel waarop spelers kunnen staan; klikken gaan naar de walvis.
     */
    public static class Rug extends PartEntity<LeegtewalvisguhEntity> {
        /**
         * Every part has the same fixed 17 × 11 box, whatever its pose.
         */
        private static final EntityDimensions MAAT = EntityDimensions.fixed(DEEL_BREED, DEEL_HOOG);

        Rug(LeegtewalvisguhEntity walvis) {
            super(walvis);
            // Applies `MAAT` at once so the part has its full collision box from creation.
            refreshDimensions();
        }

        /**
         * A part has no synced data of its own.
         */
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
        }

        /**
         * Parts are never saved and so load nothing.
         */
        protected void readAdditionalSaveData(ValueInput input) {
        }

        protected void addAdditionalSaveData(ValueOutput output) {
        }

        @Override
        public EntityType<?> getType() {
            // Parts report their own registered type, not the whale's.
            return E2ZweversFeature.LEEGTEWALVISGUH_RUG.get();
        }

        @Override
        public Component getName() {
            // A part shows the whale's name.
            return getParent().getName();
        }

        @Override
        public boolean canBeCollidedWith(@Nullable Entity other) {
            // Collision follows the whale's visibility rules in `draagt`.
            return getParent().draagt(other);
        }

        @Override
        public boolean isPickable() {
            // Pickable, unlike the whale's body, so clicks land on a part and are forwarded.
            return true;
        }

        /**
         * Projectiles pass through the back.
         */
        public boolean canBeHitByProjectile() {
            return false;
        }

        public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
            // A click on a part is handled the same way as a click on the whale.
            return getParent().klik(player, hand);
        }

        @Override
        public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
            // Parts never take damage.
            return false;
        }

        public boolean is(Entity other) {
            // Counts the parent as the same entity, so checks that compare an entity with the
            // whale also accept its parts.
            return this == other || getParent() == other;
        }

        @Override
        public EntityDimensions getDimensions(Pose pose) {
            // Always returns `MAAT`, whatever the pose.
            return MAAT;
        }

        @Override
        public boolean shouldBeSaved() {
            return false;
        }
    }
}
