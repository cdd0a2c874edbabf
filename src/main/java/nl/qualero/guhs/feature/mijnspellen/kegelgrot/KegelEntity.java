/*
 * Display entity for a kegel, ball or slider in the kegelgrot game. The server creates it with
 * `create`, which links it to a `KegelGame`, then moves it with `zet` and sets the synced fallen
 * flag and rotation angle for the model. On the client, received positions are stored by the
 * interpolation handler and `tick` slides the entity toward them. On the server, `tick` checks
 * every 20 ticks whether the game is missing or no longer owns the entity, and discards it if so.
 * The entity is never saved, clicked, hurt, pushed or collided with.
 */
package nl.qualero.guhs.feature.mijnspellen.kegelgrot;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;


/**
 * Een kegelgrot-onderdeel: kegel, bal of schuif. Alleen voor de weergave; de server ruimt hem op
 * zodra hij niet meer bij een spel hoort.
 */
public class KegelEntity
	extends
	Entity
{
	/** Omgevallen. */
	private static final EntityDataAccessor<Boolean> OM = SynchedEntityData.defineId(KegelEntity.class, EntityDataSerializers.BOOLEAN);
	/** De draaihoek voor het model. */
	private static final EntityDataAccessor<Float>	ROL	= SynchedEntityData.defineId(KegelEntity.class, EntityDataSerializers.FLOAT);

	/**
	 * Set only by `create`; an entity built through the constructor alone keeps null here, so the
	 * server tick discards it.
	 */
	@Nullable
	KegelGame game;

	public KegelEntity(EntityType<? extends KegelEntity> type, Level level)
	{
		super(type, level);
		noPhysics = true;
	}

	static KegelEntity create(ServerLevel level, EntityType<KegelEntity> type, KegelGame game, Vec3 pos, float yRot)
	{
		KegelEntity e = new KegelEntity(type, level);
		e.game = game;
		e.snapTo(pos.x, pos.y, pos.z, yRot, 0);
		level.addFreshEntity(e);
		return e;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder)
	{
		builder.define(OM, false);
		builder.define(ROL, 0F);
	}

	public boolean om()
	{
		return entityData.get(OM);
	}

	void om(boolean om)
	{
		// Reads the current value first, so an unchanged flag is not written again.
		if (om() != om)
			entityData.set(OM, om);
	}

	public float rol()
	{
		return entityData.get(ROL);
	}

	void rol(float rol)
	{
		// Unlike `om`, this writes on every call, even when the angle is unchanged.
		entityData.set(ROL, rol);
	}

	/** Welk model deze entiteit toont: kegel, bal of schuif. */
	public BlockState model()
	{
		if (getType() == KegelgrotFeature.BAL.get())
			return KegelgrotFeature.WOLBAL_BLOK.get().defaultBlockState();
		if (getType() == KegelgrotFeature.SCHUIF.get())
			return KegelgrotFeature.MIKABLOKJE.get().defaultBlockState();
		// Any type other than ball or slider shows the kegel block.
		return KegelgrotFeature.KEGELTJE.get().defaultBlockState();
	}

	void zet(Vec3 pos, float yRot)
	{
		setPos(pos.x, pos.y, pos.z);
		setYRot(yRot);
	}

	@Override
	public void tick()
	{
		super.tick();
		if (level().isClientSide())
		{
			// op de client soepel naar de laatst ontvangen positie schuiven
			if (lerpSteps > 0)
			{
				// Covers the remaining distance in equal parts. With two steps, x moving from 0 to
				// 4 goes to 2 (d = 0.5) and then to 4 (d = 1).
				double d = 1 / (double)lerpSteps;
				setPos(getX() + (lerpX - getX()) * d, getY() + (lerpY - getY()) * d, getZ() + (lerpZ - getZ()) * d);
				// `wrapDegrees` takes the shortest turn: from 170° to -170° it turns +20° rather
				// than -340°.
				setYRot(getYRot() + Mth.wrapDegrees(lerpYRot - getYRot()) * (float)d);
				lerpSteps--;
			}
			return;
		}
		// wees: hoort bij geen spel meer, dus weg
		if (tickCount % 20 == 0 && (game == null || !game.owns(this)))
			discard();
	}

	private int lerpSteps;
	private double lerpX, lerpY, lerpZ;
	private float lerpYRot;

	private final InterpolationHandler interpolation = new InterpolationHandler(this)
		{
			@Override
			public void interpolateTo(Vec3 position, float yRot, float xRot)
			{
				lerpX = position.x;
				lerpY = position.y;
				lerpZ = position.z;
				lerpYRot = yRot;
				// Each received position is reached over two client ticks by `tick`.
				lerpSteps = 2;
			}

			@Override
			public Vec3 position()
			{
				// While a slide is pending, this reports the target rather than the current spot.
				return lerpSteps > 0 ? new Vec3(lerpX, lerpY, lerpZ) : KegelEntity.this.position();
			}

			@Override
			public boolean hasActiveInterpolation()
			{
				return lerpSteps > 0;
			}

			// Left empty because the movement itself happens in `tick`.
			@Override
			public void interpolate()
			{
			}

			@Override
			public void cancel()
			{
				// Stops the slide and leaves the entity where it is now.
				lerpSteps = 0;
			}
		};

	@Override
	public InterpolationHandler getInterpolation()
	{
		return interpolation;
	}

	// spelers kunnen er niets mee: niet aanklikken, raken, duwen of opslaan
	@Override
	public boolean isPickable()
	{
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount)
	{
		return false;
	}

	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location)
	{
		return InteractionResult.PASS;
	}

	@Override
	public boolean isPushable()
	{
		return false;
	}

	@Override
	protected MovementEmission getMovementEmission()
	{
		return MovementEmission.NONE;
	}

	/**
	 * Because the entity is never written to disk, both save-data methods below can stay empty.
	 */
	@Override
	public boolean shouldBeSaved()
	{
		return false;
	}

	@Override
	public boolean displayFireAnimation()
	{
		return false;
	}

	@Override
	public boolean canCollideWith(Entity entity)
	{
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput tag)
	{
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput tag)
	{
	}
}
