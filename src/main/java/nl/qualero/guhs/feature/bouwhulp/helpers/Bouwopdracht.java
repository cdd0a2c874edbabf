package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.bouwhulp.BouwGeluid;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetPayloads;
import nl.qualero.guhs.feature.bouwhulp.kern.Lijstje;
import nl.qualero.guhs.feature.bouwhulp.kern.Materiaal;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.quests.SafariQuests;
import nl.qualero.guhs.feature.safari.verblijf.ThuisDier;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfData;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordBlockEntity;
import nl.qualero.guhs.quest.GuhAdvancements;

/** De opdracht-staat op het bord + de tick die de dieren ermee bezighoudt. Eén taak tegelijk. */
public final class Bouwopdracht {
	private Bouwopdracht() {}

	private static final String KEUZE = "Keuze";
	private static final String VARIANT = "Variant";
	private static final String SPOOK = "Spook";
	private static final String TAAK = "Taak";
	private static final String SOORT = "Soort";
	private static final String PUNTEN = "Punten";
	private static final String OORSPRONG = "Oorsprong";
	private static final String START = "Start";
	private static final String AANGEKOMEN = "Aangekomen";
	/** De bouw-bank van dit bord (trek materiaal hier vandaan). UUID als string. */
	private static final String BANK = "Bank";
	/** Hoeveel bouwopdrachten dit helpertje al met succes af heeft (teller op het bord). */
	private static final String KLAAR = "Klaar";

	/** Stapteller voor transport-taken. */
	private static final String TRANSPORT_STAP = "Stap";

	private static final String GEPLAATST = "Geplaatst";

	/** Zoveel ticks mogen de dieren lopen; daarna wordt er ook zonder aankomst gebouwd. */
	static final int MAX_LOPEN = 600;
	/** Wie aan welke bouwkeet staat te sjouwen (alleen in het geheugen).
	 *  Per dimensie: keetpos-long → {bordpos-long → verloopt}. Hoogstens 2 helpers tellen per keet. */
	private static final Map<ResourceKey<Level>, Map<Long, Map<Long, Long>>> SJOUWERS = new HashMap<>();

	/** Test-haakje: legt de zoekstraal vast i.p.v. de standaard 48. -1 = uit. */
	public static volatile int testZoekStraal = -1;
	/** Laatste weigering van de klus-paden (als sleutel), voor de test-log. */
	public static volatile @Nullable String laatsteNee;

	/**
	 * Only tasks of this animal that have an existing template count.
	 */
	public static java.util.List<String> taken(VerblijfsbordBlockEntity be) {
		VerblijfData.Dier d = VerblijfData.dier(be.soort());
		java.util.List<String> uit = new java.util.ArrayList<>();
		if (d != null) for (String t : d.taken()) if (Sjablonen.bestaat(t)) uit.add(t);
		return uit;
	}

	/** 0 klein, 1 middel, 2 groot — op basis van de score. */
	public static int grootte(VerblijfsbordBlockEntity be) {
		int s = be.score();
		// Score 70 and up gives large, 40 to 69 gives middle, below 40 gives small.
		return s >= 70 ? 2 : (s >= 40 ? 1 : 0);
	}

	static CompoundTag tag(VerblijfsbordBlockEntity be) { return be.bouwopdracht(); }

	public static String keuze(VerblijfsbordBlockEntity be) {
		String k = tag(be).getStringOr(KEUZE, "");
		java.util.List<String> t = taken(be);
		// A stored choice that is no longer allowed falls back to the first task, or to "" if the
		// animal has no tasks.
		return t.contains(k) ? k : (t.isEmpty() ? "" : t.get(0));
	}

	public static int variant(VerblijfsbordBlockEntity be) { return tag(be).getIntOr(VARIANT, 0); }

	public static Klus klus(ServerLevel level, VerblijfsbordBlockEntity be, String taak) {
		// Any positive test value overrides the default radius of 48.
		int straal = testZoekStraal > 0 ? testZoekStraal : 48;
		// A variant outside the range wraps around, and max(1, ...) avoids a modulo by zero for a
		// task without variants. The seed depends only on board position and task, so the same
		// board and task always get the same random sequence.
		return new Klus(level, be.getBlockPos(), be.soort(), taak,
				Math.floorMod(variant(be), Math.max(1, Sjablonen.varianten(taak))), grootte(be),
				straal, RandomSource.create(be.getBlockPos().asLong() * 31L + taak.hashCode()));
	}

	public static @Nullable Spook spook(ServerLevel level, VerblijfsbordBlockEntity be) {
		String id = tag(be).getStringOr(SPOOK, "");
		if (id.isEmpty()) return null;
		// A malformed id counts as no spook.
		try { return Spookbouw.get(level, UUID.fromString(id)); } catch (IllegalArgumentException e) { return null; }
	}

