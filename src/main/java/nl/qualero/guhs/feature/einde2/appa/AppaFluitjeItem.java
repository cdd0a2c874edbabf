/*
 * A whistle item that, when used on the server, plays a whistle sound and summons either Momo
 * (while sneaking) or Appa, reporting the outcome to the player as a purple message above the
 * hotbar. Appa is called only after checking that the player has him, that he is not being kept
 * away, that the player is not already riding their own Appa, and that the FLUIT hook does not
 * take over. A three-line tooltip describes both uses.
 */
package nl.qualero.guhs.feature.einde2.appa;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Appa's fluitje, cooldown 3s. Klik = roep Appa. Sluipklik = roep Momo.
 */
public class AppaFluitjeItem extends Item {

	/**
	 * Cooldown in ticks; at 20 ticks per second, 60 ticks is three seconds.
	 */
	public static final int WACHT = 60;

	public AppaFluitjeItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The client only reports success, so the cast to ServerPlayer below runs on the server
		// alone.
		if (level.isClientSide()) return InteractionResult.SUCCESS;
		var sp = (ServerPlayer) player;

		blaas(sp, player.isSecondaryUseActive());
		// The cooldown is set even when nothing was summoned, for example when the player has no
		// Appa.
		player.getCooldowns().addCooldown(stack, WACHT);
		return InteractionResult.SUCCESS;
	}

	/**
	 * Blaast de fluit voor de speler: roept Appa, of Momo als {@code momo}.
	 */
	public static void blaas(ServerPlayer p, boolean momo) {
		// The null player lets everyone nearby hear it, the whistler included; pitch 1.3 sets the
		// Momo call apart.
		p.level().playSound(null, p.blockPosition(), E2AppaFeature.FLUITJE.get(),
				SoundSource.PLAYERS, 0.9f, momo ? 1.3f : 1f);
		if (momo) {
			if (!Momo.heeft(p)) zeg(p, Component.translatable("gui.guhs.einde2_appa.fluitje.momo_geen"));
			else if (Momo.opSchouder(p)) zeg(p, Component.translatable(
					"gui.guhs.einde2_appa.fluitje.momo_al", Momo.naam(p)));
			else if (Momo.roep(p) != null) zeg(p, Component.translatable(
					"gui.guhs.einde2_appa.fluitje.momo_komt", Momo.naam(p)));
			return;
		}
		if (!Appa.heeft(p)) {
			zeg(p, Component.translatable("gui.guhs.einde2_appa.fluitje.geen"));
			return;
		}
		if (Appa.isWeg(p)) {
			zeg(p, Component.translatable("gui.guhs.einde2_appa.fluitje.weg"));
			return;
		}
		// Zit hij al op zijn eigen Appa, dan valt er niets te roepen.
		if (p.getVehicle() instanceof AppaGuhEntity appa && appa.isEigenaar(p)) {
			if (!Appa.OP_ZIJN_KOP.test(p))
				zeg(p, Component.translatable("gui.guhs.einde2_appa.fluitje.zit_al"));
			return;
		}
		// Een haak kan het roepen overnemen.
		if (Appa.FLUIT.test(p)) return;
		AppaGuhEntity appa = Appa.roep(p);
		// roep returns null when Appa cannot be called or spawned, and then the player gets no
		// message.
		if (appa != null) {
			appa.brul();
			zeg(p, Component.translatable("gui.guhs.einde2_appa.fluitje.komt", appa.getDisplayName()));
		}
	}

	/** Een melding boven de hotbar, in paars. */
	private static void zeg(ServerPlayer p, Component tekst) {
		p.sendOverlayMessage(tekst.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
		tooltip.accept(Component.translatable("item.guhs.appa_fluitje.lore").withStyle(ChatFormatting.GRAY));
		tooltip.accept(Component.translatable("item.guhs.appa_fluitje.tooltip").withStyle(ChatFormatting.DARK_AQUA));
		tooltip.accept(Component.translatable("item.guhs.appa_fluitje.tooltip.momo").withStyle(ChatFormatting.DARK_AQUA));
	}
}
