/*
 * A tamable animal that is tamed, owned and kept in one step by feeding it wolkensuikerspin. When
 * its owner feeds a tame adult again, it goes into love mode, and it can be shorn for wolkenpluis.
 * Shearing sets the countdown kaal, which tick lowers once per tick. The kept flag and the
 * countdown are saved with the entity, and the pickup hooks return the item that OPPAK_ITEM
 * supplies.
 */
package nl.qualero.guhs.feature.bio.dieren;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.bio.Bio;
import nl.qualero.guhs.feature.piep.PiepMaatje;

/**
 * Een wolkenschaapje: een pluizig schaapje. Met wolkensuikerspin wordt het tam en van jou (gehouden);
 * een tam schaapje wordt er verliefd van. Scheren geeft wolkenpluis, die daarna weer aangroeit.
 * Je kunt het oppakken en weer neerzetten.
 */
public class WolkenschaapjeEntity extends TamableAnimal implements PiepMaatje {

    /** Het item waarin een opgepakt schaapje meegaat; gezet door de fabriek. */
    @Nullable
    public static Supplier<? extends Item> OPPAK_ITEM;

    /** Zo lang (in ticks) duurt het voor geschoren wol weer aangegroeid is. */
    public static final int AANGROEI = 6000;

    /** Hoeveel wolkenpluis één keer scheren geeft. */
    public static final int PLUIS = 1;

    /**
     * Set by houd, or set for a lamb of an owned parent. No code here clears it.
     */
    private boolean gehouden;
    /** Ticks tot de wol weer aangegroeid is; 0 = pluizig. */
    private int kaal;

    public WolkenschaapjeEntity(EntityType<? extends WolkenschaapjeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createAnimalAttributes().add(Attributes.MAX_HEALTH, 8.0).add(Attributes.MOVEMENT_SPEED, 0.23);
    }

    /** Is dit schaapje van iemand gehouden (door suikerspin of een stal)? */
    public boolean isGehouden() {
        return gehouden;
    }

    /** Houdt het schaapje: het is voortaan van {@code wie} (of van niemand in het bijzonder bij null). */
    public void houd(@Nullable Player wie) {
        // The sheep is kept even when wie is null. Taming happens only for a non-null player and
        // only if the sheep is not yet tame, so an existing owner is never replaced.
        gehouden = true;
        if (wie != null && !isTame()) tame(wie);
    }

    /** Is de wol er nu af? */
    public boolean isGeschoren() {
        return kaal > 0;
    }

    /** Scheert het schaapje: geeft de wolkenpluis, of niets als het al kaal is. */
    public ItemStack scheer(@Nullable Player wie, ServerLevel level) {
        // An already shorn sheep or a baby gives nothing, and the regrowth timer is not restarted.
        if (isGeschoren() || isBaby()) return ItemStack.EMPTY;
        kaal = AANGROEI;
        // The sound plays under the players source when a player shears and under the blocks
        // source when wie is null.
        level.playSound(null, blockPosition(), SoundEvents.SHEEP_SHEAR, wie == null ? SoundSource.BLOCKS : SoundSource.PLAYERS, 1.0F, 1.0F);
        // Falls back to white wool when no wolkenpluis item is registered. PLUIS sets the count to
        // 1.
        return new ItemStack(Bio.item("wolkenpluis", Items.WHITE_WOOL), PLUIS);
    }

    /** Is dit wolkensuikerspin? */
    static boolean isSuikerspin(ItemStack stack) {
        // The fallback is AIR, so when the candy item is not registered nothing matches: an empty
        // stack is rejected first, and a non-empty stack never holds air.
        return !stack.isEmpty() && stack.getItem() == Bio.item("wolkensuikerspin", Items.AIR);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // This makes the candy the breeding food for the inherited animal logic as well.
        return isSuikerspin(stack);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Any other item falls through to the standard TamableAnimal handling.
        if (!isSuikerspin(stack)) return super.mobInteract(player, hand);
        if (!isTame()) {
            // Eén keer voeren maakt het tam, van jou en gehouden.
            tame(player);
            houd(player);
        } else if (isOwnedBy(player) && !isBaby() && !isInLove()) {
            setInLove(player);
        } else {
            // In the remaining cases (tame but fed by someone other than the owner, a baby, or
            // already in love), the candy is not used.
            return InteractionResult.PASS;
        }
        // Players with infinite materials keep their candy. Example: an untamed sheep fed by a
        // survival player becomes tame and kept, and one candy is consumed.
        if (!player.hasInfiniteMaterials()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        @SuppressWarnings("unchecked")
        WolkenschaapjeEntity lam = ((EntityType<? extends WolkenschaapjeEntity>) getType()).create(level, EntitySpawnReason.BREEDING);
        // The lamb gets an owner only when this parent has one; otherwise it stays an untamed,
        // unkept lamb.
        if (lam != null && getOwnerReference() != null) {
            // Het lammetje is van dezelfde baas.
            lam.setOwnerReference(getOwnerReference());
            lam.setTame(true, false);
            lam.gehouden = true;
        }
        return lam;
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown drops by one per tick, so after a shear the wool is back after 6000 ticks.
        if (kaal > 0) kaal--;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput uit) {
        super.addAdditionalSaveData(uit);
        uit.putBoolean("Gehouden", gehouden);
        uit.putInt("Kaal", kaal);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // Absent keys read as not kept and fully woolly.
        gehouden = in.getBooleanOr("Gehouden", false);
        kaal = in.getIntOr("Kaal", 0);
    }

    // — oppakken —

    @Nullable
    @Override
    public Item oppakItem() {
        // Returns null until the factory has set OPPAK_ITEM, so callers must handle a missing
        // pickup item.
        return OPPAK_ITEM == null ? null : OPPAK_ITEM.get();
    }

    @Override
    public SoundEvent oppakGeluid() {
        return SoundEvents.WOOL_PLACE;
    }
}
