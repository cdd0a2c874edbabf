package nl.qualero.guhs.feature.mijnspellen.karretjes;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Ertskarretje dat {@link KarretjesGame} per ronde spawnt. De game zet zijn positie; op de server
 * draait geen eigen minecart-fysica. Niemand kan hem beschadigen, duwen of ermee botsen, en hij
 * wordt niet opgeslagen.
 */
public class ErtsKarretjeEntity extends AbstractMinecart {

    /**
     * De game die dit karretje beheert. Zonder game, of als de game hem niet meer bezit,
     * ruimt het karretje zichzelf op.
     */
    @Nullable KarretjesGame game;

    public ErtsKarretjeEntity(EntityType<? extends ErtsKarretjeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * This is the only place that sets game; a cart built by the entity type's factory alone has
     * no game and discards itself at its first ownership check.
     */
    static ErtsKarretjeEntity create(ServerLevel level, KarretjesGame game, Vec3 pos, float yRot,
            BlockState lading) {
        var e = new ErtsKarretjeEntity(KarretjesFeature.KAR.get(), level);
        e.game = game;
        e.setInitialPos(pos.x, pos.y, pos.z);
        e.setYRot(yRot);
        // yRotO matches yRot so the first frame does not turn from the default rotation.
        e.yRotO = yRot;
        // De lading als weergaveblok, hoog in de bak.
        e.setCustomDisplayBlockState(java.util.Optional.of(lading));
        e.setDisplayOffset(7);
        level.addFreshEntity(e);
        return e;
    }

    /** De game zet hiermee z'n positie en draaiing. */
    void zet(Vec3 pos, float yRot) {
        setPos(pos.x, pos.y, pos.z);
        setYRot(yRot);
        // Pitch is forced to 0, so the cart stays level whatever path the game moves it along.
        setXRot(0);
    }

    @Override
    public void tick() {
        if (level().isClientSide()) {
            // Alleen de weergave.
            super.tick();
            return;
        }
        // Geen minecart-fysica op de server: alleen de vorige positie bijwerken.
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = getYRot();
        // Elke seconde: weg als geen game dit karretje (meer) bezit.
        if (tickCount % 20 == 0 && (game == null || !game.owns(this))) {
            discard();
        }
    }

    // Geen schade: het karretje hoort bij het spel.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    public boolean isPushable() {
        return false;
    }

    public void push(Entity entity) {}

    public boolean canCollideWith(Entity entity) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    protected Item getDropItem() {
        return Items.MINECART;
    }

    public ItemStack getPickResult() {
        return new ItemStack(Items.MINECART);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }
}
