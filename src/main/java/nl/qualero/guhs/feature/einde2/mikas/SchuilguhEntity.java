package nl.qualero.guhs.feature.einde2.mikas;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.guheinde.GuheindeReis;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.world.GuhTime;

/**
 * De SCHUILGUH: zit vast aan een blok en beweegt niet. Je kunt hem niets aandoen.
 * Wat hij doet:
 *   - Gluurt als je dichtbij komt, en gaat open als je heel dichtbij staat.
 *   - Geeft je een KUSJE dat je even de lucht in tilt.
 *   - Slaat DICHT als je hem slaat, en blijft dan een tijdje dicht.
 *
 * Voor een knabbel ruilt hij één keer per dag een schil.
 */
public class SchuilguhEntity extends PathfinderMob implements GeoEntity {

    /** Aan welke kant van hem het blok zit waar hij aan vastzit. */
    private static final EntityDataAccessor<Direction> ATTACH_FACE =
            SynchedEntityData.defineId(SchuilguhEntity.class, EntityDataSerializers.DIRECTION);

    /**
     * In welke stand hij zit: {@link #DICHT}, {@link #GLUUR} of {@link #OPEN}.
     *   DICHT (0)  : zit dicht.
     *   GLUUR (1)  : loert
     *   OPEN  (2)  : is open
     */
    private static final EntityDataAccessor<Byte> STAND =
            SynchedEntityData.defineId(SchuilguhEntity.class, EntityDataSerializers.BYTE);

    public static final byte DICHT = 0;
    public static final byte GLUUR = 1;
    public static final byte OPEN = 2;

    /** Binnen deze afstand gaat hij open. */
    public static final double OPEN_AFSTAND = 3.5;
    /** Dichterbij dan dit en hij begint te gluren. */
    public static final double GLUUR_AFSTAND = 8.0;
    public static final int ZWEEF_TIJD = 60;
    public static final int ZACHT_TIJD = 200;
    /** Rust tussen kusjes, zodat je ze niet wegstempelt. */
    public static final int KUS_PAUZE = 100;

    /** Hoe lang hij na een schrik dicht blijft, in ticks. */
    public static final int SCHRIK_TIJD = 100;

    // GeckoLib-clips.
    private static final RawAnimation DICHT_ANIM = RawAnimation.begin().thenLoop("dicht");
    private static final RawAnimation GLUUR_ANIM = RawAnimation.begin().thenLoop("gluur");
    private static final RawAnimation OPEN_ANIM = RawAnimation.begin().thenLoop("open");
    private static final RawAnimation KUSJE = RawAnimation.begin().thenPlay("kusje");
    private static final RawAnimation EET = RawAnimation.begin().thenPlay("eet");
    private static final RawAnimation SCHRIK = RawAnimation.begin().thenPlay("schrik");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Server-memory: hoe lang nog voor het volgende kusje (effect-cooldown). */
    private int kusPauze;
    /** Server-memory: hoe lang hij nog dicht blijft na een schrik. */
    private int schrik;
    /**
     * De spel-dag waarop hij voor het laatst een schil gaf, of {@link Long#MIN_VALUE} als
     * hij er nog nooit een gaf.
     */
    private long schilDag = Long.MIN_VALUE;

