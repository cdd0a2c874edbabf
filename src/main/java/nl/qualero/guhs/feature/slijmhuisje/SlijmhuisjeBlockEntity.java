package nl.qualero.guhs.feature.slijmhuisje;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModItems;

/**
 * Het slijmhuisje: in het huisje woont ÉÉN opgepakte guh slime. Met kracht
 * legt het huisje elke {@link #TIJD} ticks een guh slimeball in de schaal
 * (vak 0). De schaal houdt er tot {@link #SCHAAL_MAX}; is hij vol, dan pauzeert
 * de productie. De slime gaat erin via {@link #trekIn} en eruit via
 * {@link #trekUit}; de ballen komen eruit via {@link #leegSchaal} of het
 * uitvoervak.
 */
public class SlijmhuisjeBlockEntity extends MachineBlockEntity {
	/**
	 * At 20 ticks per second this gives one ball per 45 s, as the tests expect.
	 */
	public static final int TIJD = 900;			// ticks per guh slimeball (45 seconden)
	public static final int SCHAAL_MAX = 16;	// maximaal 16 per huisje

	/** De opgepakte guh slime in het huisje – altijd maximaal één. */
	private ItemStack slijm = ItemStack.EMPTY;
	/**
	 * Package-private so the game tests can set it directly. It is reset to 0 whenever a slime
	 * goes in or out.
	 */
	int voortgang;

	/** Schaal op de client, uit de gesyncte data. */
	private int schaalClient;

	public SlijmhuisjeBlockEntity(final BlockPos pos, final BlockState blockState) {
		super(SlijmhuisjeFeature.SLIJMHUISJE_BE.get(), pos, blockState, 4, 1);
	}

	// ── Slijm erin/eruit ────────────────────────────────────────────────────

	/** Is er een guh slime in het huisje? */
	public boolean heeftSlijm() {
		return !slijm.isEmpty();
	}

	/** De guh slime in het huisje (kopie) – leeg als er geen is. */
	public ItemStack slijm() {
		return slijm.copy();
	}

	/** De grootte van de zittende slime (0 als het huisje leeg is). */
	public int grootte() {
		return heeftSlijm() ? OpgepakteGuhSlimeItem.grootte(slijm) : 0;
	}

	public boolean trekIn(final ItemStack stack) {
		if (heeftSlijm() || !(stack.getItem() instanceof OpgepakteGuhSlimeItem)) return false;	// er zit er al één, of het is geen slime
		// Only one item is stored. The given stack is not shrunk here, so taking it from the
		// player is up to the caller.
		slijm = stack.copyWithCount(1);
		// A new slime always needs the full TIJD for its first ball.
		voortgang = 0;
		sync();
		return true;
	}

	public ItemStack trekUit() {
		// Returns the stored stack itself, or EMPTY when the house is empty. The field is cleared
		// so the same slime cannot be handed out twice.
		final ItemStack uit = slijm;
		slijm = ItemStack.EMPTY;
		voortgang = 0;
		sync();
		return uit;
	}

	// ── De slimeballs (de schaal) ──────────────────────────────────────────

	/** Hoeveel ballen er in de schaal liggen (0–16).
	 *  Op de client uit de gesyncte BE-data, anders direct uit vak 0. */
	public int schaal() {
		// The client reads schaalClient, which laden fills from the "Schaal" value that opslaan
		// writes from slot 0.
		if (level != null && level.isClientSide()) return schaalClient;
		return vakken().getAmountAsInt(0);
	}

	/** Geef alle ballen uit de schaal. Leeg resultaat als er geen zijn. */
	public ItemStack leegSchaal() {
		final int n = vakken().getAmountAsInt(0);
		if (n <= 0) return ItemStack.EMPTY;
		// All balls come out as one stack, so the count is at most SCHAAL_MAX.
		final ItemStack uit = vakken().getResource(0).toStack(n);
		vakken().set(0, ItemResource.EMPTY, 0);
		return uit;
	}

	/** Ticks sinds de laatste bal. */
	public int voortgang() {
		return voortgang;
	}

	// ── MachineBlockEntity ───────────────────────────────────────────────────

	@Override
	protected boolean isInvoer(final int vak) {
		return false;	// het slijm komt via trekIn, niet via de vakken
	}

	@Override
	protected boolean isUitvoer(final int vak) {
		return true;	// de ballen mogen eruit
	}

	@Override
	protected boolean past(final int vak, final ItemResource wat) {
		return wat.is(ModItems.GUH_SLIMEBALL.get());	// alleen ballen passen in de schaal
	}

	@Override
	protected void vakkenVeranderd() {
		sync();		// de client volgt de schaal
	}

	/** Draait als er slijm in zit en de schaal nog niet vol is. */
	@Override
	protected boolean kanWerken() {
		return heeftSlijm() && schaal() < SCHAAL_MAX;
	}

