package nl.qualero.guhs.feature.raket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * De opslag van het lanceerplatform.
 *
 * <p>Houdt bij hoeveel stappen er al af zijn ({@code klaar}), hoeveel er per eis van de lopende
 * stap is ingeleverd ({@code binnen}), of er al gelanceerd is, wie de bouwer is en wie de
 * bemanning. De stappen zelf staan in {@link RaketStappen}.</p>
 */
public class LanceerplatformBlockEntity extends BlockEntity {
    private int klaar;

    /**
     * One counter per requirement of the running step. It starts with four slots and grows in
     * zetBinnen.
     */
    private int[] binnen = new int[4];

    private boolean gelanceerd;

    @Nullable
    private UUID bouwer;

    private final List<UUID> bemanning = new ArrayList<>();

    public LanceerplatformBlockEntity(BlockPos pos, BlockState state) {
        super(RaketFeature.LANCEERPLATFORM_BE.get(), pos, state);
    }

    /** Hoeveel stappen staan al (een lopende stap telt nog niet mee).*/
    public int klaar() {
        return klaar;
    }

    /**
     * One past the finished steps; after the last step this is STAPPEN.size() + 1.
     */
    public int bezig() {
        return klaar + 1;
    }

    public int binnen(int eis) {
        // A requirement without a slot counts as 0 delivered.
        return eis < binnen.length ? binnen[eis] : 0;
    }

    void zetBinnen(int eis, int n) {
        if(eis >= binnen.length) {
            // Grows to fit: eis 5 makes the array 6 long.
            binnen = Arrays.copyOf(binnen, eis + 1);
        }

        binnen[eis] = n;
        setChanged();
    }

    void stapKlaar() {
        // Capped at the number of steps. The delivered counts are cleared for the next step.
        klaar = Math.min(RaketStappen.STAPPEN.size(), klaar + 1);
        binnen = new int[4];
        setChanged();
    }

    public boolean gelanceerd() {
        return gelanceerd;
    }

    void zetGelanceerd(boolean g) {
        gelanceerd = g;
        setChanged();
    }

    @Nullable
    public UUID bouwer() {
        return bouwer;
    }

    /** De eerste die hier gezet wordt, blijft de bouwer.*/
    void zetBouwer(UUID id) {
        if(bouwer == null) {
            bouwer = id;
            setChanged();
        }
    }

    /**
     * This is the live list; changes through zetBemanning also call setChanged.
     */
    public List<UUID> bemanning() {
        return bemanning;
    }

    void zetBemanning(List<UUID> ids) {
        bemanning.clear();
        bemanning.addAll(ids);
        setChanged();
    }

    /** Zet het platform terug naar leeg; de bouwer blijft.*/
    void reset() {
        klaar = 0;
        binnen = new int[4];
        gelanceerd = false;
        bemanning.clear();
        setChanged();
    }

    /** Stel in hoeveel stappen af zijn.*/
    void zetKlaar(int n) {
        // Clamped to 0..STAPPEN.size(), e.g. -2 becomes 0.
        klaar = Math.max(0, Math.min(RaketStappen.STAPPEN.size(), n));
        binnen = new int[4];
        setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput tag) {
        super.loadAdditional(tag);
        klaar = tag.getIntOr("Klaar", 0);

        // Reads every saved Binnen entry; the array grows to fit.
        binnen = new int[4];
        for(int i = 0; tag.getInt("Binnen" + i).isPresent(); i++) {
            if(i >= binnen.length) {
                binnen = Arrays.copyOf(binnen, i + 1);
            }

            binnen[i] = tag.getIntOr("Binnen" + i, 0);
        }

        gelanceerd = tag.getBooleanOr("Gelanceerd", false);
        bouwer = tag.read("Bouwer", UUIDUtil.CODEC).orElse(null);
        bemanning.clear();

        // At most three crew members are read back.
        for(int i = 0; i < 3; i++) {
            tag.read("Bemanning" + i, UUIDUtil.CODEC).ifPresent(bemanning::add);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput tag) {
        super.saveAdditional(tag);
        tag.putInt("Klaar", klaar);

        for(int i = 0; i < binnen.length; i++) {
            tag.putInt("Binnen" + i, binnen[i]);
        }

        tag.putBoolean("Gelanceerd", gelanceerd);

        // Written only when set; a missing key loads as null.
        if(bouwer != null) {
            tag.store("Bouwer", UUIDUtil.CODEC, bouwer);
        }

        for(int i = 0; i < bemanning.size(); i++) {
            tag.store("Bemanning" + i, UUIDUtil.CODEC, bemanning.get(i));
        }
    }
}