	/** Heeft dit bord al een lopende klus? (Transport- en sjouwklussen tellen altijd mee.) */
	public static boolean bezig(ServerLevel level, VerblijfsbordBlockEntity be) {
		CompoundTag t = tag(be); String soort = t.getStringOr(SOORT, "");
		if (soort.isEmpty()) return false;
		// A spook job only counts while its spook still exists. Transport and carrying jobs count
		// as soon as a type is stored.
		if (soort.equals(Sjabloon.Soort.SPOOK.name())) return spook(level, be) != null;
		return true;
	}

	// ---------- opdracht aannemen ----------

	private static java.util.List<BlockPos> punten(CompoundTag t) {
		java.util.List<BlockPos> uit = new java.util.ArrayList<>();
		for (long l : t.getLongArray(PUNTEN).orElse(new long[0])) uit.add(BlockPos.of(l));
		return uit;
	}

	private static void zetPunten(CompoundTag t, java.util.List<BlockPos> punten) {
		t.putLongArray(PUNTEN, punten.stream().mapToLong(BlockPos::asLong).toArray());
	}

	/** Start een klus. {@code punten} = vooraf gewezen of {@code null} = automatisch zoeken.
	 *  Een weigering komt als Nee-sleutel terug en wordt als overlay getoond. */
	public static boolean start(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be, String taak,
			@Nullable java.util.List<BlockPos> punten) {
		if (bezig(level, be)) { p.sendOverlayMessage(Component.translatable("gui.guhs.bouwopdracht.nee.al_bezig").withStyle(ChatFormatting.RED)); return false; }
		Sjabloon s = Sjablonen.van(taak);
		// "verblijf" is always accepted, even though it is not in the animal's task list.
		if (s == null || !(taken(be).contains(taak) || taak.equals("verblijf"))) return false;
		Klus k = klus(level, be, taak);
		try {
			java.util.List<BlockPos> plek = punten == null ? s.zoek(k) : punten;
			// This checks each point against the board at the point's own height, so only
			// horizontal distance counts. The limit is 48 blocks (squared 2304), whatever the
			// search radius is.
			for (BlockPos q : plek) if (q.distSqr(be.getBlockPos().atY(q.getY())) > 48 * 48) { throw Klus.nee("te_ver"); }
			return switch (s.soort()) {
				case SPOOK -> spookStart(p, level, be, taak, s.maak(k, plek), plek);
				case TRANSPORT -> transportStart(p, level, be, taak, plek);
				case SJOUWEN -> sjouwStart(p, level, be, taak, plek);
			};
		} catch (Klus.Nee nee) {
			p.sendOverlayMessage(Component.translatable("gui.guhs.bouwopdracht.nee." + nee.sleutel).withStyle(ChatFormatting.RED));
			laatsteNee = nee.sleutel; return false;
		}
	}

	/** Stelt een passend verblijf voor (als spook, zonder bedieningspaneel). */
	public static boolean verblijf(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be) {
		if (bezig(level, be)) { p.sendOverlayMessage(Component.translatable("gui.guhs.bouwopdracht.nee.al_bezig").withStyle(ChatFormatting.RED)); return false; }
		try {
			java.util.Map<BlockPos, BlockState> m = PassendVerblijf.maak(klus(level, be, "verblijf"), be);
			// There is no control panel here, and the board position serves as the only point.
			boolean ok = spookStart(p, level, be, "verblijf", m, java.util.List.of(be.getBlockPos()), false);
			if (ok) p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.voorstel.klaar").withStyle(ChatFormatting.LIGHT_PURPLE));
			return ok;
		} catch (Klus.Nee nee) {
			p.sendOverlayMessage(Component.translatable("gui.guhs.bouwopdracht.nee." + nee.sleutel).withStyle(ChatFormatting.RED));
			laatsteNee = nee.sleutel; return false;
		}
	}

	// ---------- het verblijf-voorstel ----------

	/** Ligt er een verblijf-voorstel voor dit bord? (spook van de taak 'verblijf', nog niet gestart). */
	public static boolean voorstel(ServerLevel level, VerblijfsbordBlockEntity be) {
		Spook s = spook(level, be);
		return s != null && s.status() == Spook.Status.SPOOK && "verblijf".equals(tag(be).getStringOr(TAAK, ""));
	}

