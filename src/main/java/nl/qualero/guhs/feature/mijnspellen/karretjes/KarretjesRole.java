/*
 * Connects the npc to De Ertskarretjes game and builds its shop. Talking and answers go to static
 * KarretjesGame methods, while each tick goes to the game state that KarretjesGame.of finds for
 * that npc. Every shop offer is paid in ertsbonnetjes.
 */
package nl.qualero.guhs.feature.mijnspellen.karretjes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.registry.ModItems;

/**
	De npc-rol voor De Ertskarretjes: praten, ticken, antwoorden en de winkel.
 */
final class KarretjesRole implements NpcRole {
	/**
	 * The single shared role object; the private constructor keeps it the only one.
	 */
	static final KarretjesRole INSTANCE = new KarretjesRole();

	@Override
	public void talk(GuhNpcEntity npc, ServerPlayer player) {
		KarretjesGame.talk(npc, player);
	}

	@Override
	public void tick(GuhNpcEntity npc) {
		KarretjesGame.of(npc).tick(npc);
	}

	@Override
	public void antwoord(GuhNpcEntity npc, ServerPlayer player, int optie) {
		KarretjesGame.antwoord(npc, player, optie);
	}

	@Override
	public MerchantOffers offers(GuhNpcEntity npc) {
		MerchantOffers offers = new MerchantOffers();
		// The conductor's cap costs 50 bonnetjes.
		offers.add(prijs(50, new ItemStack(ModItems.clothingItem(GuhClothes.KARRETJES_CONDUCTEURSPETJE))));
		for (DeferredItem<BlockItem> item : KarretjesFeature.BOUWBLOKKEN) {
			// Each building block in BOUWBLOKKEN, in list order, sells as a stack of 4 for 1
			// bonnetje.
			offers.add(prijs(1, new ItemStack((ItemLike) item.get(), 4)));
		}
		offers.add(deco(20, (Item) KarretjesFeature.SEINLAMPJE_ITEM.get()));
		offers.add(deco(24, (Item) KarretjesFeature.STATIONSKLOKJE_ITEM.get()));
		offers.add(deco(64, (Item) KarretjesFeature.ERTSKARRETJE_ITEM.get()));
		return offers;
	}

	private static MerchantOffer deco(int price, Item item) {
		return prijs(price, new ItemStack(item));
	}

	private static MerchantOffer prijs(int price, ItemStack result) {
		// Integer.MAX_VALUE uses means the offer never runs out; it gives no experience, and a
		// price multiplier of 0 keeps demand from raising the price.
		return new MerchantOffer(
			new ItemCost((ItemLike) KarretjesFeature.ERTSBONNETJE.get(), price),
			result,
			Integer.MAX_VALUE,
			0,
			0F
		);
	}

	private KarretjesRole() {}
}
