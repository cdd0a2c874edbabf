/*
 * Keeps a player's unlocked clothing ids as a list of strings under KEY in the compound returned
 * by GuhQuests.saved. ontgrendel unlocks a piece with sound, particles and a chat message; for a
 * piece the player already owns, it shows an overlay message and plays a refusal sound instead.
 * voegToe, ids and wis read and change the list directly.
 */
package nl.qualero.guhs.feature.blub;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.quest.GuhQuests;

/** Welke kleding-stukken een speler heeft ontgrendeld — een lijst van id's in de opgeslagen spelerdata. */
public final class BlubKledingUnlocks {

	public static final String KEY = "guhs_blubkleding";

	private BlubKledingUnlocks() {}

	public static boolean heeft(Player player, String id) { return ids(player).contains(id); }

	/** Ontgrendelt een stuk voor de speler, met geluid, deeltjes en een bericht.
	 *  Geeft false als de speler het stuk al had.
	 */
	public static boolean ontgrendel(ServerPlayer player, BlubKleding.Stuk stuk) {
		// An owned piece gets feedback only, and the stored list stays unchanged.
		if (heeft(player, stuk.id())) {
			player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.kleding.al_gehad",
					stuk.naam()).withStyle(ChatFormatting.LIGHT_PURPLE));
			player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.VILLAGER_NO,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.6f);
			return false;
		}
		voegToe(player, stuk.id());
		ServerLevel level = player.level();
		// Passing null as the excluded player means every nearby player hears the sound, including
		// this one.
		level.playSound(null, player.blockPosition(), nl.qualero.guhs.feature.kleding.KledingFeature.ONTGRENDEL_SOUND.get(),
				net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f);
		// Thirty confetti particles appear around head height and six hearts just below, each
		// spread about half a block sideways.
		level.sendParticles(nl.qualero.guhs.feature.kleding.KledingFeature.CONFETTI.get(), player.getX(), player.getY() + 1.6, player.getZ(),
				30, 0.5, 0.3, 0.5, 0.15);
		level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.2, player.getZ(), 6, 0.5, 0.4, 0.5, 0.0);
		player.sendSystemMessage(Component.translatable("gui.guhs.blubguh.kleding.ontgrendeld",
				stuk.naam().copy().withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.LIGHT_PURPLE));
		return true;
	}

	public static void voegToe(Player player, String id) {
		if (heeft(player, id)) return;
		// getListOrEmpty hands back a new empty list when KEY is absent, so the put below is
		// needed to store the first id.
		ListTag lijst = GuhQuests.saved(player).getListOrEmpty(KEY);
		lijst.add(StringTag.valueOf(id));
		GuhQuests.saved(player).put(KEY, lijst);
	}

	public static void wis(Player player) {
		GuhQuests.saved(player).remove(KEY);
	}

	public static List<String> ids(Player player) {
		ListTag lijst = GuhQuests.saved(player).getListOrEmpty(KEY);
		List<String> out = new ArrayList<>();
		// An entry that is not a string tag is read as an empty string.
		for (int i = 0; i < lijst.size(); i++) out.add(lijst.getStringOr(i, ""));
		return out;
	}
}
