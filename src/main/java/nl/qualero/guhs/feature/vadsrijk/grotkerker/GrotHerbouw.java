package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.feature.vadsrijk.puzzels.PuzzelData;
import nl.qualero.guhs.feature.vadsrijk.puzzels.Puzzels;

import org.slf4j.Logger;

/**
 * Herbouwt een grotkerker naar de blokken van de kaarttegels.
 *
 * <p>
 * Dit commando:
 * <ul>
 * <li>neemt de grotdoos uit de kerker-JSON, verdiept met 40 blokken;
 * <li>haalt los water onder de grot weg (alleen onder de oppervlaktegrens en
 * waar de kaart geen vloeistof heeft);
 * <li>zet elk blok in de doos dat niet matcht met de kaart;
 * <li>slaat dungeondeuren, puzzelgebieden en wat boven het oppervlak ligt over;
 * dat staat in het verslag.
 * </ul>
 * Een groep in de dungeon of een speler in de grot laat een echte run weigeren.
 * Elke echte run zet eerst een compressed backup NBT van de doos
 * (world/data/vr_grot_backup_ID_DATUM.nbt). Zonder vlag is het een proefrun
 * (géén backup, géén wijziging).
 */
public final class GrotHerbouw {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Hoeveel blokken onder de doos ook bekeken worden (alleen los water). */
	public static final int ONDER = 40;

