/*
 * Fills its two output slots with a catch item while the block above it can see the sky. Each werk
 * call counts toward a height-dependent interval from KoepelGetallen.vangTicks. When the interval
 * is reached, it adds one item and tries to push both slots into the storage below. Both kanWerken
 * and isVol check whether one item still fits, so werk is not reached with full slots. An
 * empty-hand click moves the slots into the player's inventory.
 */
package nl.qualero.guhs.feature.koepel;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * De wolkenvanger: vangt onder open lucht pluis (of anders witte wol) in zijn vakken en schuift
 * de vangst door naar een opslag eronder.
 */
public class WolkenvangerBlockEntity extends MachineBlockEntity implements KoepelBlock.KoepelMachine {
    private int teller;

    public WolkenvangerBlockEntity(BlockPos pos, BlockState state) {
        super(KoepelFeature.WOLKENVANGER_BE.get(), pos, state, 12, 2);
    }

    /** Wat hij vangt: pluis als die er is, desnoods gewone wol. */
    public static Item vangst() {
        Item pluis = KoepelVakken.guhs("pluis");
        // Falls back to white wool when KoepelVakken.bestaat rejects the pluis item.
        return KoepelVakken.bestaat(pluis) ? pluis : Items.WHITE_WOOL;
    }

    private boolean onderOpenLucht() {
        // The check is made on the block above, so a roof directly on top stops the catching.
        return level != null && level.canSeeSky(worldPosition.above());
    }

    @Override
    protected boolean kanWerken() {
        return onderOpenLucht() && KoepelVakken.past(vakken(), new ItemStack(vangst()), 0, 2);
    }

    @Override
    protected boolean isVol() {
        return !KoepelVakken.past(vakken(), new ItemStack(vangst()), 0, 2);
    }

    @Override
    protected void werk() {
        if (!(level instanceof ServerLevel sl)) return;
        // Below the interval it only counts, with two cloud particles on every thirtieth counted
        // call.
        if (++teller < KoepelGetallen.vangTicks(worldPosition.getY())) {
            if (teller % 30 == 0)
                sl.sendParticles(ParticleTypes.CLOUD, worldPosition.getX() + 0.5,
                        worldPosition.getY() + 1.4, worldPosition.getZ() + 0.5, 2, 0.6, 0.2, 0.6, 0.0);
            return;
        }
        teller = 0;
        // Exactly one item is caught per interval, and it is pushed down straight away.
        KoepelVakken.stop(vakken(), new ItemStack(vangst()), 0, 2);
        naarBeneden(sl);
    }

    /** Schuift de inhoud van de vakken naar de opslag onder de vanger. */
    private void naarBeneden(ServerLevel sl) {
        ResourceHandler<ItemResource> onder =
                Kisten.van(sl, worldPosition.below(), Direction.UP);
        if (onder == null) return;
        for (int i = 0; i < 2; i++) {
            ItemResource r = vakken().getResource(i);
            int n = vakken().getAmountAsInt(i);
            if (r.isEmpty() || n == 0) continue;
            ItemStack rest = Kisten.stop(onder, r.toStack(n));
            // Anything the storage refuses stays in the slot with the same resource, which is
            // cleared only when everything moved.
            vakken().set(i, rest.isEmpty() ? ItemResource.EMPTY : r,
                    rest.getCount());
        }
    }

    @Override
    protected boolean isInvoer(int vak) {
        return false;
    }

    @Override
    protected boolean isUitvoer(int vak) {
        return true;
    }

    @Override
    public boolean klik(ServerPlayer speler, ItemStack inHand) {
        // Only an empty hand is handled, so a click with an item is left to other handling.
        if (!inHand.isEmpty()) return false;
        for (int i = 0; i < 2; i++) {
            ItemResource r = vakken().getResource(i);
            if (r.isEmpty()) continue;
            speler.getInventory().placeItemBackInInventory(r.toStack(vakken().getAmountAsInt(i)));
            vakken().set(i, ItemResource.EMPTY, 0);
        }
        speler.sendOverlayMessage((onderOpenLucht()
                ? Component.translatable("gui.guhs.koepel.vanger.stand",
                        KoepelGetallen.vangTicks(worldPosition.getY()) / 20)
                : Component.translatable("gui.guhs.koepel.vanger.dak"))
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        regels.accept(Component.translatable("gui.guhs.koepel.vanger.uitlezing",
                KoepelGetallen.vangTicks(worldPosition.getY()) / 20).withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        uit.putInt("Teller", teller);
    }

    @Override
    protected void laden(ValueInput in) {
        teller = in.getIntOr("Teller", 0);
    }
}
