/*
 * Turns spinnable fluff into dye using cheese sauce: each finished cycle takes one fluff item and
 * 100 mB of sauce and yields two dye of the current colour. kanWerken first refills the internal
 * tank through tank(), from sauce buckets or a neighbouring fluid handler, then checks that the
 * output fits. werk counts progress up to duur() and re-checks the same conditions before it
 * consumes anything. Output goes to the linked bank when that bank takes the whole stack,
 * otherwise into the output slot. The chosen colour, the sauce level and the bank link are saved
 * with the block.
 */
package nl.qualero.guhs.feature.fabriek;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.techmachine.MachineSoort;
import nl.qualero.guhs.feature.techmachine.TechBlockEntity;
import nl.qualero.guhs.feature.vadskracht.Sauzen;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.storage.BankStorage;

/**
 * De regenboogpers: met kaassaus wordt pluis per werkbeurt twee kleurstof,
 * in de gekoppelde bank of anders in het uitvoervak. De kleur kies je met
 * rechtsklik, of met een voorbeeld in het voorbeeldvak.
 */
public class RegenboogpersBlockEntity extends TechBlockEntity implements MetBank {

    /**
     * Slot indices: fluff input, sauce buckets, colour sample, dye output, and the empty buckets
     * that tank() gives back.
     */
    public static final int PLUIS = 0;
    public static final int EMMER = 1;
    public static final int VOORBEELD = 2;
    public static final int UIT = 3;
    public static final int LEEG = 4;

    /** Saus per werkbeurt (mB). */
    private static final int SAUS_WERK = 100;

    /** Gekozen kleur (zonder voorbeeld). */
    private DyeColor gekozen = DyeColor.WHITE;
    /** mB kaassaus. */
    private int saus;
    /**
     * Linked bank id; when MetBank.maag resolves it to null, output falls back to the output slot.
     */
    @Nullable
    private UUID bank;

    public RegenboogpersBlockEntity(BlockPos pos, BlockState state) {
        super(FabriekFeature.REGENBOOGPERS_BE.get(), pos, state, 20, 5);
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.REGENBOOGPERS;
    }

    @Override
    public int duur() {
        return 20;
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        // The sample slot accepts only items for which Kleuren.kleur finds a colour; the output
        // and empty-bucket slots reject every insert.
        return switch (vak) {
            case PLUIS -> FabriekFeature.spinbaar(wat.toStack());
            case EMMER -> wat.toStack().is(ModItems.KAAS_SAUS_BUCKET.get());
            case VOORBEELD -> Kleuren.kleur(wat.toStack()) != null;
            default -> false;
        };
    }

    /** Gekoppelde bank, of null. */
    @Nullable
    @Override
    public UUID bank() {
        return bank;
    }

    @Override
    public void koppelBank(@Nullable UUID id) {
        bank = id;
        setChanged();
    }

    public int saus() {
        return saus;
    }

    /** Voorbeeld wint van de gekozen kleur. */
    public DyeColor kleur() {
        // The sample's colour is used only when the slot holds items and Kleuren maps them;
        // otherwise the right-click choice applies, so right-clicking while a sample is present
        // changes gekozen but not the result.
        DyeColor k = vakken().getAmountAsInt(VOORBEELD) > 0
                ? Kleuren.kleur(vakken().getResource(VOORBEELD).toStack()) : null;
        return k != null ? k : gekozen;
    }

    public void kies(DyeColor kleur) {
        gekozen = kleur;
        setChanged();
    }

