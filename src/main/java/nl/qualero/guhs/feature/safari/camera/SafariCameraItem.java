/*
 * A spyglass that also takes a photo when it is released. On the server it works out from the hold
 * time whether the shot is zoomed. It then hands the shot to `Fotograaf.klik`, together with the
 * camera's gold flag, and puts the item on cooldown. The nested `Goud` subclass only changes the
 * flag and makes the item shimmer.
 */
package nl.qualero.guhs.feature.safari.camera;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.level.Level;

/**
 * De safaricamera. Vasthouden is door de zoeker kijken; loslaten maakt de foto. Wie lang genoeg
 * door de zoeker keek, maakt een ingezoomde foto (ver en smal), anders een snelle (dichtbij en
 * breed).
 */
public class SafariCameraItem extends SpyglassItem {
	/** Zoveel ticks door de zoeker kijken maakt de foto ingezoomd. */
	static final int ZOOM_NA = 10;
	/** Zolang moet de camera na een foto wachten, in ticks. */
	static final int WACHT = 20;

	public SafariCameraItem(Properties properties) {
		super(properties);
	}

	/** Maakt deze camera gouden foto's? */
	public boolean goud() {
		return false;
	}

	@Override
	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
		// The spyglass finishes its use as usual first, whether or not a photo is taken after it.
		super.releaseUsing(stack, level, entity, timeLeft);
		// Only the server takes photos. While the cooldown runs, releasing only stops looking.
		if (entity instanceof ServerPlayer p && !p.getCooldowns().isOnCooldown(stack)) {
			// The ticks held are the use duration minus the time left. With a duration of 1200 and
			// 1185 ticks left, 15 ticks were held; 15 is at least 10, so the shot is zoomed.
			boolean zoom = getUseDuration(stack, entity) - timeLeft >= ZOOM_NA;
			Fotograaf.klik(p, zoom, goud());
			// The cooldown is set on the item itself, so the next photo is possible after WACHT
			// (20) ticks.
			p.getCooldowns().addCooldown(stack, WACHT);
		}
		return true;
	}

	/** De gouden safaricamera: elke foto is een gouden opname. */
	public static class Goud extends SafariCameraItem {
		public Goud(Properties properties) {
			super(properties);
		}

		@Override
		public boolean goud() {
			// Overriding this flag is all that makes every photo from this camera a gold one.
			return true;
		}

		@Override
		public boolean isFoil(ItemStack stack) {
			return true;
		}
	}
}
