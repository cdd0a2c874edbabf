/*
 * Keeps each player's puzzle progress in the "puzzels" slice of the Spelers extra data, as three
 * compound tags of true flags: opgelost by puzzle id, bladzijdes by page number as a string, and
 * ontgrendeld by unlock name. beloon checks and writes these tags, pays the reward only on the
 * first solve, then saves with Spelers.opgeslagen. vergeet removes one solved entry, or the whole
 * slice, and saves.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;

/** Wat een speler van de puzzels weet: opgelost (de beloning valt dus niet
 *  dubbel), welke bladzijden, welke zijwegen open. */
public final class PuzzelSpeler {

	private PuzzelSpeler() {
	}

	/** Sleutel van het puzzel-deel in de extra spelersdata. */
	public static final String SLICE = "puzzels";

	/** De sub-boeken {@code opgelost}/{@code bladzijdes}/{@code ontgrendeld}. */
	static CompoundTag map(ServerPlayer p, String naam) {
		// Returns the stored tag itself, so writes land in the slice. A missing or non-compound
		// entry is replaced by a new empty tag, so even reads create it.
		CompoundTag d = Spelers.data(p).extra(SLICE);
		if (d.get(naam) instanceof CompoundTag t) {
			return t;
		}
		CompoundTag n = new CompoundTag();
		d.put(naam, n);
		return n;
	}

	public static boolean opgelost(ServerPlayer p, String id) {
		return map(p, "opgelost").getBooleanOr(id, false);
	}

	public static boolean bladzijde(ServerPlayer p, int n) {
		// Page numbers are stored as strings, e.g. page 3 is key "3".
		return map(p, "bladzijdes").getBooleanOr(Integer.toString(n), false);
	}

	public static boolean ontgrendeld(ServerPlayer p, String id) {
		return map(p, "ontgrendeld").getBooleanOr(id, false);
	}

	public static int aantalOpgelost(ServerPlayer p) {
		// Counts keys, not values; beloon only ever writes true.
		return map(p, "opgelost").size();
	}

	/**
	 * Vergeet één puzzel (of {@code null} = alle puzzeldata); hierna kan de
	 * beloning weer vallen.
	 */
	public static void vergeet(ServerPlayer p, String id) {
		if (id == null) {
			// Drops the whole slice, pages and unlocks included; the next map call starts it
			// afresh.
			Spelers.data(p).extra.remove(SLICE);
		} else {
			// Only the solved flag goes, so pages and unlocks already earned stay.
			map(p, "opgelost").remove(id);
		}
		Spelers.opgeslagen(p);
	}

	/** Voltooid: titel + bericht + de beloning — alleen bij de EERSTE keer;
	 *  een tweede win herhaalt alleen de kale bevestiging. */
	static void beloon(ServerPlayer p, PuzzelDef d) {
		// A repeat solve sends only the messages: no title, sound, reward or save.
		if (opgelost(p, d.id())) {
			p.sendSystemMessage(Component.translatable(
					d.stil() ? "vadsrijk.puzzels.geheim_gevonden" : "vadsrijk.puzzels.opgelost",
					Component.translatable(d.naamKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
			p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.al_opgelost").withStyle(ChatFormatting.GRAY));
			return;
		}
		// The solved flag is set before anything is handed out; everything is saved once at the
		// end.
		map(p, "opgelost").putBoolean(d.id(), true);
		Component naam = Component.translatable(d.naamKey());
		RijkScenes.titel(p, Component.translatable(
				d.stil() ? "vadsrijk.puzzels.geheim_gevonden" : "vadsrijk.puzzels.opgelost",
				naam).withStyle(ChatFormatting.LIGHT_PURPLE),
				Component.translatable("vadsrijk.puzzels.soort." + d.soort()), 60, 0xFF8CC8);
		p.sendSystemMessage(Component.translatable(
				d.stil() ? "vadsrijk.puzzels.geheim_gevonden" : "vadsrijk.puzzels.opgelost",
				naam).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
		p.level().playSound(null, p.blockPosition(),
				SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6F, 1.3F);

		PuzzelDef.Beloning b = d.beloning();
		if (b.munten() > 0) {
			Spelers.geefMunten(p, b.munten());
			p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.beloning.munten",
					Voltooiing.muntTekst(b.munten())).withStyle(ChatFormatting.GOLD));
		}
		for (PuzzelDef.ItemBeloning ib : b.items()) {
			// Ids that resolve to air are skipped silently, with no item and no message.
			Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(ib.item()));
			if (item != null && item != Items.AIR) {
				geef(p, new ItemStack(item, ib.aantal()));
				p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.beloning.item",
						ib.aantal(), item.getName(new ItemStack(item))).withStyle(ChatFormatting.GOLD));
			}
		}
		// The page is recorded and announced even when no item exists for that number (e.g. 10),
		// in which case nothing is given.
		if (b.bladzijde() > 0) {
			map(p, "bladzijdes").putBoolean(Integer.toString(b.bladzijde()), true);
			Item pagina = PuzzelRegistry.bladzijde(b.bladzijde());
			if (pagina != null) {
				geef(p, new ItemStack(pagina));
			}
			p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.beloning.bladzijde",
					Component.translatable("vadsrijk.puzzels.bladzijde." + b.bladzijde() + ".titel"))
					.withStyle(ChatFormatting.GOLD));
		}
		if (b.ontgrendel() != null && !b.ontgrendel().isEmpty()) {
			map(p, "ontgrendeld").putBoolean(b.ontgrendel(), true);
			p.sendSystemMessage(Component.translatable("vadsrijk.puzzels.beloning.ontgrendel",
					Component.translatable("vadsrijk.puzzels.ontgrendel." + b.ontgrendel()))
					.withStyle(ChatFormatting.GOLD));
			// Each hook gets the player and the unlock name. A RuntimeException from one hook is
			// swallowed, so the other hooks and the save still run.
			for (BiConsumer<ServerPlayer, String> h : Puzzels.ONTGRENDEL_HAAK) {
				try {
					h.accept(p, b.ontgrendel());
				} catch (RuntimeException ignored) {
				}
			}
		}
		Spelers.opgeslagen(p);
	}

	/** In de rugzak, op de grond voor de neus als die vol is. */
	static void geef(ServerPlayer p, ItemStack s) {
		// add returns false when not everything fits, and the stack then holds what was left,
		// which is dropped at the player's feet.
		if (!p.getInventory().add(s)) {
			p.drop(s, false);
		}
	}
}