    /** Rechtsklik: één kleur verder. */
    public void volgendeKleur(ServerPlayer speler) {
        // Steps through dye ids modulo the colour count, so black (id 15) wraps to white (id 0);
        // the overlay names gekozen, not kleur(), so it ignores any sample.
        kies(DyeColor.byId((gekozen.getId() + 1) % DyeColor.values().length));
        speler.sendOverlayMessage(Component.translatable("gui.guhs.fabriek.regenboogpers.kleur",
                Component.translatable("color.minecraft." + gekozen.getName())));
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.DYE_USE, SoundSource.BLOCKS, 0.6F, 1.2F);
        }
    }

    /** Emmers kaassaus tappen, of saus uit een buurblok halen. */
    private void tank() {
        if (level == null) {
            return;
        }
        // A bucket is tapped only while a full 1000 mB still fits under the 4000 mB cap, that is
        // at 3000 mB or less, and at most one bucket per call.
        if (saus + 1000 <= 4000 && vakken().getAmountAsInt(EMMER) > 0) {
            ItemResource leeg = vakken().getResource(LEEG);
            // && binds tighter than ||: an empty bucket slot always accepts, an occupied one only
            // if it already holds buckets below capacity, so the returned bucket never replaces
            // another item.
            if (leeg.isEmpty() || leeg.toStack().is(Items.BUCKET)
                    && vakken().getAmountAsInt(LEEG) < vakken().getCapacityAsInt(LEEG, leeg)) {
                vakken().set(EMMER, vakken().getResource(EMMER),
                        vakken().getAmountAsInt(EMMER) - 1);
                vakken().set(LEEG, ItemResource.of(new ItemStack(Items.BUCKET)),
                        vakken().getAmountAsInt(LEEG) + 1);
                saus += 1000;
                setChanged();
            }
        }
        // Neighbours are drained only while the tank holds too little for one cycle.
        if (saus >= SAUS_WERK) {
            return;
        }
        FluidResource kaassaus = Sauzen.kaassaus();
        for (Direction d : Direction.values()) {
            ResourceHandler<FluidResource> h = Sauzen.van(level, worldPosition.relative(d), d.getOpposite());
            if (h != null) {
                // Asks for at most 500 mB and never past the cap; at 40 mB it asks min(500, 3960)
                // = 500. The first side that yields anything ends the search, in
                // Direction.values() order.
                int n = Sauzen.neem(h, kaassaus, Math.min(500, 4000 - saus), false);
                if (n > 0) {
                    saus += n;
                    setChanged();
                    return;
                }
            }
        }
    }

    private ItemStack uitkomst() {
        // The result is always two dye in whatever colour kleur() gives at that moment, so
        // swapping the sample mid-cycle changes what werk produces.
        return new ItemStack(Kleuren.kleurstof(kleur()), 2);
    }

    /** Past de uitkomst in de bank, of anders in het uitvoervak. */
    private boolean ruimte(ItemStack kleur) {
        // The bank counts only if it can take the whole stack; partial room falls through to the
        // output slot.
        BankStorage maag = MetBank.maag(level, bank);
        if (maag != null && maag.room(kleur) >= kleur.getCount()) {
            return true;
        }
        ItemResource ligt = vakken().getResource(UIT);
        // The output slot fits when empty, or when it holds the same item and its count plus two
        // stays within capacity.
        return ligt.isEmpty() || ligt.matches(kleur)
                && vakken().getAmountAsInt(UIT) + kleur.getCount() <= vakken().getCapacityAsInt(UIT, ligt);
    }

    @Override
    protected boolean kanWerken() {
        // Without fluff, progress resets and no sauce is drawn, because tank() is reached only
        // past this check.
        if (vakken().getAmountAsInt(PLUIS) == 0) {
            voortgang = 0;
            return false;
        }
        tank();
        // A shortage of sauce or room also resets progress, so an interrupted cycle restarts from
        // zero.
        if (saus >= SAUS_WERK && ruimte(uitkomst())) {
            return true;
        }
        voortgang = 0;
        return false;
    }

    @Override
    protected boolean isVol() {
        // Reports full only when fluff and sauce are ready and output room is the sole blocker;
        // unlike kanWerken it does not call tank().
        return vakken().getAmountAsInt(PLUIS) > 0 && saus >= SAUS_WERK && !ruimte(uitkomst());
    }

    @Override
    protected void werk() {
        // Each call adds one to progress; the cycle completes on the twentieth call, and only on a
        // server level.
        if (++voortgang < duur() || !(level instanceof ServerLevel server)) {
            return;
        }
        voortgang = 0;
        ItemStack uit = uitkomst();
        // de toestand kan sinds kanWerken veranderd zijn
        if (vakken().getAmountAsInt(PLUIS) == 0 || saus < SAUS_WERK || !ruimte(uit)) {
            return;
        }
        vakken().set(PLUIS, vakken().getResource(PLUIS),
                vakken().getAmountAsInt(PLUIS) - 1);
        saus -= SAUS_WERK;
        BankStorage maag = MetBank.maag(server, bank);
        // Same test as in ruimte, so the stack goes to the bank only if it still fits there;
        // MetBank.wakker is then called with that bank id.
        if (maag != null && maag.room(uit) >= uit.getCount()) {
            maag.insert(uit);
            MetBank.wakker(server, bank);
        } else {
            // Resetting the resource to uit matches ruimte, which required an empty slot or one
            // already holding this dye.
            vakken().set(UIT, ItemResource.of(uit), vakken().getAmountAsInt(UIT) + uit.getCount());
        }
        setChanged();
        server.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5,
                6, 0.3, 0.1, 0.3, 0.02);
        server.playSound(null, worldPosition, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.BLOCKS, 0.4F, 1.3F);
        FabriekFeature.beloon(this, "fabriek_regenboogpers");
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        regels.accept(Component.translatable("gui.guhs.fabriek.regenboogpers.kleur",
                        Component.translatable("color.minecraft." + kleur().getName()))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        regels.accept(Component.translatable("gui.guhs.fabriek.regenboogpers.saus",
                        saus, 4000)
                .withStyle(ChatFormatting.GOLD));
        if (bank != null) {
            // With a bank linked, the line uses a different key depending on whether maag
            // currently resolves it.
            regels.accept(Component.translatable(MetBank.maag(level, bank) != null
                            ? "gui.guhs.fabriek.bouwblokken.bank"
                            : "gui.guhs.fabriek.bouwblokken.bank_weg")
                    .withStyle(ChatFormatting.AQUA));
        }
        // Only one status line is shown: full takes precedence over missing sauce.
        if (isVol()) {
            regels.accept(Component.translatable("gui.guhs.techmachine.vol").withStyle(ChatFormatting.GOLD));
        } else if (saus < SAUS_WERK) {
            regels.accept(Component.translatable("gui.guhs.fabriek.regenboogpers.geen_saus")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        uit.putInt("Kleur", gekozen.getId());
        uit.putInt("Saus", saus);
        uit.storeNullable("Bank", UUIDUtil.CODEC, bank);
    }

    @Override
    protected void laden(ValueInput in) {
        // Missing keys fall back to id 0 (white), an empty tank and no bank.
        gekozen = DyeColor.byId(in.getIntOr("Kleur", 0));
        saus = in.getIntOr("Saus", 0);
        bank = in.read("Bank", UUIDUtil.CODEC).orElse(null);
    }
}
