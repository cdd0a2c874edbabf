package nl.qualero.guhs.feature.bank;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;

/** De banksleutel: tik een Bank Guh aan en de sleutel onthoudt die bank. */
public class BankSleutelItem extends Item {

    public BankSleutelItem(Item.Properties properties) {
        super(properties);
    }

    /** Het id van de bank op deze sleutel, of null voor een lege sleutel. */
    @Nullable
    public static UUID bank(ItemStack sleutel) {
        CustomData data = sleutel.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        String id = data.copyTag().getStringOr("Bank", "");
        return id.isEmpty() ? null : UUID.fromString(id);
    }

    /** Zet bank {@code bank} op de sleutel, en onthoudt in het adresboek waar hij staat. */
    public static void onthoud(ItemStack sleutel, BankGuhBlockEntity bank) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Bank", bank.bankId().toString());
        sleutel.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        if (bank.getLevel() instanceof ServerLevel level) {
            BankAdressen.van(level.getServer()).zet(bank.bankId(), GlobalPos.of(level.dimension(), bank.getBlockPos()));
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof BankGuhBlockEntity bank)) {
            return InteractionResult.PASS;
        }
        if (context.getLevel() instanceof ServerLevel level) {
            onthoud(context.getItemInHand(), bank);
            if (context.getPlayer() != null) {
                context.getPlayer().displayClientMessage(Component.translatable("item.guhs.bank_sleutel.gekoppeld"), true);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
