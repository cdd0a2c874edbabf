package nl.qualero.guhs.feature.blub;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.blub.knuffel.BlubKnuffelBlockEntity;
import nl.qualero.guhs.feature.piep.PiepDierItem;
import nl.qualero.guhs.feature.piep.PiepInstelling;
import nl.qualero.guhs.feature.piep.PiepMenu;
import nl.qualero.guhs.network.ModNetworking;

/**
 * Alle acties die uit het Blub-scherm op de Blub lopen. Een knop in het scherm verzendt één actie (soort + waarde +
 * tekst); de server voert hem uit via {@link #doe}.
 */
public final class BlubMenu {
	private BlubMenu() {
	}

	/** De knoppen/keuzes uit het menu. */
	public enum Actie {
		WISSEL,
		NAAM,
		SCHOUDER,
		OPPAKKEN,
		TRUC,
		KLEED,
		/** Knuffel maken: kost een wolblok (behalve in creative). */
		KNUFFEL;

		public static Actie byIndex(int i) {
			var alles = values();
			// Any index, including a negative one from a packet, wraps onto a valid action. For
			// example, -1 gives KNUFFEL and 7 gives WISSEL.
			return alles[Math.floorMod(i, alles.length)];
		}
	}

	/** Client-kant: opent het Blub-scherm zodra een {@link MenuOpen} binnenkomt. */
	public static volatile Consumer<MenuOpen> menuOpener = m -> {};

	/**
	 * Open het Blub-scherm bij de speler. Server-kant: stuurt Blub-id, hupsrecord en de ontgrendelde kledingstukken.
	 */
	public static void open(ServerPlayer player, BlubGuhEntity blub) {
		if (blub.level() instanceof ServerLevel level) {
			// Een hartje boven de Blub.
			level.sendParticles(ParticleTypes.HEART,
					blub.getX(), blub.getY() + blub.getBbHeight() + 0.15, blub.getZ(), 1, 0.15, 0.05, 0.15, 0.0);
		}
		ModNetworking.sendTo(player, new MenuOpen(blub.getId(), blub.hupsRecord(), BlubKledingUnlocks.ids(player)));
	}

