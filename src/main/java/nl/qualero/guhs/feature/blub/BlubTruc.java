/*
 * Enum of the tricks the Blub screen can start, each constant pairing a `zelf` flag with a handler
 * on the Blub entity. A trick chosen by index through byIndex, as BlubMenu's TRUC action does,
 * runs that handler via doe.
 */
package nl.qualero.guhs.feature.blub;

import java.util.Locale;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * De trucs uit het Blub-scherm. Elke truc roept de bijbehorende handeling op de {@link BlubGuhEntity} aan.
 */
public enum BlubTruc {
	/**
	 * The first four tricks share one entity method and differ only by the number 0 to 3 passed to
	 * truc.
	 */
	ZITTEN(false, (b, p) -> b.truc(p, 0)),
	RONDJE(true, (b, p) -> b.truc(p, 1)),
	DOOD(true, (b, p) -> b.truc(p, 2)),
	SPRONG(true, (b, p) -> b.truc(p, 3)),
	HUPSEN(true, (b, p) -> b.hupsen(p)),
	SLAAPLIEDJE(false, (b, p) -> b.slaapliedje(p)),
	VERSTOPPERTJE(false, (b, p) -> b.verstoppertje(p)),
	SQUISH(true, (b, p) -> b.squish(p)),
	/**
	 * The ear tricks pass 0, 1 or 2 to oortjes and ignore the player.
	 */
	OOR_BLIJ(true, (b, p) -> b.oortjes(0)),
	OOR_PLAT(true, (b, p) -> b.oortjes(1)),
	OOR_KRUL(true, (b, p) -> b.oortjes(2)),
	KNUFFEL_GUH(false, (b, p) -> b.knuffelGuh(p));

	public final boolean zelf;
	private final BiConsumer<BlubGuhEntity, ServerPlayer> doe;

	BlubTruc(boolean zelf, BiConsumer<BlubGuhEntity, ServerPlayer> doe) {
		this.zelf = zelf;
		this.doe = doe;
	}

	/**
	 * For example OOR_BLIJ gives "oor_blij", which naam and uitleg build their translation keys
	 * from.
	 */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	public Component naam() {
		return Component.translatable("gui.guhs.blubguh.truc." + id());
	}

	public Component uitleg() {
		return Component.translatable("gui.guhs.blubguh.truc." + id() + ".tooltip");
	}

	public void doe(BlubGuhEntity blub, @Nullable ServerPlayer player) {
		doe.accept(blub, player);
	}

	/**
	 * floorMod wraps any index into the 12 constants: -1 gives KNUFFEL_GUH and 12 gives ZITTEN.
	 */
	public static BlubTruc byIndex(int i) {
		var alles = values();
		return alles[Math.floorMod(i, alles.length)];
	}
}
