package nl.qualero.guhs.feature.einde2.zwevers;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.state.AnimationTest;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.registry.ModItems;

/**
 * Das-molguh — aardewezen. Een laag grondwezen dat zich in zachte grond kan ingraven.
 *
 * <p><b>Boven:</b> zwerft over land en snuffelt als een speler binnen 8 blokken over de grond stapt
 * (niet sluipend, niet in de lucht). Schrikt hij, dan graaft hij zich in als dat kan.
 *
 * <p><b>Onder:</b> kruipt af en toe een stukje verder over zachte grond, met stof en graafgeluid, tot
 * de graaftijd op is of de grond niet meer zacht is. Daarna komt hij weer boven.
 */
public class DasMolguhEntity extends Elementdier
{
	/**
	 * Synced so the client also knows whether he is underground. The client needs this flag for
	 * his hitbox size and for choosing the dig animation.
	 */
	private static final EntityDataAccessor<Boolean> DATA_ONDER =
			SynchedEntityData.defineId(DasMolguhEntity.class, EntityDataSerializers.BOOLEAN);
	// Ingraven, daarna onder de grond blijven lussen
	private static final RawAnimation GRAAF = RawAnimation.begin().thenPlay("graaf_in").thenLoop("onder");

	/** Extra blokken waarin hij kan graven */
	public static final TagKey<Block> ONDERWOL_GROND =
			TagKey.create(Registries.BLOCK, Guhs.id("onderwol/molguh_grond"));

	/** Laag en plat als hij onder de grond zit */
	private static final EntityDimensions MAAT_ONDER = EntityDimensions.scalable(0.95F, 0.3F)
			.withEyeHeight(0.2F);

	/** Resterende graaftijd onder de grond (ticks) */
	private int graafTijd;
	/** Ticks boven de grond tot hij weer mag graven */
	private int volgendeGraaf = 200;
	/** Game-tijd vanaf wanneer hij weer op stappen mag reageren */
	private long volgendeSnuf;

	public DasMolguhEntity(EntityType<? extends PathfinderMob> type, Level level)
	{
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes()
	{
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 14.0)
				.add(Attributes.MOVEMENT_SPEED, 0.18)
				.add(Attributes.FOLLOW_RANGE, 12.0);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder)
	{
		super.defineSynchedData(builder);
		builder.define(DATA_ONDER, false);
	}

	@Override
	public Einde2Ids.Element element()
	{
		return Einde2Ids.Element.AARDE;
	}

	@Override
	public boolean isVoer(ItemStack stack)
	{
		return stack.is(ModItems.KAAS_KNABBELS.get()) || stack.is(Items.BEETROOT);
	}

	@Override
	protected SoundEvent geluid()
	{
		return E2ZweversFeature.DAS.get();
	}

	// --- Boven/onder ------------------------------------------------------------------------------------

	public boolean isOnder()
	{
		return entityData.get(DATA_ONDER);
	}

	/** Onder de grond is hij bezig */
	@Override
	public boolean isBezig()
	{
		return isOnder();
	}

	/** Grond waarin hij kan graven */
	public static boolean zacht(BlockState staat)
	{
		return staat.is(Einde2Ids.EILANDGROND)
				|| staat.is(BlockTags.MINEABLE_WITH_SHOVEL)
				|| staat.is(ONDERWOL_GROND);
	}

	/** Staat hij op grond waarin hij kan graven? */
	public boolean opZacht()
	{
		// Both conditions must hold. He must be standing on the ground, and the block that affects
		// his movement (just under his feet) must be soft.
		return onGround() && zacht(level().getBlockState(getBlockPosBelowThatAffectsMyMovement()));
	}

	/** Graaft zich in als hij boven op zachte grond staat; geeft terug of dat lukte */
	public boolean graafIn(int tijd)
	{
		if (isOnder() || !opZacht())
		{
			return false;
		}
		graafTijd = tijd;
		zetOnder(true);
		// The pitch varies between 0.9 and 1.1.
		playSound(E2ZweversFeature.DAS_GRAAF.get(), 0.8F, 0.9F + random.nextFloat() * 0.2F);
		return true;
	}