	/** Het voorstel is goedgekeurd: laat bouwen en meld wat er nog tekort is. */
	public static void verblijfGoedgekeurd(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be) {
		// This does nothing unless a proposal lies ready.
		if (!voorstel(level, be)) return;
		Spook s = spook(level, be);
		var b = Spookbouw.bouw(p, s, true);
		if (!b.tekort().isEmpty()) p.sendSystemMessage(Component.translatable("gui.guhs.verblijf.voorstel.tekort",
				tekortTekst(b.tekort())).withStyle(ChatFormatting.GOLD));
		p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.voorstel.gaan",
				Component.translatable("entity.guhs.safari." + be.soort())).withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	/** Geeft een lijstje met wat er voor het voorstel nog mist, met de naam van het dier erop. */
	public static void verblijfLijstje(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be) {
		if (voorstel(level, be)) Lijstje.geef(p,
				Component.translatable("gui.guhs.verblijf.voorstel.lijstje_naam",
						Component.translatable("entity.guhs.safari." + be.soort())).getString(),
				Spookbouw.tekort(p, spook(level, be)));
	}

	public static void verblijfAnnuleren(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be) {
		if (!voorstel(level, be)) return;
		// This cancels the spook and sends the animals home without success.
		stop(level, be);
		p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.voorstel.weg"));
	}

	/** "3× Eikenplank, 3× Steen" — hoogstens 8 soorten, daarna ", ...". */
	public static Component tekortTekst(Map<Item, Integer> tekort) {
		MutableComponent uit = Component.empty();
		int i = 0;
		for (var e : tekort.entrySet()) {
			// After 8 kinds, ", ..." is added and the rest is left out.
			if (i == 8) { uit.append(", ..."); break; }
			uit.append(i == 0 ? "" : ", ").append(e.getValue() + "× ").append(e.getKey().getDefaultInstance().getHoverName());
			i++;
		}
		return uit;
	}

	/** Alleen wat nog anders is dan in de wereld, gebouwd mag worden en een materiaalprijs heeft. */
	static Map<BlockPos, BlockState> filter(ServerLevel level, Map<BlockPos, BlockState> m) {
		Map<BlockPos, BlockState> uit = new java.util.LinkedHashMap<>();
		for (var e : m.entrySet()) {
			BlockState nu = level.getBlockState(e.getKey());
			// This compares by identity. Minecraft shares one instance per block state, so this
			// means "already the same state".
			if (nu == e.getValue()) continue;
			if (!Spoken.magBouwen(level, e.getKey(), nu)) continue;
			if (Materiaal.kost(e.getValue()) == null) continue;
			uit.put(e.getKey(), e.getValue());
		}
		return uit;
	}

	private static BlockPos laag(Map<BlockPos, BlockState> m) {
		int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, z = Integer.MAX_VALUE;
		for (BlockPos b : m.keySet()) { x = Math.min(x, b.getX()); y = Math.min(y, b.getY()); z = Math.min(z, b.getZ()); }
		return new BlockPos(x, y, z);
	}

	private static boolean spookStart(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be,
			String taak, Map<BlockPos, BlockState> ruw, java.util.List<BlockPos> plek) {
		return spookStart(p, level, be, taak, ruw, plek, true);
	}

	private static boolean spookStart(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be,
			String taak, Map<BlockPos, BlockState> ruw, java.util.List<BlockPos> plek, boolean paneel) {
		Map<BlockPos, BlockState> m = filter(level, ruw);
		// After filtering, nothing may be left, for example when everything already stands or
		// cannot be built. Then the start is refused.
		if (m.isEmpty()) throw Klus.nee("niets_te_doen");
		// This is the per-axis minimum of all positions, which need not be a block of the design.
		// Callers check for an empty map first; otherwise all three would be Integer.MAX_VALUE.
		BlockPos oorsprong = laag(m);
		Ontwerp o = Ontwerp.van(m);
		AABB doos = new AABB(oorsprong.getX(), oorsprong.getY(), oorsprong.getZ(),
				oorsprong.getX() + o.grootte().getX(), oorsprong.getY() + o.grootte().getY(), oorsprong.getZ() + o.grootte().getZ());
		// Het midden van het ontwerp moet binnen 48 blokken (horizontaal) van het bord liggen.
		double dx = doos.getCenter().x - be.getBlockPos().getX(), dz = doos.getCenter().z - be.getBlockPos().getZ();
		if (dx * dx + dz * dz > 48 * 48) throw Klus.nee("te_ver");
		// Spoken van verschillende helperborden mogen niet over elkaar bouwen.
		for (Spook ander : Spoken.van(level).alle())
			if (ander.bouwerPos() != null && !ander.bouwerPos().equals(be.getBlockPos())
					&& level.getBlockEntity(ander.bouwerPos()) instanceof VerblijfsbordBlockEntity
					&& ander.doos().intersects(doos))
				throw Klus.nee("andere_helper");
		Spook s = Spookbouw.start(p, o, oorsprong, Rotation.NONE, Mirror.NONE);
		if (s == null) return false;
		Spookbouw.koppel(level, s, be.getBlockPos());
		Spookbouw.zetNaam(level, s, Component.translatable("gui.guhs.bouwopdracht.spook",
				Component.translatable("entity.guhs.safari." + be.soort()),
				Component.translatable(taak.equals("verblijf") ? "gui.guhs.verblijf.tevreden.bouw" : "gui.guhs.verblijf.taak." + taak)).getString());
		// Alleen als het spook echt bestaat, wordt de klus op het bord vastgelegd.
		if (be.getLevel() != null && Spookbouw.get(level, s.id()) != null) {
			CompoundTag t = tag(be);
			t.putString(SPOOK, s.id().toString());
			t.putString(TAAK, taak);
			t.putString(SOORT, Sjabloon.Soort.SPOOK.name());
			zetPunten(t, plek);
			t.putLong(OORSPRONG, oorsprong.asLong());
			t.putLong(START, -1L);
			t.putBoolean(AANGEKOMEN, false);
			t.putInt(GEPLAATST, 0);
			be.setChanged();
		}
		if (paneel) Spookbouw.toonBediening(p, s);
		return true;
	}

