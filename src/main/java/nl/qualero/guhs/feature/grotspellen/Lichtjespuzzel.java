package nl.qualero.guhs.feature.grotspellen;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * De Lichtjespuzzel in de echte wereld: een vloer van puzzellampen, waarbij elk
 * lichtje van het {@link LichtjesRaster} een vak van {@value #CEL}x{@value #CEL}
 * lampen is.
 * <p>
 * Je drukt op een lichtje door erop te landen of door erop te bukken.
 */
public final class Lichtjespuzzel extends GrotSpel {

	/** Eén cel (een lichtje) van de puzzel in blokken. */
	public static final int CEL = 2;
	/** De zijde van de puzzel in blokken: {@value LichtjesRaster#N} cellen × {@value #CEL} blokken. */
	public static final int MAAT = LichtjesRaster.N * CEL;

	/** De hoek van de puzzel met de kleinste x en z. */
	@Nullable private BlockPos hoek;
	/** De staat van de puzzel; {@code null} als er geen potje loopt. */
	@Nullable private LichtjesRaster raster;

	/** Hoe vaak je dit potje gedrukt hebt. */
	private int stappen;
	/** Het minimum aantal drukken voor deze puzzel. */
	private int minimaal;

	// De druk-detectie: de toestand van de vorige tick.
	private boolean wasOpGrond = true;
	private boolean wasGebukt;
	/** De cel waarop het laatst gedrukt is, of -1. */
	private int laatsteX = -1;
	private int laatsteZ = -1;

	Lichtjespuzzel(final UUID npcId) {
		super(npcId);
	}

	@Override
	public Soort soort() {
		return Soort.LICHTJESPUZZEL;
	}

	@Nullable
	public LichtjesRaster raster() {
		return raster;
	}

	@Nullable
	public BlockPos hoek() {
		return hoek;
	}

	public int stappen() {
		return stappen;
	}

	public int minimaal() {
		return minimaal;
	}

	// Ontdekken en heel ------------------------------------------------------------------

	/**
	 * Zoekt in de zaalvloer de puzzellampen op de hoogte van de eerst gevonden
	 * lamp; die moeten samen precies MAATxMAAT blokken beslaan.
	 */
	@Override
	protected boolean zoek(final ServerLevel world, final GuhNpcEntity npc) {
		int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		int y = Integer.MIN_VALUE;
		for (final BlockPos pos : inDeVloer(world, zaalLucht(world, npc), GrotSpellenFeature.PUZZELLAMP.get())) {
			// The height of the first lamp found fixes the floor; lamps at other heights are
			// ignored.
			if (y == Integer.MIN_VALUE) y = pos.getY();
			if (pos.getY() != y) continue;
			minX = Math.min(minX, pos.getX());
			minZ = Math.min(minZ, pos.getZ());
			maxX = Math.max(maxX, pos.getX());
			maxZ = Math.max(maxZ, pos.getZ());
		}
		// Only the bounding box is checked, and it must be exactly MAAT x MAAT (14 x 14). Gaps
		// inside are accepted, and toon skips blocks that are not lamps.
		if (y == Integer.MIN_VALUE
				|| maxX - minX + 1 != MAAT || maxZ - minZ + 1 != MAAT) return false;
		hoek = new BlockPos(minX, y, minZ);
		return true;
	}

	/** De puzzel moet nog op zijn plaats zitten: twee tegenoverliggende hoeken zijn nog lampen. */
	@Override
	protected boolean heel(final ServerLevel world) {
		// Only the corners hoek and hoek + (13, 0, 13) are checked.
		return hoek != null
				&& world.getBlockState(hoek).is(GrotSpellenFeature.PUZZELLAMP.get())
				&& world.getBlockState(hoek.offset(MAAT - 1, 0, MAAT - 1))
						.is(GrotSpellenFeature.PUZZELLAMP.get());
	}

	// Het potje ----------------------------------------------------------------------------

	@Override
	protected int speelTicks() {
		return LichtjesRaster.speelTicks(niveau);
	}

	@Override
	protected void begin(final ServerLevel world, final ServerPlayer p, final GuhNpcEntity npc) {
		// Assumes zoek has set hoek, because the edge positions below use it.
		raster = LichtjesRaster.puzzel(world.getRandom(), LichtjesRaster.drukken(niveau));
		minimaal = raster.minimaal();
		stappen = 0;
		// Starting as on the ground keeps the first tick from counting as a landing.
		wasOpGrond = true;
		wasGebukt = true; // een al ingedrukte sluipknop telt niet als druk
		laatsteZ = -1;
		laatsteX = -1;
		toon(world);

		// De rand die het dichtst bij de NPC ligt: daar zet je de speler neer.
		final int mid = MAAT / 2;
		// The middles of the four sides, one block outside the lamps at floor height, with mid =
		// 7.
		final BlockPos[] randen = {
				hoek.offset(mid, 0, -1), hoek.offset(mid, 0, MAAT),
				hoek.offset(-1, 0, mid), hoek.offset(MAAT, 0, mid) };
		// Yaw per edge in the order above: 0 faces +z, 180 faces -z, -90 faces +x and 90 faces -x,
		// so every start looks across the puzzle.
		final float[] kijk = { 0, 180, -90, 90 }; // naar de puzzel gedraaid
		int beste = 0;
		for (int i = 1; i < randen.length; i++)
			if (randen[i].distSqr(npc.blockPosition()) < randen[beste].distSqr(npc.blockPosition()))
				beste = i;
		final BlockPos start = randen[beste];
		// One block up so the player stands on the block at floor height. Pitch 30 looks down at
		// the floor.
		p.teleportTo(world, start.getX() + 0.5, start.getY() + 1.0, start.getZ() + 0.5,
				Set.of(), kijk[beste], 30, true);
	}

	/** Zet de lampen in de wereld gelijk aan het raster; zonder raster gaan ze allemaal aan. */
	private void toon(final ServerLevel world) {
		if (hoek == null) return;
		for (int x = 0; x < LichtjesRaster.N; x++) for (int z = 0; z < LichtjesRaster.N; z++) {
			// Without a raster every lamp goes on, which opruimen relies on to reset the floor.
			final boolean aan = raster == null || raster.aan(x, z);
			for (int dx = 0; dx < CEL; dx++) for (int dz = 0; dz < CEL; dz++) {
				final BlockPos pos = hoek.offset(x * CEL + dx, 0, z * CEL + dz);
				final BlockState s = world.getBlockState(pos);
				// Only puzzle lamps whose state differs are set. Flag 2 sends the change to
				// clients without updating neighbours.
				if (s.is(GrotSpellenFeature.PUZZELLAMP.get())
						&& s.getValue(GrotSpellenBlocks.AAN) != aan)
					world.setBlock(pos, s.setValue(GrotSpellenBlocks.AAN, aan), 2);
			}
		}
	}

	/**
	 * De cel van het raster bij een wereldpositie.
	 * 
	 * @return {@code {x, z}}, of {@code null} buiten de puzzel
	 */
	@Nullable
	public int[] celVan(final BlockPos pos) {
		if (hoek == null || pos.getY() != hoek.getY()) return null;
		final int x = pos.getX() - hoek.getX(), z = pos.getZ() - hoek.getZ();
		if (x < 0 || z < 0 || x >= MAAT || z >= MAAT) return null;
		// Block offsets 0..13 map to cells 0..6; for example offset 5 is cell 2.
		return new int[] { x / CEL, z / CEL };
	}

	/**
	 * Een druk is landen op de grond, of op de grond de sluipknop indrukken;
	 * dan wordt de cel onder je voeten ingedrukt.
	 */
	@Override
	protected void speelTick(final ServerLevel world, final ServerPlayer p, final GuhNpcEntity npc) {
		final boolean opGrond = p.onGround();
		final boolean gebukt = p.isShiftKeyDown();
		// Both tests fire only on the tick the state changes, so standing or holding sneak presses
		// once.
		final boolean geland = opGrond && !wasOpGrond;
		// Sneaking in the air does not press. The state is still stored, so the player must
		// release and sneak again on the ground.
		final boolean gedrukt = gebukt && !wasGebukt && opGrond;
		wasOpGrond = opGrond;
		wasGebukt = gebukt;
		if (!geland && !gedrukt) return;

		// De cel net onder je voeten.
		final int[] cel = celVan(BlockPos.containing(p.getX(), p.getY() - 0.2, p.getZ()));
		if (cel != null) druk(world, p, cel[0], cel[1]);
	}

	/**
	 * Eén druk op cel {@code (x,z)}: wisselt het lichtje plus zijn buren, werkt
	 * de lampen bij en geeft geluid en deeltjes.
	 * 
	 * @return of er gedrukt is
	 */
	public boolean druk(final ServerLevel world, final ServerPlayer p, final int x, final int z) {
		// Outside the play phase or the grid, nothing is counted and the lamps stay as they are.
		if (fase != Fase.SPELEN || raster == null || !raster.druk(x, z)) return false;
		stappen++;
		laatsteX = x;
		laatsteZ = z;
		toon(world);

		// CEL / 2 = 1 puts this above the middle of the 2x2 cell, one block over the floor.
		final BlockPos m = hoek.offset(x * CEL + CEL / 2, 1, z * CEL + CEL / 2);
		final boolean aan = raster.aan(x, z);
		world.playSound(null, m, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
				0.9f, aan ? 1.6f : 0.9f);
		world.sendParticles(aan ? ParticleTypes.GLOW : ParticleTypes.SMOKE,
				m.getX(), m.getY() + 0.1, m.getZ(), 6, 0.6, 0.1, 0.6, 0.01);
		// Once solved, the level-up sound replaces the progress message.
		if (raster.allesAan()) {
			world.playSound(null, m, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 1.4f);
		} else {
			flits(p, Component.translatable("gui.guhs.lichtjespuzzel.klik",
							raster.aantalAan(), LichtjesRaster.N * LichtjesRaster.N)
					.withStyle(aan ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
		}
		return true;
	}

	@Override
	protected boolean klaar() {
		return raster != null && raster.allesAan();
	}

	@Override
	protected Component balk() {
		return Component.translatable("gui.guhs.lichtjespuzzel.balk",
				raster == null ? 0 : raster.aantalAan(), LichtjesRaster.N * LichtjesRaster.N,
				stappen, minimaal, klok())
				.withStyle(ChatFormatting.LIGHT_PURPLE);
	}

	@Override
	protected int punten() {
		return LichtjesRaster.punten(klaar(), over, stappen, minimaal);
	}

	@Override
	protected int munten(final boolean record) {
		return LichtjesRaster.munten(niveau, klaar(), over, speelTicks(), stappen, minimaal,
				raster == null ? 0 : raster.aantalAan(), record);
	}

	@Override
	protected List<Component> uitslagRegels() {
		if (klaar()) return List.of(
				Component.translatable("quest.guhs.lichtjespuzzel.uitslag",
						stappen, minimaal),
				Component.translatable("quest.guhs.lichtjespuzzel.uitslag_tijd", Math.max(0, over) / 20));
		return List.of(Component.translatable("quest.guhs.lichtjespuzzel.uitslag_niet",
				raster == null ? 0 : raster.aantalAan(), LichtjesRaster.N * LichtjesRaster.N));
	}

	/** Vergeet het raster en zet alle lampen weer aan. */
	@Override
	protected void opruimen(final ServerLevel world) {
		raster = null;
		toon(world);
	}

	// Inventaris ---------------------------------------------------------------------------

	@Override
	protected List<ItemStack> leen() {
		return List.of();
	}
}
