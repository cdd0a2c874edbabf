package nl.qualero.guhs.feature.vadsrijk.contra.schip;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Multipart-schip dat een vaste vaarroute ([Vaarroute]) rond zijn anker volgt. Wordt niet
 * opgeslagen en is niet te raken, te duwen of op te blazen.
 */
public class Vadsschip extends Entity {

	private static final EntityDataAccessor<BlockPos> DATA_ANKER =
			SynchedEntityData.defineId(Vadsschip.class, EntityDataSerializers.BLOCK_POS);
	private static final EntityDataAccessor<Integer> DATA_RICHTING =
			SynchedEntityData.defineId(Vadsschip.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> DATA_START =
			SynchedEntityData.defineId(Vadsschip.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> DATA_PERIODE =
			SynchedEntityData.defineId(Vadsschip.class, EntityDataSerializers.INT);

	public static final float DEK = 1f;

	/**
	 * De delen van het schip als multipart-entity: {x, y, z, breedte, hoogte} in schip-ruimte.
	 * De y wordt bij het aanmaken met 1 verhoogd; delen vanaf index 4 krijgen de extra vlag mee.
	 */
	private static final double[][] DELEN = {
			{0, -3, 12, 8.6, 3},
			{0, -3, 4, 8.6, 3},
			{0, -3, -4, 8.6, 3},
			{0, -3, -12, 8.6, 3},
			{-5.6, -1, -6, 2.2, 1},
			{-7.7, -1, -6, 2.2, 1},
			{-9.8, -1, -6, 2.2, 1}
	};

	private final SchipDek[] delen;

	/** Client-kant: gesmoothe kopie van de server-klok; NaN = nog niet gezet. */
	private double klok = Double.NaN;
	/** De route-stand van dit schip, per tik bijgewerkt door {@link #volg()}. */
	private Vaarroute.Stand stand = new Vaarroute.Stand(0, 0, 180, true, 0f);
	/** Client-kant: vorige tijd in de periode, voor de hoorn. */
	private float vorigeT = -1f;
	/** Client-kant: raderhoek, opgeteld naar de vaart. */
	public float raderHoek, raderHoekO;

	public Vadsschip(EntityType<? extends Vadsschip> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
		// Every part is built before the id block below is reserved. The y offset gets 1 added.
		// Parts with index 4 and up (the three 2.2 × 1 entries) get the flag set to true.
		delen = new SchipDek[DELEN.length];
		for (int i = 0; i < DELEN.length; i++) {
			final double[] d = DELEN[i];
			delen[i] = new SchipDek(this,
					new net.minecraft.world.phys.Vec3(d[0], d[1] + 1, d[2]),
					(float) d[3], (float) d[4], i >= 4);
		}
		// Deel-entities krijgen de id's direct na die van het schip: reserveer het hele blok.
		this.setId(ENTITY_COUNTER.getAndAdd(delen.length + 1) + 1);
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// Guards calls to setId that run before the constructor has assigned delen.
		if (delen != null) {
			for (int i = 0; i < delen.length; i++) {
				// Part i gets id + i + 1, which matches the block reserved in the constructor.
				// With 7 parts and the counter at 100, getAndAdd(8) returns 100. The ship gets
				// 101, the parts get 102..108, and the counter ends at 108.
				delen[i].setId(id + i + 1);
			}
		}
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return delen;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		b.define(DATA_ANKER, BlockPos.ZERO);
		b.define(DATA_RICHTING, Direction.NORTH.get2DDataValue());
		b.define(DATA_START, 0L);
		b.define(DATA_PERIODE, 12000);
	}

	/** Zet anker en richting van het schip. */
	void zet(BlockPos anker, Direction richting) {
		entityData.set(DATA_ANKER, anker);
		entityData.set(DATA_RICHTING, richting.get2DDataValue());
	}

	/** Zet de starttik en de periode van de omloop; alleen wat verandert wordt gezet. */
	void zetKlok(long start, int periodeTicks) {
		// get returns a boxed Long or Integer, and != unboxes it against the primitive, so the
		// values are compared, not the references.
		if (entityData.get(DATA_START) != start) entityData.set(DATA_START, start);
		if (entityData.get(DATA_PERIODE) != periodeTicks) entityData.set(DATA_PERIODE, periodeTicks);
	}

	public BlockPos anker() {
		return entityData.get(DATA_ANKER);
	}

	public Direction richting() {
		return Direction.from2DDataValue(entityData.get(DATA_RICHTING));
	}

	/**
	 * Tijd in seconden binnen de huidige periode (minstens 20 tikken); op de client via de
	 * gesmoothe klok zodra die gezet is.
	 */
	public float tijd(float partial) {
		final double nu;
		// The client uses the smoothed clock once it is set. Until then, and on the server, it
		// uses raw game time.
		if (level().isClientSide() && !Double.isNaN(klok)) {
			nu = klok + partial;
		} else {
			nu = level().getGameTime() + partial;
		}
		// The period is clamped to at least 20 ticks, so a smaller or zero synced value cannot
		// divide by zero.
		final int p = Math.max(20, entityData.get(DATA_PERIODE));
		final double f = (nu - entityData.get(DATA_START)) % p;
		// Folds a negative remainder into [0, p). For example, with start 100, game time 50 and p
		// 12000: f = -50, which becomes 11950 ticks, or 597.5 s.
		return (float) ((f < 0 ? f + p : f) / 20.0);
	}

	/** De huidige route-stand. */
	public Vaarroute.Stand stand() {
		return stand;
	}

	/** Ligt aan en is al minstens 1,5 seconde in de periode. */
	public boolean aanLig() {
		// Right after the period starts, the ship does not count as docked yet, even when the
		// route stand says so.
		return stand.aanLig() && tijd(0) >= 1.5f;
	}

	void volg() {
		final Vaarroute r = Schepen.route(anker(), richting());
		stand = r.stand(tijd(0));
		final BlockPos a = anker();
		// Places the ship at the centre of the anchor block plus the route offset, one block above
		// the anchor.
		setPos(a.getX() + 0.5 + stand.x(), a.getY() + 1, a.getZ() + 0.5 + stand.z());
		// Grote draai in de eerste tikken: direct zetten in plaats van interpoleren.
		if (Math.abs(Mth.wrapDegrees(stand.yaw() - getYRot())) > 90 && tickCount < 3) yRotO = stand.yaw();
		setYRot(stand.yaw());

		// Delen meeverplaatsen, gedraaid met het schip.
		final float r2 = -getYRot() * Mth.DEG_TO_RAD;
		for (SchipDek d : delen) {
			// The old position is stored before moving, so the parts render interpolated between
			// ticks.
			d.setOldPosAndRot();
			d.setPos(position().add(d.plek.yRot(r2)));
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) {
			final double server = level().getGameTime();
			// The clock resets to game time when it is unset or more than 40 ticks off. Otherwise
			// it advances 1 per tick and closes 5% of the gap. For example, klok 100 with game
			// time 110 gives 101.5.
			klok = Double.isNaN(klok) || Math.abs(server - klok) > 40 ? server : klok + 1 + (server - klok) * 0.05;
		}
		// Server: ligt de plek op de route niet in geladen terrein, dan weg ermee.
		if (!level().isClientSide()) {
			final Vaarroute r = Schepen.route(anker(), richting());
			final Vaarroute.Stand s = r.stand(tijd(0));
			final BlockPos a = anker();
			final BlockPos wo = BlockPos.containing(a.getX() + 0.5 + s.x(), a.getY(), a.getZ() + 0.5 + s.z());
			// Returns before volg, so a discarded ship is not moved or ticked by Schepen.
			if (!level().isLoaded(wo)) { discard(); return; }
		}

		// Must precede volg so that the previous tick's position becomes the old one.
		setOldPosAndRot();
		volg();
		if (level().isClientSide()) {
			effecten();
		} else {
			Schepen.schipTik(this);
		}
	}

	private void effecten() {
		final float t = tijd(0);
		raderHoekO = raderHoek;
		// Adds degrees per tick: speed / 20 ticks, at 360° per 16.33628 units. A speed of 16.33628
		// turns the paddles 18° per tick.
		raderHoek += stand.vaart() * 360f / 16.33628f / 20f;
		final float r = -getYRot() * Mth.DEG_TO_RAD;

		// Rook uit de twee schoorstenen: wolken bij vaart, kampvuurrook als hij aanligt.
		{
			final boolean vaart = !stand.aanLig();
			// Spawns smoke every 2 ticks while sailing and every 10 ticks while docked.
			if (tickCount % (vaart ? 2 : 10) == 0) {
				for (float fz : new float[] { 1.5f, -3f }) {
					final net.minecraft.world.phys.Vec3 p = position().add(new net.minecraft.world.phys.Vec3(0, 9.6, fz).yRot(r));
					level().addParticle(vaart ? ParticleTypes.CLOUD : ParticleTypes.CAMPFIRE_COSY_SMOKE,
							p.x, p.y, p.z, 0, vaart ? 0.12 : 0.05, 0);
				}
			}
		}

		// Spetters langs beide zijden bij vaart.
		if (!stand.aanLig() && Math.abs(stand.vaart()) > 0.3f && tickCount % 2 == 0) {
			for (int kant = -1; kant <= 1; kant += 2) {
				final net.minecraft.world.phys.Vec3 p = position().add(new net.minecraft.world.phys.Vec3(
						kant * 5.9, 0.1, (random.nextFloat() - 0.5f) * 4f).yRot(r));
				level().addParticle(ParticleTypes.SPLASH, p.x, p.y, p.z, 0, 0.2, 0);
			}
		}

		// Hoorn bij het begin van de periode en bij het moment van terugvaren (routeduur + 4 s).
		if (vorigeT < 0) {
			vorigeT = t;
		} else if (vorigeT < 0.05f && t >= 0.05f || vorigeT < Schepen.route(anker(), richting()).duur + 4f && t >= Schepen.route(anker(), richting()).duur + 4f) {
			level().playLocalSound(getX(), getY() + 8, getZ(), SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(2).value(),
					net.minecraft.sounds.SoundSource.AMBIENT, 6f, 0.6f, false);
		}
		vorigeT = t;
	}

	/** Een willekeurig praatje op rechtsklik met de hoofdhand. */
	public InteractionResult interact(Player player, InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
		// Only server players using the main hand get a message. Every call returns SUCCESS,
		// including off-hand calls and calls on the client.
		if (player instanceof ServerPlayer sp && hand == InteractionHand.MAIN_HAND) {
			sp.sendSystemMessage(net.minecraft.network.chat.Component.translatable("vadsrijk.contra.schip.teaser." + random.nextInt(3)));
		}
		return InteractionResult.SUCCESS;
	}

	/**
	 * Eigen interpolatie: alleen in de eerste tikken wordt de ontvangen positie direct gezet;
	 * daarna volgt het schip zelf de route.
	 */
	private final InterpolationHandler eigen = new InterpolationHandler(this, 0) {
		@Override
		public void interpolateTo(net.minecraft.world.phys.Vec3 position, float yRot, float xRot) {
			// Server positions are applied only during the first two ticks. After that the client
			// computes the position itself from the clock and the route.
			if (tickCount < 2) {
				setPos(position);
				setYRot(yRot);
			}
		}
	};

	@Override
	public InterpolationHandler getInterpolation() {
		return eigen;
	}

	/** Zichtbaar tot 256 blokken afstand. */
	@Override
	public boolean shouldRenderAtSqrDistance(double d) {
		// d is the squared distance, so the render range is 256 blocks.
		return d < 256.0 * 256.0;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(@Nullable Entity other) {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public boolean shouldBeSaved() {
		// The ship is never written to disk, which is why both save methods are empty.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
	}
}