	/** De twee kisten die het dichtst bij het bord staan (het bord zelf telt niet). Minder dan 2 = Nee. */
	static java.util.List<BlockPos> tweeKisten(Klus k) {
		java.util.List<BlockPos> kisten = new java.util.ArrayList<>();
		int r = Math.min(24, k.zoekStraal());
		// The search covers at most 24 blocks horizontally and 4 up and down. The board itself is
		// skipped, even though it is a container.
		for (BlockPos q : BlockPos.betweenClosed(k.bord().offset(-r, -4, -r), k.bord().offset(r, 4, r)))
			if (k.level().getBlockEntity(q) instanceof Container && !(k.level().getBlockEntity(q) instanceof VerblijfsbordBlockEntity))
				kisten.add(q.immutable());
		// The list is sorted by distance to the board, so the nearest two come first.
		kisten.sort(java.util.Comparator.comparingDouble(q -> q.distSqr(k.bord())));
		if (kisten.size() < 2) throw Klus.nee("twee_kisten");
		return java.util.List.of(kisten.get(0), kisten.get(kisten.size() > 1 ? 1 : 0));
	}

	private static boolean transportStart(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be,
			String taak, java.util.List<BlockPos> plek) {
		// Two different positions must both still be containers, including points the player
		// picked by hand.
		if (plek.size() < 2 || !(level.getBlockEntity(plek.get(0)) instanceof Container)
				|| !(level.getBlockEntity(plek.get(1)) instanceof Container) || plek.get(0).equals(plek.get(1)))
			throw Klus.nee("twee_kisten");
		CompoundTag t = tag(be);
		t.putString(TAAK, taak);
		t.putString(SOORT, Sjabloon.Soort.TRANSPORT.name());
		t.remove(SPOOK);
		zetPunten(t, plek);
		t.putInt(TRANSPORT_STAP, 0);
		be.setChanged();
		p.sendOverlayMessage(Component.translatable("gui.guhs.bouwopdracht.transport.start"));
		return true;
	}

	private static boolean sjouwStart(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be,
			String taak, java.util.List<BlockPos> plek) {
		BouwkeetBlockEntity keet = keetBij(level, plek.get(0));
		if (keet == null) throw Klus.nee("geen_keet");
		CompoundTag t = tag(be);
		t.putString(TAAK, taak);
		t.putString(SOORT, Sjabloon.Soort.SJOUWEN.name());
		t.remove(SPOOK);
		// Only the keet position is stored, not the picked point.
		zetPunten(t, java.util.List.of(keet.getBlockPos()));
		be.setChanged();
		p.sendOverlayMessage(Component.translatable("gui.guhs.bouwopdracht.sjouwen.start"));
		return true;
	}

	/** De bouwkeet binnen 2 blokken van een klus-punt, of null. */
	static @Nullable BouwkeetBlockEntity keetBij(ServerLevel level, BlockPos p) {
		// This searches a 5×5×5 cube and returns the first keet in iteration order.
		for (BlockPos q : BlockPos.betweenClosed(p.offset(-2, -2, -2), p.offset(2, 2, 2)))
			if (level.getBlockEntity(q) instanceof BouwkeetBlockEntity keet) return keet;
		return null;
	}

	/** Welke bouwkeet staat het dichtst bij dit bord? */
	static BlockPos keetZoek(Klus k) {
		// The search covers at most 48 blocks horizontally and 8 up and down. Because of the
		// strict "<", the first keet found wins on a tie.
		int r = Math.min(48, k.zoekStraal());
		BlockPos beste = null; double d = Double.MAX_VALUE;
		for (BlockPos q : BlockPos.betweenClosed(k.bord().offset(-r, -8, -r), k.bord().offset(r, 8, r)))
			if (k.level().getBlockEntity(q) instanceof BouwkeetBlockEntity && q.distSqr(k.bord()) < d) {
				d = q.distSqr(k.bord()); beste = q.immutable();
			}
		if (beste == null) throw Klus.nee("geen_keet");
		return beste;
	}