	/**
	 * Voer een actie uit.
	 */
	public static boolean doe(ServerPlayer player, BlubGuhEntity blub, Actie actie, int waarde, String tekst) {
		// The permission check runs first, so a player who is refused never gets the busy message
		// either.
		if (!PiepMenu.mag(player, blub)) {
			return false;
		}
		// Eén ding tegelijk — maar hernoemen en aankleden mag altijd.
		if (blub.isBezig() && actie != Actie.NAAM && actie != Actie.KLEED) {
			player.sendOverlayMessage(Component.translatable("gui.guhs.piep.even_bezig", blub.getDisplayName())
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		switch (actie) {
			case WISSEL -> {
				var instelling = PiepInstelling.byIndex(waarde);
				// Enkel de instellingen die op déze Blub staan doen iets.
				if (!blub.instellingen().contains(instelling)) {
					return false;
				}
				// This toggles the setting. The new value also picks the message key suffix,
				// ".aan" or ".uit".
				var nu = !blub.aan(instelling);
				blub.zet(instelling, nu);
				player.sendOverlayMessage(Component.translatable(instelling.key() + (nu ? ".aan" : ".uit"), blub.getDisplayName())
						.withStyle(ChatFormatting.LIGHT_PURPLE));
				return true;
			}
			case NAAM -> {
				PiepMenu.hernoem(blub, tekst);
				return true;
			}
			case SCHOUDER -> {
				blub.speciaal(player);
				return true;
			}
			case OPPAKKEN -> {
				return PiepDierItem.pakOp(blub, player);
			}
			case TRUC -> {
				BlubTruc.byIndex(waarde).doe(blub, player);
				return true;
			}
			case KLEED -> {
				// The waarde wraps onto a Plek the same way the action index does.
				var plek = BlubKleding.Plek.values()[Math.floorMod(waarde, BlubKleding.Plek.values().length)];
				// Leeg = uittrekken. Een onbekend stuk, een stuk voor een andere plek of een niet toegestaan stuk
				// doet niets.
				var uit = tekst == null || tekst.isEmpty();
				// A null tekst and an empty tekst both mean taking the piece off. Then stuk stays
				// null and kleed receives null for that spot.
				var stuk = uit ? null : BlubKleding.stuk(tekst);
				// The plek check refuses a piece meant for another spot, even when the player is
				// allowed to wear it.
				if (!uit && (stuk == null || stuk.plek() != plek || !BlubKleding.mag(player, stuk))) {
					return false;
				}
				blub.kleed(plek, stuk);
				return true;
			}
			case KNUFFEL -> {
				return knuffel(player, blub);
			}
		}
		// Every case returns. This line is only there because a switch statement over an enum need
		// not cover every constant.
		return false;
	}

	/** De prijs voor een knuffel: een wolblok. */
	public static final TagKey<Item> KNUFFEL_PRIJS = ItemTags.WOOL;

	/** Maakt een knuffel-item met de data van deze Blub. */
	static boolean knuffel(ServerPlayer player, BlubGuhEntity blub) {
		// Creative players skip the wool search and pay nothing.
		if (!player.getAbilities().instabuild) { // creative heeft geen wol nodig
			var wol = ItemStack.EMPTY;
			// Only the first wool stack found among the non-equipment items is used.
			for (var st : player.getInventory().getNonEquipmentItems()) {
				if (st.is(KNUFFEL_PRIJS)) { wol = st; break; }
			}
			if (wol.isEmpty()) {
				player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.knuffel.geen_wol").withStyle(ChatFormatting.GRAY));
				return false;
			}
			// The wool is taken before the plushie item is made.
			wol.shrink(1);
		}
		var ei = new ItemStack(BlubFeature.KNUFFEL_ITEM.get());
		BlubKnuffelBlockEntity.schrijf(ei, blub.knuffelData());
		// If the inventory is full, the item is dropped at the player instead of being lost.
		if (!player.getInventory().add(ei)) player.drop(ei, false);
		BlubGeluid.SQUISH.speel(blub);
		player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.knuffel.gemaakt", blub.getDisplayName())
				.withStyle(ChatFormatting.LIGHT_PURPLE));
		return true;
	}

	// ---------------------------------------------------------- Pakketten

	/**
	 * Server → client: open het Blub-scherm. Draagt ook de ontgrendelde kledingstukken mee
	 * ({@link BlubKledingUnlocks}).
	 */
	public record MenuOpen(int blub, int record, List<String> kleding) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<MenuOpen> TYPE =
				new CustomPacketPayload.Type<>(Guhs.id("blub_menu"));
		public static final StreamCodec<FriendlyByteBuf, MenuOpen> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.VAR_INT, MenuOpen::blub,
						ByteBufCodecs.VAR_INT, MenuOpen::record,
						ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), MenuOpen::kleding,
						MenuOpen::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public static void handle(MenuOpen p, IPayloadContext context) {
			// The client set is replaced, not merged, so pieces from an earlier open do not
			// linger.
			BlubKleding.Client.ONTGRENDELD.clear();
			BlubKleding.Client.ONTGRENDELD.addAll(p.kleding());
			// The default opener does nothing, so until the client sets its own only the unlock
			// set changes.
			menuOpener.accept(p);
		}
	}

	/** Client → server: voer zo'n actie uit. */
	public record MenuActie(int blub, int actie, int waarde, String tekst) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<MenuActie> TYPE =
				new CustomPacketPayload.Type<>(Guhs.id("blub_actie"));
		public static final StreamCodec<FriendlyByteBuf, MenuActie> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.VAR_INT, MenuActie::blub,
						ByteBufCodecs.VAR_INT, MenuActie::actie,
						ByteBufCodecs.VAR_INT, MenuActie::waarde,
						ByteBufCodecs.stringUtf8(32), MenuActie::tekst,
						MenuActie::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public static void handle(MenuActie p, IPayloadContext context) {
			// Nothing happens when the sender is not a server player, or when the id does not
			// resolve to a Blub in that player's level.
			if (context.player() instanceof ServerPlayer sp && sp.level().getEntity(p.blub()) instanceof BlubGuhEntity blub) {
				// The result is dropped. The player only gets feedback through the overlay
				// messages inside doe.
				doe(sp, blub, Actie.byIndex(p.actie()), p.waarde(), p.tekst());
			}
		}
	}

	static void register(PayloadRegistrar registrar) {
		registrar.playToClient(MenuOpen.TYPE, MenuOpen.STREAM_CODEC, MenuOpen::handle);
		registrar.playToServer(MenuActie.TYPE, MenuActie.STREAM_CODEC, MenuActie::handle);
		// The snoes payloads are registered here too, so they exist only if this method is called.
		BlubSnoes.register(registrar);
	}
}
