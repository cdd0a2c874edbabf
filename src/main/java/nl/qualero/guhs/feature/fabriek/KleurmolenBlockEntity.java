/*
 * Grinds one grindable item from the input slot into dye every twenty work calls and puts the dye
 * either into a linked bank's storage or into the output slot. The recipe comes from Kleuren. The
 * room check, the running check, the full check and the work step all recompute the dye from the
 * current input and test the same worst-case output size, so they agree with each other. The
 * optional bank UUID is the only state this class stores itself, and it is saved and loaded under
 * "Bank".
 */
package nl.qualero.guhs.feature.fabriek;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.techmachine.MachineSoort;
import nl.qualero.guhs.feature.techmachine.TechBlockEntity;
import nl.qualero.guhs.storage.BankStorage;

/**
 * De kleurmolen: maalbare items in, kleurstof uit. Recept uit {@link Kleuren}. Optioneel
 * gekoppeld aan een bank — dan komt de kleurstof in de bank i.p.v. op het uitstort-slot.
 */
public class KleurmolenBlockEntity extends TechBlockEntity implements MetBank {
    /**
     * Slot indices into vakken(): IN holds the items to grind and UIT holds the produced dye.
     */
    public static final int IN = 0;
    public static final int UIT = 1;

    /**
     * UUID of the linked bank, or null when none is linked; it is resolved to the bank's storage
     * each time through MetBank.maag.
     */
    @Nullable
    private UUID bank;

    public KleurmolenBlockEntity(BlockPos pos, BlockState state) {
        super(FabriekFeature.KLEURMOLEN_BE.get(), pos, state, 8, 2);
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.KLEURMOLEN;
    }

    @Override
    public int duur() {
        return 20;
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        return vak == IN && Kleuren.maalbaar(wat.toStack());
    }

    @Override
    @Nullable
    public UUID bank() {
        return this.bank;
    }

    @Override
    public void koppelBank(@Nullable UUID id) {
        this.bank = id;
        setChanged();
    }

    /**
     * Returns empty when the input slot is empty or the level is not a ServerLevel, so every check
     * built on it reports no work off the server.
     */
    private ItemStack kleurstof() {
        return vakken().getAmountAsInt(IN) > 0 && this.level instanceof ServerLevel server
                ? Kleuren.van(server, vakken().getResource(IN).toStack()) : ItemStack.EMPTY;
    }

    private boolean ruimte(ItemStack kleur) {
        // Worst case of what werk produces: the recipe count plus one base extra plus at most one
        // random bonus, e.g. a recipe of 1 gives max 3.
        int max = kleur.getCount() + 1 + 1; // basis + bonus
        // Als er een bank is, gaat het daar heen (uitstort-slot blijft leeg).
        BankStorage maag = MetBank.maag(this.level, this.bank);
        // The bank is checked first; if it cannot take max, the output slot must have room
        // instead.
        if (maag != null && maag.room(kleur) >= max) return true;
        ItemResource ligt = vakken().getResource(UIT);
        // An empty output slot always counts as room; otherwise the stored dye must be the same
        // item and stay within the slot capacity after adding max.
        return ligt.isEmpty() || (ligt.matches(kleur)
                && vakken().getAmountAsInt(UIT) + max <= vakken().getCapacityAsInt(UIT, ligt));
    }

    @Override
    protected boolean kanWerken() {
        ItemStack k = kleurstof();
        boolean ok = !k.isEmpty() && ruimte(k);
        // Progress resets whenever the machine is blocked, so a cycle never resumes halfway once
        // input or room runs out.
        if (!ok) this.voortgang = 0;
        return ok;
    }

    @Override
    protected boolean isVol() {
        ItemStack k = kleurstof();
        return !k.isEmpty() && !ruimte(k);
    }

    @Override
    protected void werk() {
        // Only the call that makes voortgang reach duur() goes on to grind; all earlier calls just
        // count.
        if (++this.voortgang < duur() || !(this.level instanceof ServerLevel server)) return;
        this.voortgang = 0;
        ItemStack k = kleurstof();
        // Checked again at completion because input or room may have changed during the twenty
        // calls.
        if (k.isEmpty() || !ruimte(k)) return;
        // nextInt(2) yields 0 or 1, so the output is the recipe count plus 1 or 2, never more than
        // ruimte allowed for.
        ItemStack uit = k.copyWithCount(k.getCount() + 1 + server.getRandom().nextInt(2)); // 1-2 bonus
        vakken().set(IN, vakken().getResource(IN), vakken().getAmountAsInt(IN) - 1);
        // Kleurstof wordt een echt item: in de bank als die er is, anders op het uitstort-slot.
        BankStorage maag = MetBank.maag(server, this.bank);
        // The bank gets the dye only if it has room for this exact count; otherwise the dye goes
        // to the output slot, which ruimte has already cleared when the bank lacked room.
        if (maag != null && maag.room(uit) >= uit.getCount()) {
            maag.insert(uit);
            MetBank.wakker(server, this.bank);
        } else {
            vakken().set(UIT, ItemResource.of(uit), vakken().getAmountAsInt(UIT) + uit.getCount());
        }
        server.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 1, this.worldPosition.getZ() + 0.5,
                3, 0.25, 0.1, 0.25, 0.02);
        server.playSound(null, this.worldPosition, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.25F, 1.5F);
        FabriekFeature.beloon(this, "fabriek_kleurmolen");
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        // The bank line only shows when a bank is linked and says whether that bank can still be
        // found.
        if (this.bank != null) {
            regels.accept(Component.translatable(MetBank.maag(this.level, this.bank) != null
                    ? "gui.guhs.fabriek.bouwblokken.bank" : "gui.guhs.fabriek.bouwblokken.bank_weg")
                    .withStyle(ChatFormatting.AQUA));
        }
        if (isVol()) {
            regels.accept(Component.translatable("gui.guhs.techmachine.vol").withStyle(ChatFormatting.GOLD));
        } else if (vakken().getAmountAsInt(IN) == 0) {
            regels.accept(Component.translatable("gui.guhs.fabriek.kleurmolen.leeg").withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        uit.storeNullable("Bank", UUIDUtil.CODEC, this.bank);
    }

    @Override
    protected void laden(ValueInput in) {
        this.bank = in.read("Bank", UUIDUtil.CODEC).orElse(null);
    }
}
