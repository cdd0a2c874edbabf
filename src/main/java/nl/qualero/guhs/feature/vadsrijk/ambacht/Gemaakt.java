package nl.qualero.guhs.feature.vadsrijk.ambacht;

import com.mojang.serialization.Codec;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Gemaakte stukken dragen een <b>vadsigheid</b> (0..100) en de naam van hun maker mee in het item.
 * Meer vadsigheid geeft een hogere {@link #factor(ItemStack)}.
 *
 * <p>Het zijn gewone DataComponents, persistent en network-gesynct, zodat ook de client ze in de tooltip
 * kan tonen. Bij vadsigheid 100 krijgt het item daarnaast de <code>ENCHANTMENT_GLINT_OVERRIDE</code>.
 */
public final class Gemaakt {

	/** Maximale extra factor bij vadsigheid 100: 0..100 ~ +0..30%. */
	private static final double MAX_BOOST = 0.30;

	/** Vadsigheid van het gemaakte stuk: 0..100. */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> VADSIGHEID = Materialen.COMPONENTS
		.registerComponentType("vr_amb_vadsigheid", b -> b
			.persistent(Codec.intRange(0, 100))
			.networkSynchronized(ByteBufCodecs.VAR_INT));

	/** Naam van wie het stuk gemaakt heeft. */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> MAKER = Materialen.COMPONENTS
		.registerComponentType("vr_amb_maker", b -> b
			.persistent(Codec.STRING)
			.networkSynchronized(ByteBufCodecs.STRING_UTF8));

	private Gemaakt() {}

	public static int vadsigheid(ItemStack stack) {
		Integer raw = stack.get(VADSIGHEID.get());
		// A stack without the component counts as 0, so its factor is 1.0.
		return raw == null ? 0 : raw;
	}

	/** Vermenigvuldigingsfactor: 1.0 bij vadsigheid 0, 1.30 bij vadsigheid 100. */
	public static double factor(ItemStack stack) {
		// Linear: vadsigheid 50 gives 1.0 + 0.30 * 50 / 100 = 1.15.
		return 1.0 + MAX_BOOST * vadsigheid(stack) / 100.0;
	}

	/** Zet vadsigheid (geklemd 0..100), de maker als die niet leeg is, en bij 100 de glans-override. */
	public static void zet(ItemStack stack, int vadsigheid, String door) {
		stack.set(VADSIGHEID.get(), Math.max(0, Math.min(100, vadsigheid)));
		// An empty name leaves any existing maker in place.
		if (!door.isEmpty()) stack.set(MAKER.get(), door);
		// Checks the unclamped argument, so any value of 100 or more stores 100 and also sets the
		// glint.
		if (vadsigheid >= 100) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
	}

	/** De regels die dit stuk in z'n tooltip meekrijgt — een vadsigheids-balkje en wie 't maakte. Weggelaten
	 *  (geen regel) als er geen component zit; een item zonder vadsigheid blijft dus stil. */
	public static void tooltip(ItemStack stack, Consumer<Component> regel) {
		Integer vadsig = stack.get(VADSIGHEID.get());
		if (vadsig != null) {
			// Ten-segment bar, rounded half up. For example, 45 gives 4.5, so 5 filled and 5
			// empty. The codec's 0..100 range keeps this within 0..10.
			int gevuld = Math.round(vadsig / 10f);
			regel.accept(Component.translatable("vadsrijk.ambacht.vadsigheid", "▮".repeat(gevuld) + "▯".repeat(10 - gevuld), vadsig)
				.withStyle(vadsig >= 100 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_PURPLE));
		}
		String door = stack.get(MAKER.get());
		if (door != null) {
			regel.accept(Component.translatable("vadsrijk.ambacht.gemaakt_door", door).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
		}
	}
}
