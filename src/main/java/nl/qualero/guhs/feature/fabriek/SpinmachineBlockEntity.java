/*
 * Spins wool: while the input slot holds at least two spinnable items and the output slot can take
 * one more white wool, each werk call adds progress, and on the thirtieth call two inputs become
 * one white wool. kanWerken resets progress whenever input or room is missing. isVol reports full
 * only when input is ready but the output blocks.
 */
package nl.qualero.guhs.feature.fabriek;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.techmachine.MachineSoort;
import nl.qualero.guhs.feature.techmachine.TechBlockEntity;

/**
 * De spinmachine: twee spinbare items in, een wit wolblok uit.
 */
public class SpinmachineBlockEntity extends TechBlockEntity {

    public static final int IN = 0;
    public static final int UIT = 1;

    public SpinmachineBlockEntity(BlockPos pos, BlockState state) {
        super(FabriekFeature.SPINMACHINE_BE.get(), pos, state, 6, 2);
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.SPINMACHINE;
    }

    @Override
    public int duur() {
        return 30; // anderhalve seconde per wolblok
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        // Only the input slot accepts items, and only those FabriekFeature.spinbaar approves; the
        // output slot rejects every insert.
        return vak == IN && FabriekFeature.spinbaar(wat.toStack());
    }

    private boolean ruimte() {
        ItemResource ligt = vakken().getResource(UIT);
        // Room means an empty output slot, or white wool below capacity; any other item there
        // blocks the machine.
        return ligt.isEmpty() || ligt.toStack().is(Items.WHITE_WOOL)
                && vakken().getAmountAsInt(UIT) < vakken().getCapacityAsInt(UIT, ligt);
    }

    @Override
    protected boolean kanWerken() {
        // One wool takes two inputs; with a single item the machine waits and progress resets to
        // zero.
        if (vakken().getAmountAsInt(IN) < 2 || !ruimte()) {
            voortgang = 0;
            return false;
        }
        return true;
    }

    @Override
    protected boolean isVol() {
        return vakken().getAmountAsInt(IN) >= 2 && !ruimte();
    }

    @Override
    protected void werk() {
        // Returns early until the thirtieth call and on non-server levels; when the cycle
        // completes, progress restarts from zero.
        if (++voortgang < duur() || !(level instanceof ServerLevel server)) {
            return;
        }
        voortgang = 0;
        ItemResource in = vakken().getResource(IN);
        // Keeps the existing input resource and lowers its count by two; for example, 5 items
        // leave 3.
        vakken().set(IN, in, vakken().getAmountAsInt(IN) - 2);
        // The output resource is always set to white wool, which matches ruimte's requirement of
        // an empty slot or one already holding white wool.
        vakken().set(UIT, ItemResource.of(new ItemStack(Items.WHITE_WOOL)),
                vakken().getAmountAsInt(UIT) + 1);
        server.sendParticles(ParticleTypes.CLOUD,
                worldPosition.getX() + 0.5, worldPosition.getY() + 1.05, worldPosition.getZ() + 0.5,
                3, 0.2, 0.05, 0.2, 0.01);
        server.playSound(null, worldPosition, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.4F, 1.4F);
        FabriekFeature.beloon(this, "fabriek_spin");
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        if (isVol()) {
            regels.accept(Component.translatable("gui.guhs.techmachine.vol").withStyle(ChatFormatting.GOLD));
        } else if (vakken().getAmountAsInt(IN) < 2) {
            regels.accept(Component.translatable("gui.guhs.fabriek.spinmachine.leeg")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
