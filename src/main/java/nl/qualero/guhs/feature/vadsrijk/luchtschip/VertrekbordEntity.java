package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Het vertrekbord: de tekst staat als CustomName altijd zichtbaar erboven, en een klik met de
 * hoofdhand meldt de haven bij {@link Luchtschepen}. Het bord kan niet beschadigd worden en
 * wordt niet opgeslagen.
 */
public class VertrekbordEntity extends Entity {

	/** Hoe ver het paneel onder de tip hangt, gemeten aan de mast. */
	public static final double ONDER = 0.6;

	/** Het id van de haven, zoals voor {@link Lijnen#zoek}. */
	@Nullable
	public String haven;

	public VertrekbordEntity(EntityType<? extends VertrekbordEntity> type, Level level) {
		super(type, level);
		// Without physics or gravity the board stays where it is placed below the tip.
		this.noPhysics = true;
		this.setNoGravity(true);
		// de naam blijft altijd zichtbaar
		this.setCustomNameVisible(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	public boolean isPickable() {
		// It can be picked while alive, so clicks reach interact.
		return !this.isRemoved();
	}

	public boolean isPushable() {
		return false;
	}

	/** Op de server: een klik met de hoofdhand meldt de haven bij {@link Luchtschepen}. */
	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 at) {
		// interact also runs on the client and for the off hand; only a server-side main-hand
		// click on a board with a haven is reported.
		if (!this.level().isClientSide() && player instanceof ServerPlayer sp
			&& hand == InteractionHand.MAIN_HAND && this.haven != null) {
			Luchtschepen.bordKlik(sp, this.haven);
		}
		// SUCCESS is returned even when nothing was reported, so the click is always consumed.
		return InteractionResult.SUCCESS;
	}

	@Override
	public boolean shouldShowName() {
		return true;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// All damage is refused, whatever its source.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput tag) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput tag) {
	}

	// Het bord wordt niet met de wereld opgeslagen.
	@Override
	public boolean shouldBeSaved() {
		return false;
	}
}
