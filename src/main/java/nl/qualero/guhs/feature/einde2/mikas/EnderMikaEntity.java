/*
 * Runs a monster that, on the server, takes one knabbel item from a nearby player's hand, carries
 * it, and teleports away when players look at it. Three custom goals and customServerAiStep read
 * and change shared per-entity state: the victim UUID and main-hand item together mean "carrying",
 * timers count ticks seen and carried, and the synced STAND byte drives the client's looping
 * animation. The item leaves her hand only through neemBuit, called by laatVallen to drop it or by
 * geefTerug to hand it back, and death, damage, knockback and removal all route through these. The
 * static BESTOLEN map is shared by every instance and enforces a per-player pause between thefts.
 * With the synced handelaar flag set, she stops stealing, wandering and flashing, and ignores most
 * damage, knockback and pushing.
 */
package nl.qualero.guhs.feature.einde2.mikas;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.MikaEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.guheinde.GuheindeReis;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Ender-Mika: jat knabbels van spelers en flitst weg zodra iemand naar haar kijkt.
 */
public class EnderMikaEntity extends MikaEntity {

    /**
     * Synced so both sides see the handelaar flag. Server-side checks across the class use it to
     * switch off stealing, strolling, flashing, knockback, pushing and despawning.
     */
    private static final EntityDataAccessor<Boolean> HANDELAAR = SynchedEntityData.defineId(EnderMikaEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Synced so the client's "main" animation controller can choose its loop. It only ever holds
     * GEWOON, DRAAGT or BETRAPT.
     */
    private static final EntityDataAccessor<Byte> STAND = SynchedEntityData.defineId(EnderMikaEntity.class,
            EntityDataSerializers.BYTE);
    /** Standen van mika (gesynchroniseerd, sturen de "main"-animatie). */
    public static final byte GEWOON = 0, DRAAGT = 1, BETRAPT = 2;

    /** Afstand waarop een speler haar nog kan betrappen. */
    public static final double KIJK_STRAAL = 32.0;
    /**
     * Used as the MAX_HEALTH base value in createEnderAttributes.
     */
    public static final float HEALTH = 30.0F;
    /** Ticks dat ze de buit hooguit draagt. */
    public static final int DRAAG_TIJD = 400;
    /** Ticks bekeken met buit voordat ze hem laat vallen. */
    public static final int KIJK_TIJD = 40;
    /** Ticks bekeken zonder buit voordat ze wegflitst. */
    public static final int VERLEGEN_TIJD = 10;
    /**
     * Set in jat and decremented once per server AI step. While it is positive, magJatten and
     * JatGoal.canUse refuse any new theft, so 1200 ticks pass between her thefts.
     */
    public static final int JAT_PAUZE = 1200;
    /** Ticks dat dezelfde speler na een diefstal met rust gelaten wordt. */
    public static final int SPELER_PAUZE = 600;
    /**
     * Compared squared: the grab needs the victim within 6.25 squared blocks.
     */
    public static final double GRIJP_AFSTAND = 2.5;
    /**
     * Squared to 1600 in metBuit. A victim farther than 40 blocks gets the item back through
     * geefTerug.
     */
    public static final double TERUG_AFSTAND = 40.0;
    /**
     * Horizontal search half-width in volgt. Its square, 144, is also the starting "best"
     * distance, so mites beyond 12 blocks are ignored even inside the box.
     */
    public static final double MIJT_STRAAL = 12.0;
    /**
     * Set by flitsWeg and flitsAchter whether or not a teleport succeeds. The automatic flashes
     * wait until it reaches zero again.
     */
    public static final int FLITS_PAUZE = 60;
    public static final int MAX_NABIJ = 2;
    /**
     * Looping clips for the "main" controller; the thenPlay clips below run once when triggered on
     * the "action" controller.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation DRAAG = RawAnimation.begin().thenLoop("draag");
    private static final RawAnimation BETRAPT_ANIM = RawAnimation.begin().thenLoop("betrapt");
    private static final RawAnimation JAT = RawAnimation.begin().thenPlay("jat");
    private static final RawAnimation FLITS = RawAnimation.begin().thenPlay("flits");
    private static final RawAnimation DUW = RawAnimation.begin().thenPlay("duw");
    /**
     * Ticked every server AI step and saved and loaded with the entity. zetHonk passes a radius
     * into it.
     */
    private final Honk honk = new Honk();
    /** Spelers voor wie een van deze tests slaagt, worden niet bestolen. */
    public static final List<Predicate<Player>> LAAT_MET_RUST = new CopyOnWriteArrayList<>();
    /** Speltijd van de laatste diefstal per speler. */
    private static final Map<UUID, Long> BESTOLEN = new ConcurrentHashMap<>();
    /**
     * Squared to 100 in JatGoal.zoek. Players farther away are never chosen as targets.
     */
    public static final double JAT_STRAAL = 10.0;
    /** Speler van wie de buit gejat is. */
    @Nullable
    private UUID slachtoffer;
    /** Ticks sinds de diefstal. */
    private int draagTijd;
    /**
     * Shared counter. Without loot it counts consecutive seen ticks up to VERLEGEN_TIJD. With loot
     * it climbs while seen and decays by one per unseen tick toward KIJK_TIJD. It is not saved.
     */
    private int kijkTijd;
    private int flitsPauze;
    private int jatPauze;
    /**
     * tickCount of the last mite search; zero forces a search on the next volgt call.
     */
    private int zoekMijt;
    @Nullable
    private KaasmijtEntity mijt;

    public EnderMikaEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 3;
        setCustomName(Component.translatable("entity.guhs.ender_mika"));
        // A zero drop chance keeps the normal equipment drop from spawning the stolen item.
        // laatVallen drops it instead.
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    public static AttributeSupplier.Builder createEnderAttributes() {
        return MikaEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, (double) HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    /**
     * Natuurlijk alleen op eilandgrond, een op de vier keer en met hooguit twee ender-mikas binnen 64 blokken.
     */
    public static boolean checkEnderSpawnRules(EntityType<EnderMikaEntity> type, ServerLevelAccessor level,
                                               EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // The light-based monster check comes first and can veto every spawn reason.
        if (!Monster.checkAnyLightMonsterSpawnRules(type, level, reason, pos, random)) {
            return false;
        }
        // Spawner and structure spawns skip the ground, chance and crowding tests.
        if (EntitySpawnReason.isSpawner(reason) || reason == EntitySpawnReason.STRUCTURE) {
            return true;
        }
        // The crowding box is AABB(pos) inflated by 64 on each side, a cube rather than a sphere.
        // With two or more already inside it, the spawn is refused.
        return level.getBlockState(pos.below()).is(Einde2Ids.EILANDGROND)
                && random.nextInt(4) == 0
                && level.getEntitiesOfClass(EnderMikaEntity.class,
                new AABB(pos).inflate(64.0)).size() < 2;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HANDELAAR, false);
        builder.define(STAND, GEWOON);
    }

    /**
     * super.registerGoals is not called, so only these goals run. The lower number wins, and
     * HoudVastGoal claims MOVE, LOOK and JUMP, so while carrying it blocks the mite, steal and
     * stroll goals.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new HoudVastGoal());
        goalSelector.addGoal(2, new VolgMijtGoal());
        goalSelector.addGoal(3, new JatGoal());
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override
            public boolean canUse() {
                // Strolling stays off while she is a handelaar or carries loot, so she does not
                // wander away from her victim.
                return !EnderMikaEntity.this.isHandelaar() && !EnderMikaEntity.this.draagtKnabbel() && super.canUse();
            }
        });
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /** Ender-mikas hebben altijd de gewone grootte. */
    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // The scale is forced after super, which may have set another scale. refreshDimensions
        // then resizes the bounding box to match.
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        getAttribute(Attributes.SCALE).setBaseValue(1.0);
        refreshDimensions();
        return result;
    }