	/** Weer bovengronds komen; daarna duurt het even voor hij opnieuw graaft */
	public void komBoven()
	{
		if (!isOnder())
		{
			return;
		}
		zetOnder(false);
		graafTijd = 0;
		// Above ground, he waits 300 to 799 ticks before the dig goal may start again.
		volgendeGraaf = 300 + random.nextInt(500);
		// Stops any path from underground so he does not keep crawling after surfacing.
		getNavigation().stop();
		triggerAnim("actie", "snuffel");
		playSound(geluid(), 0.8F, 1.2F);
	}

	/** Zet de onder-staat en past de afmetingen aan */
	private void zetOnder(boolean wooof)
	{
		entityData.set(DATA_ONDER, wooof);
		// Resizes the server hitbox straight away. The client does the same in onSyncedDataUpdated
		// once the flag arrives.
		refreshDimensions();
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> data)
	{
		super.onSyncedDataUpdated(data);
		if (DATA_ONDER.equals(data))
		{
			// Without this, the client keeps the old hitbox after the server flips the flag.
			refreshDimensions();
		}
	}

	@Override
	protected EntityDimensions getDefaultDimensions(Pose pose)
	{
		// Underground he always uses the flat size, whatever the pose.
		return isOnder() ? MAAT_ONDER : super.getDefaultDimensions(pose);
	}

