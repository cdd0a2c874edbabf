package nl.qualero.guhs.feature.kermisritten2;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;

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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModItems;

/**
 * De botsguh (botsauto): een auto die binnen de rechthoek van een botsbaan
 * rijdt en tegen andere auto's botst. Een speler stapt in met rechtsklik en
 * stuurt zelf; zonder speler rijdt een guh 'm zodra de auto actief is.
 *
 * Aan het eind van de rit worden de botsingen omgezet in kermisbonnen
 * (vanaf {@link #BONNEN_VANAF}), waarna de rijder naar de uitgang gaat.
 */
public class BotsguhEntity extends Entity implements GeoEntity {

    /** Aantal kleuren voor de visuele lak-variatie. */
    public static final int KLEUREN = 7;

    /** Lengte van een rit in ticks. */
    public static final int RIT = 900;
    /** Minimaal aantal botsingen voor een kermisbon. */
    public static final int BONNEN_VANAF = 5;
    /** Botsingen voor de kampioen-advancement en een extra kermisbon. */
    public static final int KAMPIOEN = 15;

    /** Topsnelheid (blokken/tick) met een speler aan het stuur. */
    public static final double TOP = 0.3;
    /** Topsnelheid (blokken/tick) als een guh stuurt. */
    public static final double TOP_GUH = 0.2;
    /** Gas per tick. */
    public static final double GAS = 0.028;
    /** Wrijving: auto rolt zachtjes door. */
    public static final double WRIJVING = 0.94;
    /** Fysiek maximum (ook botsingen ertussen mogen de auto niet voorbij dit
     * tempo slaan). */
    public static final double MAX = 0.5;
    /** Halve breedte van de auto. */
    public static final double STRAAL = 0.85;
    /** Vaartschommel waar de klap ook daadwerkelijk voelbaar/hoorbaar wordt. */
    public static final double BOTS_VANAF = 0.09;
    /** Ticks rust na een botsing (0,6 s), zodat één klap niet bij iedere
     * overlappende tick opnieuw telt. */
    private static final int RUST = 12;

    /**
     * Synced so the client can pick the paint. kleur() clamps the value to 0..KLEUREN-1.
     */
    private static final EntityDataAccessor<Integer> DATA_KLEUR =
            SynchedEntityData.defineId(BotsguhEntity.class, EntityDataSerializers.INT);
    /** Of de auto stroom heeft: er zit een speler in of een guh rijdt 'm. */
    private static final EntityDataAccessor<Boolean> DATA_STROOM =
            SynchedEntityData.defineId(BotsguhEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The car is never loaded from save data. Until zetBaan sets anker and baan, the first server
     * tick ejects the passenger and discards the car.
     */
    @Nullable private BlockPos anker;
    @Nullable private AABB baan;
    private Vec3 uitgang = Vec3.ZERO;

    /** Horizontale baanvaart (blokken/tick). */
    private Vec3 vaart = Vec3.ZERO;
    /**
     * Collision cooldown. bots() sets it to RUST and tick() counts it down by one each tick.
     */
    private int rust;
    /**
     * Counts only while a player drives. It is reset on boarding and in klaar.
     */
    private int ritTijd;
    /**
     * Raised only when a player sits in the car (see telBots). Cars driven by a guh never earn
     * bumps.
     */
    private int botsingen;
    /**
     * Ticks left before guhStuurt picks a new target.
     */
    private int doelTijd;

    /** Of een guh de auto bestuurt; gezet via `zetActief`. */
    private boolean actief;
    /** Bestemming van de guh-koers (zie `guhStuurt`). */
    private Vec3 doel = Vec3.ZERO;
    /**
     * Starts empty so guhStuurt never indexes a null list. It may contain this car, which
     * guhStuurt checks for.
     */
    private List<BotsguhEntity> andere = List.of();

    public BotsguhEntity(EntityType<? extends BotsguhEntity> type, Level level) {
        super(type, level);
        // Position is set directly in rijd. Y is pinned to baan.minY, so vanilla collision and
        // gravity are turned off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_KLEUR, 0);
        builder.define(DATA_STROOM, false);
    }

    public int kleur() {
        return Mth.clamp(this.entityData.get(DATA_KLEUR), 0, KLEUREN - 1);
    }

    /** Of de auto stroom heeft (vonken op de client). */
    public boolean stroom() {
        return this.entityData.get(DATA_STROOM);
    }

    /** Koppelt de auto aan zijn baan, uitgang en kleur. */
    public void zetBaan(BlockPos anker, AABB baan, Vec3 uitgang, int kleur) {
        this.anker = anker.immutable();
        this.baan = baan;
        this.uitgang = uitgang;
        // floorMod keeps negative input in range, e.g. kleur -1 gives 6.
        this.entityData.set(DATA_KLEUR, Math.floorMod(kleur, KLEUREN));
    }

    /** Er zit een speler in. */
    public boolean heeftRijder() {
        return this.getFirstPassenger() instanceof Player;
    }

    public int botsingen() {
        return this.botsingen;
    }

    public Vec3 vaart() {
        return this.vaart;
    }

    public void zetVaart(Vec3 vaart) {
        this.vaart = vaart;
    }

    /** Zet of een guh rijdt en tegen welke auto's 'ie kan botsen. */
    void zetActief(boolean actief, List<BotsguhEntity> autos) {
        this.actief = actief;
        this.andere = autos;
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide()) {
            // The client only interpolates the server's positions. The return keeps it from
            // running the physics.
            this.getInterpolation().interpolate();
            // Af en toe een vonk van boven zolang de auto stroom heeft.
            if (this.stroom() && this.random.nextInt(9) == 0) {
                this.level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        this.getX(), this.getY() + 4.9, this.getZ(),
                        0.0, -0.05, 0.0);
            }
            return;
        }