    public boolean isHandelaar() {
        return entityData.get(HANDELAAR);
    }

    public void setHandelaar(boolean handelaar) {
        entityData.set(HANDELAAR, handelaar);
        // Only the server gives back the loot and makes her persistent. Clearing the flag later
        // only flips the synced value; persistence stays.
        if (handelaar && !level().isClientSide()) {
            // eerst de buit terug
            geefTerug();
            setPersistenceRequired();
            getNavigation().stop();
            entityData.set(STAND, GEWOON);
        }
    }

    public byte stand() {
        return entityData.get(STAND);
    }

    public boolean draagtKnabbel() {
        // If the main-hand item has been emptied some other way, she no longer counts as carrying,
        // even though slachtoffer is still set.
        return slachtoffer != null && !getMainHandItem().isEmpty();
    }

    @Nullable
    public UUID slachtoffer() {
        return draagtKnabbel() ? slachtoffer : null;
    }

    /**
     * Alleen spelers met een knabbel in de hand, niet kort na een eerdere diefstal en niet als een van
     * {@link #LAAT_MET_RUST} ze beschermt.
     */
    public boolean magJatten(Player player) {
        // Cheap per-entity checks come first. Creative and spectator players are never robbed.
        if (isHandelaar() || draagtKnabbel() || jatPauze > 0 || !player.isAlive() || player.isCreative()
                || player.isSpectator()) {
            return false;
        }
        if (!GuheindeReis.isKnabbel(player.getMainHandItem()) && !GuheindeReis.isKnabbel(player.getOffhandItem())) {
            return false;
        }
        // Example: with a theft stored at game time 1000, a check at 1300 gives 300 < 600 and
        // refuses. At 1600 it gives 600, not < 600, and allows. If game time is below the stored
        // value, the pause is ignored.
        Long laatst = BESTOLEN.get(player.getUUID());
        if (laatst != null && level().getGameTime() - laatst < SPELER_PAUZE && level().getGameTime() >= laatst) {
            return false;
        }
        for (Predicate<Player> rust : LAAT_MET_RUST) {
            if (rust.test(player)) {
                return false;
            }
        }
        return true;
    }

