package nl.qualero.guhs.feature.vadsrijk.wereld;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.Werver;

/**
 * De poort-mechaniek: aanraken, wakker maken, ontsteken en de vlaggen die
 * bepalen of een speler zelf poorten mag bouwen. De Werver beslist mee wie door mag.
 */
public final class Portalen {

	/** Spelersvlag: je hebt een poort wakkergemaakt. */
	public static final String ONTWAAKT = "vr_w_portaal_ontwaakt";
	/** Spelersvlag: je bent hier zelf al geweest, dus mag eigenhandig poorten bouwen. */
	public static final String BINNEN_GEWEEST = "vr_w_binnen_geweest";

	/** Grootste luchtvlak dat een portaal mag vullen. */
	private static final int MAX_VLAK = 21 * 21;
	/**
	 * Per player, the game time until which portal touches are ignored.
	 */
	private static final Map<UUID, Long> AFKOELEN = new HashMap<>();

	private Portalen() {
	}

	/** Iemand staat tegen een portaal-blok: wakker = overzetten, slapend = ontwaken. */
	public static void aanraking(ServerPlayer speler, BlockPos pos, BlockState state) {
		long nu = speler.level().getGameTime();
		Long tot = AFKOELEN.get(speler.getUUID());
		// During a scene nothing happens and the cooldown is not renewed.
		if ((tot == null || nu >= tot) && !RijkScenes.bezig(speler)) {
			// The 80-tick cooldown is set before the Werver check, so a refused player is not
			// asked again on every tick of contact.
			AFKOELEN.put(speler.getUUID(), nu + 80);
			if (Vadsrijk.in(speler)) {
				// al in het rijk: terug via het commando
				VadsrijkCommando.terug(speler);
				return;
			}
			SpelerData data = Spelers.data(speler);
			// de Werver beslist of je door mag
			if (!Werver.magDoor(speler, speler.level(), pos, state.getValue(PortaalBlok.WAKKER))) {
				Werver.weiger(speler);
				return;
			}
			if (!state.getValue(PortaalBlok.WAKKER)) {
				// ontwaken: de hele knoop tegelijk, de camera kijkt mee
				ontwaak(speler.level(), pos);
				// 200 ticks outlasts the 120-tick scene and the jump at tick 118, so touching
				// during the scene starts nothing new.
				AFKOELEN.put(speler.getUUID(), nu + 200);
				speelOntwaken(speler, pos, state.getValue(PortaalBlok.AXIS));
				data.gezien.add(ONTWAAKT);
				// Tick 118 matches the last camera point. The checks skip players who were removed
				// or who were already brought in some other way.
				Later.na(118, () -> {
					if (!speler.isRemoved() && !Vadsrijk.in(speler)) VadsrijkCommando.naarBinnen(speler, false);
				});
				return;
			}
			// al wakker: direct naar binnen
			VadsrijkCommando.naarBinnen(speler, false);
		}
	}

