package nl.qualero.guhs.feature.vadsrijk.karakter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.wereld.Later;

/**
 * De regie van karakter-wisselen: het account-overzicht bijhouden, een karakter maken en
 * hernoemen, en op een rustige plek overschakelen.
 */
public final class Karakters {

	/** Maximale lengte van een karakternaam. */
	public static final int NAAM_MAX = 16;

	/** Hoelang je na binnenkomst nog overal mag wisselen, in spelticks (1 minuut). */
	public static final int AANKOMST_TICKS = 1200;

	/** Hoe ver (horizontaal) van een kampvuur je als "rustige plek" telt. */
	public static final int KAMPVUUR_STRAAL = 8;

	/** Wanneer iemand binnenkwam, gemeten in gametime. */
	private static final Map<UUID, Long> BINNENGEKOMEN = new ConcurrentHashMap<>();

	/** Wie al bezig is met wisselen, tegen dubbele wissels van een dubbele klik. */
	private static final Set<UUID> BEZIG = ConcurrentHashMap.newKeySet();

	/**
	 * Same delay as the switch that pensioen schedules after the title: 170 ticks, or 8.5 seconds
	 * at 20 ticks per second.
	 */
	public static final int RUST_WISSEL_TICKS = 170;

	private Karakters() {
	}

	// -------- de poort --------

	/** Of deze speler nu een karakter wisselt. */
	public static boolean bezig(ServerPlayer p) {
		return BEZIG.contains(p.getUUID());
	}

	/** Onthoudt het moment van binnenkomen. */
	static void binnengekomen(ServerPlayer p) {
		// Stores game time, not wall time, so the arrival window below is measured in ticks.
		BINNENGEKOMEN.put(p.getUUID(), p.level().getGameTime());
	}

	/** Gooit de tijdelijke toestand van iemand weg. */
	static void vergeet(UUID id) {
		BINNENGEKOMEN.remove(id);
		BEZIG.remove(id);
	}

	/**
	 * Waarom er nu niet gewisseld mag worden, of {@code null} als het mag.
	 * Eerst het harde nee (een scene of een arena), dan de voorwaarden:
	 * je bent net binnen, je staat in een stad, of je bent bij een kampvuur.
	 */
	@Nullable
	public static String waaromNiet(ServerPlayer p) {
		// Outside the realm there is no restriction at all, not even the scene or arena checks.
		if (!Vadsrijk.in(p)) {
			return null;
		}
		if (RijkScenes.bezig(p)) {
			return "vadsrijk.karakter.niet.scene";
		}
		// In een arena wordt niet gewisseld.
		if (Arenas.op(p.getX(), p.getY(), p.getZ()) != null) {
			return "vadsrijk.karakter.niet.arena";
		}
		// De eerste keer van een account is er nooit bezwaar; daar begint men immers pas.
		if (!Karakter.lijst(p).getBooleanOr("welkom", false)) {
			return null;
		}
		// Altijd in de stad, en een minuut na je binnenkomst overal.
		Long in = BINNENGEKOMEN.get(p.getUUID());
		// A player with no recorded arrival falls through to the place checks. The bound is
		// inclusive, so a difference of exactly 1200 ticks still counts.
		if (in != null && p.level().getGameTime() - in <= AANKOMST_TICKS) {
			return null;
		}
		Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
		if (g != null && g.stad()) {
			return null;
		}
		if (bijKampvuur(p)) {
			return null;
		}
		return "vadsrijk.karakter.niet.plek";
	}

	/** Is er een kampvuur in de buurt? */
	static boolean bijKampvuur(ServerPlayer p) {
		BlockPos c = p.blockPosition();
		// Scans a 17 by 7 by 17 box (2023 blocks) around the player on every call. The radius is
		// horizontal only; height is fixed at 3 up and down.
		for (BlockPos b : BlockPos.betweenClosed(c.offset(-KAMPVUUR_STRAAL, -3, -KAMPVUUR_STRAAL),
				c.offset(KAMPVUUR_STRAAL, 3, KAMPVUUR_STRAAL))) {
			BlockState s = p.level().getBlockState(b);
			if (s.getBlock() instanceof CampfireBlock) {
				return true;
			}
		}
		return false;
	}

	// -------- de namen --------