    public SchuilguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // Hij verdwijnt nooit vanzelf.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                // Hij wandelt niet.
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                // Hij wordt niet weggeslagen.
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(ATTACH_FACE, Direction.DOWN);
        b.define(STAND, DICHT);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        // Niets draait het lichaam.
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
            }
        };
    }

    public Direction attachFace() {
        return entityData.get(ATTACH_FACE);
    }

    public void setAttachFace(Direction f) {
        entityData.set(ATTACH_FACE, f);
    }

    public byte stand() {
        return entityData.get(STAND);
    }

    /** Is het blok in deze richting stevig genoeg om aan vast te zitten? Niet-geladen blokken tellen als stevig. */
    private boolean houdtVast(BlockPos pos, Direction dir) {
        BlockPos achter = pos.relative(dir);
        // An unloaded neighbour counts as holding, so a Schuilguh at a chunk edge is not moved
        // while the block behind it is unknown.
        if (!level().isLoaded(achter)) return true;
        return level().getBlockState(achter).isFaceSturdy(level(), achter, dir.getOpposite());
    }

    @Nullable
    private Direction zoekSteun(BlockPos pos) {
        // The first sturdy side wins in enum order (DOWN, UP, then the four horizontals), so a
        // floor is preferred over a ceiling, and a ceiling over a wall.
        for (Direction dir : Direction.values()) {
            if (houdtVast(pos, dir)) return dir;
        }
        return null;
    }

    private void zoekNieuweSteun() {
        BlockPos pos = blockPosition();
        Direction steun = zoekSteun(pos);
        if (steun != null) {
            setAttachFace(steun);
            return;
        }
        // Aan geen blok vast, maar wel boven de lucht: een blok omlaag vallen.
        BlockPos onder = pos.below();
        // Drops one cell per call, and only into a cell without collision and above the world
        // bottom. Otherwise it stays put with its old face.
        if (onder.getY() > level().getMinY() && level().getBlockState(onder).getCollisionShape(level(), onder).isEmpty()) {
            setAttachFace(Direction.DOWN);
            setPos(onder.getX() + 0.5, onder.getY(), onder.getZ() + 0.5);
        }
    }

    @Override
    public void setPos(double x, double y, double z) {
        // A passenger keeps the exact position its vehicle gives it.
        if (isPassenger()) {
            super.setPos(x, y, z);
            return;
        }
        // Altijd midden in een blokcel.
        super.setPos(Mth.floor(x) + 0.5, Mth.floor(y + 0.5), Mth.floor(z) + 0.5);
    }

    @Override
    public Vec3 getDeltaMovement() {
        // Always zero, together with the empty setter below, so nothing carries momentum into this
        // entity.
        return Vec3.ZERO;
    }

    @Override
    public void setDeltaMovement(Vec3 movement) {
        // Geen wind, geen water, geen slijm-duw.
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason spawnReason, @Nullable SpawnGroupData spawnData) {
        // Structure spawns keep the face and yaw they come with.
        if (spawnReason != EntitySpawnReason.STRUCTURE) {
            // Pak een blok dat stabiel genoeg is.
            Direction steun = zoekSteun(blockPosition());
            if (steun != null) setAttachFace(steun);
            // mooie rechte hoek
            this.setYRot(Mth.floor((this.getYRot() + 45.0F) / 90.0F) * 90.0F);
        }
        return super.finalizeSpawn(level, difficulty, spawnReason, spawnData);
    }

    @Override
    public float rotate(Rotation rotation) {
        Direction f = attachFace();
        // Only horizontal faces turn with a structure rotation. UP and DOWN stay the same.
        if (f.getAxis().isHorizontal()) {
            setAttachFace(rotation.rotate(f));
        }
        return super.rotate(rotation);
    }

    @Override
    public void tick() {
        super.tick();
        // Only a Schuilguh sitting on a floor (face DOWN) keeps its own yaw. On walls and ceilings
        // yaw is forced to 0.
        if (attachFace().getAxis() != Direction.Axis.Y || attachFace() == Direction.UP) {
            setYRot(0f);
        }
        // Previous values are set too, so there is no interpolation between old and new rotation.
        this.yBodyRot = this.yBodyRotO = getYRot();
        this.yHeadRot = this.yHeadRotO = getYRot();

        // The client only sees STAND and ATTACH_FACE through synced data. Cooldowns and the stand
        // choice run on the server only.
        if (!(level() instanceof ServerLevel)) return; // De rest is server-memory.

        if (kusPauze > 0) kusPauze--;
        if (schrik > 0) schrik--;
        // Checks support every 10 ticks. A passenger never looks for new support.
        if (tickCount % 10 == 0 && !isPassenger() && !houdtVast(blockPosition(), attachFace())) {
            zoekNieuweSteun();
        }
        // Gluren en opengaan hangen af van wie dichtbij is - dus pas na het verplaatsen.
        if (tickCount % 5 == 0) {
            // Stays DICHT while scared, when no player is within GLUUR_AFSTAND, or when the
            // nearest one is a spectator.
            byte nu = DICHT;
            if (schrik <= 0) {
                Player p = level().getNearestPlayer(this, GLUUR_AFSTAND);
                if (p != null && !p.isSpectator()) {
                    // Compares squared distances: 3.5 * 3.5 = 12.25.
                    nu = p.distanceToSqr(this) <= OPEN_AFSTAND * OPEN_AFSTAND ? OPEN : GLUUR;
                }
            }
            zetStand(nu);
        }
    }

    /** Wissel van stand, met het bijpassende tikje. */
    private void zetStand(byte nu) {
        byte was = stand();
        // No change means no data write and no sound, so the check every 5 ticks stays silent.
        if (was == nu) return;
        entityData.set(STAND, nu);
        if (nu == DICHT) {
            playSound(E2MikasFeature.SCHUIL_DICHT.get(), 0.6f, 1.3f);
        } else if (was == DICHT) {
            // Van dicht naar gluren of open. (Van gluren naar open is stil.)
            playSound(E2MikasFeature.SCHUIL_OPEN.get(), 0.6f, 1.3f);
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        boolean voer = GuheindeReis.isKnabbel(stack);
        // A knabbel feeds him from either hand. An empty main hand gives a kiss. Anything else
        // uses the default interaction.
        if (!voer && (!stack.isEmpty() || hand != InteractionHand.MAIN_HAND)) {
            return super.mobInteract(player, hand);
        }
        // The client also returns SUCCESS, but only the server feeds or kisses.
        if (player instanceof ServerPlayer sp) {
            if (voer) voer(sp, stack);
            else kus(sp);
        }
        return InteractionResult.SUCCESS;
    }

    /** Zit hij nog dicht van schrik? Zo ja, dan krijgt de speler daar een melding van. */
    private boolean zitDicht(ServerPlayer player) {
        if (schrik <= 0) return false;
        player.sendOverlayMessage(
                Component.translatable("gui.guhs.einde2_mikas.schuilguh_dicht").withStyle(ChatFormatting.GRAY));
        return true;
    }

    /** Geeft de speler een kusje. true als dat lukte. */
    public boolean kus(ServerPlayer player) {
        // The scare check comes first so the player gets its message. A running kiss cooldown
        // fails without a message.
        if (zitDicht(player) || kusPauze > 0 || !(level() instanceof ServerLevel server)) {
            return false;
        }
        // The cooldown starts before the effects, so a second click within 100 ticks does nothing.
        kusPauze = KUS_PAUZE;
        zetStand(OPEN);
        triggerAnim("action", "kusje");
        playSound(E2MikasFeature.SCHUIL_KUSJE.get(), 0.9f, 1.0f + random.nextFloat() * 0.2f);
        // Een handvol hartjes die tussen hem en je in zweven.
        Vec3 midden = getBoundingBox().getCenter();
        server.sendParticles(ParticleTypes.HEART, (midden.x + player.getX()) / 2.0,
                (midden.y + player.getEyeY()) / 2.0, (midden.z + player.getZ()) / 2.0, 4, 0.25, 0.25, 0.25, 0.0);
        // De grap: heel even weg van de grond.
        player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 60, 0, false, true, true));
        // Langzaam vallen, zodat de landing na het opstijgen geen schade doet.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false, true));
        player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_mikas.kusje")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        GuhAdvancements.grant(player, "einde2_mikas_kusje");
        GuhDex.zie(player, GuhVariant.SCHUILGUH);
        return true;
    }

    /** Heeft hij vandaag al een schil gegeven? */
    public boolean schilGegeven() {
        return schilDag == GuhTime.day(level());
    }

    /** Ruilt één knabbel voor een schil, één keer per spel-dag. true als de ruil lukte. */
    public boolean voer(ServerPlayer player, ItemStack stack) {
        // Checks the item again because voer is public and can be called without mobInteract.
        if (!GuheindeReis.isKnabbel(stack) || zitDicht(player) || level().isClientSide()) {
            return false;
        }
        if (schilGegeven()) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_mikas.schil_morgen")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The day is stored before the item is used, so a second feed on the same day gets the
        // schil_morgen message.
        schilDag = GuhTime.day(level());
        stack.consume(1, player);
        zetStand(OPEN);
        triggerAnim("action", "eet");
        playSound(ModSounds.GUH_EAT.get(), 0.8f, 1.2f);
        playSound(E2MikasFeature.SCHUIL_SCHIL.get(), 0.8f, 1.0f);
        Minigames.give(player, new ItemStack(E2MikasFeature.DOOSSCHIL.get()));
        player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_mikas.schil")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        GuhDex.zie(player, GuhVariant.SCHUILGUH);
        return true;
    }

    /** Laat hem schrikken: hij gaat dicht en blijft een tijdje dicht. */
    public void schrik() {
        if (level().isClientSide()) return;
        // Each hit restarts the 100-tick timer, but the scare animation plays only when he was not
        // scared yet.
        boolean was = schrik > 0;
        schrik = SCHRIK_TIJD;
        if (!was) triggerAnim("action", "schrik");
        zetStand(DICHT);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only damage that bypasses invulnerability reaches the normal hurt logic. All other
        // damage just scares him and deals nothing.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);
        schrik();
        return false;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity entity) {
        // Solid to collide with while alive, even though he cannot be pushed.
        return isAlive();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource damageSource) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    @Override
    public int getMaxHeadXRot() {
        return 0;
    }

    @Override
    public int getMaxHeadYRot() {
        return 0;
    }

    /** Alleen geluid als hij niet dicht zit. Anders: stil. */
    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return stand() == DICHT ? null : ModSounds.GUH_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 260;
    }

    /** Een hoog stemmetje. */
    @Override
    public float getVoicePitch() {
        return 1.25f + random.nextFloat() * 0.15f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the face and schil day are stored. The kiss and scare timers start at zero after
        // loading.
        output.store("AttachFace", Direction.LEGACY_ID_CODEC, attachFace());
        output.putLong("SchilDag", schilDag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing data falls back to a floor face and a never-given schil.
        setAttachFace(input.read("AttachFace", Direction.LEGACY_ID_CODEC).orElse(Direction.DOWN));
        schilDag = input.getLongOr("SchilDag", Long.MIN_VALUE);
    }

    /** Zet de schil-dag, de kuspauze en de schrik-tijd terug. */
    public void vergeetSchil() {
        // Also clears both timers, so a kiss and a trade are available right away.
        schilDag = Long.MIN_VALUE;
        kusPauze = 0;
        schrik = 0;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 5 ticks between the looping clips, chosen from the synced stand.
        controllers.add(new AnimationController<>("main", 5, state -> state.setAndContinue(
                stand() == OPEN ? OPEN_ANIM : stand() == GLUUR ? GLUUR_ANIM : DICHT_ANIM)));
        // Stays stopped until kus, voer or schrik triggers one of its clips by name. The names
        // must match those calls.
        controllers.add(new AnimationController<>("action", 0, state -> PlayState.STOP)
                .triggerableAnim("kusje", KUSJE)
                .triggerableAnim("eet", EET)
                .triggerableAnim("schrik", SCHRIK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