    /** Pakt een knabbel uit de hand van de speler. */
    public boolean jat(ServerPlayer player) {
        // magJatten ensures at least one hand holds a knabbel. The main hand is preferred, and
        // otherwise the off hand is taken.
        if (!magJatten(player) || level().isClientSide()) {
            return false;
        }
        InteractionHand hand = GuheindeReis.isKnabbel(player.getMainHandItem())
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // split(1) takes one item off the player's stack and returns it, so a stack of five leaves
        // four in the hand.
        ItemStack een = player.getItemInHand(hand).split(1);
        if (een.isEmpty()) {
            return false;
        }
        setItemSlot(EquipmentSlot.MAINHAND, een);
        // Reset after setItemSlot so the newly held stack is never dropped by the normal equipment
        // drop.
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        slachtoffer = player.getUUID();
        draagTijd = 0;
        kijkTijd = 0;
        jatPauze = JAT_PAUZE;
        // Recording the game time starts the SPELER_PAUZE window for this player against every
        // Ender-Mika.
        BESTOLEN.put(player.getUUID(), level().getGameTime());
        entityData.set(STAND, DRAAGT);
        triggerAnim("action", "jat");
        playSound(E2MikasFeature.ENDER_JAT.get(), 1.0F, getVoicePitch());
        player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_mikas.gejat")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        GuhAdvancements.grant(player, "einde2_mikas_gejat");
        return true;
    }

    /** Haalt de buit uit haar hand en zet haar terug in de gewone stand. */
    private ItemStack neemBuit() {
        // Copied before the slot is emptied so the caller owns a separate stack. jatPauze is left
        // running.
        ItemStack buit = getMainHandItem().copy();
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        slachtoffer = null;
        draagTijd = 0;
        kijkTijd = 0;
        entityData.set(STAND, GEWOON);
        return buit;
    }

    /** Het slachtoffer, als die online is. */
    @Nullable
    private ServerPlayer slachtofferSpeler() {
        // Looked up in the whole server's player list, so the player found may be in another
        // level. Callers compare levels themselves.
        return slachtoffer != null && level() instanceof ServerLevel server
                ? server.getServer().getPlayerList().getPlayer(slachtoffer) : null;
    }

