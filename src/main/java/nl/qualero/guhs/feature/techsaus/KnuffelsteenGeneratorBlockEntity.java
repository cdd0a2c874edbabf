/*
 * Turns kaassaus and water into knuffelsteen, and only does so in a server level. kanWerken
 * decides whether werk may run. werk counts twenty calls per stone, then taps 50 sauce, and also
 * 50 water when no water source lies next to the block. It then hands the output to geefAf, which
 * pushes it into neighbouring item handlers. The counters voortgang and gemaakt are saved and
 * loaded with the block, and wachtOp and stand report what is lacking and how much was made.
 */
package nl.qualero.guhs.feature.techsaus;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.knuffeldal.KnuffeldalFeature;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.SausTank;
import nl.qualero.guhs.feature.vadskracht.Sauzen;

/**
 * De knuffelsteen-generator maakt {@code knuffelsteen} uit kaassaus en water, uit zijn tank of van een
 * waterbron ernaast.
 */
public class KnuffelsteenGeneratorBlockEntity extends SausMachineBlockEntity {

    public static final int UIT = 0;

    private final SausTank saus = maakTank(4000, Sauzen.kaassaus());
    private final SausTank water = maakTank(4000, Sauzen.water());
    /**
     * voortgang counts werk calls since the last stone, running from 0 to 19. gemaakt is the
     * running total also shown in stand.
     */
    private int voortgang;
    private long gemaakt;

    public KnuffelsteenGeneratorBlockEntity(BlockPos pos, BlockState staat) {
        super(TechsausFeature.KNUFFELSTEEN_GENERATOR_BE.get(), pos, staat, 4, 1);
    }

    /** De ingebouwde kaassaus-tank. */
    public SausTank saus() {
        return saus;
    }

    /** De ingebouwde water-tank. */
    public SausTank water() {
        return water;
    }

    /** Hoeveel knuffelstenen hij tot nog toe maakte. */
    public long gemaakt() {
        return gemaakt;
    }

    private static ItemStack knuffelsteen() {
        return new ItemStack(KnuffeldalFeature.KNUFFELSTEEN.get());
    }

    private boolean waterNaast() {
        if (level == null) {
            return false;
        }
        // Checks all six neighbours. Only a source block of water counts, so flowing water does
        // not.
        for (Direction d : Direction.values()) {
            FluidState f = level.getFluidState(worldPosition.relative(d));
            if (f.isSource() && f.is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /** Water zit in de tank of er ligt een waterbron naast de generator. */
    private boolean heeftWater() {
        // 50 matches what werk draws per stone, so a tank holding 49 only works beside a water
        // source.
        return water.inhoud() >= 50 || waterNaast();
    }

    @Override
    protected boolean isInvoer(int vak) {
        // No slot is reported as input and every slot as output.
        return false;
    }

    @Override
    protected boolean isUitvoer(int vak) {
        return true;
    }

    @Override
    protected boolean kanWerken() {
        // All three must hold: at least 50 sauce, water from the tank or a neighbour, and room in
        // the output.
        return saus.inhoud() >= 50 && heeftWater() && !isVol();
    }

    @Override
    protected boolean isVol() {
        // Full when ruimte reports zero or less for one knuffelsteen in slot 0.
        return ruimte(knuffelsteen(), 0, 1) <= 0;
    }

    @Override
    protected void werk() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // With the pre-increment, voortgang 19 becomes 20, which is not below 20, so a stone is
        // made on the 20th call and calls 1 to 19 only count.
        if (++voortgang < 20) {
            return;
        }
        voortgang = 0;

        saus.tap(50, false);
        // ligt er water naast de generator, dan gebruikt hij dat. Anders put hij de tank.
        if (!waterNaast()) {
            water.tap(50, false);
        }
        leg(knuffelsteen(), 0, 1);
        gemaakt++;
        geefAf(server);

        // Sound and cloud particles follow every fourth stone, at gemaakt 4, 8, 12 and so on.
        if (gemaakt % 4 == 0) {
            server.playSound(null, worldPosition, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.4F, 1.3F);
            server.sendParticles(ParticleTypes.CLOUD,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 1.05, worldPosition.getZ() + 0.5, 2, 0.2, 0.05, 0.2, 0.01);
        }
        setChanged();
    }

    private void geefAf(ServerLevel server) {
        for (Direction d : Direction.values()) {
            // The output is re-read for each side, so what one neighbour took is not offered to
            // the next, and the loop ends once the slot is empty.
            ItemStack klaar = vakken().getResource(0).toStack(vakken().getAmountAsInt(0));
            if (klaar.isEmpty()) {
                return;
            }
            BlockPos buur = worldPosition.relative(d);
            // Neighbouring generators are skipped, so stones are never pushed from one generator
            // into another.
            if (server.getBlockEntity(buur) instanceof KnuffelsteenGeneratorBlockEntity) {
                continue;
            }
            ResourceHandler<ItemResource> in = server.getCapability(
                    Capabilities.Item.BLOCK, buur, d.getOpposite());
            if (in != null) {
                ItemStack rest = Kisten.stop(in, klaar.copy());
                // weg is what the neighbour took: offering 5 and getting 2 back removes 3 from the
                // slots.
                int weg = klaar.getCount() - rest.getCount();
                if (weg > 0) {
                    Kisten.neem(vakken(), s -> true, weg);
                }
            }
        }
    }

    @Override
    @Nullable
    protected Component wachtOp() {
        // Sauce is checked first, so when both are lacking only the sauce is named. null means
        // nothing is lacking.
        if (saus.inhoud() < 50) {
            return Component.translatable("gui.guhs.techsaus.wacht.saus", SausTekst.naam(Sauzen.kaassaus()));
        }
        return heeftWater() ? null
                : Component.translatable("gui.guhs.techsaus.wacht.saus", SausTekst.naam(Sauzen.water()));
    }

    @Override
    protected void stand(Consumer<Component> regels) {
        super.stand(regels);
        if (waterNaast()) {
            regels.accept(Component.translatable("block.guhs.knuffelsteen_generator.water_naast")
                    .withStyle(ChatFormatting.AQUA));
        }
        regels.accept(Component.translatable("block.guhs.knuffelsteen_generator.gemaakt", gemaakt)
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        super.opslaan(uit);
        uit.putInt("Voortgang", voortgang);
        uit.putLong("Gemaakt", gemaakt);
    }

    @Override
    protected void laden(ValueInput in) {
        super.laden(in);
        // A save without these keys starts both counters at 0.
        voortgang = in.getIntOr("Voortgang", 0);
        gemaakt = in.getLongOr("Gemaakt", 0L);
    }
}
