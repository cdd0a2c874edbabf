/*
 * Drives the Guhwinter story steps on the server. A player-tick listener runs every ten ticks per
 * player. It starts chapters that are open in the current phase, shows player-only particle
 * trails, reminds idle players of their tasks, and moves the Sint and Kerst lines on when the
 * player reaches an anchor. Clicks on creatures (through the NPC hook) and right-clicks on blocks
 * lead to the same steps. Three per-player maps keyed by UUID hold state between ticks: the rest
 * pause, the delayed shoe check after login, and the reminder timestamps. All three are cleared
 * when the server stops.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterFase;
import nl.qualero.guhs.feature.guhwinter.GuhwinterZone;
import nl.qualero.guhs.feature.guhwinter.lootjes.Lootjes;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcs;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;
import nl.qualero.guhs.feature.guhwinter.spellen.ChocoladeletterItem;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.world.ModDimensions;

/**
 * De stappen van de Guhwinter-lijnen: de omgevingscheck per tick, klikken op wezentjes en
 * blokken, en de takenlijst met herinneringen.
 */
public final class VerhaalStappen {

	/** Hoe vaak (in ticks) de omgevingscheck loopt. */
	static final int ELKE = 10;

	/** Rust na elke scene en elk gesprek: 200 ticks = 10 seconden. */
	static final int PAUZE = 200;

	static final double VERSTOP_STRAAL = 6.0;

	/**
	 * Per player, the server tick until which story steps are held back; set by rustig and read by
	 * rust.
	 */
	private static final Map<UUID, Long> RUST = new ConcurrentHashMap<>();

	/**
	 * Per player, the server tick after which the shoe is checked once following a login; the
	 * entry is removed once that check has run.
	 */
	private static final Map<UUID, Long> LOGIN = new ConcurrentHashMap<>();

	private VerhaalStappen() {}