	/** Vol: er zit slijm in en de schaal ligt op het maximum. */
	@Override
	protected boolean isVol() {
		return heeftSlijm() && schaal() >= SCHAAL_MAX;
	}

	@Override
	protected void werk() {
		// Progress is only counted on the server.
		if (!(level instanceof ServerLevel server)) return;
		voortgang++;
		if (voortgang < TIJD) {
			// Hearts appear at 100, 200 … 800, so there are eight puffs per ball. Tick 900 takes
			// the branch below instead.
			if (voortgang % 100 == 0) {
				final BlockPos k = kussen();
				server.sendParticles(ParticleTypes.HEART, k.getX() + 0.5, k.getY() + 0.9, k.getZ() + 0.5,
						1, 0.3, 0.2, 0.3, 0);
			}
			return;
		}
		// werk itself does not check SCHAAL_MAX. Stopping at a full bowl comes from kanWerken and
		// isVol.
		voortgang = 0;
		final int nu = vakken().getAmountAsInt(0);
		// This replaces slot 0 with a slimeball stack of nu + 1. past admits only slimeballs, so
		// no other item is lost.
		vakken().set(0, ItemResource.of(ModItems.GUH_SLIMEBALL.get()), nu + 1);		// de bal landt in de schaal
		final BlockPos k = kussen();
		server.playSound(null, k, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.BLOCKS, 0.7f, 1.3f);
		server.sendParticles(ParticleTypes.HAPPY_VILLAGER, k.getX() + 0.5, k.getY() + 0.5, k.getZ() + 0.5,
				4, 0.4, 0.3, 0.4, 0);

		// Runs on every ball. It does nothing when the owner is unknown or offline.
		beloon();
		setChanged();
	}

	/** De kant waar het huisje naar kijkt (FACING), anders noord. */
	public Direction voor() {
		return getBlockState().hasProperty(MachineBlock.FACING) ? getBlockState().getValue(MachineBlock.FACING) : Direction.NORTH;
	}

	/** De positie van het kussen: achter de kern, één hoger. */
	public BlockPos kussen() {
		// With FACING north the front is north, so the cushion is one block south and one up. The
		// tests check this.
		return worldPosition.relative(voor().getOpposite()).above();
	}

	/** Geeft de eigenaar de advancement en de gids-pagina. */
	private void beloon() {
		if (level == null || level.getServer() == null || eigenaar() == null) return;
		final ServerPlayer speler = level.getServer().getPlayerList().getPlayer(eigenaar());
		if (speler == null) return;
		GuhAdvancements.grant(speler, "tech_machines_slijmhuisje");
		GidsFeature.grant(speler, "techniek/tech_machines_slijmhuisje");
	}

	// ── Regels ──────────────────────────────────────────────────────────────

	@Override
	public void vadsRegels(final Consumer<Component> regels) {
		final String k = "gui.guhs.slijmhuisje.";
		if (!heeftSlijm()) {
			regels.accept(Component.translatable(k + "leeg").withStyle(ChatFormatting.GRAY));
			return;
		}
		regels.accept(Component.translatable(k + "bewoner", slijm.getHoverName(), grootte()).withStyle(ChatFormatting.LIGHT_PURPLE));
		// A full bowl is reported before missing power.
		if (schaal() >= SCHAAL_MAX)
			regels.accept(Component.translatable(k + "schaal_vol", SCHAAL_MAX).withStyle(ChatFormatting.AQUA));
		else if (!heeftKracht())
			regels.accept(Component.translatable(k + "slaapt", schaal(), SCHAAL_MAX).withStyle(ChatFormatting.GOLD));
		else
			regels.accept(Component.translatable(k + "maakt", schaal(), SCHAAL_MAX,
					Math.max(1, (TIJD - voortgang + 19) / 20)).withStyle(ChatFormatting.GREEN));
	}

	@Override
	public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
		// The slime is dropped only on the server and then cleared, so it cannot drop a second
		// time.
		if (level != null && !level.isClientSide() && heeftSlijm()) {
			Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, slijm);
			slijm = ItemStack.EMPTY;
		}
		super.preRemoveSideEffects(pos, state);
	}

	// ── Opslaan ─────────────────────────────────────────────────────────────

	@Override
	protected void opslaan(final ValueOutput uit) {
		uit.putInt("Voortgang", voortgang);
		if (!slijm.isEmpty()) uit.store("Slijm", ItemStack.CODEC, slijm);
		// Only the count is written here, for the client. laden puts it into schaalClient and
		// never into slot 0.
		uit.putInt("Schaal", vakken().getAmountAsInt(0));
	}

	@Override
	protected void laden(final ValueInput in) {
		voortgang = in.getIntOr("Voortgang", 0);
		// When the key is missing the house becomes empty. A save without a slime therefore clears
		// any slime held.
		slijm = in.read("Slijm", ItemStack.CODEC).orElse(ItemStack.EMPTY);
		schaalClient = in.getIntOr("Schaal", 0);
	}
}
