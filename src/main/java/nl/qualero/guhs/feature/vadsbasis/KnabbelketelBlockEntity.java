/*
 * Stores fuel and runs the burn timer of the knabbelketel. Feed enters through voer or the
 * insert-only item handler and lands in the two-slot Bakje. On each server tick, tik counts brandt
 * down; when it reaches zero, stook takes one item and sets brandt to 120 ticks per feed unit.
 * While brandt is positive the entity offers 80 vadskracht and calls beloon every tick; when no
 * feed is left it goes cold and syncs. The client only reads brandt for smoke and crackle effects.
 * brandt and the bakje are saved under "Brandt" and "Bakje", and the contents drop when the block
 * is removed.
 */
package nl.qualero.guhs.feature.vadsbasis;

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
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import nl.qualero.guhs.feature.techbron.BronBlockEntity;
import nl.qualero.guhs.feature.vadskracht.BronSoort;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.Snoet;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModItems;

/**
 * De knabbelketel: houdt kaasknabbels in een bakje, stookt ze een voor een
 * op en levert zolang hij brandt vadskracht.
 */
public class KnabbelketelBlockEntity extends BronBlockEntity {

    /**
     * Has two slots, each holding up to 64 of one feed item.
     */
    private final Bakje bakje = new Bakje();
    /**
     * Remaining ticks of the item now burning; 0 means cold, and a positive value means the ketel
     * burns and gives power.
     */
    private int brandt; // ticks resterend

    public KnabbelketelBlockEntity(final BlockPos pos, final BlockState state) {
        super(VadsbasisFeature.KNABBELKETEL_BE.get(), pos, state);
    }

    /** Hoeveel voer een stuk waard is: knabbels tellen voor een, een blok voor negen. */
    public static int waarde(final ItemStack stack) {
        // The value is per item, regardless of stack size; callers multiply by the count
        // themselves.
        return stack.is(ModItems.KAAS_KNABBELS.get()) ? 1
            : stack.is(ModBlocks.BLOCK_OF_KAASKNABBELS.get().asItem()) ? 9 : 0;
    }

    /** Brandt de ketel nu? */
    public boolean brandt() {
        return this.brandt > 0;
    }

    public int brandTicks() {
        return this.brandt;
    }

    public void zetBrandt(final int ticks) {
        // Negative input is clamped to 0, which makes the ketel cold.
        this.brandt = Math.max(0, ticks);
        this.sync();
    }

    public int voorraad() {
        int n = 0;
        for (int i = 0; i < this.bakje.size(); i++) {
            // The slot is turned into a stack to weigh it. For example, 10 knabbels and 2 blocks
            // give 10 + 2 * 9 = 28.
            final ItemStack s = this.bakje.getResource(i).toStack(this.bakje.getAmountAsInt(i));
            n += s.getCount() * waarde(s);
        }
        return n;
    }

    /**
     * Stopt zoveel mogelijk van de stack in het bakje en geeft terug hoeveel
     * erin ging. Zonder {@code gratis} wordt dat van de stack afgehaald.
     */
    public int voer(final ItemStack stack, final boolean gratis) {
        if (waarde(stack) <= 0) {
            return 0;
        }
        // A copy is inserted so the player's stack stays untouched until the amount is known. The
        // returned stack is taken as the part that did not fit, so erin is the number of items
        // accepted.
        final int erin = stack.getCount() - Kisten.stop(this.bakje, stack.copy()).getCount();
        if (erin > 0 && !gratis) {
            stack.shrink(erin);
        }
        // Clients are synced only when something was actually inserted.
        if (erin > 0) {
            this.sync();
        }
        return erin;
    }

    /** Neemt een stuk voer uit het bakje en steekt het aan. */
    private boolean stook() {
        // Exactly one item with value is taken. A knabbel burns 120 ticks (6 s) and a block burns
        // 9 * 120 = 1080 ticks (54 s).
        final ItemStack s = Kisten.neem(this.bakje, x -> waarde(x) > 0, 1);
        if (s.isEmpty()) {
            return false;
        }
        this.brandt = waarde(s) * 120; // 120 ticks per eenheid voerwaarde
        return true;
    }

    // --- Bron ------------------------------------------------------------

    @Override
    public BronSoort vadsSoort() {
        return BronSoort.KNABBELKETEL;
    }

    /** Hij levert alleen als hij brandt. */
    @Override
    public int vadsAanbod() {
        // The offer is a fixed 80 while burning, whatever the kind of feed.
        return this.brandt() ? 80 : 0;
    }

    @Override
    protected Snoet gezicht() {
        if (!this.brandt()) {
            return Snoet.SLAAPT;
        }
        // Only slot 0 is checked, so VOL shows once that slot holds 64, even if slot 1 is empty.
        return this.bakje.getAmountAsInt(0) >= 64 ? Snoet.VOL : Snoet.WERKT;
    }

