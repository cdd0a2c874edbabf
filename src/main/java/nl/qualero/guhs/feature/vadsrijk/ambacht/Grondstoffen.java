package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De verzamel-knopen. Elke verzamel-plek in de wereld is een <b>knoop</b> ({@link Node}) die z'n eigen
 * oogst-tijd bijhoudt en een eigen blok op een van z'n posities zet. Wordt een knoop weer vol, dan kan hij
 * <em>verhuizen</em>: z'n oude blok wordt hersteld en een andere positie van de plek krijgt het blok.
 *
 * <p>We zetten alleen een eigen blok op een bestaand blok (opgeslagen) en herstellen dat later. Blokken
 * die hersteld moeten worden terwijl hun chunk niet geladen is, wachten als {@link Wees}.
 */
public final class Grondstoffen extends SavedData {

	public static final SavedDataType<Grondstoffen> TYPE = GuhSavedData.tagType(
		"vr_grondstof_nodes", Grondstoffen::new, Grondstoffen::load, Grondstoffen::save);

	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
	private static final Map<NodeSoort, DeferredBlock<GrondstofBlok>> BLOK = new EnumMap<>(NodeSoort.class);

	/** Max. plaatsingen/herstellingen per tick-ronde. */
	public static final int PLAATS_PER_RONDE = 48;
	public static final int WEES_PER_RONDE = 32;
	/** Wachttijd in ticks voordat een knoop zonder plaatsbare positie het opnieuw probeert. */
	public static final int OPNIEUW = 20 * 60;
	/** Block-update-vlaggen voor het zetten van node-blokken. */
	static final int FLAGS = 18;

	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
	}

	/** Onbreekbaar voor spelers. */
	private static final float NIET_STUKKEN = -1.0f;

	private static BlockBehaviour.Properties eigenschappen(NodeSoort soort) {
		// Destroy time -1 makes the block unbreakable and the high resistance withstands
		// explosions. PushReaction.BLOCK stops pistons from moving it away from its recorded
		// position.
		BlockBehaviour.Properties props = BlockBehaviour.Properties.of().strength(NIET_STUKKEN, 3_600_000f).noLootTable().pushReaction(PushReaction.BLOCK).isValidSpawn((s, a, p, t) -> false);
		return switch (soort) {
			case ERTS -> props.mapColor(MapColor.STONE).sound(SoundType.STONE);
			case HOUT -> props.mapColor(MapColor.WOOD).sound(SoundType.WOOD).noOcclusion();
			case KRUID -> props.mapColor(MapColor.PLANT).sound(SoundType.SWEET_BERRY_BUSH).noCollision().noOcclusion();
			case VIS -> props.mapColor(MapColor.WATER).sound(SoundType.LILY_PAD).noCollision().noOcclusion();
			default -> props.mapColor(MapColor.COLOR_PINK).sound(SoundType.CORAL_BLOCK).noCollision().noOcclusion();
		};
	}

	// KORF krijgt geen blok in de wereld.
	static {
		for (NodeSoort soort : NodeSoort.values()) {
			// Without a registered block, blok(KORF) returns null and staat gives air.
			if (soort == NodeSoort.KORF) continue;
			BLOK.put(soort, BLOCKS.registerBlock("vr_grondstof_" + soort.id,
				p -> new GrondstofBlok(p, soort), () -> eigenschappen(soort)));
		}
	}

	/** Het node-blok voor een soort — null voor soorten zonder blok. */
	@Nullable
	public static GrondstofBlok blok(NodeSoort soort) {
		DeferredBlock<GrondstofBlok> d = BLOK.get(soort);
		return d == null ? null : d.get();
	}

	public static boolean isNode(BlockState staat, NodeSoort soort) {
		return staat.getBlock() instanceof GrondstofBlok b && b.soort == soort;
	}

	public static BlockState staat(NodeSoort soort, int tier, boolean vol) {
		GrondstofBlok blok = blok(soort);
		if (blok == null) return Blocks.AIR.defaultBlockState();
		return blok.defaultBlockState()
			.setValue(GrondstofBlok.TIER, Math.max(1, Math.min(7, tier)))
			.setValue(GrondstofBlok.VOL, vol)
			// Vis- en duiknodes staan in het water.
			.setValue(GrondstofBlok.WATERLOGGED, soort == NodeSoort.VIS || soort == NodeSoort.DUIK);
	}

	/** Een verzamel-knoop. Bewaart het moment waarop hij weer vol is: vol of niet is dan gewoon
	 *  <code>nu &gt;= klaar</code>. */
	public static final class Node {
		/** Index in de spot-lijst van de positie waar het blok staat of als eerste geprobeerd wordt. */
		int idx;
		/** Game-tick vanaf welke deze knoop weer geoogst mag worden. */
		long klaar;
		/** Of de volgende oogst zeldzaam is. */
		boolean zeldzaam;
		/** Het wereld-blok waar het node-blok nu staat (als geplaatst). */
		@Nullable BlockPos pos;
		/** Wat daar stond, om 't te herstellen. */
		@Nullable BlockState oud;
		/** Niet vóór deze tick opnieuw proberen te plaatsen, zolang geen positie plaatsbaar was. */
		long probeerNa;

		public long klaar() { return klaar; }
		public boolean zeldzaam() { return zeldzaam; }
		@Nullable public BlockPos pos() { return pos; }
		@Nullable public BlockState oud() { return oud; }
	}

	private final Map<String, Node> knopen = new LinkedHashMap<>();
	private final List<Wees> wezen = new ArrayList<>();
	/** Teller van tick-rondes, voor het periodiek opruimen. */
	private int ronde;

	/** Hoeveel blokken er nog als wees op herstel wachten (wacht op een geladen chunk). */
	public int wezen() { return wezen.size(); }

	public int geplaatst() {
		int n = 0;
		for (Node x : knopen.values()) if (x.pos != null) n++;
		return n;
	}

	/** Per soort: hoeveel knopen er nu een geplaatst blok hebben. */
	public Map<NodeSoort, Integer> perSoort() {
		Map<NodeSoort, Integer> m = new HashMap<>();
		knopen.forEach((sid, n) -> {
			int dot = sid.lastIndexOf('_');
			// Only nodes whose group still resolves and that have a placed block are counted.
			AmbachtPlekken.Groep g = dot > 0 ? AmbachtPlekken.groep(sid.substring(0, dot)) : null;
			if (g == null || n.pos == null) return;
			m.merge(g.soort(), 1, Integer::sum);
		});
		return m;
	}

	public static Grondstoffen get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** De knoop voor een plek — maakt 'm aan als die er nog niet is. */
	public Node node(PlekWereld.Spot spot) {
		return knopen.computeIfAbsent(spot.id(), sid -> {
			var n = new Node();
			// Startpositie afgeleid van het spot-id, zodat de eerste plaatsing zich spreidt.
			n.idx = Math.floorMod(spot.id().hashCode() * 31, Math.max(1, spot.posities().size()));
			setDirty();
			return n;
		});
	}

	/** De knoop voor een id als die al bestaat — maakt er geen aan. */
	@Nullable
	public Node bekend(String id) {
		return knopen.get(id);
	}

	/** Waar het node-blok voor een spot-positie staat: bij ERTS één blok lager, anders op de positie zelf. */
	public static BlockPos blokPos(NodeSoort soort, BlockPos spotPos) {
		return soort == NodeSoort.ERTS ? spotPos.below() : spotPos;
	}

	/** Waar het node-blok nu staat, of anders waar het geplaatst zou worden. */
	public BlockPos positie(PlekWereld.Spot spot) {
		Node n = node(spot);
		if (n.pos != null) return n.pos;
		// Clamps idx in case the position list got shorter after idx was stored.
		return blokPos(spot.groep().soort(), spot.posities().get(Math.min(n.idx, spot.posities().size() - 1)));
	}

	/** Is deze knoop op dit moment vol (klaar om geoogst te worden)? */
	public boolean vol(ServerLevel level, PlekWereld.Spot spot) {
		return level.getGameTime() >= node(spot).klaar;
	}

	/** Dit plekje is geoogst. */
	public void geoogst(ServerLevel level, PlekWereld.Spot spot, long klaar, boolean zeldzaam) {
		Node n = node(spot);
		n.klaar = klaar;
		n.zeldzaam = zeldzaam;
		setDirty();
		if (n.pos != null && level.isLoaded(n.pos)) {
			BlockState st = level.getBlockState(n.pos);
			if (isNode(st, spot.groep().soort()) && st.getValue(GrondstofBlok.VOL)) {
				// Same value as FLAGS. Only loaded blocks are updated here; bijwerk brings the
				// rest in line later.
				level.setBlock(n.pos, st.setValue(GrondstofBlok.VOL, false), 18);
			}
		}
	}

	/** Maakt de knoop meteen vol. */
	public void maakVol(PlekWereld.Spot spot, boolean zeldzaam) {
		Node n = node(spot);
		// Game time 0 is never in the future, so the node counts as full from now on.
		n.klaar = 0L;
		n.zeldzaam = zeldzaam;
		setDirty();
	}

	/** Zet het moment waarop de knoop weer vol is. */
	public void zetKlaar(PlekWereld.Spot spot, long klaar) {
		node(spot).klaar = klaar;
		setDirty();
	}

	/** Bestaande knoop wissen. */
	public void wis(String spotId) {
		knopen.remove(spotId);
		setDirty();
	}

	/** Werkt de knopen bij van alle plekken in de buurt van spelers, herstelt wezen en ruimt periodiek op. */
	static void tick(MinecraftServer server) {
		ServerLevel level = Vadsrijk.level(server);
		// Without players nothing runs, not even orphan restores or the round counter.
		if (level == null || level.players().isEmpty()) return;
		Grondstoffen g = get(server);
		Map<String, PlekWereld.Spot> spots = new LinkedHashMap<>();
		for (ServerPlayer p : level.players()) {
			for (PlekWereld.Spot s : Verzamelen.inBuurt(p, 64.0)) {
				if (s.groep().soort() != NodeSoort.KORF && s.posities().size() > 0) {
					// A spot near several players is kept once, by id; the first one seen wins.
					spots.putIfAbsent(s.id(), s);
				}
			}
		}
		// A one-element array lets bijwerk spend a single budget shared by all spots in this tick.
		int[] budget = {PLAATS_PER_RONDE};
		g.herstelWezen(level, WEES_PER_RONDE);
		// ronde only advances on ticks with players in the level, so cleanup runs every 30 such
		// ticks.
		if (++g.ronde % OPRUIM_RONDES == 0) {
			g.opruimen(level);
		}
		for (PlekWereld.Spot s : spots.values()) {
			g.bijwerk(level, s, budget);
		}
	}

	/** Brengt het node-blok van één plek in lijn met de knoop; plaatst het zo nodig (binnen het budget). */
	public void bijwerk(ServerLevel level, PlekWereld.Spot spot, int[] budget) {
		AmbachtPlekken.Groep g = spot.groep();
		NodeSoort soort = g.soort();
		if (soort == NodeSoort.KORF || spot.posities().isEmpty()) return;
		Node n = node(spot);
		long nu = level.getGameTime();
		boolean vol = nu >= n.klaar;
		if (n.pos != null) {
			// The spot no longer lists this block position. Remove the block, then fall through to
			// place it at a valid position in this same call.
			if (!hoort(spot, n.pos)) {
				weg(level, n, soort);
			} else if (level.isLoaded(n.pos)) {
				BlockState st = level.getBlockState(n.pos);
				if (!isNode(st, soort)) {
					// Het blok is verdwenen: opnieuw plaatsen.
					n.pos = null;
					n.oud = null;
					setDirty();
				} else {
					// The node just became full while the block still shows empty. Prefer moving
					// to another position, and only mark it full in place when no move is
					// possible.
					if (vol && !st.getValue(GrondstofBlok.VOL)) {
						if (!verhuis(level, spot, n, budget)) {
							level.setBlock(n.pos, staat(soort, g.uiterlijk(), true), 18);
						}
						return;
					}
					// Tier is compared after the same 1..7 clamp that staat applies, so an
					// out-of-range uiterlijk does not rewrite the block every tick.
					if (st.getValue(GrondstofBlok.VOL) != vol
						|| st.getValue(GrondstofBlok.TIER) != Math.max(1, Math.min(7, g.uiterlijk()))) {
						level.setBlock(n.pos, staat(soort, g.uiterlijk(), vol), 18);
						return;
					}
				}
			}
		}
		if (n.pos == null && budget[0] > 0 && nu >= n.probeerNa) {
			int k = spot.posities().size();
			boolean nietGeladen = false;
			for (int j = 0; j < k; j++) {
				// Scans every position once, starting at idx and wrapping. For example, idx 3 with
				// 5 positions tries 3, 4, 0, 1, 2.
				int i = (n.idx + j) % k;
				BlockPos p = spot.posities().get(i);
				if (!geladen(level, soort, p)) {
					nietGeladen = true;
				} else if (magHier(level, soort, p)) {
					plaats(level, spot, n, i, vol);
					budget[0]--;
					return;
				}
			}
			// Alleen wachten als alles geladen was en toch niets paste.
			if (!nietGeladen) {
				n.probeerNa = nu + OPNIEUW;
			}
		}
	}

	/** Verplaatst het blok naar een willekeurige andere plaatsbare positie van de plek. */
	private boolean verhuis(ServerLevel level, PlekWereld.Spot spot, Node n, int[] budget) {
		int k = spot.posities().size();
		// Moving needs at least two positions and a unit of budget.
		if (k < 2 || budget[0] <= 0 || n.pos == null) return false;
		NodeSoort soort = spot.groep().soort();
		int start = level.getRandom().nextInt(k);
		for (int j = 0; j < k; j++) {
			int i = (start + j) % k;
			BlockPos p = spot.posities().get(i);
			// Skips the current index and any position whose block position equals the current
			// one; for ERTS that block is one below the spot.
			if (i != n.idx && !blokPos(soort, p).equals(n.pos) && geladen(level, soort, p) && magHier(level, soort, p)) {
				// Restore uses the current pos and oud, so it must run before plaats overwrites
				// them with the new position.
				herstel(level, n.pos, n.oud, soort);
				plaats(level, spot, n, i, true);
				budget[0]--;
				return true;
			}
		}
		return false;
	}

	private void plaats(ServerLevel level, PlekWereld.Spot spot, Node n, int i, boolean vol) {
		NodeSoort soort = spot.groep().soort();
		// Stored in the node, so an immutable position is kept.
		BlockPos t = blokPos(soort, spot.posities().get(i)).immutable();
		// Captured before setBlock so weg and herstel can put this state back.
		n.oud = level.getBlockState(t);
		n.pos = t;
		n.idx = i;
		level.setBlock(t, staat(soort, spot.groep().uiterlijk(), vol), 18);
		setDirty();
	}

	/** Haalt het blok van een knoop weg; is de chunk niet geladen, dan wordt het een wees. */
	private void weg(ServerLevel level, Node n, NodeSoort soort) {
		// Without a recorded oud nothing is restored; the node's position is cleared either way.
		if (n.pos != null && n.oud != null) {
			if (level.isLoaded(n.pos)) {
				herstel(level, n.pos, n.oud, soort);
			} else {
				wezen.add(new Wees(n.pos, n.oud));
			}
		}
		n.pos = null;
		n.oud = null;
		setDirty();
	}

	/** Zet het oude blok terug, maar alleen als er nog een node-blok (van deze soort, als gegeven) staat. */
	static void herstel(ServerLevel level, BlockPos pos, @Nullable BlockState oud, @Nullable NodeSoort soort) {
		BlockState st = level.getBlockState(pos);
		// Leaves the position alone if the node block is gone. A null soort, as used for orphans
		// and allesWeg, accepts a node block of any soort. A null oud restores air.
		if (st.getBlock() instanceof GrondstofBlok b && (soort == null || b.soort == soort)) {
			level.setBlock(pos, oud == null ? Blocks.AIR.defaultBlockState() : oud, 18);
		}
	}

	private void herstelWezen(ServerLevel level, int max) {
		if (wezen.isEmpty()) return;
		int n = 0;
		Iterator<Wees> it = wezen.iterator();
		// Unloaded orphans are skipped without counting toward max, so one call can walk the whole
		// list but restores at most max.
		while (it.hasNext() && n < max) {
			Wees w = it.next();
			if (level.isLoaded(w.pos())) {
				herstel(level, w.pos(), w.oud(), null);
				it.remove();
				n++;
				setDirty();
			}
		}
	}

	/** Verwijdert knopen waarvan de plek niet meer in de bekende plekken van hun groep staat. */
	public int opruimen(ServerLevel level) {
		PlekWereld pw = PlekWereld.get(level.getServer());
		int weg = 0;
		Iterator<Map.Entry<String, Node>> it = knopen.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Node> e = it.next();
			String id = e.getKey();
			// Ids are "<group>_<suffix>"; splitting at the last underscore lets group ids contain
			// underscores. Without an underscore, or with one at position 0, the node is kept.
			int dot = id.lastIndexOf('_');
			AmbachtPlekken.Groep g = dot > 0 ? AmbachtPlekken.groep(id.substring(0, dot)) : null;
			if (g != null && g.soort() != NodeSoort.KORF) {
				List<PlekWereld.Spot> l = pw.bekend(g);
				// A null list means the group is unknown to PlekWereld, so its nodes are kept.
				if (l != null && l.stream().noneMatch(s -> s.id().equals(id))) {
					weg(level, e.getValue(), g.soort());
					it.remove();
					weg++;
				}
			}
		}
		if (weg > 0) setDirty();
		return weg;
	}

	/** Haalt alle node-blokken weg en wist alle knopen. */
	public void allesWeg(ServerLevel level) {
		for (Node n : knopen.values()) {
			if (n.pos != null && n.oud != null) {
				if (level.isLoaded(n.pos)) {
					herstel(level, n.pos, n.oud, null);
				} else {
					wezen.add(new Wees(n.pos, n.oud));
				}
			}
		}
		// Orphans queued above remain and are restored later by herstelWezen.
		knopen.clear();
		setDirty();
	}

	/** Staat deze blok-positie nog bij een van de posities van de plek? */
	private static boolean hoort(PlekWereld.Spot spot, BlockPos pos) {
		for (BlockPos p : spot.posities()) {
			if (blokPos(spot.groep().soort(), p).equals(pos)) return true;
		}
		return false;
	}

	private static boolean geladen(ServerLevel level, NodeSoort soort, BlockPos p) {
		// Both positions must be loaded, since for ERTS the node block sits in a different block
		// than the spot.
		return level.isLoaded(blokPos(soort, p)) && level.isLoaded(p);
	}

	/** Of het node-blok van deze soort bij deze spot-positie geplaatst mag worden. */
	public static boolean magHier(ServerLevel level, NodeSoort soort, BlockPos spotPos) {
		BlockPos p = blokPos(soort, spotPos);
		BlockState st = level.getBlockState(p);

		// Nooit iets met een block entity vervangen, en nooit een ander node-blok.
		if (st.hasBlockEntity() || st.getBlock() instanceof GrondstofBlok) return false;

		// The checked block is blokPos, one below the spot for ERTS. HOUT and KRUID also need the
		// spot itself free and solid natural ground below it.
		return switch (soort) {
			// Alleen natuurlijk, vol, droog gesteente (geen bedrock) met vrije ruimte erboven.
			case ERTS -> st.isCollisionShapeFullBlock(level, p) && st.getFluidState().isEmpty()
				&& PlekWereld.natuur(st) && !st.is(Blocks.BEDROCK) && vrij(level, spotPos);
			// Op een vrije plek boven natuurlijke, volle grond.
			case HOUT, KRUID -> {
				BlockState grond = level.getBlockState(spotPos.below());
				yield vrij(level, spotPos) && !(st.getBlock() instanceof DoublePlantBlock)
					&& grond.isCollisionShapeFullBlock(level, spotPos.below()) && PlekWereld.natuur(grond)
					&& !(grond.getBlock() instanceof GrondstofBlok);
			}
			// In bronwater met lucht erboven, of in een wak of honing.
			case VIS -> (st.is(Blocks.WATER) && level.getFluidState(p).isSource()
				&& level.getBlockState(p.above()).isAir())
				|| PlekWereld.wak(level, p) || PlekWereld.honing(level, p);
			// In bronwater boven een volle bodem.
			case DUIK -> {
				BlockState grond = level.getBlockState(p.below());
				yield st.is(Blocks.WATER) && level.getFluidState(p).isSource()
					&& grond.isCollisionShapeFullBlock(level, p.below())
					&& !(grond.getBlock() instanceof GrondstofBlok);
			}
			default -> false;
		};
	}

	/** Lucht, of een vervangbaar blok zonder vloeistof, botsing of block entity. */
	private static boolean vrij(ServerLevel level, BlockPos p) {
		BlockState s = level.getBlockState(p);
		// Parsed as isAir() || (canBeReplaced && no fluid && no collision && no block entity), so
		// air passes without the other checks.
		return s.isAir() || s.canBeReplaced() && s.getFluidState().isEmpty()
			&& s.getCollisionShape(level, p).isEmpty() && !s.hasBlockEntity();
	}

	// ---- opslag ----

	CompoundTag save() {
		var tag = new CompoundTag();
		var kinderen = new CompoundTag();
		knopen.forEach((id, n) -> {
			var k = new CompoundTag();
			k.putInt("idx", n.idx);
			k.putLong("klaar", n.klaar);
			k.putBoolean("zeldzaam", n.zeldzaam);
			// pos is saved only together with oud, so a loaded node has either both or neither.
			if (n.pos != null && n.oud != null) {
				k.putLong("pos", n.pos.asLong());
				k.put("oud", NbtUtils.writeBlockState(n.oud));
			}
			kinderen.put(id, k);
		});
		tag.put("nodes", kinderen);
		var wz = new ListTag();
		for (Wees w : wezen) {
			var k = new CompoundTag();
			k.putLong("pos", w.pos().asLong());
			k.put("oud", NbtUtils.writeBlockState(w.oud()));
			wz.add(k);
		}
		tag.put("wezen", wz);
		return tag;
	}

	static Grondstoffen load(CompoundTag tag) {
		var g = new Grondstoffen();
		var nodes = tag.getCompoundOrEmpty("nodes");
		for (String id : nodes.keySet()) {
			var k = nodes.getCompoundOrEmpty(id);
			var n = new Node();
			n.idx = k.getIntOr("idx", 0);
			n.klaar = k.getLongOr("klaar", 0L);
			n.zeldzaam = k.getBooleanOr("zeldzaam", false);
			if (k.contains("pos")) {
				n.pos = BlockPos.of(k.getLongOr("pos", 0L));
				n.oud = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, k.getCompoundOrEmpty("oud"));
			}
			int dot = id.lastIndexOf('_');
			// Groep bestaat niet meer: een geplaatst blok wordt een wees die later hersteld wordt.
			if (dot > 0 && AmbachtPlekken.groep(id.substring(0, dot)) == null && n.pos != null && n.oud != null) {
				g.wezen.add(new Wees(n.pos, n.oud));
				continue;
			}
			g.knopen.put(id, n);
		}
		for (Tag x : tag.getListOrEmpty("wezen")) {
			if (x instanceof CompoundTag k) g.wezen.add(new Wees(
				BlockPos.of(k.getLongOr("pos", 0L)), NbtUtils.readBlockState(BuiltInRegistries.BLOCK, k.getCompoundOrEmpty("oud"))));
		}
		return g;
	}

	/** Om de hoeveel tick-rondes de knopen worden opgeruimd. */
	static final int OPRUIM_RONDES = 30;

	/** Een eigen kopie via de echte save/load. */
	public static Grondstoffen rondje(Grondstoffen back) {
		// Round-trips through save and load, so the copy shares no Node objects with back.
		return load(back.save());
	}

	/** Een blok dat nog hersteld moet worden zodra z'n chunk geladen is. */
	record Wees(BlockPos pos, BlockState oud) {}
}