	private GrotHerbouw() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(GrotHerbouw::commando);
	}

	/** Herbouwdata uit de kerker-JSON: de doos en een hoogteraster (grens) van het oppervlak. */
	public record Data(String id, BoundingBox doos, int gx0, int gz0, int gw, int gd, short[] grens) {

		/**
		 * Oppervlaktehoogte bij (x, z); buiten het raster Integer.MIN_VALUE, zodat
		 * daar niets onder het oppervlak ligt.
		 */
		public int grens(int x, int z) {
			int i = x - gx0;
			int j = z - gz0;
			if (i < 0 || j < 0 || i >= gw || j >= gd) {
				// Because every y is above MIN_VALUE, plan never changes columns outside the
				// raster. Inside the box they only count as above the surface, and water below
				// them is never removed.
				return Integer.MIN_VALUE;
			}
			// Row-major raster. With gw=10, the point (x0+3, z0+2) reads index 2*10+3=23.
			return grens[j * gw + i];
		}
	}

	@Nullable
	public static Data data(String gid) {
		var o = Kerkers.json(gid);
		// null without kerker JSON or without a herbouw section. Callers treat that as "no herbouw
		// data".
		if (o == null || !o.has("herbouw")) {
			return null;
		}
		var h = o.getAsJsonObject("herbouw");
		var d = h.getAsJsonArray("doos");
		var g = h.getAsJsonObject("grens");
		// Array order is minX, minY, minZ, maxX, maxY, maxZ.
		return new Data(gid, new BoundingBox(d.get(0).getAsInt(), d.get(1).getAsInt(), d.get(2).getAsInt(),
				d.get(3).getAsInt(), d.get(4).getAsInt(), d.get(5).getAsInt()), g.get("x0").getAsInt(),
				g.get("z0").getAsInt(), g.get("w").getAsInt(), g.get("d").getAsInt(),
				Kerkers.shorts(g.get("data").getAsString()));
	}

	/** Resultaat van een (proef)run: tellers, de te zetten blokken en het verslag. */
	public static final class Uitslag {
		public final String id;
		public int veranderd;
		public int bovenAnders;
		public int deur;
		public int puzzel;
		public int waterOnder;
		public int blokEntiteiten;
		public int geschreven;
		/** Te zetten posities; de staat per index staat in staten. */
		public final List<BlockPos> posities = new ArrayList<>();
		/**
		 * Parallel to posities; set only within this package.
		 */
		final List<BlockState> staten = new ArrayList<>();
		/** Naam van de compressed-NBT backup (alleen na een echt run). */
		@Nullable
		public String backup;

		Uitslag(String id) {
			this.id = id;
		}

		/** Het verslag: cijfers plus de overgeslagen zaken, expliciet. */
		public String tekst(boolean echt) {
			return (echt ? "Herbouw " : "Proefrun herbouw ") + id + ": " + veranderd
					+ " blokken onder het oppervlak " + (echt ? "veranderd" : "anders") + ", " + bovenAnders
					+ " anders op/boven het oppervlak (nooit aangeraakt), " + waterOnder + " los water onder de grot"
					+ (echt ? " weg" : " weg te halen") + ", overgeslagen: " + deur + " deurblokken, " + puzzel
					+ " puzzelblokken" + (blokEntiteiten > 0 ? ", " + blokEntiteiten
							+ " blokken met data (zonder hun data gezet)" : "")
					+ (backup != null
							? ". Backup: world/data/" + backup + " (terug: /guhs vadsrijk grotten herstel " + id + " "
									+ backup + ")"
							: "");
		}
	}

	/**
	 * Blokken van één kaarttegel (64×64) op wereldpositie; blokken met nbt worden
	 * alleen geteld in nbtTeller.
	 */
	static Map<Long, BlockState> tegelBlokken(ServerLevel sl, int tx, int tz, int[] nbtTeller) {
		Map<Long, BlockState> uit = new HashMap<>();
		var t = KaartFeature.tegel(sl, tx, tz);
		if (t.isEmpty()) {
			return uit;
		}
		var tag = t.get().save(new CompoundTag());
		var blokken = sl.registryAccess()
				.lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK);
		var pal = tag.getListOrEmpty("palette");
		BlockState[] staten = new BlockState[pal.size()];
		for (int i = 0; i < pal.size(); i++) {
			staten[i] = net.minecraft.nbt.NbtUtils.readBlockState(blokken, pal.getCompoundOrEmpty(i));
		}
		var bl = tag.getListOrEmpty("blocks");
		for (int i = 0; i < bl.size(); i++) {
			var b = bl.getCompoundOrEmpty(i);
			var pos = b.getListOrEmpty("pos");
			int s = b.getIntOr("state", 0);
			// An entry with a palette index out of range is dropped, and its position falls back
			// to air in plan.
			if (s < 0 || s >= staten.length) {
				continue;
			}
			if (b.contains("nbt")) {
				// Counts every block with data in the whole 64×64 tile, not only those inside the
				// box. The state is placed without that data.
				nbtTeller[0]++;
			}
			// Tile-local position plus tx*64 / tz*64 gives the world position. A missing pos entry
			// counts as 0.
			uit.put(BlockPos.asLong(tx * 64 + pos.getIntOr(0, 0), pos.getIntOr(1, 0), tz * 64 + pos.getIntOr(2, 0)),
					staten[s]);
		}
		return uit;
	}

	/** De puzzelgebieden die deze grot raken: nooit aangeraakt. */
	static List<BoundingBox> puzzels(net.minecraft.server.MinecraftServer server, BoundingBox doos) {
		List<BoundingBox> uit = new ArrayList<>();
		var data = PuzzelData.get(server);
		for (var d : Puzzels.defs()) {
			var p = data.plek(d.id());
			if (p == null) {
				continue;
			}
			// The puzzle area is padded by 2 on the sides and top and by 10 below the origin.
			var b = new BoundingBox(p.origin().getX() - 2, p.origin().getY() - 10, p.origin().getZ() - 2,
					p.origin().getX() + p.breed() + 2, p.origin().getY() + p.hoogte() + 2, p.origin().getZ() + p.diep()
							+ 2);
			if (b.intersects(doos)) {
				uit.add(b);
			}
		}
		return uit;
	}

	/** Berekent wat een run zou doen — ook de proefrun. */
	public static Uitslag plan(ServerLevel sl, Data d, @Nullable BoundingBox beperk) {
		var u = new Uitslag(d.id());
		var b = beperk == null ? d.doos() : beperk;
		Map<Long, Map<Long, BlockState>> tegels = new HashMap<>();
		int[] nbt = { 0 };
		var puzzels = puzzels(sl.getServer(), b);
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int x = b.minX(); x <= b.maxX(); x++) {
			for (int z = b.minZ(); z <= b.maxZ(); z++) {
				// floorDiv sends negative coordinates to the tile below. x=-1 gives tile -1, where
				// plain division would give 0 and read the wrong tile.
				int tx = Math.floorDiv(x, 64);
				int tz = Math.floorDiv(z, 64);
				// Packs the tile coordinates into one key: tx in the high 32 bits, tz in the low
				// 32. The mask stops a negative tz from sign-extending over tx, so tx=1, tz=-1
				// gives 0x00000001FFFFFFFF.
				var tegel = tegels.computeIfAbsent(((long) tx << 32) | (tz & 0xFFFFFFFFL),
						k -> tegelBlokken(sl, tx, tz, nbt));
				int grens = d.grens(x, z);
				sl.getChunk(x >> 4, z >> 4); // chunk laden
				// A restricted run (beperk) does not look below its box.
				for (int y = b.minY() - (beperk == null ? ONDER : 0); y <= b.maxY(); y++) {
					m.set(x, y, z);
					// A position the tile does not list is expected to be air. If no tile exists,
					// the map is empty and every differing block in the column counts toward air.
					var wil = tegel.getOrDefault(m.asLong(), Blocks.AIR.defaultBlockState());
					var nu = sl.getBlockState(m);
					// Identity comparison works because block states are shared instances.
					if (nu == wil) {
						continue;
					}
					// Below the box only loose water is removed, and only where the map has no
					// fluid and the column is at or under the surface.
					if (y < b.minY()) {
						// onder de doos: alleen los water weghalen
						if ((nu.getFluidState().is(Fluids.WATER) || nu.getFluidState().is(Fluids.FLOWING_WATER))
								&& wil.getFluidState().isEmpty() && y <= grens) {
							u.waterOnder++;
							u.posities.add(m.immutable());
							u.staten.add(wil);
						}
						continue;
					}
					if (y > grens) { // boven het oppervlak: niet aanraken
						u.bovenAnders++;
						continue;
					}
					// Tests the current block, so a door stays even if the map wants something
					// else there.
					if (nu.is(DungeonDeur.BLOK.get())) { // dungeondeuren blijven staan
						u.deur++;
						continue;
					}
					// Effectively final copies for the lambda.
					int fx = x, fy = y, fz = z;
					if (puzzels.stream().anyMatch(p -> p.isInside(fx, fy, fz))) {
						u.puzzel++;
						continue;
					}
					u.veranderd++;
					u.posities.add(m.immutable());
					u.staten.add(wil);
				}
			}
		}
		u.blokEntiteiten = nbt[0];
		return u;
	}

	/** Reden om een echte run te weigeren, of null. */
	@Nullable
	public static String weiger(ServerLevel sl, KerkerData.Kerker k, Data d) {
		if (DungeonRij.instantie(k.id()) != null) {
			return "er is een groep in deze dungeon: wacht tot hij leeg is (of /guhs vadsrijk grot reset "
					+ k.id() + ")";
		}
		for (var p : sl.players()) {
			// A 4-block margin around the box also counts as in the grot.
			if (d.doos().inflatedBy(4).isInside(p.blockPosition())) {
				return p.getGameProfile().name() + " staat in de grot";
			}
		}
		return null;
	}

	/**
	 * Het echte run: backup (compressed NBT), de grot resetten, dan de herbouw.
	 */
	public static Uitslag echt(ServerLevel sl, KerkerData.Kerker k, Data d, @Nullable BoundingBox beperk) throws IOException {
		var b = beperk == null ? d.doos() : beperk;
		int onder = beperk == null ? ONDER : 0;
		var min = new BlockPos(b.minX(), b.minY() - onder, b.minZ());
		// eerst de backup (als die niet kan: niets verandert)
		var kopie = new StructureTemplate();
		// The copy starts ONDER blocks below the box and is that much taller, so the removed water
		// under the grot is part of the backup too.
		kopie.fillFromWorld(sl, min, new Vec3i(b.getXSpan(), b.getYSpan() + onder, b.getZSpan()), false, List.of());
		String stempel = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		String naam = "vr_grot_backup_" + k.id() + "_" + stempel + ".nbt";
		Path map = sl.getServer().getWorldPath(LevelResource.ROOT).resolve("data");
		// Every step up to writeCompressed can throw IOException before the world is touched. That
		// is why herbouwCmd can report that nothing changed.
		Files.createDirectories(map);
		var t = new CompoundTag();
		t.putString("grot", k.id());
		t.putIntArray("oorsprong", new int[] { min.getX(), min.getY(), min.getZ() });
		t.put("blokken", kopie.save(new CompoundTag()));
		NbtIo.writeCompressed(t, map.resolve(naam));
		// The reset runs after the backup and before plan, so plan compares the map against the
		// reset grot and not the state the backup holds.
		GrotKerker.reset(sl, k, GrotKerker.run(k.id()), null);
		var u = plan(sl, d, beperk);
		u.backup = naam;
		// posities and staten are always appended together, so index i in one matches index i in
		// the other.
		for (int i = 0; i < u.posities.size(); i++) {
			sl.setBlock(u.posities.get(i), u.staten.get(i), 50);
			u.geschreven++;
		}
		LOGGER.info("[Vadsrijk] grot {} herbouwd: {} blokken, {} water onder de grot weg, backup data/{}", k.id(),
				u.veranderd, u.waterOnder, naam);
		return u;
	}

	/** Zet een backup terug: alleen een backup van deze grot, alleen onder world/data. */
	@Nullable
	public static String herstel(ServerLevel sl, String gid, String bestand) {
		// Allows only a plain file name starting with this grot's prefix, so the resolved path
		// stays directly under world/data.
		if (bestand.contains("/") || bestand.contains("\\") || bestand.contains("..")
				|| !bestand.startsWith("vr_grot_backup_" + gid + "_")) {
			return "geen backup van " + gid + ": " + bestand;
		}
		Path f = sl.getServer().getWorldPath(LevelResource.ROOT).resolve("data").resolve(bestand);
		CompoundTag t;
		try {
			t = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
		} catch (IOException e) {
			return "backup " + f + " lezen mislukt: " + e.getMessage();
		}
		int[] o = t.getIntArray("oorsprong").orElse(null);
		// The file name alone is not enough: the stored grot id must match too.
		if (o == null || o.length != 3 || !gid.equals(t.getStringOr("grot", ""))) {
			return "backup " + bestand + " is geen grotbackup van " + gid;
		}
		var kopie = new StructureTemplate();
		kopie.load(sl.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK),
				t.getCompoundOrEmpty("blokken"));
		var min = new BlockPos(o[0], o[1], o[2]);
		// chunks van de doos laden
		var s = kopie.getSize();
		// Inclusive range from min to min+size. The >>4 shift floors for negative coordinates as
		// well.
		for (int cx = min.getX() >> 4; cx <= (min.getX() + s.getX()) >> 4; cx++) {
			for (int cz = min.getZ() >> 4; cz <= (min.getZ() + s.getZ()) >> 4; cz++) {
				sl.getChunk(cx, cz);
			}
		}
		var k = Kerkers.van(gid);
		if (k != null) {
			GrotKerker.reset(sl, k, GrotKerker.run(gid), null);
		}
		kopie.placeInWorld(sl, min, min, new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
				.setIgnoreEntities(true).setKnownShape(true), sl.getRandom(), 50);
		LOGGER.info("[Vadsrijk] grot {}: backup data/{} teruggezet", gid, bestand);
		return null;
	}

	private static void commando(RegisterCommandsEvent event) {
		SuggestionProvider<CommandSourceStack> ids = (c, b) -> SharedSuggestionProvider.suggest(Kerkers.alle().stream()
				.map(KerkerData.Kerker::id).filter(i -> data(i) != null), b);
		var g = Commands.literal("grotten").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
		g.then(Commands.literal("herbouw").then(Commands.argument("grot", StringArgumentType.word()).suggests(ids)
				.executes(c -> herbouwCmd(c.getSource(), StringArgumentType.getString(c, "grot"), false))
				.then(Commands.literal("--echt").executes(
						c -> herbouwCmd(c.getSource(), StringArgumentType.getString(c, "grot"), true)))));
		g.then(Commands.literal("herstel").then(Commands.argument("grot", StringArgumentType.word()).suggests(ids)
				.then(Commands.argument("bestand", StringArgumentType.greedyString())
						.executes(c -> {
							var sl = Vadsrijk.level(c.getSource().getServer());
							if (sl == null) {
								return 0;
							}
							String id = StringArgumentType.getString(c, "grot");
							// The greedy argument can carry trailing spaces, which would break the
							// prefix check.
							var f = herstel(sl, id, StringArgumentType.getString(c, "bestand").trim());
							if (f != null) {
								c.getSource().sendFailure(net.minecraft.network.chat.Component.literal(f));
								return 0;
							}
							c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
									.literal("Backup van " + id + " teruggezet."), true);
							return 1;
						}))));
		event.getDispatcher().register(VadsrijkCommando.wortel(g));
	}

	private static int herbouwCmd(CommandSourceStack src, String id, boolean echt) {
		ServerLevel sl = Vadsrijk.level(src.getServer());
		var k = Kerkers.van(id);
		var d = data(id);
		if (sl == null || k == null || d == null) {
			src.sendFailure(net.minecraft.network.chat.Component
					.literal("Geen herbouwdata voor " + id + " (alleen de grotten vanaf zone 2)"));
			return 0;
		}
		if (echt) {
			// The refusal check applies only to a real run, because a trial run changes nothing.
			String w = weiger(sl, k, d);
			if (w != null) {
				src.sendFailure(net.minecraft.network.chat.Component
						.literal("Herbouw " + id + " kan nu niet: " + w));
				return 0;
			}
			try {
				// The command always rebuilds the whole box, including the ONDER strip.
				var u = echt(sl, k, d, null);
				src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(u.tekst(true)), true);
				return 1;
			} catch (IOException e) {
				LOGGER.error("[Vadsrijk] grot {}: backup schrijven mislukt, niets veranderd", id, e);
				src.sendFailure(net.minecraft.network.chat.Component
						.literal("Backup schrijven mislukt, niets veranderd: " + e.getMessage()));
				return 0;
			}
		}
		var u = plan(sl, d, null);
		src.sendSuccess(() -> net.minecraft.network.chat.Component
				.literal(u.tekst(false) + ". Echt doen: /guhs vadsrijk grotten herbouw " + id + " --echt"), false);
		return 1;
	}
}