	/** Hoeveel helpers werken er NU bij deze keet (hoogstens 2)? Verlopen regels worden bij het aflezen opgeruimd. */
	public static int sjouwers(ServerLevel level, BouwkeetBlockEntity keet) {
		Map<Long, Map<Long, Long>> per = SJOUWERS.get(level.dimension());
		if (per == null) return 0;
		Map<Long, Long> borden = per.get(keet.getBlockPos().asLong());
		if (borden == null) return 0;
		long nu = level.getGameTime();
		// Expired entries are removed while reading. The result is capped at 2, even if more
		// boards are registered.
		borden.values().removeIf(tot -> tot < nu);
		return Math.min(2, borden.size());
	}

	// ---------- knoppen op het bord ----------

	/** Maakt het ontwerp opnieuw voor de (eventueel verschoven) plek van het spook. */
	public static boolean herbereken(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be) {
		Spook s = spook(level, be); CompoundTag t = tag(be);
		// A spook that is already building cannot be recalculated.
		if (s == null || s.status() == Spook.Status.BOUWT) return false;
		String taak = t.getStringOr(TAAK, "");
		// Without a stored origin the current origin is used, so the shift is zero. Otherwise the
		// points move by as much as the spook was moved.
		BlockPos oud = BlockPos.of(t.getLongOr(OORSPRONG, s.oorsprong().asLong()));
		BlockPos verschil = s.oorsprong().subtract(oud);
		java.util.List<BlockPos> plek = new java.util.ArrayList<>();
		for (BlockPos q : punten(t)) plek.add(q.offset(verschil));
		try {
			Map<BlockPos, BlockState> m;
			if (taak.equals("verblijf")) m = filter(level, PassendVerblijf.maak(klus(level, be, taak), be));
			else {
				Sjabloon sj = Sjablonen.van(taak);
				if (sj == null) return false;
				m = filter(level, sj.maak(klus(level, be, taak), plek));
			}
			if (m.isEmpty()) throw Klus.nee("niets_te_doen");
			BlockPos nieuw = laag(m);
			Spookbouw.vervang(level, s, Ontwerp.van(m));
			Spookbouw.zet(level, s, nieuw, Rotation.NONE, Mirror.NONE);
			t.putLong(OORSPRONG, nieuw.asLong());
			zetPunten(t, plek);
			be.setChanged();
			Spookbouw.toonBediening(p, s);
			return true;
		} catch (Klus.Nee nee) {
			p.sendOverlayMessage(Component.translatable("gui.guhs.bouwopdracht.nee." + nee.sleutel).withStyle(ChatFormatting.RED));
			return false;
		}
	}

	public static void stop(ServerLevel level, VerblijfsbordBlockEntity be) {
		Spook s = spook(level, be);
		if (s != null) Spookbouw.annuleer(level, s);
		klaar(level, be, false);
	}

	private static void klaar(ServerLevel level, VerblijfsbordBlockEntity be, boolean gelukt) {
		CompoundTag t = tag(be);
		// Only the keys of the running job are removed. Choice, variant, bank and the success
		// counter stay on the board.
		for (String k : new String[]{SPOOK, TAAK, SOORT, PUNTEN, OORSPRONG, START, AANGEKOMEN, TRANSPORT_STAP, GEPLAATST}) t.remove(k);
		// The success counter only goes up for a finished job, never for a stop.
		if (gelukt) t.putInt(KLAAR, t.getIntOr(KLAAR, 0) + 1);
		for (ThuisDier d : be.dieren(level)) d.naarHuis(be, gelukt);
		be.setChanged();
	}

	// ---------- terugmeldingen vanuit de spookbouw ----------

	/** Bouwtempo: 0 zolang de dieren nog niet ter plaatse zijn en nog geen {@link #MAX_LOPEN} ticks
	 *  lopen, anders 1.5..4 naar de score. */
	public static double tempo(ServerLevel level, VerblijfsbordBlockEntity be, Spook s) {
		CompoundTag t = tag(be);
		if (!t.getBooleanOr(AANGEKOMEN, false)) {
			long start = t.getLongOr(START, -1L);
			// A negative start means no work tick has happened yet. The tempo stays 0 until
			// MAX_LOPEN ticks have passed since then.
			if (start < 0 || level.getGameTime() - start < MAX_LOPEN) return 0.0;
		}
		// Score 0 gives 1.5, score 40 gives 2.5, score 100 gives 4.0.
		double tempo = 1.5 + 2.5 * be.score() / 100.0;
		// For example, a total of 18000 forces at least 5.0.
		return Math.max(tempo, s.totaal() / 3600.0); // nooit trager dan de hele klus in 3600 ticks
	}