    @Override
    public void vadsRegels(final Consumer<Component> regels) {
        if (!this.brandt()) {
            regels.accept(Component.translatable("block.guhs.knabbelketel.koud")
                .withStyle(ChatFormatting.GOLD));
        } else {
            regels.accept(Component.translatable(
                "block.guhs.knabbelketel.brandt", this.voorraad(), this.brandt / 20)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // --- Servertik -------------------------------------------------------

    @Override
    protected void tik(final ServerLevel level) {
        if (this.brandt > 0) {
            // Decrementing first lets the next item light on the same tick brandt reaches 0, so
            // burning goes on without a gap. With no feed left, the entity syncs and returns, so
            // that tick gets no beloon.
            if (--this.brandt == 0 && !this.stook()) {
                this.sync(); // het voer is op: clients bijwerken
                return;
            }
            // The entity is marked for saving every 20 ticks rather than every tick; a crash can
            // lose up to 19 ticks of burn.
            if (this.brandt % 20 == 0) {
                this.setChanged(); // af en toe opslaan moet volstaan
            }
            this.beloon("ketel");
        } else if (this.stook()) {
            this.sync();
        }
    }

    @Override
    protected void clientTick() {
        // level is null before the entity is placed; on the client, brandt reflects the last
        // synced value.
        if (this.level == null || !this.brandt()) {
            return;
        }
        // Smoke appears on about 1 tick in 10, and the crackle on about 1 in 40.
        if (this.level.getRandom().nextInt(10) == 0) {
            this.level.addParticle(ParticleTypes.SMOKE,
                this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 1.05,
                this.worldPosition.getZ() + 0.5, 0.0, 0.04, 0.0);
        }
        if (this.level.getRandom().nextInt(40) == 0) {
            this.level.playLocalSound(this.worldPosition, SoundEvents.FURNACE_FIRE_CRACKLE,
                SoundSource.BLOCKS, 0.5F, 1.2F, false);
        }
    }

    // --- Capabilities ----------------------------------------------------

    public ResourceHandler<ItemResource> handler(@Nullable final Direction kant) {
        // Invoer aan alle kanten, uitvoer nooit.
        return new ResourceHandler<ItemResource>() {
            @Override
            public int size() {
                return KnabbelketelBlockEntity.this.bakje.size();
            }

            @Override
            public ItemResource getResource(final int index) {
                return KnabbelketelBlockEntity.this.bakje.getResource(index);
            }

            @Override
            public long getAmountAsLong(final int index) {
                return KnabbelketelBlockEntity.this.bakje.getAmountAsLong(index);
            }

            @Override
            public long getCapacityAsLong(final int index, final ItemResource resource) {
                return KnabbelketelBlockEntity.this.bakje.getCapacityAsLong(index, resource);
            }

            @Override
            public boolean isValid(final int index, final ItemResource resource) {
                return KnabbelketelBlockEntity.this.bakje.isValid(index, resource);
            }

            @Override
            public int insert(final int index, final ItemResource resource, final int amount,
                              final TransactionContext tx) {
                return KnabbelketelBlockEntity.this.bakje.insert(index, resource, amount, tx);
            }

            @Override
            public int extract(final int index, final ItemResource resource, final int amount,
                               final TransactionContext tx) {
                // Extraction is always refused, so no handler can take feed back out.
                return 0; // wat erin gaat, gaat niet meer uit
            }
        };
    }

    private final class Bakje extends ItemStacksResourceHandler {

        Bakje() {
            super(2);
        }

        @Override
        public boolean isValid(final int index, final ItemResource resource) {
            // Either slot accepts either kind of feed; anything worth zero is rejected.
            return resource.test(s -> waarde(s) > 0);
        }

        @Override
        protected int getCapacity(final int index, final ItemResource resource) {
            return 64;
        }

        @Override
        protected void onContentsChanged(final int index, final ItemStack previousContents) {
            // Changes only mark the entity for saving; clients are synced by voer and tik, not
            // here.
            KnabbelketelBlockEntity.this.setChanged();
        }
    }

    // --- Opslag ----------------------------------------------------------

    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Drops happen only on the server, so the client cannot spawn extra copies of the items.
        if (this.level != null && !this.level.isClientSide()) {
            for (final ItemStack s : this.bakje.copyToList()) {
                Containers.dropItemStack(this.level, pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5, s);
            }
        }
    }

    @Override
    protected void loadAdditional(final ValueInput in) {
        super.loadAdditional(in);
        this.bakje.deserialize(in.childOrEmpty("Bakje"));
        // A missing "Brandt" tag gives 0, so an unsaved ketel loads cold.
        this.brandt = in.getIntOr("Brandt", 0);
    }

    @Override
    protected void saveAdditional(final ValueOutput uit) {
        super.saveAdditional(uit);
        this.bakje.serialize(uit.child("Bakje"));
        uit.putInt("Brandt", this.brandt);
    }
}
