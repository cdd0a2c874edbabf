package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.SfeerPayloads;

/**
 * Deeltjes en geluiden rond de speler: sporen en gloed bij storm in het woud, spetters en roze stof bij
 * een bui in de weide, en de wind, lampvonken en tijdelijk grijze bloemen wanneer een draak overvliegt.
 */
final class SfeerDeeltjes {

	/**
	 * One shared random source drives every choice of particle, position and sound below.
	 */
	private static final RandomSource R = RandomSource.create();
	private static final DustParticleOptions ROZE = new DustParticleOptions(0xFF9ED2, 0.8f);

	/** Een drakenpas terwijl dit onderweg is. */
	private static final class Pas {
		final int draak;
		final long eind;
		boolean wind;
		boolean grijs;
		final java.util.List<net.minecraft.core.BlockPos> lampen = new java.util.ArrayList<>();

		Pas(int draak, long eind) {
			this.draak = draak;
			this.eind = eind;
		}
	}

	/**
	 * Passes still running, each removed once its end time has passed.
	 */
	private static final java.util.List<Pas> PASSEN = new java.util.ArrayList<>();
	/**
	 * Original block state of every greyed flower, so that herstel can put it back. Grey blocks
	 * are closed eyeblossoms, which grijzeBloemen skips, so a position is never overwritten with
	 * the grey state.
	 */
	private static final java.util.Map<BlockPos, BlockState> GRIJS = new java.util.HashMap<>();
	private static final int GRIJS_TICKS = 200;
	private static long grijsTot;
	private static ClientLevel grijsLevel;

	private SfeerDeeltjes() {
	}