	/**
	 * Maakt van een ingevoerde naam een schone: alleen letters, cijfers, spatie, streepje,
	 * onderstreepje en apostrof, verder ingekort. {@code null} als er dan niets over blijft.
	 */
	@Nullable
	public static String schoon(String naam) {
		StringBuilder b = new StringBuilder();
		// Trims first, then keeps only the allowed characters. The spaces are collapsed
		// afterwards.
		for (char c : naam.trim().toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '\'') {
				b.append(c);
			}
		}
		// Example: "  Ab!!  cd  " filters to "Ab  cd" and collapses to "Ab cd".
		String s = b.toString().replaceAll(" +", " ").trim();
		if (s.length() > NAAM_MAX) {
			// Trims again after cutting to NAAM_MAX, so a cut that ends on a space leaves no
			// trailing space.
			s = s.substring(0, NAAM_MAX).trim();
		}
		return s.isEmpty() ? null : s;
	}

	/** Het eerste slot zonder karakter, of -1 als ze er al drie hebben. */
	public static int vrijSlot(ServerPlayer p) {
		// Three slots, matching the fixed slots 0 to 2 of Modus.
		for (int i = 0; i < 3; i++) {
			if (!Karakter.bestaat(p, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maakt een karakter op een leeg slot, of op het slot van een karakter dat rust.
	 */
	public static boolean maak(ServerPlayer p, int slot, String naam) {
		String n = Karakters.schoon(naam);
		// Alleen een leeg slot, of een slot waarvan het karakter rust.
		if (slot < 0 || slot >= 3 || (Karakter.bestaat(p, slot) && !Karakter.rust(p, slot))) {
			meld(p, "vadsrijk.karakter.fout.slot", ChatFormatting.RED);
			return false;
		}
		if (n == null) {
			meld(p, "vadsrijk.karakter.fout.naam", ChatFormatting.RED);
			return false;
		}
		CompoundTag lijst = Karakter.lijst(p);
		if (Karakter.rust(p, slot)) {
			// A resting character that is still active cannot be overwritten. Only resting
			// characters in other slots go to the archive.
			if (slot == Karakter.slot(p)) {
				meld(p, "vadsrijk.karakter.fout.rust_actief", ChatFormatting.RED);
				return false;
			}
			// Het rustende karakter gaat naar het archief.
			Karakter.archiveer(lijst, slot, "pensioen");
		}
		Modus modus = Modus.vanSlot(slot);
		long nu = System.currentTimeMillis();
		CompoundTag s = new CompoundTag();
		s.putString("naam", n);
		s.putString("modus", modus.id);
		s.putLong("gemaakt", nu);
		// Opslagsleutel uit het tijdstip en het slot.
		s.putString("opslag", "k" + Long.toString(nu, 36) + slot);
		// Read once by doeWissel to choose the "new" title and the eersteKeer flag, then removed
		// there.
		s.putBoolean("nieuw", true);
		lijst.put("s" + slot, s);
		p.sendSystemMessage(Component.translatable("vadsrijk.karakter.gemaakt",
				Component.literal(n).withStyle(ChatFormatting.GOLD),
				Component.translatable(modus.naamKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
		Badges.ververs(p);
		return true;
	}

	/** Geeft een karakter een nieuwe naam. */
	public static boolean hernoem(ServerPlayer p, int slot, String naam) {
		String n = Karakters.schoon(naam);
		if (!Karakter.bestaat(p, slot) || n == null) {
			meld(p, "vadsrijk.karakter.fout.naam", ChatFormatting.RED);
			return false;
		}
		Karakter.info(p, slot).putString("naam", n);
		Badges.ververs(p);
		return true;
	}

	// -------- het wisselen zelf --------

	/**
	 * Schrijft het actieve karakter weg, laadt {@code naar} erin en wisselt iedere laag mee.
	 *
	 * @param overal {@code true} slaat de controle op een rustige plek over.
	 */
	public static boolean wissel(ServerPlayer p, int naar, boolean overal) {
		CompoundTag lijst = Karakter.lijst(p);
		int van = lijst.getIntOr("actief", 0);
		// With no "actief" entry, slot 0 is taken as the active one.
		if (naar == van) {
			meld(p, "vadsrijk.karakter.fout.al", ChatFormatting.YELLOW);
			return false;
		}
		if (!Karakter.bestaat(p, naar)) {
			meld(p, "vadsrijk.karakter.fout.slot", ChatFormatting.RED);
			return false;
		}
		if (Karakter.rust(p, naar)) {
			meld(p, "vadsrijk.karakter.fout.rust", ChatFormatting.YELLOW);
			return false;
		}
		if (!overal) {
			String niet = waaromNiet(p);
			if (niet != null) {
				meld(p, niet, ChatFormatting.RED);
				return false;
			}
		}
		// A second call while a switch is running gets false without a message. The finally clears
		// the mark even if doeWissel throws.
		if (!BEZIG.add(p.getUUID())) {
			return false;
		}
		try {
			doeWissel(p, lijst, van, naar);
		} finally {
			BEZIG.remove(p.getUUID());
		}
		return true;
	}

	private static void doeWissel(ServerPlayer p, CompoundTag lijst, int van, int naar) {
		// 1. Het oude eruit.
		Karakter.VOOR_WISSEL.forEach(h -> h.accept(p));
		boolean inRijk = Vadsrijk.in(p);
		p.closeContainer();
		// In het rijk: haken uit en statussen weg.
		if (inRijk) {
			Haken.BINNEN.forEach(h -> h.accept(p, false));
			Statussen.wisAlles(p);
		}
		// Het beeld zoals het nu is, wordt het beeld van dit slot.
		SpelerData d = Spelers.data(p);
		// The inventory goes home before the snapshot, and naarRijk below reverses this after
		// loading. The two calls must stay paired on the same flag.
		boolean binnen = d.binnen;
		if (binnen) {
			Inventaris.naarThuis(p);
		}
		CompoundTag vol = Karakter.schrijf(p, d);
		// May be a fresh empty tag, which is why it is put back into the list afterwards.
		CompoundTag oud = lijst.getCompoundOrEmpty("s" + van);
		oud.put("data", Karakter.alleenKarakter(vol));
		oud.putInt("glevel", d.level());
		oud.putInt("level", d.klasseLevel());
		oud.putString("klasse", d.klasse);
		oud.putLong("munten", d.munten);
		// De plek bewaren we alleen als je in het rijk stond.
		oud.remove("plek");
		if (inRijk) {
			CompoundTag plek = new CompoundTag();
			plek.putDouble("x", p.getX());
			plek.putDouble("y", p.getY());
			plek.putDouble("z", p.getZ());
			plek.putFloat("yaw", p.getYRot());
			oud.put("plek", plek);
		}
		lijst.put("s" + van, oud);

		// 2. Het nieuwe erin.
		CompoundTag nieuw = lijst.getCompoundOrEmpty("s" + naar);
		boolean eersteKeer = nieuw.getBooleanOr("nieuw", false);
		CompoundTag eigen = nieuw.getCompoundOrEmpty("data");
		CompoundTag plek = nieuw.contains("plek") ? nieuw.getCompoundOrEmpty("plek") : null;

		// Only the slot's own data is taken from eigen. The account-wide part comes from vol, the
		// state just written, so it carries over unchanged.
		Karakter.lees(p, d, Karakter.metAccount(eigen, vol));
		// While a character is active its data lives on the player. It is written back into the
		// slot only on the next switch.
		nieuw.remove("data");
		nieuw.remove("plek");
		nieuw.remove("nieuw");
		lijst.put("s" + naar, nieuw);
		lijst.putInt("actief", naar);
		d.extra.put("account_karakter", lijst);

		// 3. De wereld bijwerken.
		if (binnen) {
			Inventaris.naarRijk(p);
		}
		if (inRijk && p.level() instanceof ServerLevel sl) {
			float yaw = p.getYRot();
			Vec3 waar;
			// Bewaarde plek, anders het checkpoint, anders de aankomst.
			if (plek != null) {
				// A stored place without coordinates falls back to x 0, y 65, z 0.
				waar = new Vec3(plek.getDoubleOr("x", 0), plek.getDoubleOr("y", 65),
						plek.getDoubleOr("z", 0));
				yaw = plek.getFloatOr("yaw", yaw);
			} else if (d.checkpoint != null) {
				waar = Vec3.atBottomCenterOf(d.checkpoint);
			} else {
				waar = Vec3.atBottomCenterOf(Gebieden.AANKOMST);
			}
			sl.sendParticles(ParticleTypes.CHERRY_LEAVES, p.getX(), p.getY() + 1, p.getZ(),
					40, 0.5, 0.8, 0.5, 0.05);
			p.teleport(new TeleportTransition(sl, waar, Vec3.ZERO, yaw, p.getXRot(),
					Set.<Relative>of(), TeleportTransition.DO_NOTHING));
			// Clears fall distance so the jump to the new place does no fall damage.
			p.resetFallDistance();
			sl.sendParticles(ParticleTypes.HEART, waar.x, waar.y + 1.5, waar.z,
					8, 0.5, 0.5, 0.5, 0.0);
			sl.playSound(null, BlockPos.containing(waar), SoundEvents.AMETHYST_BLOCK_CHIME,
					SoundSource.PLAYERS, 1f, 1.2f);
			// Turns the hooks back on that were switched off before the snapshot.
			Haken.BINNEN.forEach(h -> h.accept(p, true));
			Sieraden.stuur(p);
			Spelers.sync(p);
			RijkScenes.titel(p,
					Component.literal(nieuw.getStringOr("naam", "?")).withStyle(ChatFormatting.GOLD),
					Component.translatable(eersteKeer ? "vadsrijk.karakter.titel.nieuw"
							: "vadsrijk.karakter.titel.terug"), 50, 0xFFB3D1);
		}

		// Listeners run only after the new character is fully loaded and the list updated.
		Karakter.Wissel w = new Karakter.Wissel(van, naar, eersteKeer);
		Karakter.GEWISSELD.forEach(h -> h.accept(p, w));
		Badges.ververs(p);
		p.sendSystemMessage(Component.translatable("vadsrijk.karakter.gewisseld",
				Component.literal(nieuw.getStringOr("naam", "?")).withStyle(ChatFormatting.GOLD))
				.withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	// -------- pensioen --------

	/**
	 * Zet het actieve eenvads-karakter in rust, tekent het aan bij de rustende ridders en laat
	 * iedereen het weten. Even later wisselt de speler naar een ander karakter.
	 */
	public static boolean pensioen(ServerPlayer p, String waarom) {
		int slot = Karakter.slot(p);
		CompoundTag s = Karakter.info(p, slot);
		// Only an active eenvads character that is not already resting can retire.
		if (Modus.vanSlot(slot) != Modus.EENVADS || s.getBooleanOr("pensioen", false)) {
			return false;
		}
		SpelerData d = Spelers.data(p);
		s.putBoolean("pensioen", true);
		s.putLong("pensioen_op", System.currentTimeMillis());

		Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
		RustendeRidders.voegToe(p.level().getServer(), new RustendeRidders.Ridder(p.getUUID(), slot,
				s.getStringOr("naam", "?"), p.getGameProfile().name(), d.level(), d.klasse,
				d.klasseLevel(), g == null ? "" : g.id(), waarom, System.currentTimeMillis()));

		// The title starts at 70 ticks and lasts 90, ending at 160, so the switch at 170 comes
		// just after it.
		Later.na(70, () -> {
			if (!p.isRemoved()) {
				RijkScenes.titel(p, Component.translatable("vadsrijk.karakter.pensioen.titel")
						.withStyle(ChatFormatting.GOLD),
						Component.translatable("vadsrijk.karakter.pensioen.onder"), 90, 0xFFD24A);
			}
		});
		// Na de titel naar een ander karakter.
		Later.na(170, () -> naRust(p));

		if (p.level().getServer() != null) {
			Component bericht = Component.translatable("vadsrijk.karakter.pensioen.iedereen",
					Component.literal(s.getStringOr("naam", "?")).withStyle(ChatFormatting.GOLD),
					p.getName(), d.level()).withStyle(ChatFormatting.YELLOW);
			for (ServerPlayer x : p.level().getServer().getPlayerList().getPlayers()) {
				x.sendSystemMessage(bericht);
			}
		}
		p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
				SoundSource.PLAYERS, 0.8f, 0.8f);
		Badges.ververs(p);
		return true;
	}

	/**
	 * Wisselt een speler wiens karakter rust naar een normaal of knuffel-karakter (zo nodig
	 * een nieuw normaal karakter) en opent daarna het karakterscherm.
	 */
	public static boolean naRust(ServerPlayer p) {
		if (p.isRemoved() || !Karakter.gepensioneerd(p) || Karakters.bezig(p)) {
			return false;
		}
		// Eerst een bestaand, niet-rustend normaal of knuffel-karakter; anders een nieuw normaal.
		int naar = -1;
		// NORMAAL is preferred over KNUFFEL.
		for (int i : new int[]{Modus.NORMAAL.slot, Modus.KNUFFEL.slot}) {
			if (Karakter.bestaat(p, i) && !Karakter.rust(p, i)) {
				naar = i;
				break;
			}
		}
		if (naar < 0) {
			naar = Modus.NORMAAL.slot;
			// If slot 0 holds a resting character, maak archives it first. If maak fails, wissel
			// below fails on the missing slot and returns false.
			Karakters.maak(p, naar, p.getGameProfile().name());
		}
		// overal is true, so the place check is skipped; only the same-slot, missing and resting
		// checks still apply.
		if (!Karakters.wissel(p, naar, true)) {
			return false;
		}
		p.sendSystemMessage(Component.translatable("vadsrijk.karakter.na_rust",
				Component.literal(Karakter.naam(p)).withStyle(ChatFormatting.GOLD))
				.withStyle(ChatFormatting.LIGHT_PURPLE));
		KarakterScherm.open(p, false);
		return true;
	}

	static void meld(ServerPlayer p, String key, ChatFormatting kleur) {
		p.sendSystemMessage(Component.translatable(key).withStyle(kleur));
	}
}
