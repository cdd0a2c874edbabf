package nl.qualero.guhs.feature.knabbelvelden.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.hemel.HemelFeature;
import nl.qualero.guhs.feature.knabbelvelden.Geesten;
import nl.qualero.guhs.feature.knabbelvelden.Knabbelvelden;

/**
 * [CLIENT] Geesten in de Knabbelvelden: ze worden doorzichtig getekend, krijgen een aureooltje,
 * zweven zachtjes op en neer en er glinsteren sterretjes rond ze.
 */
public final class KnabbelveldenClient {

	/**
	 * Registers the see-through rendering, the per-frame halo and hover hook and the tick listener
	 * for particles. Call it once, or every hook is added twice.
	 */
	public static void init(IEventBus modBus) {
		// Geesten doorzichtig tekenen.
		GuhRenderer.doorzichtig(Geesten::isGeest);
		GuhRenderer.hook((guh, partialTick, frame) -> {
			if (!Geesten.isGeest(guh)) return;
			// Extra laag met het aureooltje.
			frame.pass(RenderTypes.entityTranslucent(GuhClothes.HEMEL_AUREOOLTJE.texture()),
					0xEEFFFFFF, true, GuhClothes.HEMEL_AUREOOLTJE::shows);
			// Zweven: per geest verschoven sinusgolf, zodat ze niet allemaal gelijk bewegen.
			float t = guh.tickCount + guh.getId() * 7 + partialTick;
			// Lift stays between 0.02 and 0.14 blocks, so a spirit never dips below its normal
			// height.
			float zweef = 0.08f + 0.06f * Mth.sin(t * 0.07f);
			frame.pose(pose -> pose.translate(0, zweef, 0));
		});
		NeoForge.EVENT_BUS.addListener(KnabbelveldenClient::glinster);
	}

	/**
	 * Laat af en toe sterretjes verschijnen rond geesten binnen 48 blokken van de speler.
	 */
	private static void glinster(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || mc.isPaused() || mc.player == null) return;
		if (level.dimension() != Knabbelvelden.DIM) return;
		// With the 1-in-4 roll below, each nearby spirit gets about one star per 20 ticks.
		if (level.getGameTime() % 5 != 0) return; // alleen elke 5 ticks
		for (var e : level.entitiesForRendering()) {
			if (!(e instanceof GuhEntity g) || !Geesten.isGeest(g)) continue;
			// Compares squared distances (2304) to avoid a square root.
			if (g.distanceToSqr(mc.player) >= 48 * 48) continue;
			if (level.getRandom().nextInt(4) != 0) continue;
			// Stars spawn within ±0.6 blocks sideways and 0.4 to 1.6 blocks above the feet.
			level.addParticle(HemelFeature.STERRETJE.get(),
					g.getX() + (level.getRandom().nextDouble() - 0.5) * 1.2,
					g.getY() + 0.4 + level.getRandom().nextDouble() * 1.2,
					g.getZ() + (level.getRandom().nextDouble() - 0.5) * 1.2,
					0, 0.01, 0);
		}
	}

	/** Open het knabbelscherm, of werk het bij als het al open is. */
	public static void open(CompoundTag data) {
		Minecraft mc = Minecraft.getInstance();
		// Updating an open screen keeps its state instead of building a new one.
		if (mc.screen instanceof KnabbelScherm scherm) scherm.update(data);
		else mc.setScreen(new KnabbelScherm(data));
	}

	/** Open de vraag "mee naar huis?". */
	public static void vraag(CompoundTag data) {
		Minecraft.getInstance().setScreen(new MeeNaarHuisScherm(data));
	}

	private KnabbelveldenClient() {}
}