        BlockPos a = this.anker;
        if (this.baan == null || a == null) {
            ejectPassengers();
            discard(); // geen baan: auto weg
            return;
        }
        // Only checked while the anchor's chunk is loaded, so an unloaded chunk does not remove
        // the car.
        if (this.level().isLoaded(a) && !(this.level().getBlockEntity(a) instanceof BotsbaanBlockEntity)) {
            ejectPassengers(); // baanblok weg: auto ook weg
            discard();
            return;
        }

        if (this.rust > 0) {
            this.rust--;
        }
        float gas;
        float stuur;
        if (this.getFirstPassenger() instanceof ServerPlayer rijder) {
            var in = rijder.getLastClientInput();
            // Vooruit vol gas, achteruit langzamer.
            gas = (in.forward() ? 1f : 0f) - (in.backward() ? 0.6f : 0f);
            stuur = (in.right() ? 1f : 0f) - (in.left() ? 1f : 0f);

            // Ritteller: waarschuwing vlak voor het einde, daarna is de rit om.
            this.ritTijd++;
            // RIT is 900 ticks (45 s at 20 ticks/s). The warning comes at tick 700, 10 s before
            // the end.
            if (this.ritTijd == RIT - 200) {
                rijder.sendOverlayMessage(Component.translatable("gui.guhs.botsguhs.bijna"));
            }
            if (this.ritTijd >= RIT) {
                // Returns before rijd, so the car does not move on the final tick.
                klaar(rijder);
                return;
            }
        } else if (this.actief) {
            // Een guh stuurt (`guhStuurt`).
            float[] guh = guhStuurt();
            gas = guh[0];
            stuur = guh[1];
        } else {
            // Leeg en niet actief: alleen uitrollen.
            gas = 0f;
            stuur = 0f;
        }

        rijd(gas, stuur, heeftRijder() ? TOP : TOP_GUH);

