package nl.qualero.guhs.feature.guhwinter.spellen;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Verstopte pepernoten: zakjes liggen op marker-plekken rond het plein. Elke speler kan elk
 * zakje één keer vinden.
 *
 * <p>Spelers in de buurt zien ongevonden zakjes als gouden fonkeltjes.
 */
public final class VerstopteNoten {

	/** Pepernoten per gevonden zakje. */
	public static final int HANDJE = 5;

	/** Binnen deze afstand (blokken) ziet een speler de fonkeltjes bij een zakje. */
	static final double ZIEN = 18;

	private VerstopteNoten() {
	}

	/** Stabiele sleutel voor één zakje: "x,y,z". */
	static String sleutel(BlockPos p) {
		// Only the coordinates form the key, e.g. (10, 64, -3) gives "10,64,-3". A marker moved to
		// another block counts as a new, unfound bag.
		return p.getX() + "," + p.getY() + "," + p.getZ();
	}

	/** Alle verstopte plekken: marker {@code pepernoot_verstop}, ankerblok. */
	public static List<BlockPos> plekken(MinecraftServer server) {
		return SpelBrug.ankers(server, "pepernoot_verstop").stream().map(SpelBrug.Anker::blok).toList();
	}

	/**
	 * Pak een zakje: geeft de pepernoten en telt het zakje als gevonden voor deze speler. Een
	 * zakje dat al gevonden is levert niets meer op.
	 */
	public static void pak(ServerPlayer p, BlockPos pos) {
		MinecraftServer server = p.level().getServer();
		// When the games are closed, the player gets the message and nothing is recorded or paid
		// out.
		if (!SpelBrug.open(server)) {
			p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.voorbij").withStyle(ChatFormatting.GRAY));
			return;
		}
		SpellenData data = SpellenData.get(server);
		String key = sleutel(pos);
		// The found check comes before recording and paying, so a bag found earlier pays nothing
		// again.
		if (data.gevonden(p.getUUID(), key)) {
			p.sendOverlayMessage(Component.translatable("gui.guhs.guhwinter_spellen.zakje.al").withStyle(ChatFormatting.GRAY));
			return;
		}

		data.vind(p.getUUID(), key);
		SpelBrug.geef(p, HANDJE);

		ServerLevel level = p.level();
		level.playSound(null, pos, SoundEvents.BUNDLE_REMOVE_ONE, SoundSource.BLOCKS, 1f, 1.1f);
		level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.4f);
		// This overload sends the particles to this player only, centred on the block (+0.5 on
		// each axis).
		level.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, false, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 12, 0.3, 0.3, 0.3, 0.05);

		// The total is counted again from the markers each time, so added or removed markers show
		// up at once.
		int totaal = plekken(server).size();
		p.sendSystemMessage(Component.translatable(
			"gui.guhs.guhwinter_spellen.zakje.gevonden",
			HANDJE,
			Math.min(totaal, data.aantalGevonden(p.getUUID())), // nooit meer dan er plekken zijn
			totaal
		).withStyle(ChatFormatting.GOLD));
	}

	/**
	 * Elke halve seconde: spelers in de buurt zien een gouden fonkeltje bij elk zakje dat ze nog
	 * niet gevonden hebben; elke twee seconden komt daar een extra glinstering bij.
	 */
	static void tick(MinecraftServer server) {
		// Runs every 10 ticks, which is half a second at 20 ticks per second.
		if (server.getTickCount() % 10 != 0) return;

		ServerLevel level = SpelBrug.plein(server);
		if (level.players().isEmpty()) return;

		List<BlockPos> plekken = plekken(server);
		SpellenData data = SpellenData.get(server);
		DustParticleOptions goud = new DustParticleOptions(0xFFD34E, 0.9f);

		for (ServerPlayer p : level.players()) {
			for (BlockPos pos : plekken) {
				// Squared distances avoid a square root: 18 × 18 = 324, measured from the player's
				// block to the marker block.
				if (p.blockPosition().distSqr(pos) > ZIEN * ZIEN) continue;
				// Spots whose block is no longer a bag don't sparkle, even when the player hasn't
				// found them yet.
				if (!level.getBlockState(pos).is(SpellenFeature.ZAKJE.get())) continue;
				if (data.gevonden(p.getUUID(), sleutel(pos))) continue;

				level.sendParticles(p, goud, false, false, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 3, 0.25, 0.3, 0.25, 0);
				// Every tick count divisible by 40 is also divisible by 10, so the glint comes on
				// every fourth pass, once per two seconds.
				if (server.getTickCount() % 40 == 0)
					level.sendParticles(p, ParticleTypes.WAX_OFF, false, false, pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, 1, 0.1, 0.1, 0.1, 0);
			}
		}
	}
}
