package nl.qualero.guhs.feature.safari.kriebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.safari.quests.SafariDialoog;

/** Het DNA van een bord: welke soort staat erop. Al het weten zit in de vertaling. */
public class InfobordBlockEntity extends BlockEntity {
	private String soort = "";

	public InfobordBlockEntity(BlockPos pos, BlockState state) {
		// A raw cast makes the registered type fit BlockEntityType.
		super((BlockEntityType) KriebelBlokken.INFOBORD_BE.get(), pos, state);
	}

	public String soort() {
		return soort;
	}

	public void zetSoort(String soort) {
		// Null is stored as "", so soort() never returns null and saving always writes a string.
		// setChanged marks the block for saving.
		this.soort = soort == null ? "" : soort;
		setChanged();
	}

	/** De vertaalsleutel voor de tekst van dit bord; valt terug op de algemene tekst. */
	public String tekstKey() {
		if (soort.isEmpty()) {
			return "gui.guhs.safari.infobord.leeg";
		}
		String eigen = "gui.guhs.safari.infobord." + soort;
		// A species without its own translation falls back to the general text.
		return Language.getInstance().has(eigen) ? eigen : "gui.guhs.safari.infobord.algemeen";
	}

	/**
	 * Haken die een titel- en tekstsleutel voor een leeg bord kunnen leveren; de eerste die niet
	 * null geeft, wint.
	 */
	public static final List<BiFunction<ServerPlayer, BlockPos, String[]>> LEEG_TEKST = new CopyOnWriteArrayList<>();

	/** Laat de speler de tekst van het bord lezen. */
	void lees(ServerPlayer p) {
		if (soort.isEmpty()) {
			// Hooks are asked in list order and the first non-null answer wins. The array holds
			// the title key at 0 and the text key at 1.
			for (BiFunction<ServerPlayer, BlockPos, String[]> h : LEEG_TEKST) {
				String[] t = h.apply(p, worldPosition);
				if (t != null) {
					SafariDialoog.zeg(p, null, t[0], t[1]);
					return;
				}
			}
			// When no hook answers, the board shows the waiting text.
			SafariDialoog.zeg(p, null, "block.guhs.infobord", tekstKey());
		} else {
			SafariDialoog.zeg(p, null, "entity.guhs.safari." + soort, tekstKey(),
					Component.translatable("entity.guhs.safari." + soort));
		}
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		// Data without Soort loads as an empty board.
		soort = in.getStringOr("Soort", "");
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putString("Soort", soort);
	}
}