	static void register() {
		// The tick check and the block handler are the entry points; the hook at the end routes
		// creature clicks to klik.
		NeoForge.EVENT_BUS.addListener(VerhaalStappen::opTick);
		// Registered at highest priority so the story can cancel a block click before other
		// listeners handle it.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, VerhaalStappen::opBlok);
		// Kort na het inloggen kijken of de schoen gevuld is.
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
			Player entiteit = e.getEntity();
			// The check is set 60 ticks (3 seconds) after login and is handled by opTick, which
			// removes the entry and calls schoenGevuld.
			if (entiteit instanceof ServerPlayer p) LOGIN.put(p.getUUID(), p.level().getServer().getTickCount() + 60L);
		});
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
			// The maps hold server tick counts, which start over on a new server, so old entries
			// would otherwise block or fire at the wrong time.
			RUST.clear();
			LOGIN.clear();
			TAAK.clear();
		});
		// The NPC argument is ignored; klik's boolean result goes back to the hook to say whether
		// the click was used.
		GuhwinterNpcs.klikHook((speler, naam, npc) -> klik(speler, naam));
	}

	// ------------------------------------------------------------------
	// ANKERS
	// ------------------------------------------------------------------

	@Nullable
	static Vec3 anker(String naam) {
		// Returns null when no anchor has this name, so every caller must handle a missing anchor.
		GuhwinterAnkers.Anker a = GuhwinterAnkers.zoek(naam);
		return a == null ? null : a.vec();
	}

	/**
	 * True when the player is within afstand horizontally of the anchor and less than 4 blocks
	 * above or below it. For example, with afstand 6, an offset of 3 and 5 gives 9 + 25 = 34,
	 * which is at most 36, so it is true. A missing anchor gives false.
	 */
	static boolean bij(ServerPlayer p, String anker, double afstand) {
		Vec3 a = anker(anker);
		return a != null
				&& Math.abs(p.getY() - a.y) < 4
				&& sq(p.getX() - a.x) + sq(p.getZ() - a.z) <= afstand * afstand;
	}

	private static double sq(double d) {
		return d * d;
	}

	/** Vrij voor een verhaalstap: niet in een scene, een spel, een gesprek of een wandeling. */
	static boolean vrij(ServerPlayer p) {
		// All conditions must hold; a player in another dimension is never free.
		return p.isAlive()
				&& !p.isSpectator()
				&& p.level().dimension() == ModDimensions.GUHMENSION
				&& !Cutscenes.bezig(p)
				&& !Praat.bezig(p)
				&& Minigames.playing(p) == null
				&& !Wandeling.doetMee(p);
	}

	private static boolean rust(ServerPlayer p) {
		// No entry means no pause. The pause ends once the server tick reaches the stored value.
		Long tot = RUST.get(p.getUUID());
		return tot != null && p.level().getServer().getTickCount() < tot;
	}

	static void rustig(ServerPlayer p) {
		// The pause ends PAUZE ticks from now; it replaces any earlier pause rather than extending
		// it.
		RUST.put(p.getUUID(), (long) p.level().getServer().getTickCount() + PAUZE);
	}

	/** Speelt een scene af; lukt dat, dan volgt een rustpauze. */
	static void scene(ServerPlayer p, Cutscene s, Consumer<ServerPlayer> daarna) {
		// The pause starts only when WinterScenes.speel reports that the scene actually started.
		if (WinterScenes.speel(p, s, daarna)) rustig(p);
	}

	static boolean bijPlein(ServerPlayer p) {
		// A fixed box in the GUHMENSION used as a cheap pre-filter in opTick; the exact square
		// test is opPlein.
		return p.level().dimension() == ModDimensions.GUHMENSION
				&& p.getX() >= -374 && p.getX() <= -252
				&& p.getZ() >= -759 && p.getZ() <= -621
				&& p.getY() > 10 && p.getY() < 120;
	}

	static boolean opPlein(ServerPlayer p) {
		return GuhwinterZone.isPlein(p.level(), p.blockPosition());
	}

	// ------------------------------------------------------------------
	// DE OMGEVINGSCHECK
	// ------------------------------------------------------------------

	private static void opTick(PlayerTickEvent.Post e) {
		// Only server players; client-side ticks are ignored.
		if (!(e.getEntity() instanceof ServerPlayer p)) return;
		// Adding the entity id spreads players over the ten ticks, so they are not all checked on
		// the same tick. For example, id 7 with tickCount 3 gives 10 % 10 = 0, so that player runs
		// now.
		if ((p.tickCount + p.getId()) % ELKE != 0) return;
		MinecraftServer server = p.level().getServer();

		// Net ingelogd: kijk of de schoen gevuld is.
		Long login = LOGIN.get(p.getUUID());
		// This runs before the phase and position checks, so a filled shoe is handed out wherever
		// the player logs in.
		if (login != null && server.getTickCount() >= login) {
			LOGIN.remove(p.getUUID());
			schoenGevuld(p);
		}

		GuhwinterFase f = Guhwinter.fase(server);
		if (!f.bezig() || !bijPlein(p)) return;

		// Hoofdstukken die in deze fase open zijn, beginnen.
		for (WinterVerhaal.Hoofdstuk h : WinterVerhaal.Hoofdstuk.values()) {
			// begin returns true only when the line actually starts, so the opening message
			// appears once per chapter.
			if (h.open(f) && h.lijn().begin(p)) {
				p.sendSystemMessage(Component.translatable(
						"guhwinter.verhaal.open." + h.name().toLowerCase(Locale.ROOT)
				).withStyle(ChatFormatting.LIGHT_PURPLE));
			}
		}

		// Trails are drawn before the free and rest checks, so they stay visible during a pause or
		// a conversation.
		sporen(p, f);

		// Everything below can start a scene or conversation, so it waits until the player is free
		// and out of rest.
		if (!vrij(p) || rust(p)) return;

		// Reminders also pause during rest, so they do not cut into the quiet after a scene.
		herinner(p, f);

		int sint = WinterVerhaal.SINT.stap(p);
		// Outside the Sint phase, the look-back versions of the scenes are used.
		boolean terug = !f.sint();

		switch (sint) {
			// At most one step starts per check: each branch that starts something returns. A
			// branch that does not match falls through to the Kerst checks below the switch.
			case 0 -> {
				if (opPlein(p)) {
					// The line moves past step 0 only in the callback, after the scene has ended.
					scene(p, terug ? WinterScenes.INTOCHT_TERUG : WinterScenes.INTOCHT, a -> {
						WinterVerhaal.SINT.verder(a, 0);
						a.sendSystemMessage(Component.translatable("guhwinter.verhaal.hint.spoor")
								.withStyle(ChatFormatting.YELLOW));
					});
					return;
				}
			}
			case 1 -> {
				// Radius 6 around the stable anchor where the carrot trail leads.
				if (bij(p, "paard_verstop", 6)) { ozovadsGevonden(p); return; }
			}
			case 2 -> {
				// No return here, so during step 2 the Kerst checks and the shoe check still run
				// on the same tick.
				pakjesRapen(p);
			}
			case 3 -> {
				if (bij(p, "kade_boot", 3.5)) { sintBlijft(p); return; }
			}
			case 5 -> {
				// The pakjesavond scene starts only on the square during the PAKJESAVOND phase;
				// elsewhere in that phase, the hint below is sent once.
				if (f == GuhwinterFase.PAKJESAVOND && opPlein(p)) { scene(p, WinterScenes.PAKJESAVOND, a -> WinterVerhaal.SINT.verder(a, 5)); return; }
				// Eenmalig de weg wijzen naar pakjesavond.
				if (f == GuhwinterFase.PAKJESAVOND && WinterVerhaal.SINT.eenmalig(p, "pakjesavond_roep")) {
					p.sendSystemMessage(Component.translatable("guhwinter.verhaal.hint.pakjesavond")
							.append(" ").append(Guhwinter.hoeKomIkDaar())
							.withStyle(ChatFormatting.LIGHT_PURPLE));
				}
			}
			// Step 4 (setting the shoe) has no tick action; it is handled by a right-click on the
			// chimney in opBlok.
			default -> { }
		}

		if (WinterVerhaal.open(p, WinterVerhaal.Hoofdstuk.KERST)) {
			int kerst = WinterVerhaal.KERST.stap(p);
			// The rest is set before the conversation starts because no scene call sets it here.
			if (kerst == 1 && bij(p, "paard_verstop", 6)) { rustig(p); WinterGesprek.boomKiezen(p); return; }
			if (kerst == 5 && bij(p, "huis_tafel_midden", 2.5)) { diner(p); return; }
		}

		// Reached only when no step started; it fills the shoe once a new Guhwinter day has begun.
		schoenGevuld(p);
	}

	/** Deeltjes die de speler naar de volgende stap wijzen. */
	private static void sporen(ServerPlayer p, GuhwinterFase f) {
		// No trails during a cutscene.
		if (!(p.level() instanceof ServerLevel sl) || Cutscenes.bezig(p)) return;
		int sint = WinterVerhaal.SINT.stap(p);

		// Drawn on about every other check to halve the particle count; this parity uses tickCount
		// alone, not the id offset.
		if (sint == 1 && p.tickCount / ELKE % 2 == 0) {
			// Het paardenspoor
			ItemParticleOption wortel = new ItemParticleOption(ParticleTypes.ITEM, Items.CARROT);
			List<GuhwinterAnkers.Anker> spoor = GuhwinterAnkers.reeks("paard_spoor_");
			for (int i = 0; i < spoor.size(); i++) {
				Vec3 v = spoor.get(i).vec();
				// Only trail anchors within 64 blocks are drawn.
				if (v.distanceToSqr(p.position()) >= 64 * 64) continue;
				// Een wortel, een hoefafdruk als ploef.
				deeltje(sl, p, wortel, v.x, v.y + 0.25, v.z, 3, 0.12, 0.02);
				// The puff shifts left and right by index, so the marks alternate like hoof
				// prints.
				deeltje(sl, p, ParticleTypes.POOF, v.x + (i % 2 == 0 ? 0.25 : -0.25), v.y + 0.05, v.z, 1, 0.05, 0);
			}
			if (!spoor.isEmpty()) {
				Vec3 v = spoor.get(0).vec();
				// A rising beam above the first trail anchor marks where the trail starts.
				deeltje(sl, p, ParticleTypes.END_ROD, v.x, v.y + 1.5, v.z, 2, 0.1, 0.6);
			}
		} else if (sint == 2) {
			// A bitmask: bit i is set once present i has been picked up, the same bits pakjesRapen
			// sets.
			int gevonden = WinterVerhaal.SINT.teller(p, "pakjes");
			List<GuhwinterAnkers.Anker> pakjes = GuhwinterAnkers.reeks("pakje_verstop_");
			for (int i = 0; i < pakjes.size(); i++) {
				Vec3 v = pakjes.get(i).vec();
				// Alleen nog niet gevonden pakjes binnen 48 blokken.
				if ((gevonden & (1 << i)) != 0 || v.distanceToSqr(p.position()) >= 48 * 48) continue;
				// Een kadootje.
				deeltje(sl, p, i % 2 == 0 ? ROOD : GROEN, v.x, v.y + 0.4, v.z, 4, 0.22, 0);
				// The present alternates red and green by index, with a gold top.
				deeltje(sl, p, GOUD, v.x, v.y + 0.75, v.z, 2, 0.1, 0);
				deeltje(sl, p, ParticleTypes.END_ROD, v.x, v.y + 1.2, v.z, 1, 0.15, 0.4);
			}
		} else if (sint == 4) {
			Vec3 v = anker("schoorsteen_schoen");
			// The gold glow appears only at step 4 and within 24 blocks of the chimney.
			if (v != null && v.distanceToSqr(p.position()) < 24 * 24)
				deeltje(sl, p, GOUD, v.x, v.y + 0.3, v.z, 3, 0.2, 0);
		}

		// De sparren waar kerst op wacht
		if (WinterVerhaal.Hoofdstuk.KERST.open(f)
				&& WinterVerhaal.KERST.stap(p) == 1
				&& p.tickCount / ELKE % 2 == 0) {
			// At Kerst step 1, green sparkles and a beam over the paard_verstop anchor (within 80
			// blocks) show where the tree conversation starts.
			Vec3 v = anker("paard_verstop");
			if (v != null && v.distanceToSqr(p.position()) < 80 * 80) {
				deeltje(sl, p, ParticleTypes.HAPPY_VILLAGER, v.x, v.y + 1.5, v.z, 6, 1.2, 0);
				deeltje(sl, p, ParticleTypes.END_ROD, v.x, v.y + 3.0, v.z, 1, 0.1, 0.6);
			}
		}
	}

	private static final DustParticleOptions ROOD = new DustParticleOptions(0xE0384C, 1.1f);
	private static final DustParticleOptions GROEN = new DustParticleOptions(0x3FA34D, 1.1f);
	private static final DustParticleOptions GOUD = new DustParticleOptions(0xFFD34A, 0.9f);

	/** Deeltjes die alleen deze speler ziet. */
	private static void deeltje(
			ServerLevel sl,
			ServerPlayer p,
			ParticleOptions d,
			double x, double y, double z,
			int n,
			double spreiding,
			double dy
	) {
		// Sent only to p, so other players don't see it. The vertical spread is dy when dy is
		// positive, otherwise half the horizontal spread; for example, spreiding 0.22 with dy 0
		// gives 0.11.
		sl.sendParticles(p, d, true, false, x, y, z, n,
				spreiding, dy > 0 ? dy : spreiding * 0.5, spreiding, 0.01);
	}

	// ------------------------------------------------------------------
	// STAP II — OZOVADS TOONT ZIJN STAL
	// ------------------------------------------------------------------

	static void ozovadsGevonden(ServerPlayer p) {
		// The scene and the move to step 2 are one path, used both by the tick check near the
		// stable and by the click on ozovads_verstop.
		scene(p, WinterScenes.OZOVADS, a -> {
			// De pakjes zijn verstopt
			if (WinterVerhaal.SINT.verder(a, 1)) {
				// The hint is sent only when verder reports that the line moved on, so replaying
				// the scene sends nothing. The 5 is the number of presents needed.
				a.sendSystemMessage(Component.translatable("guhwinter.verhaal.hint.pakjes", 5)
						.withStyle(ChatFormatting.YELLOW));
			}
		});
	}

	// ------------------------------------------------------------------
	// STAP III — DE PAKJES RAPEN
	// ------------------------------------------------------------------

	/** @return het aantal gevonden pakjes. */
	public static int pakjesGevonden(ServerPlayer p) {
		// The count of set bits; for example, mask 0b10110 gives 3.
		return Integer.bitCount(WinterVerhaal.SINT.teller(p, "pakjes"));
	}

	/** Raap de verstopte pakjes op door er dichtbij te komen. */
	private static void pakjesRapen(ServerPlayer p) {
		int gevonden = WinterVerhaal.SINT.teller(p, "pakjes");
		List<GuhwinterAnkers.Anker> pakjes = GuhwinterAnkers.reeks("pakje_verstop_");
		// Limited to 31 anchors so that 1 << i stays within the positive bits of an int.
		for (int i = 0; i < pakjes.size() && i < 31; i++) {
			Vec3 v = pakjes.get(i).vec();
			if ((gevonden & (1 << i)) != 0) continue;
			// Within 2.5 blocks vertically, and 3.24 = 1.8 squared horizontally, so a present is
			// picked up within 1.8 blocks.
			if (Math.abs(p.getY() - v.y) > 2.5) continue;
			if (sq(p.getX() - v.x) + sq(p.getZ() - v.z) > 3.24) continue;

			gevonden |= 1 << i;
			// The new mask is stored before the effects, so the trail stops showing this present
			// on the next check.
			WinterVerhaal.SINT.teller(p, "pakjes", gevonden);
			int n = Integer.bitCount(gevonden);

			if (p.level() instanceof ServerLevel sl)
				sl.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, false,
						v.x, v.y + 0.6, v.z, 14, 0.4, 0.4, 0.4, 0.05);
			// The pitch rises with each present: the third plays at 1.0 + 3 × 0.08 = 1.24.
			p.level().playSound(null, p.blockPosition(),
					SoundEvents.BUNDLE_INSERT, SoundSource.PLAYERS, 0.9f, 1.0f + n * 0.08f);
			// The display is capped at 5 even when more anchors exist and more have been found.
			p.sendOverlayMessage(Component.translatable("guhwinter.verhaal.pakje", Math.min(n, 5), 5)
					.withStyle(ChatFormatting.GOLD));

			// The fifth present ends step 2; any other pickup only syncs the new count to the
			// client.
			if (n >= 5 && WinterVerhaal.SINT.verder(p, 2)) {
				p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.5f);
				p.sendSystemMessage(Component.translatable("guhwinter.verhaal.hint.terug")
						.withStyle(ChatFormatting.YELLOW));
			} else {
				VerhaalSync.sync(p);
			}
			// At most one present per check; a second one nearby is picked up ten ticks later.
			return;
		}
	}

	// ------------------------------------------------------------------
	// STAP IV — SINT BLIJFT
	// ------------------------------------------------------------------

	static void sintBlijft(ServerPlayer p) {
		// The look-back version of the scene is chosen when WinterVerhaal.terugblik says so for
		// this server.
		boolean terug = WinterVerhaal.terugblik(p.level().getServer());
		scene(p, terug ? WinterScenes.SINT_BLIJFT_TERUG : WinterScenes.SINT_BLIJFT, a -> {
			// The reward is given only when the line actually moves past step 3, so clicking Sint
			// again gives no second carrot.
			if (!WinterVerhaal.SINT.verder(a, 3)) return;
			ItemStack wortel = new ItemStack(Items.CARROT);
			// If the inventory has no room, the carrot is dropped at the player instead.
			if (!a.getInventory().add(wortel)) a.drop(wortel, false);

			a.sendSystemMessage(Component.translatable("guhwinter.verhaal.hint.schoen")
					.withStyle(ChatFormatting.YELLOW));
			// When the lootjes register is open, the book opens straight after the scene.
			if (Guhwinter.inschrijvenOpen(a.level().getServer()) && !openBoek(a)) {
				a.sendSystemMessage(Component.translatable("guhwinter.verhaal.hint.boek")
						.withStyle(ChatFormatting.LIGHT_PURPLE));
			}
		});
	}

	/** Opent het lootjesboek. */
	static boolean openBoek(ServerPlayer p) {
		// Reports success after asking Lootjes to open the book.
		Lootjes.openBoek(p);
		return true;
	}

	/** Het dagnummer in de tijdzone van de Guhwinter. */
	static int dag(MinecraftServer server) {
		// A day number in Guhwinter.ZONE, so a new day starts at midnight in that zone rather than
		// in server time.
		return (int) Guhwinter.nu(server).withZoneSameInstant(Guhwinter.ZONE).toLocalDate().toEpochDay();
	}

	// ------------------------------------------------------------------
	// DE SCHOEN
	// ------------------------------------------------------------------

	static void  schoenZetten(ServerPlayer p) {
		Verhaallijn l = WinterVerhaal.SINT;
		// Acts only at step 4 and only when the shoe has not been set yet, so a second click does
		// nothing.
		if (l.stap(p) != 4 || l.vlag(p, "schoen")) return;

		boolean wortel = p.getInventory().contains(new ItemStack(Items.CARROT));
		if (wortel) {
			// Eén wortel gaat in de schoen.
			for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
				ItemStack s = p.getInventory().getItem(i);
				if (s.is(Items.CARROT)) { s.shrink(1); break; }
			}
		}
		l.vlag(p, "schoen", true);
		// The day is stored so schoenGevuld can wait until a later day.
		l.teller(p, "schoen_dag", dag(p.level().getServer()));
		p.level().playSound(null, p.blockPosition(),
				SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.9f, 1.1f);
		p.sendSystemMessage(Component.translatable(
				wortel ? "guhwinter.verhaal.schoen.gezet" : "guhwinter.verhaal.schoen.suiker"
		).withStyle(ChatFormatting.LIGHT_PURPLE));
		// Moved on after the flags are set; the shoe itself stays waiting through the flags until
		// it is filled.
		l.verder(p, 4);

		if (WinterVerhaal.terugblik(p.level().getServer())) {
			// In look-back mode, the shoe is filled at once instead of after the night.
			vulSchoen(p, true);
		} else {
			p.sendSystemMessage(Component.translatable("guhwinter.verhaal.schoen.nacht")
					.withStyle(ChatFormatting.GRAY));
		}
	}

	/** Vult de gezette schoen zodra er een nieuwe dag is. */
	static void schoenGevuld(ServerPlayer p) {
		Verhaallijn l = WinterVerhaal.SINT;
		// Needs a set, unfilled shoe. It fills when today's number is greater than the stored day:
		// a shoe set on day N fills on day N + 1.
		if (!l.vlag(p, "schoen") || l.vlag(p, "schoen_vol")) return;
		if (dag(p.level().getServer()) > l.teller(p, "schoen_dag")) vulSchoen(p, false);
	}

	private static void vulSchoen(ServerPlayer p, boolean nu) {
		Verhaallijn l = WinterVerhaal.SINT;
		// eenmalig guards the gift, so calls from the login check and the tick check cannot hand
		// it out twice.
		if (!l.eenmalig(p, "schoen_vol_e")) return;
		l.vlag(p, "schoen_vol", true);

		// Een lettertje voor deze speler.
		ItemStack letter = ChocoladeletterItem.maak(p.getGameProfile().name());
		// The name is read before the letter goes into the inventory, because Inventory.add can
		// shrink the stack it is given.
		Component naam = letter.getHoverName();
		if (!p.getInventory().add(letter)) p.drop(letter, false);
		// The 8 given here matches the number passed to the message below.
		Guhwinter.geefPepernoten(p, 8);
		p.level().playSound(null, p.blockPosition(),
				SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.2f);
		p.sendSystemMessage(Component.translatable(
				nu ? "guhwinter.verhaal.schoen.vol_terug" : "guhwinter.verhaal.schoen.vol",
				naam.copy().withStyle(ChatFormatting.GOLD), 8
		).withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	// ------------------------------------------------------------------
	// STAP VI — HET KERSTDINER
	// ------------------------------------------------------------------

	static void diner(ServerPlayer p) {
		// Kerst step 5 ends in the dinner scene; the line moves on only when it finishes.
		scene(p, WinterScenes.KERSTDINER, a -> WinterVerhaal.KERST.verder(a, 5));
	}

	// ------------------------------------------------------------------
	// GESPREKKEN
	// ------------------------------------------------------------------

	/** Een klik op een kerstwezentje. Geeft true als de winter hem in beslag heeft genomen. */
	static boolean klik(ServerPlayer p, String naam) {
		// Returning false lets the click go on to normal creature handling.
		GuhwinterFase f = WinterVerhaal.fase(p);
		if (!f.bezig() || Cutscenes.bezig(p)) return false;
		boolean zes = Wandeling.isZes(naam);
		int sint = WinterVerhaal.SINT.stap(p);

		// Sint, stap 1: Ozovads
		if (sint == 1 && naam.startsWith("ozovads")) {
			// At step 1, every ozovads creature consumes the click, but only ozovads_verstop, and
			// only while the player is free, starts the scene; the others point to the trail.
			if (naam.equals("ozovads_verstop") && vrij(p)) ozovadsGevonden(p);
			else p.sendSystemMessage(Component.translatable("guhwinter.verhaal.hint.spoor")
					.withStyle(ChatFormatting.YELLOW));
			return true;
		}

		// Sint, stap 3: Sint blijft
		if (sint == 3 && (naam.equals("sint") || naam.startsWith("pakjesguh_"))) {
			sintBlijft(p);
			return true;
		}

		// Sint, stap 5: pakjesavond
		if (sint == 5 && !f.sint() && (naam.equals("joost") || naam.equals("suus"))) {
			rustig(p);
			WinterGesprek.pakjesavondKort(p);
			return true;
		}

		if (WinterVerhaal.open(p, WinterVerhaal.Hoofdstuk.KERST)) {
			int kerst = WinterVerhaal.KERST.stap(p);
			// Kerst, stap 0: de boom halen
			if (kerst == 0 && (naam.equals("joost") || naam.equals("niels"))) {
				scene(p, WinterScenes.BOOMHALEN, a -> {
					if (WinterVerhaal.KERST.verder(a, 0))
						a.sendSystemMessage(Component.translatable("guhwinter.verhaal.hint.sparren")
								.withStyle(ChatFormatting.YELLOW));
				});
				return true;
			}

			// Kerst, stap 2: boom versieren
			if (kerst == 2 && naam.equals("suus")) {
				rustig(p);
				WinterGesprek.versieren(p);
				return true;
			}

			// Kerst, stap 3: de wandeling
			if (kerst == 3 && (zes || naam.equals("anthony"))) {
				// Wandeling handles both the start and the progress of the walk.
				Wandeling.klik(p);
				return true;
			}

			// Kerst, stap 4: opa
			if (kerst == 4 && (naam.equals("corine") || naam.equals("wijnand")
					|| naam.equals("krijn") || naam.equals("marrie"))) {
				rustig(p);
				WinterGesprek.opa(p);
				return true;
			}

			// Kerst, stap 5: diner
			if (kerst == 5 && (naam.equals("corine") || naam.equals("krijn"))) {
				diner(p);
				return true;
			}
		}

		if (WinterVerhaal.open(p, WinterVerhaal.Hoofdstuk.OUDJAAR)) {
			int oud = WinterVerhaal.OUDJAAR.stap(p);
			// Oudjaar, stap 0: Lin
			if (oud == 0 && (naam.equals("lin") || naam.equals("liek"))) {
				rustig(p);
				WinterGesprek.lin(p);
				return true;
			}

			// Oudjaar, stap 1: voornemens
			if (oud == 1 && zes) {
				rustig(p);
				// After the first conversation sets the flag "gehoord", later clicks open the
				// writing screen directly.
				if (WinterVerhaal.OUDJAAR.vlag(p, "gehoord")) Voornemens.openSchrijven(p);
				else WinterGesprek.voornemens(p);
				return true;
			}
		}

		// Geen stap voor dit wezentje: herinner aan de open taken.
		if (zes || naam.equals("sint") || naam.startsWith("ozovads") || naam.startsWith("pakjesguh_")) {
			klikHint(p);
		}

		return false;
	}

	// ------------------------------------------------------------------
	// TAKEN
	// ------------------------------------------------------------------

	/** Van de stap waar je nu staat naar een zin in de taaklijst. */
	static List<Component> taken(ServerPlayer p, boolean metWachten) {
		GuhwinterFase f = WinterVerhaal.fase(p);
		List<Component> doen = new ArrayList<>();
		List<Component> wachten = new ArrayList<>();

		for (WinterVerhaal.Hoofdstuk c : WinterVerhaal.Hoofdstuk.values()) {
			Verhaallijn l = c.lijn();
			// Chapters that are closed in this phase or finished add nothing.
			if (!c.open(f) || l.klaar(p)) continue;
			String s = l.sleutel(p);
			// These keys mean there is nothing to show for the line right now.
			if (s.equals("wacht") || s.equals("voorbij") || s.equals("klaar")) continue;
			String k = "gui.guhs.verhalen." + c.id + ".";
			// Keys are built from the chapter id and the step key, for both the task ("nu") and
			// the place ("waar").
			MutableComponent nu = Component.translatable(k + "nu." + s);
			// De teller bij het pakjes zoeken.
			if (c == WinterVerhaal.Hoofdstuk.SINT && l.stap(p) == 2)
				nu.append(" ").append(Component.translatable("guhwinter.verhaal.taak.teller",
						pakjesGevonden(p), 5));
			(s.endsWith("_wacht") ? wachten : doen).add(Component.translatable("guhwinter.verhaal.taak",
					nu.withStyle(ChatFormatting.GOLD),
					Component.translatable(k + "waar." + s)
			).withStyle(ChatFormatting.YELLOW));
		}
		// Waiting tasks are shown only when nothing is left to do and the caller asks for them;
		// for example, if Sint only has a _wacht key, klikHint shows it and herinner shows
		// nothing.
		return doen.isEmpty() && metWachten ? wachten : doen;
	}

	/** Minimale tijd (in ticks) tussen twee klik-hints. */
	static final int KLIK_HINT_PAUZE = 300;

	static void klikHint(ServerPlayer p) {
		long nu = p.level().getServer().getTickCount();
		long[] t = taak(p);
		// At most one click hint per 300 ticks (15 seconds) per player.
		if (nu - t[3] < KLIK_HINT_PAUZE) return;
		List<Component> taken = taken(p, true);
		if (taken.isEmpty()) return;
		t[3] = nu;
		// Also counts as the last reminder, so the action-bar reminder doesn't follow right after
		// a click hint.
		t[2] = nu;
		taken.forEach(p::sendSystemMessage);
	}

	// ------------------------------------------------------------------
	// DE HERINNERING
	// ------------------------------------------------------------------

	/** Hoeveel ticks je minstens in dezelfde stand moet staan voordat er een herinnering komt. */
	static final int HERINNER_NA = 2400;

	/** Per speler: handtekening, sinds wanneer die gold, laatste herinnering, laatste klik-hint. */
	private static final Map<UUID, long[]> TAAK = new ConcurrentHashMap<>();

	private static long[] taak(ServerPlayer p) {
		// The signature starts at Long.MIN_VALUE so the first real signature always differs. The
		// click-hint time starts at Long.MIN_VALUE / 2 so that nu - t[3] cannot overflow and the
		// first hint always passes.
		return TAAK.computeIfAbsent(p.getUUID(), u -> new long[] { Long.MIN_VALUE, 0, 0, Long.MIN_VALUE / 2 });
	}

	/** Vat de stappen van alle open hoofdstukken samen in één getal. */
	private static long handtekening(ServerPlayer p, GuhwinterFase f) {
		long h = 0;
		for (WinterVerhaal.Hoofdstuk c : WinterVerhaal.Hoofdstuk.values())
			h = h * 16 + (c.open(f) ? c.lijn().stap(p) + 1 : 0);
		// Six extra bits hold the present count during Sint step 2, so picking up a present also
		// counts as a change.
		return h * 64 + (WinterVerhaal.SINT.stap(p) == 2 ? pakjesGevonden(p) : 0);
	}

	/** Toont na lang stilstaan in dezelfde stand de eerste taak in de balk. */
	private static void herinner(ServerPlayer p, GuhwinterFase f) {
		long nu = p.level().getServer().getTickCount();
		long[] t = taak(p);
		long h = handtekening(p, f);
		// Any change of steps restarts the wait and sends nothing this time.
		if (h != t[0]) {
			t[0] = h;
			t[1] = nu;
			return;
		}
		// On the square, the stand must be unchanged for 2400 ticks (2 minutes), and the last
		// reminder must be at least that long ago.
		if (!opPlein(p) || nu - t[1] < HERINNER_NA || nu - t[2] < HERINNER_NA) return;
		// Stamped before the empty check, so an empty list still waits a full period before trying
		// again.
		t[2] = nu;
		List<Component> taken = taken(p, false);
		if (taken.isEmpty()) return;
		// Only the first task goes to the action bar; waiting tasks are left out.
		p.sendOverlayMessage(taken.get(0));
	}

	// ------------------------------------------------------------------
	// BLOKKEN
	// ------------------------------------------------------------------

	private static void opBlok(PlayerInteractEvent.RightClickBlock e) {
		// Server side only. The event fires once per hand, so only the main hand is handled, to
		// act once per click.
		if (e.getLevel().isClientSide()) return;
		if (e.getHand() != InteractionHand.MAIN_HAND) return;
		if (!(e.getEntity() instanceof ServerPlayer p)) return;
		if (e.getLevel().dimension() != ModDimensions.GUHMENSION || !GuhwinterZone.binnen(e.getPos())) return;
		GuhwinterFase f = WinterVerhaal.fase(p);
		if (!f.bezig() || Cutscenes.bezig(p)) return;
		BlockPos pos = e.getPos();

		// Prikbord
		if (dichtbij(pos, "prikbord", 2)) {
			Voornemens.openBord(p);
			klaar(e);
			return;
		}

		// Schoorsteen met de schoen
		if (dichtbij(pos, "schoorsteen_schoen", 2.2)) {
			// The click is cancelled only when something story-related happens. Otherwise the
			// block's normal use goes ahead, although the tree check below is still skipped.
			if (WinterVerhaal.SINT.stap(p) == 4) {
				schoenZetten(p);
				klaar(e);
			} else if (WinterVerhaal.SINT.vlag(p, "schoen") && !WinterVerhaal.SINT.vlag(p, "schoen_vol")) {
				p.sendOverlayMessage(Component.translatable("guhwinter.verhaal.schoen.wacht")
						.withStyle(ChatFormatting.GRAY));
				klaar(e);
			}
			return;
		}

		// De kerstboom versieren
		if (WinterVerhaal.open(p, WinterVerhaal.Hoofdstuk.KERST) && WinterVerhaal.KERST.stap(p) == 2) {
			GuhwinterAnkers.Anker boom = GuhwinterAnkers.zoek("kerstboom");
			// Any leaf or log block of the tree counts, not only the anchor block.
			if (boom != null && isBoom(boom.pos(), pos, e.getLevel().getBlockState(pos))) {
				rustig(p);
				WinterGesprek.versieren(p);
				klaar(e);
			}
		}
	}

	/** Markeert de klik als afgehandeld. */
	private static void klaar(PlayerInteractEvent.RightClickBlock e) {
		// Cancelling with SUCCESS stops the block's normal use and still counts the click as
		// handled.
		e.setCancellationResult(InteractionResult.SUCCESS);
		e.setCanceled(true);
	}

	private static boolean dichtbij(BlockPos pos, String anker, double r) {
		Vec3 a = anker(anker);
		// Compares block centres, with the anchor lifted half a block, against the squared radius.
		return a != null && Vec3.atCenterOf(pos).distanceToSqr(a.x, a.y + 0.5, a.z) <= r * r;
	}

	/** Hoort dit blad- of stamblok bij de kerstboom rond het anker? */
	static boolean isBoom(BlockPos anker, BlockPos pos, BlockState state) {
		int dx = Math.abs(pos.getX() - anker.getX());
		int dz = Math.abs(pos.getZ() - anker.getZ());
		int dy = pos.getY() - anker.getY();
		// A box of 3 blocks on each side, from 1 below to 10 above the anchor. For example, anchor
		// (0, 64, 0) and pos (2, 70, -3) give dx 2, dz 3, dy 6, which is inside, so the block
		// state decides.
		if (dx > 3 || dz > 3 || dy < -1 || dy > 10) return false;
		return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
	}

	static void vergeet(ServerPlayer p) {
		// Removes only the rest pause; the login and task entries stay.
		RUST.remove(p.getUUID());
	}
}
