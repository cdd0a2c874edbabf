package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Guhrrit als NPC: verschijnen (als makelaar of op vakantie), verdwijnen,
 * scènes zeggen en klikken afhandelen.
 */
public final class Guhrrit {
	/** Aantal losse Guhrrit-zinnen waaruit een klik kiest. */
	public static final int ZINNEN = 6;

	private Guhrrit() {}

	/** De eigenaarloze Guhrrit op {@code pos}; {@code null} in het Vadsrijk of als plaatsen mislukt. */
	@Nullable
	public static GuhNpcEntity verschijn(ServerLevel level, BlockPos pos) {
		return verschijn(level, pos, 0F, false);
	}

	/** Met draairichting en vakantievariant; de sleutel volgt uit de positie. */
	@Nullable
	public static GuhNpcEntity verschijn(ServerLevel level, BlockPos pos, float yaw, boolean vakantie) {
		// The default key comes from the block position. Two calls for the same spot use the same
		// Cast key, and different spots never share one.
		return verschijn(level, pos, yaw, vakantie, "guhrrit@" + pos.asLong());
	}

	/** Sleutel-variant: plaatst de Guhrrit onder een eigen Cast-sleutel. */
	@Nullable
	public static GuhNpcEntity verschijn(ServerLevel level, BlockPos pos, float yaw, boolean vakantie, String sleutel) {
		// No Guhrrit appears in the Vadsrijk; callers must handle null.
		if (Vadsrijk.in(level)) return null;
		Vec3 plek = Vec3.atBottomCenterOf(pos);
		var entiteit = Cast.zet(level, Cast.IEDEREEN, sleutel, "guhrrit",
				vakantie ? GuhNpcEntity.Kind.GUHRRIT_VAKANTIE : GuhNpcEntity.Kind.MAKELAAR_GUHRRIT, plek, yaw, null, false);
		if (entiteit instanceof GuhNpcEntity g) {
			// The kind is set again on whatever Cast.zet returns, so the caller always gets an NPC
			// of the requested variant, or null.
			g.setKind(vakantie ? GuhNpcEntity.Kind.GUHRRIT_VAKANTIE : GuhNpcEntity.Kind.MAKELAAR_GUHRRIT);
			return g;
		}
		return null;
	}

	/** Laat Guhrrit met een wolkje verdwijnen. */
	public static void weg(@Nullable Entity guhrrit) {
		// Null or already removed entities are ignored, so calling weg twice does nothing extra.
		// The cloud only shows on a server level, but discard happens either way.
		if (guhrrit == null || !guhrrit.isAlive()) return;
		if (guhrrit.level() instanceof ServerLevel sl)
			sl.sendParticles(ParticleTypes.CLOUD, guhrrit.getX(), guhrrit.getY() + 0.6, guhrrit.getZ(),
					8, 0.3, 0.3, 0.3, 0.02);
		guhrrit.discard();
	}

	/**
	 * Luisteraars voor een klik op een Guhrrit. De eerste die {@code true}
	 * teruggeeft handelt de klik af; anders volgt een losse Guhrrit-zin.
	 */
	private static final List<java.util.function.BiPredicate<ServerPlayer, GuhNpcEntity>> LUISTERAARS = new ArrayList<>();

	/**
	 * Listeners are only added, never removed, so the order of registration decides which one gets
	 * first say.
	 */
	public static void bijKlik(java.util.function.BiPredicate<ServerPlayer, GuhNpcEntity> luisteraar) {
		LUISTERAARS.add(luisteraar);
	}

	/** Laat {@code guhrrit} de gegeven tekstregels als scène zeggen. */
	public static void zeg(ServerPlayer p, Entity guhrrit, String sleutel, List<String> tekstKeys, Praat.Optie... opties) {
		List<Praat.Regel> regels = new ArrayList<>();
		for (String k : tekstKeys) regels.add(new Praat.Regel(guhrrit, "", k));
		Praat.scene(p, sleutel, regels, opties);
	}

	/** Klik op een Guhrrit-NPC. */
	static void klik(ServerPlayer p, Entity e) {
		// Listeners run in registration order, and the first one that returns true ends the click.
		// Clicks on anything other than a GuhNpcEntity skip the listeners. nextInt(ZINNEN) picks 0
		// to 5, so keys sherlock.guhrrit.0 to sherlock.guhrrit.5 must exist.
		if (e instanceof GuhNpcEntity g)
			for (var luisteraar : LUISTERAARS) if (luisteraar.test(p, g)) return;
		// Niemand handelde de klik af: een losse Guhrrit-zin.
		Praat.open(p, e, "sherlock_verhaal",
				"sherlock.guhrrit." + p.getRandom().nextInt(ZINNEN),
				new Object[0],
				new Praat.Optie(9, "sherlock.optie.doei"));
	}

	/** Eigenaar van de Guhrrit-NPC's in de Cast. */
	static UUID eigenaar() { return Cast.IEDEREEN; }
}