	/** Waar een bouwklus materiaal vandaan haalt: de bouwer en de bouw-bank van het bord. */
	public static Materiaal.Bronnen bronnen(ServerLevel level, VerblijfsbordBlockEntity be,
			@Nullable ServerPlayer bouwer) {
		return Materiaal.bronnen(level, bouwer, bank(be), null);
	}

	/** De aangewezen bouw-bank van dit bord, of null. */
	public static @Nullable UUID bank(VerblijfsbordBlockEntity be) {
		String b = tag(be).getStringOr(BANK, "");
		// A malformed UUID counts as no bank.
		try { return b.isEmpty() ? null : UUID.fromString(b); } catch (IllegalArgumentException e) { return null; }
	}

	/** Koppel (of ontkoppel, met {@code null}) een bouw-bank aan dit bord. */
	public static void zetBank(VerblijfsbordBlockEntity be, @Nullable UUID bank) {
		if (bank == null) tag(be).remove(BANK);
		else tag(be).putString(BANK, bank.toString());
		be.setChanged();
	}

	/** Knaagsoorten klinken als knagen, gravers als graven, de rest als een plonk. */
	private static final java.util.Set<String> KNAGERS = java.util.Set.of("bever", "specht");
	private static final java.util.Set<String> GRAVERS = java.util.Set.of(
			"stokstaartje", "das", "wombat", "olifant", "neushoorn", "kafferbuffel", "mammoet", "otter");

	/** Bij elk zesde geplaatste blok werkt het dichtstbijzijnde dier zichtbaar mee en klinkt er een geluid. */
	public static void geplaatst(ServerLevel level, VerblijfsbordBlockEntity be, Spook s, BlockPos pos) {
		CompoundTag t = tag(be);
		int n = t.getIntOr(GEPLAATST, 0) + 1;
		t.putInt(GEPLAATST, n);
		// Only every sixth placed block gets an animal reaction and a sound.
		if (n % 6 != 0) return;
		ThuisDier dichtst = null; double d = Double.MAX_VALUE;
		for (ThuisDier dier : be.dieren(level)) {
			double dd = dier.distanceToSqr(pos.getCenter());
			if (dd < d) { d = dd; dichtst = dier; }
		}
		// The animal only helps when it is within 16 blocks (squared 256).
		if (dichtst != null && d < 256) dichtst.werk(pos);
		String soort = be.soort();
		var geluid = KNAGERS.contains(soort) ? BouwGeluid.KNAAG : (GRAVERS.contains(soort) ? BouwGeluid.GRAAF : BouwGeluid.PLONK);
		// Pitch varies between 0.9 and 1.2.
		level.playSound(null, pos, geluid.get(), net.minecraft.sounds.SoundSource.NEUTRAL, 0.5f, 0.9f + level.getRandom().nextFloat() * 0.3f);
	}

	/** Een spook is weg — gebouwd (dan hoort de eigenaar dat) of opgeruimd. */
	public static void gestopt(ServerLevel level, VerblijfsbordBlockEntity be, Spook s, boolean gelukt) {
		// A spook removed without success leaves the board state as it is here.
		if (!gelukt) return;
		String taak = tag(be).getStringOr(TAAK, "");
		ServerPlayer eigenaar = be.eigenaar() == null ? null : level.getServer().getPlayerList().getPlayer(be.eigenaar());
		if (eigenaar != null) {
			GuhAdvancements.grant(eigenaar, "bouwhulp_helperklus");
			eigenaar.sendSystemMessage(Component.translatable("gui.guhs.bouwopdracht.klaar",
					Component.translatable("entity.guhs.safari." + be.soort()),
					Component.translatable(taak.equals("verblijf") ? "gui.guhs.verblijf.tevreden.bouw" : "gui.guhs.verblijf.taak." + taak))
					.withStyle(ChatFormatting.LIGHT_PURPLE));
			if (taak.equals("dam")) SafariQuests.beverdamGebouwd(eigenaar);
		}
		klaar(level, be, true);
	}