	/**
	 * A pass lives 20 ticks longer than announced. For example, at game time 5000 with ticks 100
	 * it is dropped after 5120.
	 */
	static void pas(SfeerPayloads.DraakPas p) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != null)
			PASSEN.add(new Pas(p.draak(), mc.level.getGameTime() + p.ticks() + 20));
	}

	/**
	 * Drops all passes and restores any greyed flowers right away.
	 */
	static void wis() {
		PASSEN.clear();
		herstel();
	}

	static void tick(Minecraft mc) {
		ClientLevel l = mc.level;
		LocalPlayer p = mc.player;
		if (l == null || p == null)
			return;
		float k = SfeerConfig.sterkte();
		double x = p.getX(), y = p.getY(), z = p.getZ();

		float storm = Momenten.storm(l) * GebiedMist.wWoud;
		if (storm > 0.01f) {
			// Truncating after adding a random fraction turns the fraction into a chance. Strength
			// 0.35 with k 1 gives 3.5, so 3 or 4 particles with equal odds.
			int n = (int) (storm * 10 * k + R.nextFloat());
			for (int i = 0; i < n; i++) {
				double px = x + R.nextGaussian() * 12;
				double py = y + R.nextDouble() * 9 - 1;
				double pz = z + R.nextGaussian() * 12;
				switch (R.nextInt(4)) {
					case 0 -> l.addParticle(ParticleTypes.CRIMSON_SPORE, px, py, pz, 0, 0, 0);
					case 1 -> l.addParticle(ParticleTypes.WARPED_SPORE, px, py, pz, 0, 0, 0);
					default -> l.addParticle(ParticleTypes.SPORE_BLOSSOM_AIR, px, py, pz, 0, 0, 0);
				}
			}
			// af en toe een opstijgend gloeikorreltje.
			if (R.nextFloat() < storm * k)
				l.addParticle(ParticleTypes.GLOW, x + R.nextGaussian() * 8, y + 1 + R.nextDouble() * 4,
						z + R.nextGaussian() * 8, 0, 0.02, 0);
			// A faint resonance sound about once every 160 ticks.
			if (R.nextInt(160) == 0)
				l.playLocalSound(x + R.nextGaussian() * 6, y + 3, z + R.nextGaussian() * 6,
						net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, net.minecraft.sounds.SoundSource.AMBIENT, 0.5f, 0.5f + R.nextFloat() * 0.3f, false);
		}

		// de bui in de weide: spetters en roze stof op de grond rond de speler.
		float bui = Momenten.bui(l) * GebiedMist.wWeide;
		if (bui > 0.01f) {
			int n = (int) (bui * 8 * k + R.nextFloat());
			for (int i = 0; i < n; i++) {
				int px = (int) Math.floor(x + R.nextGaussian() * 9);
				int pz = (int) Math.floor(z + R.nextGaussian() * 9);
				int gy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, px, pz);
				// Alleen waar de grond dicht bij de hoogte van de speler ligt.
				if (Math.abs(gy - y) < 12)
					l.addParticle(R.nextInt(3) == 0 ? ParticleTypes.SPLASH : ROZE, px + R.nextDouble(),
							gy + 0.1, pz + R.nextDouble(), 0, 0.05, 0);
			}
			if (R.nextInt(30) == 0)
				l.playLocalSound(x, y + 4, z, net.minecraft.sounds.SoundEvents.WEATHER_RAIN,
						net.minecraft.sounds.SoundSource.WEATHER, 0.12f * bui, 1.3f, false);
		}

		drakenpas(mc, l, p, k);
		// De grijze bloemen zijn decor: ze mogen nooit uit de wereld blijven plakken.
		if (!GRIJS.isEmpty() && (l != grijsLevel || l.getGameTime() > grijsTot))
			herstel();
	}

	private static void drakenpas(Minecraft mc, ClientLevel l, LocalPlayer p, float k) {
		long nu = l.getGameTime();
		java.util.Iterator<Pas> it = PASSEN.iterator();
		while (it.hasNext()) {
			Pas pas = it.next();
			// Removed only once the end is strictly past. Until then a pass whose dragon is not
			// loaded is kept, so its effects can still start late.
			if (nu > pas.eind) {
				it.remove();
				continue;
			}
			net.minecraft.world.entity.Entity d = l.getEntity(pas.draak);
			if (d == null)
				continue;
			double dx = d.getX() - p.getX(), dz = d.getZ() - p.getZ();
			double dh = Math.sqrt(dx * dx + dz * dz);
			// Flight direction comes from movement since the last tick. When standing still the
			// vector is left unnormalised and close to zero, so particles barely drift.
			double wx = d.getX() - d.xo, wz = d.getZ() - d.zo;
			double wl = Math.sqrt(wx * wx + wz * wz);
			if (wl > 0.001) {
				wx /= wl;
				wz /= wl;
			}

			// eenmalig: windgeluid en de lampen rond de speler verzamelen (hoogstens 48).
			if (dh < 100 && !pas.wind) {
				pas.wind = true;
				l.playLocalSound(p.getX(), p.getY() + 2, p.getZ(), net.minecraft.sounds.SoundEvents.ELYTRA_FLYING,
						net.minecraft.sounds.SoundSource.AMBIENT, 0.55f, 0.55f, false);
				// One scan of a 41×23×41 box, 38663 blocks. After 48 lamps the stream still visits
				// every block but adds nothing.
				net.minecraft.core.BlockPos.betweenClosedStream(
						p.blockPosition().offset(-20, -8, -20),
						p.blockPosition().offset(20, 14, 20)).forEach(b -> {
					if (pas.lampen.size() < 48) {
						BlockState s = l.getBlockState(b);
						if (s.is(net.minecraft.world.level.block.Blocks.LANTERN)
								|| s.is(net.minecraft.world.level.block.Blocks.SOUL_LANTERN)
								|| s.is(net.minecraft.world.level.block.Blocks.SHROOMLIGHT)
								|| s.is(net.minecraft.world.level.block.Blocks.PEARLESCENT_FROGLIGHT)
								|| s.is(net.minecraft.world.level.block.Blocks.OCHRE_FROGLIGHT))
							pas.lampen.add(b.immutable());
					}
				});
			}

			// The thresholds are 100 blocks for wind and lamps, 75 for drifting particles and 60
			// for grey flowers.
			if (dh < 75) {
				// bladeren en wolkjes waaien mee in de vliegrichting van de draak.
				int n = (int) (k * 5 + R.nextFloat());
				for (int i = 0; i < n; i++) {
					double px = p.getX() + R.nextGaussian() * 9;
					double py = p.getY() + 0.5 + R.nextDouble() * 4;
					double pz = p.getZ() + R.nextGaussian() * 9;
					double v = 0.35 + R.nextDouble() * 0.4;
					l.addParticle(R.nextInt(3) == 0 ? ParticleTypes.CHERRY_LEAVES : ParticleTypes.CLOUD,
							px, py, pz, wx * v, 0.02, wz * v);
				}
				if (R.nextInt(25) == 0)
					l.addParticle(ParticleTypes.SMALL_GUST, p.getX() + R.nextGaussian() * 6, p.getY() + 1,
							p.getZ() + R.nextGaussian() * 6, 0, 0, 0);
				// vonkjes uit de lampen, meegeblazen in de vliegrichting.
				for (net.minecraft.core.BlockPos b : pas.lampen)
					if (R.nextInt(3) == 0) {
						double v = 0.08 + R.nextDouble() * 0.1;
						l.addParticle(R.nextBoolean() ? ParticleTypes.SMALL_FLAME : ParticleTypes.END_ROD,
								b.getX() + 0.5, b.getY() + 0.3, b.getZ() + 0.5, wx * v, -0.01, wz * v);
					}
			}

			// Dichtbij worden de bloemen rond de speler tijdelijk grijs.
			if (dh < 60 && !pas.grijs) {
				pas.grijs = true;
				grijzeBloemen(l, p.blockPosition());
			}
		}
	}

	/** Even vaal maken, puur op deze client: de echte bloemen blijven gewoon bewaard. */
	private static void grijzeBloemen(ClientLevel l, net.minecraft.core.BlockPos m) {
		// GRIJS only ever holds positions from one level, so switching level restores the old
		// entries first.
		if (l != grijsLevel)
			herstel();
		grijsLevel = l;
		// Every new pass pushes the grey period to 200 ticks from now.
		grijsTot = l.getGameTime() + GRIJS_TICKS;
		BlockState grijs = net.minecraft.world.level.block.Blocks.CLOSED_EYEBLOSSOM.defaultBlockState();
		net.minecraft.core.BlockPos.betweenClosedStream(m.offset(-22, -8, -22), m.offset(22, 8, 22)).forEach(b -> {
			// At most 320 flowers are greyed in total, across passes.
			if (GRIJS.size() >= 320)
				return;
			BlockState s = l.getBlockState(b);
			// alleen kleine bloemen; gesloten eyeblossoms en wither roses blijven zoals ze zijn.
			if (!s.is(BlockTags.SMALL_FLOWERS) || s.is(net.minecraft.world.level.block.Blocks.CLOSED_EYEBLOSSOM)
					|| s.is(net.minecraft.world.level.block.Blocks.WITHER_ROSE))
				return;
			var v = b.immutable();
			GRIJS.put(v, s);
			// flags 2 | 16: zonder vormupdates naar de buren.
			l.setBlock(v, grijs, 16 | 2);
			if (R.nextInt(3) == 0)
				l.addParticle(ParticleTypes.WHITE_ASH, v.getX() + 0.5, v.getY() + 0.6, v.getZ() + 0.5, 0, 0.02, 0);
		});
	}

	private static void herstel() {
		ClientLevel l = Minecraft.getInstance().level;
		// Only in the level where they were greyed. Blocks that are no longer closed eyeblossoms
		// are left alone. The map is cleared in every case.
		if (l != null && l == grijsLevel)
			for (java.util.Map.Entry<net.minecraft.core.BlockPos, BlockState> e : GRIJS.entrySet())
				if (l.getBlockState(e.getKey()).is(net.minecraft.world.level.block.Blocks.CLOSED_EYEBLOSSOM))
					l.setBlock(e.getKey(), e.getValue(), 16 | 2);
		GRIJS.clear();
	}
}