	/** Onder graaft hij tot de tijd op is of de grond niet meer zacht is */
	@Override
	protected void customServerAiStep(ServerLevel level)
	{
		super.customServerAiStep(level);

		if (!isOnder())
		{
			// Boven telt de cooldown af tot hij weer mag graven
			volgendeGraaf--;
			return;
		}

		// Counts down before testing. With graafIn(60) he surfaces on the 60th tick, or earlier if
		// he leaves soft ground.
		if (--graafTijd <= 0 || !opZacht())
		{
			komBoven();
			return;
		}

		// Stof van de grond waarin hij graaft
		if (tickCount % 3 == 0)
		{
			BlockPos onder = getBlockPosBelowThatAffectsMyMovement();
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(onder)),
					getX(), getY() + 0.15, getZ(), 4, 0.3, 0.05, 0.3, 0.05);
		}
		if (tickCount % 25 == 0)
		{
			playSound(E2ZweversFeature.DAS_GRAAF.get(), 0.5F, 0.8F + random.nextFloat() * 0.3F);
		}
	}

	// --- Doelen -----------------------------------------------------------------------------------------

	@Override
	protected void eigenDoelen()
	{
		// The dig goal has priority 2 and shares the LOOK flag with the sniff goal, so digging in
		// overrides sniffing.
		goalSelector.addGoal(2, new GraafGoal());
		goalSelector.addGoal(3, new TrilGoal());
	}

	@Override
	protected void zwerfDoelen()
	{
		// Zwerft over land, uit het water
		goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
	}

	/** Ingraven en onder de grond rondkruipen */
	private class GraafGoal extends Goal
	{
		GraafGoal()
		{
			// The MOVE flag keeps the stroll goal (priority 6) idle while he is digging.
			setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
		}

		@Override
		public boolean canUse()
		{
			// Onder blijft dit doel aan; anders alleen als de wachttijd om is en hij vrij op zachte grond staat
			return isOnder() || volgendeGraaf <= 0 && !isPassenger() && !isLeashed() && opZacht();
		}

		@Override
		public boolean canContinueToUse()
		{
			return isOnder();
		}

		@Override
		public void start()
		{
			// He may already be under (for example, a scare dug him in), so he only digs here when
			// above ground. Dig time is 100 to 239 ticks.
			if (!isOnder() && !graafIn(100 + random.nextInt(140)))
			{
				// Lukte het ingraven niet, dan over 100 ticks opnieuw proberen
				volgendeGraaf = 100;
			}
		}

		@Override
		public void tick()
		{
			// Onder de grond af en toe een stukje verder kruipen
			if (isOnder() && getNavigation().isDone() && graafTijd > 20 && random.nextInt(10) == 0)
			{
				Vec3 verder = LandRandomPos.getPos(DasMolguhEntity.this, 6, 1);
				// Alleen naar een plek met zachte grond
				if (verder != null && zacht(level().getBlockState(BlockPos.containing(verder).below())))
				{
					getNavigation().moveTo(verder.x, verder.y, verder.z, 0.8);
				}
			}
		}

		@Override
		public void stop()
		{
			getNavigation().stop();
		}
	}

	// --- Het trilletje ----------------------------------------------------------------------------------

	private class TrilGoal extends Goal
	{
		@Nullable
		private Player wie;
		private int ticks;

		TrilGoal()
		{
			// Kijkt alleen naar wie hij voelt
			setFlags(EnumSet.of(Goal.Flag.LOOK));
		}

		@Override
		public boolean canUse()
		{
			if (isOnder() || level().getGameTime() < volgendeSnuf)
			{
				return false;
			}
			wie = voeltStappen();
			return wie != null;
		}

		@Override
		public boolean canContinueToUse()
		{
			// A sniff lasts at most 40 ticks. It ends early if the player dies or he goes
			// underground.
			return wie != null && wie.isAlive() && ticks < 40 && !isOnder();
		}

		@Override
		public void start()
		{
			ticks = 0;
			// Game time, not a counter: the next sniff is possible 120 to 239 ticks from now.
			volgendeSnuf = level().getGameTime() + 120 + random.nextInt(120);
			triggerAnim("actie", "snuffel");
			playSound(geluid(), 0.6F, 1.3F);
		}

		@Override
		public void tick()
		{
			ticks++;
			if (wie != null)
			{
				getLookControl().setLookAt(wie.getX(), wie.getY(), wie.getZ());
			}
		}

		@Override
		public void stop()
		{
			wie = null;
		}
	}

	/** Dichtstbijzijnde speler binnen 8 blokken die een stap zet */
	@Nullable
	public Player voeltStappen()
	{
		Player best = null;
		for (Player p : level().players())
		{
			double d = p.distanceToSqr(this);
			// 64 is 8 squared, so this is within 8 blocks. On a tie, the first player found stays.
			if (d < 64.0 && stapt(p) && (best == null || d < best.distanceToSqr(this)))
			{
				best = p;
			}
		}
		return best;
	}

	/** Geen toeschouwer, geen sluipstap: een speler die over de grond beweegt. */
	public static boolean stapt(Player p)
	{
		return !p.isSpectator()
				&& p.onGround() // in de lucht voelt hij niets
				&& !p.isCrouching()
				&& p.getKnownMovement().horizontalDistanceSqr() > 0.003;
	}

	// --- Schrik / duwen ---------------------------------------------------------------------------------

	@Override
	protected void schrik()
	{
		// Boven graaft hij zich in; lukt dat niet, dan snuffelt hij
		if (!isOnder() && !graafIn(60))
		{
			triggerAnim("actie", "snuffel");
		}
	}

	@Override
	public boolean isPushable()
	{
		// Onder de grond is hij niet te duwen
		return !isOnder() && super.isPushable();
	}

	// --- Opslag + animatie ------------------------------------------------------------------------------

	@Override
	public void addAdditionalSaveData(ValueOutput tag)
	{
		super.addAdditionalSaveData(tag);
		// Above ground, 0 is saved. On load, a positive value is what marks him as underground.
		tag.putInt("GraafTijd", isOnder() ? graafTijd : 0);
	}

	@Override
	public void readAdditionalSaveData(ValueInput tag)
	{
		super.readAdditionalSaveData(tag);
		graafTijd = tag.getIntOr("GraafTijd", 0);
		// zetOnder also refreshes the hitbox for the loaded state. volgendeGraaf and volgendeSnuf
		// are not stored, so they start from their field values.
		zetOnder(graafTijd > 0);
	}

	@Override
	protected RawAnimation beweging(AnimationTest<Elementdier> state)
	{
		return isOnder() ? GRAAF : super.beweging(state);
	}

	@Override
	protected void extraActies(AnimationController<Elementdier> actie)
	{
		actie.triggerableAnim("snuffel", RawAnimation.begin().thenPlay("snuffel"));
	}
}