	/** Eén tick voor dit ene bord: stuur de dieren naar de klus en houd de staat bij. */
	public static void tick(ServerLevel level, VerblijfsbordBlockEntity be) {
		CompoundTag t = tag(be); String soort = t.getStringOr(SOORT, "");
		if (soort.isEmpty()) return;
		java.util.List<BlockPos> plek = punten(t);

		if (soort.equals(Sjabloon.Soort.SPOOK.name())) {
			Spook s = spook(level, be);
			if (s == null) { klaar(level, be, false); return; }
			// While it is still only a proposal, the animals do not walk and no timer runs.
			if (s.status() == Spook.Status.SPOOK) return; // voorstel-fase: nog geen klus, geen loop-teller
			// The walking timer only starts once the spook has left the proposal phase.
			if (t.getLongOr(START, -1L) < 0) t.putLong(START, level.getGameTime()); // de loop-timer begint bij de eerste werk-tick
			AABB doos = s.doos();
			BlockPos doel = BlockPos.containing(doos.getCenter().x, doos.minY, doos.getCenter().z);
			boolean er = false;
			for (ThuisDier d : be.dieren(level)) {
				// Each animal walks to within half the larger horizontal side plus 2. Arrival
				// counts within half that side plus 6. For a 10×6 box: walk radius 7, arrival
				// distance 11.
				d.werkuitje(doel, Math.max((int) doos.getXsize(), (int) doos.getZsize()) / 2 + 2);
				er |= !d.isBaby() && d.distanceToSqr(doel.getCenter()) < Math.pow(Math.max(doos.getXsize(), doos.getZsize()) / 2.0 + 6.0, 2);
			}
			// Aangekomen zodra een volwassen dier dichtbij is, of als er niemand hoeft te lopen (terrarium, geen dieren).
			if (er || be.terrarium() || be.dieren(level).isEmpty()) t.putBoolean(AANGEKOMEN, true);
			return;
		}
		// A non-spook job without points cannot be carried out and is ended.
		if (plek.isEmpty()) { klaar(level, be, false); return; } // oude/kapotte opdracht

		if (soort.equals(Sjabloon.Soort.TRANSPORT.name())) {
			transport(level, be, t, plek);
		} else { // SJOUWEN: de helper loopt heen en weer tussen bouwkeet en bord
			BlockPos keet = plek.get(0);
			// If the keet is gone, the job ends without success.
			if (!(level.getBlockEntity(keet) instanceof BouwkeetBlockEntity)) { klaar(level, be, false); return; }
			// The direction switches every 200 ticks.
			boolean heen = (level.getGameTime() / 200) % 2 == 0;
			for (ThuisDier d : be.dieren(level)) if (!d.isBaby()) d.werkuitje(heen ? keet : be.getBlockPos(), 3);
			// Each tick renews this board's entry until 60 ticks ahead. sjouwers therefore stops
			// counting a board soon after it stops ticking. The map lives only in memory, so it is
			// empty after a restart.
			SJOUWERS.computeIfAbsent(level.dimension(), x -> new java.util.HashMap<>())
					.computeIfAbsent(keet.asLong(), x -> new java.util.HashMap<>())
					.put(be.getBlockPos().asLong(), level.getGameTime() + 60);
		}
	}

