package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;

/**
 * Het thee-spel van Miroh: een meter stijgt en daalt; klik op de ketel terwijl hij
 * in het goede raam staat. Drie rondes; wie ze alle drie haalt krijgt de theeset.
 */
public final class H3Thee {

	/** Ticks van leeg naar vol van de meter, per ronde. */
	static final int[] DUUR = {70, 90, 60};
	/** Goede raam (% van de meter) per ronde. */
	static final int[][] RAAM = {{70, 85}, {45, 60}, {82, 94}};
	/**
	 * Must match the lengths of DUUR and RAAM, which are indexed by ronde.
	 */
	static final int RONDES = 3;

	/**
	 * ronde is 0-based; begin is the tickCount at which the meter stood at 0.
	 */
	private record Spel(int ronde, int begin) {
	}

	private static final Map<UUID, Spel> SPELLEN = new ConcurrentHashMap<>();

	private H3Thee() {
	}

	public static boolean bezig(ServerPlayer p) {
		return SPELLEN.containsKey(p.getUUID());
	}

	// === blok-klik op de ketel ===

	/**
	 * Rechtsklik op de ketel in stap 6: begin het spel of klik op de meter.
	 */
	static void opKlik(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		if (event.getHand() != InteractionHand.MAIN_HAND) return;
		E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(p.level());
		BlockPos ketel = stad == null ? null : stad.pos("theeketel");
		// Squared distance: the clicked block must be within about 1.58 blocks of the kettle.
		if (ketel == null || ketel.distSqr(event.getPos()) > 2.5) return;
		if (E2H3Aarde.stap(p) != 6) return;
		// Cancelled only when every check passes, so other right-clicks keep their normal effect.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		klik(p, stad);
	}

