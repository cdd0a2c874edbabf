/*
 * Turns one item from the input slot into a fixed amount of fluff every twenty work calls.
 * FabriekFeature.pluisVoor decides both which items are accepted and how much fluff each yields.
 * The room check, running check, full check and work step all use that same per-item amount, so
 * they agree about when the machine is blocked.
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
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.techmachine.MachineSoort;
import nl.qualero.guhs.feature.techmachine.TechBlockEntity;

/**
 * De knuffelrecycler: een item in, pluis uit. Hoeveel pluis het oplevert, bepaalt
 * {@link FabriekFeature#pluisVoor}.
 */
public class KnuffelrecyclerBlockEntity extends TechBlockEntity {
    /**
     * Slot indices into vakken(): IN holds the items to recycle and UIT holds the fluff.
     */
    public static final int IN = 0;
    public static final int UIT = 1;

    public KnuffelrecyclerBlockEntity(BlockPos pos, BlockState state) {
        super(FabriekFeature.KNUFFELRECYCLER_BE.get(), pos, state, 6, 2);
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.KNUFFELRECYCLER;
    }

    @Override
    public int duur() {
        return 20;
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        // Only the input slot accepts items, and only those for which pluisVoor gives a positive
        // yield.
        return vak == IN && FabriekFeature.pluisVoor(wat.toStack()) > 0;
    }

    /**
     * Fluff yield for a single item in the input slot, or 0 when that slot is empty.
     */
    private int pluis() {
        return vakken().getAmountAsInt(IN) > 0 ? FabriekFeature.pluisVoor(vakken().getResource(IN).toStack()) : 0;
    }

    private boolean ruimte(int n) {
        ItemResource ligt = vakken().getResource(UIT);
        ItemStack pluis = new ItemStack(FabriekFeature.PLUIS.get());
        // An empty output slot always counts as room; otherwise it must already hold fluff and fit
        // n more, e.g. 62 stored with capacity 64 and a yield of 3 gives 65, so there is no room.
        return ligt.isEmpty() || (ligt.matches(pluis) && vakken().getAmountAsInt(UIT) + n <= vakken().getCapacityAsInt(UIT, ligt));
    }

    @Override
    protected boolean kanWerken() {
        int n = pluis();
        boolean ok = n != 0 && ruimte(n);
        // Progress resets when blocked, so an interrupted cycle restarts from zero.
        if (!ok) this.voortgang = 0;
        return ok;
    }

    @Override
    protected boolean isVol() {
        int n = pluis();
        return n > 0 && !ruimte(n);
    }

    @Override
    protected void werk() {
        // Only the call that makes voortgang reach duur() does the recycling; earlier calls just
        // count up.
        if (++this.voortgang < duur() || !(this.level instanceof ServerLevel server)) return;
        this.voortgang = 0;
        int n = pluis();
        // Rechecked because input or room may have changed during the cycle.
        if (n == 0 || !ruimte(n)) return;
        vakken().set(IN, vakken().getResource(IN), vakken().getAmountAsInt(IN) - 1);
        // The output slot is set to fluff outright, which also covers the case where it was empty.
        vakken().set(UIT, ItemResource.of(new ItemStack(FabriekFeature.PLUIS.get())), vakken().getAmountAsInt(UIT) + n);
        server.sendParticles(ParticleTypes.CLOUD,
                this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 1, this.worldPosition.getZ() + 0.5,
                5, 0.25, 0.1, 0.25, 0.03);
        server.playSound(null, this.worldPosition, SoundEvents.SHEEP_SHEAR, SoundSource.BLOCKS, 0.4F, 0.8F);
        FabriekFeature.beloon(this, "fabriek_recycler");
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        if (isVol()) {
            regels.accept(Component.translatable("gui.guhs.techmachine.vol").withStyle(ChatFormatting.GOLD));
        } else if (pluis() == 0) {
            regels.accept(Component.translatable("gui.guhs.fabriek.knuffelrecycler.leeg").withStyle(ChatFormatting.GRAY));
        }
    }
}