        // Stroom aan zolang er iemand rijdt.
        boolean aan = this.actief || heeftRijder();
        // Written only on change, so the synced flag is not touched every tick.
        if (aan != this.stroom()) {
            this.entityData.set(DATA_STROOM, aan);
        }
    }

    /** Guh-besturing: koers op een willekeurig punt op de baan, of soms op
     * een andere auto.
     * @return [gas, stuur] voor `rijd` */
    private float[] guhStuurt() {
        // The counter is decremented before the check. A new target is also chosen within 2 blocks
        // of the old one (squared distance < 4). Random targets stay 2 blocks inside the edges.
        if (--this.doelTijd <= 0 || this.position().distanceToSqr(this.doel) < 4.0) {
            this.doelTijd = 40 + this.random.nextInt(80); // 2–6 s tot een nieuw doel
            this.doel = new Vec3(
                    Mth.lerp(this.random.nextDouble(), this.baan.minX + 2.0, this.baan.maxX - 2.0),
                    this.getY(),
                    Mth.lerp(this.random.nextDouble(), this.baan.minZ + 2.0, this.baan.maxZ - 2.0));
            // Soms mikt 'ie op een andere auto.
            if (this.random.nextInt(3) == 0 && !this.andere.isEmpty()) {
                // If the pick is this car itself or a removed car, the random point is kept. The
                // target is where the other car is now; it is not followed.
                BotsguhEntity prooi = this.andere.get(this.random.nextInt(this.andere.size()));
                if (prooi != this && !prooi.isRemoved()) {
                    this.doel = prooi.position();
                }
            }
        }
        // atan2(-dx, dz) gives yaw in Minecraft's convention (0 = +Z, 90 = -X). This matches
        // Vec3.directionFromRotation used in rijd.
        float wil = (float) Math.toDegrees(Math.atan2(
                -(this.doel.x - this.getX()), this.doel.z - this.getZ()));
        float verschil = Mth.wrapDegrees(wil - this.getYRot());
        // Bij een scherpe bocht minder gas; sturen naar rato van de hoek.
        float gas = Math.abs(verschil) > 110f ? 0.3f : 1f;
        // Full lock from 15° off course. For example, 6° gives stuur 0.4.
        float stuur = Mth.clamp(verschil / 15f, -1f, 1f);
        return new float[]{gas, stuur};
    }

    /** Eén natuurkunde-stap: sturen, versnellen, wrijving, en binnen de
     * rechthoek houden (botst tegen de randen). */
    public void rijd(float gas, float stuur, double top) {
        // Sturen, sneller als de auto vaart heeft.
        if (stuur != 0f) {
            // Turns 4.5°/tick once the speed exceeds 0.02 blocks/tick (0.02² = 0.0004), otherwise
            // 3°.
            this.setYRot(this.getYRot() + stuur * (this.vaart.horizontalDistanceSqr() > 0.0004 ? 4.5f : 3.0f));
        }

        // Versnellen in de rijrichting (negatief gas rijdt 'm achteruit).
        Vec3 voor = Vec3.directionFromRotation(0f, this.getYRot());
        // Friction is applied before gas. Without a cap the speed would settle at GAS/(1-WRIJVING)
        // ≈ 0.467, above TOP and TOP_GUH, so the limit below is needed.
        this.vaart = this.vaart.scale(WRIJVING).add(voor.scale(gas * GAS));
        double v = this.vaart.length();
        // Above the top speed under gas, at most 3% is shaved off per tick. Speed gained from a
        // bump therefore fades out instead of being cut off. For example, v 0.4 and top 0.3 give
        // factor 0.97, so v becomes 0.388.
        if (gas != 0f && v > top) {
            this.vaart = this.vaart.scale(Math.max(top / v, 0.97));
        } else if (v > MAX) {
            this.vaart = this.vaart.scale(MAX / v);   // botsingen nooit erboven
        }

        // Verplaatsen, binnen de rechthoek houden (botspunt = halve breedte).
        double x = this.getX() + this.vaart.x;
        double z = this.getZ() + this.vaart.z;
        double x1 = this.baan.minX + STRAAL;
        double x2 = this.baan.maxX - STRAAL;
        double z1 = this.baan.minZ + STRAAL;
        double z2 = this.baan.maxZ - STRAAL;
        boolean muur = false;
        // At a wall the perpendicular speed reverses at 60%. The thud sounds only if that speed,
        // measured before reversing, exceeded BOTS_VANAF.
        if (x < x1 || x > x2) {
            x = Mth.clamp(x, x1, x2);
            muur = Math.abs(this.vaart.x) > BOTS_VANAF;
            this.vaart = new Vec3(-this.vaart.x * 0.6, 0, this.vaart.z);
        }
        if (z < z1 || z > z2) {
            z = Mth.clamp(z, z1, z2);
            muur |= Math.abs(this.vaart.z) > BOTS_VANAF;
            this.vaart = new Vec3(this.vaart.x, 0, -this.vaart.z * 0.6);
        }
        // Y is always the floor of the track box.
        this.setPos(x, this.baan.minY, z);
        if (muur) {
            this.level().playSound(null, this, SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 0.7f, 0.8f);
        }
    }

    /** Controleert de botsing tegen een andere auto én stoot allebei weg.
     * @return true bij een klap die telt */
    public static boolean bots(BotsguhEntity a, BotsguhEntity b) {
        double dx = b.getX() - a.getX();
        double dz = b.getZ() - a.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Cars are treated as circles with radius STRAAL. They touch when their centres are closer
        // than 1.7.
        double raak = STRAAL * 2;
        if (d >= raak || a.isRemoved() || b.isRemoved()) {
            return false;
        }
        // When the centres coincide, a fixed +X normal avoids dividing by zero.
        double nx = d < 1.0E-4 ? 1.0 : dx / d;   // botsnormaal van a naar b
        double nz = d < 1.0E-4 ? 0.0 : dz / d;
        // Each car is pushed back by half the overlap. For example, d 1.2 gives overlap 0.5, so
        // each moves 0.25.
        a.setPos(a.getX() - nx * (raak - d) / 2, a.getY(), a.getZ() - nz * (raak - d) / 2);
        b.setPos(b.getX() + nx * (raak - d) / 2, b.getY(), b.getZ() + nz * (raak - d) / 2);

        // Elkaar naderend? Dan botsen de snelheden op de normaal.
        double va = a.vaart.x * nx + a.vaart.z * nz;
        double vb = b.vaart.x * nx + b.vaart.z * nz;
        double slag = va - vb;
        if (slag <= 0.0) {
            return false; // niet naderend: geen klap
        }
        // For example, va 0.2 and vb 0 give wissel 0.21, so a ends at -0.01 and b at 0.21.
        double wissel = slag * 1.05; // iets meer dan de slag, zodat ze uit elkaar stuiteren
        a.vaart = a.vaart.subtract(nx * wissel, 0, nz * wissel);
        b.vaart = b.vaart.add(nx * wissel, 0, nz * wissel);

        // Te zachte klap of nog in rust: telt niet.
        if (slag < BOTS_VANAF || a.rust > 0 || b.rust > 0) {
            return false;
        }
        // Both cars get the cooldown, so overlapping ticks of one bump count once.
        b.rust = a.rust = RUST;

        a.telBots();
        b.telBots();

        // Pitch is 0.7 + slag, e.g. slag 0.3 gives 1.0.
        if (a.level() instanceof ServerLevel level) {
            double x = (a.getX() + b.getX()) / 2;
            double z = (a.getZ() + b.getZ()) / 2;
            level.sendParticles(ParticleTypes.CRIT, x, a.getY() + 0.5, z, 10, 0.25, 0.2, 0.25, 0.15);
            level.sendParticles(ParticleTypes.HEART, x, a.getY() + 1.0, z, 1, 0.1, 0.1, 0.1, 0);
            // Hoe harder, hoe hoger de toon.
            level.playSound(null, x, a.getY(), z, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.NEUTRAL,
                    1.0f, 0.7f + (float) slag);
        }
        return true;
    }

    private void telBots() {
        if (this.getFirstPassenger() instanceof ServerPlayer rijder) {
            this.botsingen++;
            rijder.sendOverlayMessage(Component.translatable("gui.guhs.botsguhs.bots", this.botsingen)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Rit om: bonnen voor de botsingen, advancements, terug naar de uitgang. */
    void klaar(ServerPlayer rijder) {
        // Read before the counters are reset at the end.
        int bonnen = bonnenVoor(this.botsingen);
        GuhAdvancements.grant(rijder, "botsguhs_gereden");
        if (this.botsingen >= KAMPIOEN) {
            GuhAdvancements.grant(rijder, "botsguhs_kampioen");
        }
        if (bonnen > 0) {
            Minigames.give(rijder, new ItemStack(ModItems.KERMISBON.get(), bonnen));
            rijder.sendSystemMessage(Component.translatable("gui.guhs.botsguhs.klaar",
                    this.botsingen, bonnen).withStyle(ChatFormatting.GOLD));
        } else {
            rijder.sendSystemMessage(Component.translatable("gui.guhs.botsguhs.klaar_niks",
                    this.botsingen, BONNEN_VANAF).withStyle(ChatFormatting.GOLD));
        }
        this.level().playSound(null, this, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.NEUTRAL, 0.8f, 1.2f);
        // Dismount first so the teleport moves only the player. The car stays on the track.
        rijder.stopRiding();
        rijder.teleportTo(this.uitgang.x, this.uitgang.y, this.uitgang.z);
        this.botsingen = 0;
        this.ritTijd = 0;
        this.vaart = Vec3.ZERO;
    }

    /** Aantal kermisbonnen voor een aantal botsingen. */
    public static int bonnenVoor(int botsingen) {
        // 15 or more bumps give 2 tickets, 5 to 14 give 1, fewer give 0.
        return botsingen >= KAMPIOEN ? 2 : botsingen >= BONNEN_VANAF ? 1 : 0;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // interact runs once per hand; only the main hand is handled. The car is refused if the
        // player already rides something or the car is occupied.
        if (hand != InteractionHand.MAIN_HAND || player.isPassenger() || this.isVehicle()) {
            return InteractionResult.PASS;
        }
        if (!this.level().isClientSide() && player instanceof ServerPlayer p) {
            // Counters are reset only when boarding succeeds.
            if (p.startRiding(this)) {
                this.botsingen = 0;
                this.ritTijd = 0;
                p.sendOverlayMessage(Component.translatable("gui.guhs.botsguhs.instappen"));
            }
        }
        // SUCCESS on both sides, including when nothing happened on the server.
        return InteractionResult.SUCCESS;
    }

    /**
     * Only players can board, and only into an empty car.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Alleen één speler tegelijk.
        return passenger instanceof Player && !this.isVehicle();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // De stoel op de auto, iets naar voren in de rijrichting.
        return new Vec3(0, 0.1, 0.1).yRot(-this.getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        // De rijder draait mee met de auto, behalve bij een grote sprong in de draaiing.
        float draai = Mth.wrapDegrees(this.getYRot() - this.yRotO);
        // Turns of 45° or more in one tick are not passed on to the rider.
        if (Math.abs(draai) < 45.0f) {
            passenger.setYRot(passenger.getYRot() + draai);
            passenger.setYHeadRot(passenger.getYHeadRot() + draai);
        }
    }

    // === Onverwoestbaar, niet duwbaar, niet opgeslagen ===

    private final InterpolationHandler interpolation =
            new InterpolationHandler(this, 3);

    /**
     * Smooths the server's per-tick positions on the client over 3 steps.
     */
    @Override
    public InterpolationHandler getInterpolation() {
        return this.interpolation;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The car cannot be damaged on either side.
        return false;
    }

    @Override
    public boolean hurtClient(DamageSource source) {
        return false;
    }

    @Override
    public boolean isPickable() {
        // Must stay pickable or the right-click that calls interact would not reach the car.
        return !this.isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Cars are not written to disk, so the save hooks below stay empty.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    // === Animatie (geen controllers) ===

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