	static void klik(ServerPlayer p, E2H3Aarde.Stad stad) {
		Spel s = SPELLEN.get(p.getUUID());
		if (s == null) {
			// The first click only starts the game and does not count as an attempt.
			SPELLEN.put(p.getUUID(), new Spel(0, p.tickCount));
			H3Hints.titel(p, Component.translatable("gui.guhs.einde2_h3_aarde.thee.titel").withStyle(ChatFormatting.GREEN),
					Component.translatable("gui.guhs.einde2_h3_aarde.thee.onder").withStyle(ChatFormatting.YELLOW), 50);
			uitleg(p, 0);
			return;
		}
		int pct = procent(s, p.tickCount);
		int[] raam = RAAM[s.ronde()];
		Vec3 ketel = stad.voet("theeketel");
		// The window is inclusive at both ends.
		if (pct >= raam[0] && pct <= raam[1]) {
			// Raak: deeltjes en een klinkend geluid, hoger per ronde.
			if (ketel != null) {
				Schijn.deeltjes(p, ParticleTypes.HAPPY_VILLAGER, ketel.add(0, 1.0, 0), 8, 0.3, 0);
				Schijn.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, BlockPos.containing(ketel), 1f, 1.2f + s.ronde() * 0.2f);
			}
			if (s.ronde() + 1 >= RONDES) {
				// Removed before gelukt, so no further clicks reach this game.
				SPELLEN.remove(p.getUUID());
				gelukt(p, stad);
			} else {
				miroh(p, stad, "thee.goed." + s.ronde());
				SPELLEN.put(p.getUUID(), new Spel(s.ronde() + 1, p.tickCount));
				uitleg(p, s.ronde() + 1);
			}
		} else {
			// Mis: geen straf, dezelfde ronde begint opnieuw.
			if (ketel != null) {
				Schijn.deeltjes(p, ParticleTypes.CLOUD, ketel.add(0, 1.2, 0), 10, 0.3, 0.02);
				Schijn.geluid(p, SoundEvents.FIRE_EXTINGUISH, BlockPos.containing(ketel), 0.6f, 1.4f);
			}
			miroh(p, stad, "thee." + (pct < raam[0] ? "vroeg" : "laat") + "." + s.ronde());
			// A new begin restarts the meter from 0.
			SPELLEN.put(p.getUUID(), new Spel(s.ronde(), p.tickCount)); // zelfde ronde opnieuw, vers
		}
	}

	/** De uitleg van de ronde, als chatbericht. */
	private static void uitleg(ServerPlayer p, int ronde) {
		p.sendSystemMessage(Component.translatable("quest.guhs.einde2_h3_aarde.thee.ronde." + ronde).withStyle(ChatFormatting.GREEN));
	}

	/** Stand van de meter in procent op moment {@code nu}: heen en weer tussen 0 en 100. */
	static int procent(Spel s, int nu) {
		// Example for round 0: DUUR 70 gives a 140-tick cycle. At t=105, zak=35, which is 50%.
		// Math.max keeps t from going negative if tickCount is below begin.
		int t = Math.max(0, nu - s.begin()) % (DUUR[s.ronde()] * 2);
		int heen = DUUR[s.ronde()];
		double zak = t <= heen ? t : 2 * heen - t;
		return (int) Math.round(100.0 * zak / heen);
	}

	// === tik: action-bar-meter terwijl je wacht ===

	static void opTick(PlayerTickEvent.Post event) {
		// Runs on every second tick only.
		if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 2 != 0) return;
		Spel s = SPELLEN.get(p.getUUID());
		if (s == null) return;
		E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(p.level());
		// Walking more than 6 blocks away or leaving stap 6 ends the game; the next click starts
		// from round 0.
		if (stad == null || !stad.bij(p, "theeketel", 6.0) || E2H3Aarde.stap(p) != 6) {
			SPELLEN.remove(p.getUUID());
			return;
		}
		p.sendOverlayMessage(meter(s.ronde(), procent(s, p.tickCount)));
		if (p.tickCount % 20 == 0) {
			Vec3 ketel = stad.voet("theeketel");
			if (ketel != null) {
				// 2 to 6 cloud particles as the meter fills.
				Schijn.deeltjes(p, ParticleTypes.CLOUD, ketel.add(0, 1.1, 0), 2 + procent(s, p.tickCount) / 25, 0.15, 0.01);
			}
		}
	}

	/** De meter als tekst: 25 vakjes, het goede raam groen, daarboven rood. */
	static Component meter(int ronde, int pct) {
		MutableComponent uit = Component.translatable("gui.guhs.einde2_h3_aarde.thee.meter." + ronde).append(" ");
		int[] raam = RAAM[ronde];
		for (int i = 0; i < 25; i++) {
			// Cells stand for 0, 4, ... 96 percent. For round 0 the green cells are 72, 76, 80 and
			// 84.
			int v = i * 4;
			ChatFormatting kleur = v >= raam[0] && v <= raam[1] ? ChatFormatting.GREEN
					: (v > raam[1] ? ChatFormatting.RED : ChatFormatting.GRAY);
			// Filled cells below the window show white instead of gray.
			uit.append(Component.literal(v <= pct ? "▮" : "▯").withStyle(v <= pct && kleur == ChatFormatting.GRAY
					? ChatFormatting.WHITE : kleur));
		}
		return uit;
	}

	// === beloning: de theeset en Miroh's laatste regel ===

	static void gelukt(ServerPlayer p, E2H3Aarde.Stad stad) {
		E2Audio.stinger(p, "deuntje.thee_ting");
		H3Hints.titel(p, Component.translatable("gui.guhs.einde2_h3_aarde.thee.klaar").withStyle(ChatFormatting.GOLD),
				Component.translatable("gui.guhs.einde2_h3_aarde.thee.klaar_onder").withStyle(ChatFormatting.YELLOW), 60);
		miroh(p, stad, "thee.gelukt");
		Minigames.give(p, new ItemStack(E2H3AardeFeature.THEESET_ITEM.get()));
		E2H3Aarde.LIJN.verder(p, 6);
	}

	/** Laat Miroh het zeggen; is hij er niet, dan de verteller. */
	static void miroh(ServerPlayer p, E2H3Aarde.Stad stad, String key) {
		Entity miroh = vind(stad, GuhNpcEntity.Kind.OOM_MIROH, "miroh");
		if (miroh != null) {
			E2H3Aarde.zeg(p, miroh, key);
		} else {
			E2H3Aarde.verteller(p, key);
		}
	}

	/** Zoek een NPC van deze soort binnen 8 blokken van de plek, geen acteur. */
	static GuhNpcEntity vind(E2H3Aarde.Stad stad, GuhNpcEntity.Kind kind, String plek) {
		Vec3 v = stad.voet(plek);
		if (v == null) return null;
		// Returns the first match. NPCs tagged as actors are skipped.
		for (GuhNpcEntity npc : stad.level().getEntitiesOfClass(GuhNpcEntity.class,
				new AABB(BlockPos.containing(v)).inflate(8), n -> n.getKind() == kind
						&& !n.entityTags().contains("guhs_einde2_h3_aarde_acteur"))) {
			return npc;
		}
		return null;
	}
}
