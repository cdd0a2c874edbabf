package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bouwhulp.BouwGeluid;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;

/**
 * Zet een ontwerp in de wereld via het bouw-spook.
 */
public final class Plaatsen {

	/**
	 * De hoek van een object: in x en z gecentreerd voor de geklikte
	 * kant, onder de geklikte kant als die naar beneden wijst.
	 */
	public static BlockPos oorsprong(Ontwerp o, BlockPos geklikt, Direction kant) {
		return oorsprong(o.grootte(), geklikt, kant);
	}

	/** Idem, met alleen de omvang. */
	public static BlockPos oorsprong(Vec3i g, BlockPos geklikt, Direction kant) {
		BlockPos voor = geklikt.relative(kant);
		// Pointing down, the object hangs with its top on the block below the click. For height 3
		// and voor at y 10, it fills y 8 to 10.
		int y = kant == Direction.DOWN ? voor.getY() - g.getY() + 1 : voor.getY();
		// Integer division centres odd sizes exactly. Width 5 shifts by 2; width 4 shifts by 1, so
		// the extra column lies on the positive side.
		return new BlockPos(voor.getX() - (g.getX() - 1) / 2, y, voor.getZ() - (g.getZ() - 1) / 2);
	}

	/** De draai die bij de kijkrichting van de speler hoort. */
	public static Rotation naarSpeler(ServerPlayer p) {
		// The default covers NORTH, so a design facing north is not turned.
		return switch (p.getDirection()) {
			case SOUTH -> Rotation.CLOCKWISE_180;
			case WEST -> Rotation.COUNTERCLOCKWISE_90;
			case EAST -> Rotation.CLOCKWISE_90;
			default -> Rotation.NONE;
		};
	}

	/**
	 * Start een spookbouw op oorsprong, noemt het "naam" en toont de
	 * bediening. Geeft null als de spookbouw niet start.
	 */
	@Nullable
	public static Spook spook(ServerPlayer p, Ontwerp o, BlockPos oorsprong, Rotation draai, String naam) {
		Spook s = Spookbouw.start(p, o, oorsprong, draai, Mirror.NONE);
		if (s != null) {
			Spookbouw.zetNaam(p.level(), s, naam);
			Spookbouw.toonBediening(p, s);
		}
		return s;
	}

	/**
	 * Zet de blokken meteen als spook op hun plek en begint te bouwen;
	 * begint het bouwen niet, dan krijgt de speler de bediening.
	 */
	@Nullable
	public static Spook meteen(ServerPlayer p, Map<BlockPos, BlockState> wereld, String naam) {
		// With nothing to place, the player gets a message and no spook is started.
		if (wereld.isEmpty()) {
			p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.kwast.niets"));
			return null;
		}
		// The smallest x, y and z are taken per axis, so the origin can be a corner with no block
		// in it.
		int x = Integer.MAX_VALUE;
		int y = Integer.MAX_VALUE;
		int z = Integer.MAX_VALUE;
		for (BlockPos b : wereld.keySet()) {
			x = Math.min(x, b.getX());
			y = Math.min(y, b.getY());
			z = Math.min(z, b.getZ());
		}
		Spook s = Spookbouw.start(p, Ontwerp.van(wereld), new BlockPos(x, y, z), Rotation.NONE, Mirror.NONE);
		if (s == null) return null;
		Spookbouw.zetNaam(p.level(), s, naam);
		// The pitch varies between 0.9 and 1.1.
		p.level().playSound(null, p.blockPosition(), BouwGeluid.ZWIEP.get(), SoundSource.PLAYERS, 0.6F,
				0.9F + p.getRandom().nextFloat() * 0.2F);
		Spoken.Bouwen b = Spookbouw.bouw(p, s, false);
		// The controls only appear when building did not begin by itself.
		if (!b.begonnen()) {
			Spookbouw.toonBediening(p, s);
		}
		return s;
	}

	/** Zet de blokken als spook op hun plek in de wereld, met bediening. */
	@Nullable
	public static Spook opWereld(ServerPlayer p, Map<BlockPos, BlockState> wereld, String naam) {
		if (wereld.isEmpty()) {
			p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.kwast.niets"));
			return null;
		}
		int x = Integer.MAX_VALUE;
		int y = Integer.MAX_VALUE;
		int z = Integer.MAX_VALUE;
		for (BlockPos b : wereld.keySet()) {
			x = Math.min(x, b.getX());
			y = Math.min(y, b.getY());
			z = Math.min(z, b.getZ());
		}
		// Unlike meteen, there is no sound and no building; the player always gets the controls.
		return spook(p, Ontwerp.van(wereld), new BlockPos(x, y, z), Rotation.NONE, naam);
	}

	private Plaatsen() {}

}
