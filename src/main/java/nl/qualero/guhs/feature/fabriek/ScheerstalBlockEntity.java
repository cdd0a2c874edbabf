/*
 * Shears cloud sheep automatically: every duur() calls of werk, it picks the closest living,
 * unsheared adult sheep for which isGehouden holds, searching around the block, and stores its
 * yield in the slots. kanWerken requires such a sheep and room for three fluff. werk looks the
 * sheep up again, because it may have moved, died or been sheared since then. If the actual yield
 * doesn't fit, it is dropped at the sheep.
 */
package nl.qualero.guhs.feature.fabriek;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.bio.Bio;
import nl.qualero.guhs.feature.bio.dieren.WolkenschaapjeEntity;
import nl.qualero.guhs.feature.techmachine.MachineSoort;
import nl.qualero.guhs.feature.techmachine.TechBlockEntity;

/**
 * De scheerstal: scheert elke 5 seconden het dichtstbijzijnde gehouden,
 * volwassen wolkenschaapje binnen 6 blokken. De pluis komt in de vakken, of
 * op de grond als die vol zijn.
 */
public class ScheerstalBlockEntity extends TechBlockEntity {

    /** Zoekradius naar een wolkenschaapje. */
    private static final double RADIUS = 6.0;

    public ScheerstalBlockEntity(BlockPos pos, BlockState state) {
        super(FabriekFeature.SCHEERSTAL_BE.get(), pos, state, 8, 9);
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.SCHEERSTAL;
    }

    @Override
    public int duur() {
        return 100; // elke 5 seconden
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        // Rejects every insert attempt, so the slots serve only as output.
        return false; // de vakken zijn alleen uitvoer
    }

    /** Het dichtstbijzijnde niet-geschoren, volwassen, gehouden wolkenschaapje. */
    @Nullable
    WolkenschaapjeEntity schaapje() {
        if (level == null) {
            return null;
        }
        // The box is the block's cube grown by RADIUS on every side, so corners reach further than
        // 6 blocks diagonally; the filter drops dead, shorn and baby sheep and those failing
        // isGehouden.
        List<WolkenschaapjeEntity> l = level.getEntitiesOfClass(WolkenschaapjeEntity.class,
                new AABB(worldPosition).inflate(RADIUS),
                s -> s.isAlive() && s.isGehouden() && !s.isGeschoren() && !s.isBaby());
        // Squared distances to the block centre order the same way as real distances; an empty
        // list yields null.
        return l.stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(worldPosition.getCenter()),
                        b.distanceToSqr(worldPosition.getCenter())))
                .orElse(null);
    }

    /** Passen drie wolkenpluis in de vakken. */
    private boolean ruimte() {
        // Tests room for a stack of three, but the stack actually sheared comes from scheer and
        // may differ, which is why werk still handles a failed insert.
        return pastAlles(List.of(new ItemStack(
                Bio.item("wolkenpluis", Items.WHITE_WOOL), 3)), 0, 8);
    }

    @Override
    protected boolean kanWerken() {
        // Unlike the other machines here, a false result does not reset voortgang.
        return schaapje() != null && ruimte();
    }

    @Override
    protected boolean isVol() {
        return !ruimte();
    }

    @Override
    protected void werk() {
        if (++voortgang < duur() || !(level instanceof ServerLevel server)) {
            return;
        }
        voortgang = 0;
        // The sheep is queried again at completion, not carried over from kanWerken.
        WolkenschaapjeEntity s = schaapje();
        if (s == null) {
            return; // geen schaapje meer in de buurt
        }
        ItemStack pluis = s.scheer(null, server);
        if (!stopAlles(List.of(pluis), 0, 8)) {
            // vakken vol: de pluis valt op de grond
            Containers.dropItemStack(server, s.getX(), s.getY() + 0.5, s.getZ(), pluis);
        }
        // The reward is given even when the fluff was dropped on the ground.
        FabriekFeature.beloon(this, "fabriek_scheerstal");
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        if (isVol()) {
            regels.accept(Component.translatable("gui.guhs.techmachine.vol").withStyle(ChatFormatting.GOLD));
        } else if (schaapje() == null) {
            regels.accept(Component.translatable("gui.guhs.fabriek.scheerstal.geen_schaapje",
                    (int) RADIUS).withStyle(ChatFormatting.GRAY));
        }
    }
}