	private static void transport(ServerLevel level, VerblijfsbordBlockEntity be, CompoundTag t, java.util.List<BlockPos> plek) {
		BlockPos a = plek.get(0), b = plek.get(1);
		// While either chest is unloaded, nothing happens and the step counter does not advance.
		if (!level.isLoaded(a) || !level.isLoaded(b)) return;
		BlockEntity ba = level.getBlockEntity(a), bb = level.getBlockEntity(b);
		// If a chest was broken or replaced, the job ends without success.
		if (!(ba instanceof Container van) || !(bb instanceof Container naar)) {
			klaar(level, be, false); return;
		}
		int stap = t.getIntOr(TRANSPORT_STAP, 0) + 1;
		t.putInt(TRANSPORT_STAP, stap);
		// Steps run in a four-step cycle: step 1 walks to a, steps 2 and 3 walk to b, step 4 walks
		// back to a. Only steps 2 and 4 move items, so one bundle moves every second tick.
		boolean heen = (stap % 4) < 2;
		for (ThuisDier d : be.dieren(level)) if (!d.isBaby()) d.werkuitje(heen ? a : b, 2);
		if (stap % 2 != 0) return; // alleen op even stappen wordt er verplaatst
		// Eén bundel (max 8 uit één vak) per beurt.
		for (int i = 0; i < van.getContainerSize(); i++) {
			ItemStack s = van.getItem(i);
			if (s.isEmpty()) continue;
			// This takes at most 8 items from the first non-empty slot. Whatever the target cannot
			// take goes back into the same slot. If removeItem emptied that slot, the rest is set
			// there; otherwise it is added to what remains.
			ItemStack buidel = van.removeItem(i, Math.min(8, s.getCount()));
			ItemStack rest = HopperBlockEntity.addItem(van, naar, buidel, null);
			if (!rest.isEmpty()) { // wat niet paste gaat terug waar het vandaan kwam
				ItemStack terug = van.getItem(i);
				if (terug.isEmpty()) van.setItem(i, rest); else terug.grow(rest.getCount());
			}
			// Particles and sound only play when at least one item actually arrived. A full target
			// stays silent.
			if (rest.getCount() < buidel.getCount()) {
				van.setChanged(); naar.setChanged();
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
						b.getX() + 0.5, b.getY() + 1.1, b.getZ() + 0.5, 3, 0.2, 0.1, 0.2, 0);
				level.playSound(null, b, net.minecraft.sounds.SoundEvents.BUNDLE_DROP_CONTENTS, net.minecraft.sounds.SoundSource.NEUTRAL, 0.5f, 1.2f);
			}
			// Only the first non-empty slot is handled per move, even when nothing of it fitted.
			return;
		}
	}

	// ---------- staat voor het bordscherm ----------

	/** Alles wat het bordscherm toont, in één tag. */
	public static CompoundTag staat(ServerLevel level, VerblijfsbordBlockEntity be) { return staat(null, level, be); }

	/** Zoals {@link #staat(ServerLevel, VerblijfsbordBlockEntity)}, maar met het tekort van {@code speler}
	 *  erbij zodra er een verblijf-voorstel ligt. */
	public static CompoundTag staat(@Nullable ServerPlayer speler, ServerLevel level, VerblijfsbordBlockEntity be) {
		CompoundTag uit = new CompoundTag();
		net.minecraft.nbt.ListTag taken = new net.minecraft.nbt.ListTag();
		taken(be).forEach(x -> taken.add(net.minecraft.nbt.StringTag.valueOf(x)));
		uit.put("Taken", taken);
		String keuze = keuze(be);
		uit.putString(KEUZE, keuze);
		int n = Math.max(1, Sjablonen.varianten(keuze));
		uit.putInt("Varianten", n);
		uit.putInt(VARIANT, Math.floorMod(variant(be), n));
		Sjabloon s = Sjablonen.van(keuze);
		// Here PUNTEN is the number of points of the chosen template, an int. On the board the
		// same key holds a long array of positions.
		uit.putInt(PUNTEN, s == null ? 1 : s.punten());
		uit.putInt("Grootte", grootte(be));
		uit.putBoolean("Bank", bank(be) != null);
		uit.putInt(KLAAR, tag(be).getIntOr(KLAAR, 0));
		uit.putBoolean("Voorstel", voorstel(level, be));
		if (speler != null && voorstel(level, be))
			uit.put("Tekort", BouwkeetPayloads.items(Spookbouw.tekort(speler, spook(level, be))));
		CompoundTag t = tag(be); String soort = t.getStringOr(SOORT, "");
		if (!soort.isEmpty() && bezig(level, be)) {
			CompoundTag p = new CompoundTag();
			p.putString(TAAK, t.getStringOr(TAAK, ""));
			p.putString(SOORT, soort);
			Spook sp = spook(level, be);
			if (sp != null) {
				p.putString("Status", sp.status().name());
				p.putInt("Gedaan", sp.gedaan());
				// The total is sent as at least 1, never 0.
				p.putInt("Totaal", Math.max(1, sp.totaal()));
				p.putBoolean("Lopen", !t.getBooleanOr(AANGEKOMEN, false) && sp.status() == Spook.Status.BOUWT);
			}
			uit.put("Project", p);
		}
		return uit;
	}

	// ---------- knoppen op het bordscherm ----------

	public enum Knop { KIES, VARIANT, ZOEK, WIJS, HERBEREKEN, BEDIEN, STOP, VERBLIJF }

	/** Verwerkt een knop van het bordscherm (server-kant). */
	public static void doe(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be, Knop knop, int waarde) {
		switch (knop) {
			case KIES -> {
				java.util.List<String> t = taken(be);
				// An index out of range is ignored. A new choice always starts at variant 0.
				if (waarde >= 0 && waarde < t.size()) { tag(be).putString(KEUZE, t.get(waarde)); tag(be).putInt(VARIANT, 0); be.setChanged(); }
			}
			case VARIANT -> {
				// This cycles to the next variant and wraps to 0 after the last one.
				tag(be).putInt(VARIANT, Math.floorMod(variant(be) + 1, Math.max(1, Sjablonen.varianten(keuze(be)))));
				be.setChanged();
			}
			case ZOEK -> start(p, level, be, keuze(be), null);
			case WIJS -> Aanwijzen.begin(p, be, keuze(be));
			case HERBEREKEN -> herbereken(p, level, be);
			case BEDIEN -> { Spook s = spook(level, be); if (s != null) Spookbouw.toonBediening(p, s); }
			case STOP -> stop(level, be);
			case VERBLIJF -> verblijf(p, level, be);
		}
	}

	// ---------- werk-animaties ----------

	/** De animaties van een soort die met "bouw_" beginnen. */
	public static java.util.List<String> werkAnimaties(String soort) {
		ParkData.Soort s = ParkData.get().soort(soort);
		java.util.List<String> uit = new java.util.ArrayList<>();
		if (s != null) for (String a : s.animaties()) if (a.startsWith("bouw_")) uit.add(a);
		return uit;
	}
}