    /** Laat de buit op de grond vallen. */
    public void laatVallen() {
        if (!draagtKnabbel() || !(level() instanceof ServerLevel server)) {
            return;
        }
        // Captured before neemBuit, which nulls slachtoffer; without this the message below could
        // not find the player.
        ServerPlayer wie = slachtofferSpeler();
        ItemStack buit = neemBuit();
        // Spawned 0.4 above her feet with no motion and a 10-tick pickup delay.
        ItemEntity item = new ItemEntity(server, getX(), getY() + 0.4, getZ(), buit);
        item.setDeltaMovement(Vec3.ZERO);
        item.setPickUpDelay(10);
        server.addFreshEntity(item);
        playSound(E2MikasFeature.ENDER_BETRAPT.get(), 0.9F, getVoicePitch());
        // 1024 is 32 squared, so only a victim in the same level within 32 blocks gets the
        // message.
        if (wie != null && wie.level() == level() && wie.distanceToSqr(this) < 1024.0) {
            wie.sendOverlayMessage(Component.translatable("gui.guhs.einde2_mikas.laat_vallen")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Geeft de buit terug aan het slachtoffer, of laat hem vallen als die niet online is. */
    public void geefTerug() {
        if (!draagtKnabbel() || level().isClientSide()) {
            return;
        }
        ServerPlayer wie = slachtofferSpeler();
        // An offline victim cannot receive the item, so it is dropped at her position instead.
        if (wie == null) {
            laatVallen();
            return;
        }
        Minigames.give(wie, neemBuit());
        wie.sendOverlayMessage(Component.translatable("gui.guhs.einde2_mikas.terug")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @Override
    protected void customServerAiStep(ServerLevel world) {
        super.customServerAiStep(world);
        honk.tick(this);
        // The pauses count down before the handelaar check, so they still run out while she
        // trades.
        if (flitsPauze > 0) flitsPauze--;
        if (jatPauze > 0) jatPauze--;
        if (isHandelaar()) {
            return;
        }
        if (draagtKnabbel()) {
            metBuit();
        } else {
            // Without loot, STAND is forced back to GEWOON, for example after loot was taken
            // outside neemBuit.
            if (stand() != GEWOON) entityData.set(STAND, GEWOON);
            Player kijker = kijker();
            if (kijker == null) {
                kijkTijd = 0;
            } else if (++kijkTijd >= VERLEGEN_TIJD && flitsPauze <= 0) {
                kijkTijd = 0;
                flitsWeg(kijker);
            }
        }
    }

    /**
     * Met buit: is het slachtoffer te ver weg, dan krijgt die hem terug; te lang betrapt of te lang gedragen,
     * dan laat ze hem vallen.
     */
    private void metBuit() {
        // Counts even while the victim is offline. In that case the early return skips the drop
        // check, and she keeps the item.
        draagTijd++;
        ServerPlayer wie = slachtofferSpeler();
        if (wie == null) {
            return;
        }
        // A victim in another level, dead, or farther than 40 blocks gets the loot back rather
        // than a drop.
        if (wie.level() != level() || !wie.isAlive() || wie.distanceToSqr(this) > TERUG_AFSTAND * TERUG_AFSTAND) {
            geefTerug();
            return;
        }
        if (kijker() != null) {
            // The stand changes, navigation stops and the sound plays only on the first seen tick,
            // not on every tick.
            if (stand() != BETRAPT) {
                entityData.set(STAND, BETRAPT);
                getNavigation().stop();
                playSound(E2MikasFeature.ENDER_BETRAPT.get(), 0.7F, getVoicePitch() + 0.2F);
            }
            // After KIJK_TIJD net seen ticks she drops the item and flashes away from the victim.
            // flitsWeg does not check flitsPauze; it sets it anew.
            if (++kijkTijd >= KIJK_TIJD) {
                laatVallen();
                flitsPauze = 0;
                flitsWeg(wie);
                return;
            }
        } else {
            // Example: seen for 30 ticks, then unseen for 10, leaves 20, so another 20 seen ticks
            // make her drop it.
            kijkTijd = Math.max(0, kijkTijd - 1);
            if (stand() != DRAAGT) entityData.set(STAND, DRAAGT);
        }
        // DRAAG_TIJD is 400, so she drops the item after about 400 carried ticks, measured from
        // the theft.
        if (draagTijd >= DRAAG_TIJD) {
            laatVallen();
        }
    }

    /** Kijkt de speler naar haar? Getest op ooghoogte, midden en onderkant. */
    public boolean bekekenDoor(Player player) {
        if (player.isSpectator() || !player.isAlive() || player.level() != level()
                || player.distanceToSqr(this) > KIJK_STRAAL * KIJK_STRAAL) {
            return false;
        }
        // Tolerance 0.1 with eye, 55 % and 20 % body heights, so looking at her legs or middle
        // also counts.
        return isLookingAtMe(player, 0.1, true, false,
                getEyeY(), getY() + getBbHeight() * 0.55, getY() + getBbHeight() * 0.2);
    }

    /** De dichtstbijzijnde speler die naar haar kijkt. */
    @Nullable
    public Player kijker() {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player player : level().players()) {
            double d = player.distanceToSqr(this);
            // Distance is compared first, so the look test runs only for players nearer than the
            // best so far.
            if (d < bestD && bekekenDoor(player)) {
                best = player;
                bestD = d;
            }
        }
        return best;
    }

    /** Teleporteert naar vaste grond onder (x, y, z), binnen haar honk. */
    public boolean flits(double x, double y, double z) {
        if (isHandelaar() || !isAlive() || !(level() instanceof ServerLevel server)) {
            return false;
        }
        // zak hooguit 12 blokken naar beneden tot vaste grond
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        if (!server.hasChunkAt(pos)) {
            return false;
        }
        // Walks down while the block does not block motion, at most 13 steps (diep 0 to 12),
        // stopping above the level's minimum Y.
        for (int diep = 0; pos.getY() > server.getMinY() && diep <= 12
                && !server.getBlockState(pos).blocksMotion(); diep++) {
            pos.move(Direction.DOWN);
        }
        BlockState grond = server.getBlockState(pos);
        // && binds tighter than ||, so the home test applies only if she has a home. The landing
        // block must block motion and the block above must hold no fluid.
        if (!grond.blocksMotion() || !server.getFluidState(pos.above()).isEmpty()
                || hasHome() && !isWithinHome(pos.above())) {
            return false;
        }
        Vec3 oud = position();
        // The horizontal target stays the requested x and z; only Y is snapped to one above the
        // found ground.
        if (!randomTeleport(x, pos.getY() + 1.0, z, false)) {
            return false;
        }
        getNavigation().stop();
        // Sparks appear at both the old and the new spot. The extra sound at the old spot lets
        // players there hear her leave.
        vonken(server, oud);
        vonken(server, position());
        server.playSound(null, oud.x, oud.y + 1.5, oud.z, E2MikasFeature.ENDER_FLITS.get(),
                getSoundSource(), 0.8F, 1.2F);
        playSound(E2MikasFeature.ENDER_FLITS.get(), 0.8F, 1.4F);
        triggerAnim("action", "flits");
        return true;
    }

    private void vonken(ServerLevel level, Vec3 waar) {
        // 24 custom flash particles plus 12 portal particles, centred at half her height.
        level.sendParticles(E2MikasFeature.FLITS.get(), waar.x, waar.y + getBbHeight() * 0.5, waar.z,
                24, 0.25, getBbHeight() * 0.3, 0.25, 0.04);
        level.sendParticles(ParticleTypes.PORTAL, waar.x, waar.y + getBbHeight() * 0.5, waar.z,
                12, 0.2, getBbHeight() * 0.3, 0.2, 0.3);
    }

    /** Flitst 8 tot 16 blokken weg, bij voorkeur van {@code van} af. */
    public boolean flitsWeg(@Nullable Entity van) {
        if (isHandelaar() || level().isClientSide()) {
            return false;
        }
        // Set before searching, so even a failed flash starts the 60-tick pause.
        flitsPauze = FLITS_PAUZE;
        double weg = van == null ? 0.0 : Math.atan2(getZ() - van.getZ(), getX() - van.getX());
        for (int i = 0; i < 24; i++) {
            // The first 14 of 24 tries stay within ±0.45π (about ±81°) of the away direction. The
            // last 10, or all of them without a source, pick any direction.
            double hoek = van != null && i < 14
                    ? weg + (random.nextDouble() - 0.5) * Math.PI * 0.9
                    : random.nextDouble() * Math.PI * 2.0;
            double r = 8.0 + random.nextDouble() * 8.0;
            // The radius is 8 to 16 blocks and the start is 4 above her feet, so flits can land at
            // most about 9 blocks below her current feet.
            if (flits(getX() + Math.cos(hoek) * r, getY() + 4.0, getZ() + Math.sin(hoek) * r)) {
                return true;
            }
        }
        return false;
    }

    /** Flitst vlak achter de speler. */
    public boolean flitsAchter(Player player) {
        if (isHandelaar() || level().isClientSide()) {
            return false;
        }
        flitsPauze = FLITS_PAUZE;
        // Only the horizontal part of the look is used. Looking almost straight up or down falls
        // back to +Z so normalize does not divide by nearly zero.
        Vec3 kijk = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (kijk.lengthSqr() < 1.0E-4) {
            kijk = new Vec3(0.0, 0.0, 1.0);
        }
        kijk = kijk.normalize();
        // Tries 1.6, then 2.0, then 1.2 blocks behind the player, starting one block above the
        // player's feet so flits can step down onto ground.
        for (double r : new double[]{1.6, 2.0, 1.2}) {
            if (flits(player.getX() - kijk.x * r, player.getY() + 1.0, player.getZ() - kijk.z * r)) {
                return true;
            }
        }
        return false;
    }

    /** Blijft met de buit staan en houdt het slachtoffer in de gaten. */
    private class HoudVastGoal extends Goal {
        HoudVastGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return draagtKnabbel();
        }

        public void start() {
            getNavigation().stop();
        }

        public boolean requiresUpdateEveryTick() {
            return true;
        }

        public void tick() {
            ServerPlayer wie = slachtofferSpeler();
            if (wie == null || wie.level() != level()) {
                return;
            }
            getLookControl().setLookAt(wie, 30.0F, 30.0F);
            // slachtoffer te dichtbij: wegflitsen
            if (stand() == DRAAGT && flitsPauze <= 0
                    && wie.distanceToSqr(EnderMikaEntity.this) < 16.0) {
                flitsWeg(wie);
            }
        }
    }

    /** Loopt achter een kaasmijt aan. */
    private class VolgMijtGoal extends Goal {
        /**
         * Counts down each tick; when it reaches zero, the path is renewed and it is reset to 10.
         */
        private int herpad;

        VolgMijtGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return !isHandelaar() && volgt() != null;
        }

        public void start() {
            herpad = 0;
            playSound(E2MikasFeature.ENDER_ZWIJMEL.get(), 0.8F, getVoicePitch());
        }

        public void stop() {
            getNavigation().stop();
        }

        public boolean requiresUpdateEveryTick() {
            return true;
        }

        public void tick() {
            KaasmijtEntity m = volgt();
            if (m == null) {
                return;
            }
            getLookControl().setLookAt(m, 30.0F, 60.0F);
            if (--herpad <= 0) {
                herpad = 10;
                // Beyond 3 blocks (9 squared) she walks to the mite; closer, she stands still.
                if (distanceToSqr(m) > 9.0) {
                    getNavigation().moveTo(m, 1.0);
                } else {
                    getNavigation().stop();
                }
            }
            // A 1-in-120 chance per tick gives a heart and a sound about every six seconds.
            if (random.nextInt(120) == 0 && level() instanceof ServerLevel server) {
                playSound(E2MikasFeature.ENDER_ZWIJMEL.get(), 0.6F, getVoicePitch());
                server.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.2,
                        getZ(), 1, 0.1, 0.1, 0.1, 0.0);
            }
        }
    }

    /** De dichtstbijzijnde kaasmijt binnen haar honk; elke 10 ticks opnieuw gezocht. */
    @Nullable
    public KaasmijtEntity volgt() {
        if (isHandelaar() || draagtKnabbel() || level().isClientSide()) {
            return null;
        }
        // Example: a search at tick 50 is reused until tick 60. Math.max keeps zoekMijt above zero
        // after a search at tick 0, since zero means "search now".
        if (zoekMijt == 0 || tickCount - zoekMijt >= 10) {
            zoekMijt = Math.max(1, tickCount);
            mijt = null;
            double best = MIJT_STRAAL * MIJT_STRAAL;
            for (KaasmijtEntity m : level().getEntitiesOfClass(KaasmijtEntity.class,
                    getBoundingBox().inflate(MIJT_STRAAL, 6.0, MIJT_STRAAL), Entity::isAlive)) {
                double d = m.distanceToSqr(this);
                if (d < best && isWithinHome(m.blockPosition())) {
                    mijt = m;
                    best = d;
                }
            }
        }
        // The cached mite is dropped once it dies or moves beyond 16 blocks (256 squared), even
        // between searches.
        return mijt != null && mijt.isAlive() && distanceToSqr(mijt) < 256.0 ? mijt : null;
    }

    /** Sluipt naar een speler met een knabbel en jat hem zodra die niet kijkt. */
    private class JatGoal extends Goal {
        @Nullable
        private ServerPlayer doel;
        private int herpad;

        JatGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Nullable
        private ServerPlayer zoek() {
            ServerPlayer best = null;
            double bestD = JAT_STRAAL * JAT_STRAAL;
            for (Player player : level().players()) {
                double d = player.distanceToSqr(EnderMikaEntity.this);
                if (d < bestD && player instanceof ServerPlayer sp && magJatten(sp)
                        && isWithinHome(sp.blockPosition())) {
                    best = sp;
                    bestD = d;
                }
            }
            return best;
        }

        @Override
        public boolean canUse() {
            // volgt() is tested here too, so a nearby mite stops a new steal attempt.
            if (isHandelaar() || draagtKnabbel() || jatPauze > 0 || volgt() != null) {
                return false;
            }
            doel = zoek();
            return doel != null;
        }

        /**
         * Stops when a mite appears, the target becomes ineligible (including just after a theft,
         * as jatPauze is then set), leaves the level, or is beyond 16 blocks.
         */
        public boolean canContinueToUse() {
            return doel != null && volgt() == null && magJatten(doel)
                    && doel.level() == level() && doel.distanceToSqr(EnderMikaEntity.this) < 256.0;
        }

        public void start() {
            herpad = 0;
        }

        public void stop() {
            doel = null;
            getNavigation().stop();
        }

        public boolean requiresUpdateEveryTick() {
            return true;
        }

        public void tick() {
            ServerPlayer wie = doel;
            if (wie == null) {
                return;
            }
            getLookControl().setLookAt(wie, 30.0F, 30.0F);
            boolean gezien = bekekenDoor(wie);
            double d = wie.distanceToSqr(EnderMikaEntity.this);

            // She grabs only within 2.5 blocks and only while unseen, then flashes away at once
            // from the robbed player.
            if (d <= GRIJP_AFSTAND * GRIJP_AFSTAND && !gezien) {
                ServerPlayer toel = wie;
                if (jat(toel)) {
                    flitsPauze = 0;
                    flitsWeg(toel);
                }
                return;
            }
            if (--herpad <= 0) {
                herpad = 10;
                // ongezien en nog ver weg: flits achter de speler
                if (!gezien && flitsPauze <= 0 && d > 9.0 && flitsAchter(wie)) {
                    return;
                }
                // When seen, she freezes instead of walking on.
                if (gezien) {
                    getNavigation().stop();
                } else {
                    getNavigation().moveTo(wie, 1.2);
                }
            }
        }
    }

    /**
     * Handelaars zijn onkwetsbaar. Anders laat ze de buit vallen, slaat een nabije aanvaller terug en flitst weg.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A handelaar ignores every damage source without the bypass tag.
        if (isHandelaar() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && isAlive()) {
            // Any successful hit on a living Ender-Mika drops her loot first.
            laatVallen();
            Entity dader = source.getEntity();
            // Counterattacks only a living attacker within 3.5 blocks (12.25 squared); creative
            // and spectator players are spared.
            if (dader instanceof LivingEntity levend && levend.isAlive()
                    && levend.distanceToSqr(this) < 12.25
                    && !(dader instanceof Player p && (p.isCreative() || p.isSpectator()))) {
                // Example: an attacker due +Z gives atan2 = 90°, so the yaw is 0, which faces +Z;
                // she turns toward the attacker before striking.
                float yaw = (float) (Mth.atan2(levend.getZ() - getZ(), levend.getX() - getX()) * Mth.RAD_TO_DEG) - 90.0F;
                setYRot(yaw);
                yBodyRot = yaw;
                yHeadRot = yaw;
                doHurtTarget(level, levend);
            }
            flitsPauze = 0;
            // With no attacker entity, flitsWeg gets null and picks random directions.
            flitsWeg(dader);
        }
        return hurt;
    }

    @Override
    public void knockback(double power, double x, double z) {
        // A handelaar is never knocked back; otherwise knockback also makes her drop the loot, on
        // the server only.
        if (isHandelaar()) {
            return;
        }
        super.knockback(power, x, z);
        if (!level().isClientSide()) {
            laatVallen();
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // The loot is dropped before the normal death loot.
        laatVallen();
        super.dropCustomDeathLoot(level, source, recentlyHit);
    }

    /** Gedood laat ze de buit vallen, weggehaald geeft ze hem terug. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Other removal reasons leave the item in her hand, and slachtoffer is kept in the save
        // data.
        if (!level().isClientSide() && draagtKnabbel()) {
            if (reason == Entity.RemovalReason.KILLED) {
                laatVallen();
            } else if (reason == Entity.RemovalReason.DISCARDED) {
                geefTerug();
            }
        }
        super.remove(reason);
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Carrying or trading keeps her from despawning, so stolen items are not lost.
        return draagtKnabbel() || isHandelaar() || super.requiresCustomPersistence();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return !draagtKnabbel() && !isHandelaar() && super.removeWhenFarAway(distance);
    }

    @Override
    public boolean isPushable() {
        return !isHandelaar() && super.isPushable();
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !isHandelaar() && super.canBeSeenAsEnemy();
    }

    public boolean canBeLeashed() {
        return false;
    }

    public boolean canPickUpLoot() {
        return false;
    }

    @Override
    public float getVoicePitch() {
        // Random pitch between 1.35 and 1.5.
        return 1.35F + random.nextFloat() * 0.15F;
    }

    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Handelaar", isHandelaar());
        output.storeNullable("Slachtoffer", UUIDUtil.CODEC, slachtoffer);
        output.putInt("DraagTijd", draagTijd);
        output.putInt("JatPauze", jatPauze);
        honk.bewaar(output);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Written straight into entity data, not through setHandelaar, so loading does not trigger
        // a give-back.
        entityData.set(HANDELAAR, input.getBooleanOr("Handelaar", false));
        if (isHandelaar()) setPersistenceRequired();
        slachtoffer = input.read("Slachtoffer", UUIDUtil.CODEC).orElse(null);
        draagTijd = input.getIntOr("DraagTijd", 0);
        jatPauze = input.getIntOr("JatPauze", 0);
        honk.lees(input);
        // Set again after super has read the entity, so the held item's drop chance stays zero.
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    public void zetHonk(int straal) {
        honk.zet(straal);
    }

    /**
     * Example: setting 400 makes the next metBuit count 401 and drop the item, if the victim is
     * online and near.
     */
    public void zetDraagTijd(int ticks) {
        draagTijd = ticks;
    }

    /**
     * Clears BESTOLEN for every player and every Ender-Mika, not only this one, and forces a fresh
     * mite search.
     */
    public void vergeetPauzes() {
        jatPauze = 0;
        flitsPauze = 0;
        zoekMijt = 0;
        BESTOLEN.clear();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Four-tick transitions. BETRAPT wins over walking, and walking wins over the carry or
        // idle loop.
        controllers.add(new AnimationController<>("main", 4, state -> {
            byte stand = stand();
            if (stand == BETRAPT) return state.setAndContinue(BETRAPT_ANIM);
            if (state.isMoving()) return state.setAndContinue(WALK);
            return state.setAndContinue(stand == DRAAGT ? DRAAG : IDLE);
        }));
        // Stopped unless triggerAnim names one of these clips. jat and flits use the trigger names
        // "jat" and "flits".
        controllers.add(new AnimationController<>("action", 0, state -> PlayState.STOP)
                .triggerableAnim("jat", JAT)
                .triggerableAnim("flits", FLITS)
                .triggerableAnim("pounce", DUW));
    }
}
