/*
 * Dyes items using crafting recipes: uitkomst asks Verven what the block and dye slots make and
 * how many blocks it takes, either one block beside the dye or eight around it. kanWerken and werk
 * accept a cycle only when that result exists, enough blocks are present and the output slot can
 * take the whole result. Each finished cycle uses the recipe's block count and one dye, and adds
 * the result's count to the output.
 */
package nl.qualero.guhs.feature.fabriek;

import java.util.function.Consumer;

import javax.annotation.Nullable;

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
 * Het verfbad: een blok en verf worden geverfd volgens de craftingrecepten
 * die {@link Verven} vindt.
 */
public class VerfbadBlockEntity extends TechBlockEntity {

    public static final int BLOK = 0;
    public static final int VERF = 1;
    public static final int UIT = 2;

    public VerfbadBlockEntity(BlockPos pos, BlockState state) {
        super(FabriekFeature.VERFBAD_BE.get(), pos, state, 6, 3);
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.VERFBAD;
    }

    @Override
    public int duur() {
        return 20; // seconde per mengsel
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        // verf hoort in het verfvak, de rest in het blokvak
        return vak == VERF ? FabriekFeature.isVerf(wat.toStack())
                : vak == BLOK && !FabriekFeature.isVerf(wat.toStack());
    }

    /** Wat het bad nu zou maken, of null als de vakken daar niet genoeg voor bevatten. */
    @Nullable
    private Verven.Uitkomst uitkomst() {
        // Recipes are looked up only on a server level, so elsewhere this returns null and isVol
        // reports false.
        if (!(level instanceof ServerLevel server)
                || vakken().getAmountAsInt(BLOK) == 0 || vakken().getAmountAsInt(VERF) == 0) {
            return null;
        }
        Verven.Uitkomst u = Verven.van(server, vakken().getResource(BLOK).toStack(),
                vakken().getResource(VERF).toStack());
        // An eight-around recipe needs eight blocks in the slot; with seven, the result counts as
        // nothing to make.
        return u != null && vakken().getAmountAsInt(BLOK) >= u.blokken() ? u : null;
    }

    private boolean ruimte(ItemStack komt) {
        ItemResource ligt = vakken().getResource(UIT);
        // The whole result must fit: in a slot of capacity 64 already holding 60, an 8-item result
        // is rejected.
        return ligt.isEmpty() || ligt.matches(komt)
                && vakken().getAmountAsInt(UIT) + komt.getCount() <= vakken().getCapacityAsInt(UIT, ligt);
    }

    @Override
    protected boolean kanWerken() {
        Verven.Uitkomst u = uitkomst();
        // Missing input or missing room resets progress to zero.
        if (u == null || !ruimte(u.resultaat())) {
            voortgang = 0;
            return false;
        }
        return true;
    }

    @Override
    protected boolean isVol() {
        Verven.Uitkomst u = uitkomst();
        return u != null && !ruimte(u.resultaat());
    }

    @Override
    protected void werk() {
        if (++voortgang < duur() || !(level instanceof ServerLevel server)) {
            return;
        }
        voortgang = 0;
        // The result is computed again, because the slots may have changed since kanWerken.
        Verven.Uitkomst u = uitkomst();
        if (u == null || !ruimte(u.resultaat())) {
            return; // niets te verven of uitvoer vol
        }
        // Blocks drop by the recipe's count (1 or 8); dye always drops by one.
        vakken().set(BLOK, vakken().getResource(BLOK), vakken().getAmountAsInt(BLOK) - u.blokken());
        vakken().set(VERF, vakken().getResource(VERF), vakken().getAmountAsInt(VERF) - 1);
        // Setting the resource to the result matches ruimte, which required an empty slot or a
        // matching one.
        vakken().set(UIT, ItemResource.of(u.resultaat()),
                vakken().getAmountAsInt(UIT) + u.resultaat().getCount());
        server.sendParticles(ParticleTypes.SPLASH,
                worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5,
                6, 0.25, 0.05, 0.25, 0.02);
        server.playSound(null, worldPosition, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.3F, 1.5F);
        FabriekFeature.beloon(this, "fabriek_verf");
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        if (isVol()) {
            regels.accept(Component.translatable("gui.guhs.techmachine.vol").withStyle(ChatFormatting.GOLD));
        } else if (vakken().getAmountAsInt(VERF) == 0) {
            regels.accept(Component.translatable("gui.guhs.fabriek.verfbad.geen_verf")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