	/** Maak de hele knoop wakker, waar je ook raakt (max 2000 blokken). */
	public static int ontwaak(ServerLevel level, BlockPos start) {
		Set<BlockPos> gezien = new HashSet<>();
		ArrayDeque<BlockPos> rij = new ArrayDeque<>();
		rij.add(start);
		int n = 0;
		// Only portal blocks spread to their six neighbours, but every inspected position counts
		// toward the 2000, so a node reaches fewer portal blocks than that. Blocks that are
		// already awake are still traversed, so a partly awake node is woken in full.
		while (!rij.isEmpty() && gezien.size() < 2000) {
			BlockPos b = rij.poll();
			if (!gezien.add(b)) continue;
			BlockState s = level.getBlockState(b);
			if (!(s.getBlock() instanceof PortaalBlok)) continue;
			if (!s.getValue(PortaalBlok.WAKKER)) {
				// Flag 2 sends the change to clients without neighbour block updates.
				level.setBlock(b, s.setValue(PortaalBlok.WAKKER, true), 2);
				n++;
				// Particles appear on every sixth woken block only.
				if (n % 6 == 0) level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5, 3, 0.4, 0.4, 0.4, 0.02);
			}
			for (Direction d : Direction.values()) rij.add(b.relative(d));
		}
		// The sounds play even when nothing was woken.
		level.playSound(null, start, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2.0F, 0.7F);
		level.playSound(null, start, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5F, 1.3F);
		return n;
	}

	/** Ontwaken: de camera draait eerst om de poort (je ziet wat er ontwaakt), dán spring je. */
	private static void speelOntwaken(ServerPlayer speler, BlockPos poort, Direction.Axis as) {
		net.minecraft.world.phys.Vec3 m = net.minecraft.world.phys.Vec3.atCenterOf(poort);
		// voor + opzij: de kant vanwaar je kwam, en de vlak-richting loodrecht op de as
		net.minecraft.world.phys.Vec3 voor = as == Direction.Axis.X
				? new net.minecraft.world.phys.Vec3(0, 0, 1)
				: new net.minecraft.world.phys.Vec3(1, 0, 0);
		// voor is turned to point at the player's side of the portal. Axis X gives (0,0,1) or
		// (0,0,-1), and opzij is then (1,0,0) or (-1,0,0); axis Z with voor (1,0,0) gives opzij
		// (0,0,-1).
		if (speler.position().subtract(m).dot(voor) < 0) voor = voor.scale(-1);
		net.minecraft.world.phys.Vec3 opzij = new net.minecraft.world.phys.Vec3(voor.z, 0, -voor.x);
		RijkScene s = nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene.maak("vr_w_ontwaken", 120)
				// 0: recht tegenover de poort
				.camera(0, m.add(voor.scale(4)).add(0, 0.5, 0), m)
				// 1: zijwaarts omhoog: de poort bloeit voor je op
				.camera(40, m.add(voor.scale(12)).add(opzij.scale(6)).add(0, 4, 0), m.add(0, 2, 0))
				// 2: verder, hoger, over het vlak
				.camera(80, m.add(voor.scale(18)).add(opzij.scale(-8)).add(0, 9, 0), m.add(0, 3, 0))
				// 3: vlak voor de poort, kijkend erdoorheen
				.camera(118, m.add(voor.scale(2)).add(0, 1, 0), m.subtract(voor.scale(4)))
				.titel("vadsrijk.wereld.scene.ontwaken.titel", "vadsrijk.wereld.scene.ontwaken.onder", 52, 60, 0xFF9AD5)
				.bouw();
		nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes.speel(speler, s);
		net.minecraft.server.level.ServerLevel l = speler.level();
		// Both sounds use the player's position at the moment they play, not at the moment they
		// were planned.
		Later.na(30, () -> l.playSound(null, speler.blockPosition().offset(0, 30, 0), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.AMBIENT, 0.6F, 0.75F));
		Later.na(70, () -> l.playSound(null, speler.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.5F, 0.6F));
	}

	/**
	 * Steek een portaal aan: vul het lege vlak binnen de poortsteen-rand.
	 *
	 * @return het aantal blokken dat aanstak, 0 als er geen geldig kader stond
	 */
	public static int ontsteek(Level level, BlockPos klik) {
		// X is tried before Z, and for each axis the four in-plane neighbours of the clicked block
		// in this order. The first closed air area found is filled.
		for (Direction.Axis as : new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z}) {
			// ga uit van de klikkant: probeer elk van de vier randrichtingen als start
			Direction links = as == Direction.Axis.X ? Direction.WEST : Direction.NORTH;
			for (Direction d : new Direction[] {Direction.UP, Direction.DOWN, links, links.getOpposite()}) {
				BlockPos start = klik.relative(d);
				if (level.getBlockState(start).isAir()) {
					Set<BlockPos> vlak = vlak(level, start, as);
					// A single air block is not lit; at least 2 are needed.
					if (vlak != null && vlak.size() >= 2) {
						BlockState portaal = WereldRegistry.PORTAAL.get().defaultBlockState()
								.setValue(PortaalBlok.AXIS, as).setValue(PortaalBlok.WAKKER, true);
						// Flag 18 is 2 plus 16: clients get the change and neighbour shape updates
						// are skipped. Blocks placed earlier in this loop are therefore not
						// re-checked while the frame is half filled.
						for (BlockPos b : vlak) level.setBlock(b, portaal, 18);
						return vlak.size();
					}
				}
			}
		}
		return 0;
	}

	/** Het lucht-vlak vanaf [start], via de vier richtingen in het vlak; null als het lekt of te groot is. */
	static Set<BlockPos> vlak(Level level, BlockPos start, Direction.Axis as) {
		Set<BlockPos> uit = new HashSet<>();
		ArrayDeque<BlockPos> rij = new ArrayDeque<>();
		rij.add(start);
		Direction l = as == Direction.Axis.X ? Direction.WEST : Direction.NORTH;
		Direction[] richtingen = {Direction.UP, Direction.DOWN, l, l.getOpposite()};
		while (!rij.isEmpty()) {
			BlockPos b = rij.poll();
			// A position can be queued more than once; this skip counts each one once.
			if (uit.contains(b)) continue;
			BlockState s = level.getBlockState(b);
			if (s.isAir()) {
				uit.add(b);
				// More than 441 (21 x 21) air blocks gives null, which also stops an open area
				// from spreading without end.
				if (uit.size() > MAX_VLAK) return null;
				for (Direction d : richtingen) rij.add(b.relative(d));
			} else if (!s.is(WereldRegistry.POORTSTEEN.get())) {
				// Any block that is neither air nor poortsteen makes the area invalid.
				return null;
			}
		}
		return uit;
	}

	/** Eigenhandig poorten bouwen mag pas als je binnen geweest bent of een poort wakkergemaakt hebt. */
	public static boolean magBouwen(ServerPlayer speler) {
		SpelerData data = Spelers.data(speler);
		// Either flag is enough.
		return data.gezien.contains(BINNEN_GEWEEST) || data.gezien.contains(ONTWAAKT);
	}

	static void geweigerd(ServerPlayer speler) {
		speler.sendOverlayMessage(Component.translatable("vadsrijk.wereld.portaal.eerst_zelf").withStyle(ChatFormatting.LIGHT_PURPLE));
	}
}
