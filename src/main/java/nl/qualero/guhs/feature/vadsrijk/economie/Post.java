package nl.qualero.guhs.feature.vadsrijk.economie;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.scheiding.ThuisWaren;

import org.slf4j.LoggerFactory;

/**
 * Bewaart thuiswaren in de spelerdata en bezorgt ze zodra de speler thuis is.
 */
public final class Post {
	private Post() {}

	/** Legt een thuiswaar bij de post; andere items gaan direct naar de speler. */
	public static void stuur(ServerPlayer p, ItemStack s) {
		// Anything that is not a thuiswaar goes to the player straight away and is logged.
		if (!ThuisWaren.mag(s)) {
			LoggerFactory.getLogger("guhs").warn(
					"Y-INT: {} is not Vadsrijk deco/clothing, not sent home by the Post", s);
			EcoUtil.geefOfBewaar(p, s);
			return;
		}
		var t = EcoUtil.tag(p.registryAccess(), s);
		// A stack that cannot be encoded is not stored.
		if (t == null) return;
		var e = Spelers.data(p).extra("economie");
		// Appends to a copy and puts that back, so the stored list is replaced, not changed in
		// place.
		var l = e.getListOrEmpty("post").copy();
		l.add(t);
		e.put("post", l);
	}

	/** Aantal wachtende items. */
	public static int aantal(ServerPlayer p) {
		return Spelers.data(p).extra("economie").getListOrEmpty("post").size();
	}

	/** Zet wachtende items in de inventaris; wat niet past blijft wachten.
	 * Geeft het aantal volledig bezorgde items terug. */
	public static int bezorg(ServerPlayer p, boolean meldVol) {
		// Nothing is delivered away from home.
		if (!Cosmetica.thuis(p)) return 0;
		var e = Spelers.data(p).extra("economie");
		var l = e.getListOrEmpty("post");
		if (l.isEmpty()) return 0;
		var rest = new ListTag();
		int n = 0;
		for (int i = 0; i < l.size(); i++) {
			var t = l.getCompoundOrEmpty(i);
			ItemStack s = EcoUtil.stack(p.registryAccess(), t);
			// Onleesbaar item? Behouden i.p.v. stilletjes laten vervallen.
			if (s.isEmpty()) {
				rest.add(t);
				continue;
			}
			// add() verkleint `s` met wat past; de rest blijft in de wachtrij.
			p.getInventory().add(s);
			if (s.isEmpty()) {
				n++;
			} else {
				var over = EcoUtil.tag(p.registryAccess(), s);
				// If the remainder cannot be encoded, the original entry stays in the queue.
				rest.add(over != null ? over : t);
			}
		}
		e.put("post", rest);
		if (n > 0) {
			EcoUtil.geluid(p, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 1.5f);
			EcoUtil.chat(p, "vadsrijk.economie.post.aangekomen", n);
		}
		// The full notice only comes when nothing at all could be delivered.
		if (meldVol && !rest.isEmpty() && n == 0) {
			EcoUtil.zeg(p, "vadsrijk.economie.post.vol", rest.size());
		}
		return n;
	}
}
