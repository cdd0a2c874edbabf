/*
 * Item that holds a whole entity as saved data, including its type id, in the GUH_DATA component.
 * pickUp saves the entity and removes it from the world. release creates the entity again from the
 * data, places it and adds it to the level, and useOn calls release at the clicked face. Preview
 * items carry the VOORBEELD flag; release refuses them, so a preview never spawns anything. When
 * the item entity is destroyed, the loss is reported to GuhVolger.
 */
package nl.qualero.guhs.item;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.registry.ModDataComponents;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.storage.Nbt;

/**
 * Een opgepakte guh (of een ander opgepakt wezen): het item bewaart zijn volledige gegevens, met
 * zijn type, en zet hem bij gebruik weer neer.
 */
public class PickedUpGuhItem extends Item {

    /** Merkt een voorbeeld-item: het toont een guh, maar draagt hem niet. */
    public static final String VOORBEELD = "MijnVoorbeeld";

    public PickedUpGuhItem(Item.Properties props) {
        super(props);
    }

    /** De gegevens van het wezen in dit item (een kopie; leeg als er niets in zit). */
    public static CompoundTag guhData(ItemStack stack) {
        // A stack without the component yields an empty tag. Changing the returned copy does not
        // change the stack.
        return stack.getOrDefault(ModDataComponents.GUH_DATA.get(), CustomData.EMPTY).copyTag();
    }

    /** Een item met deze wezensgegevens (met type). */
    public static ItemStack of(CompoundTag data) {
        ItemStack stack = new ItemStack(ModItems.PICKED_UP_GUH.get());
        // The data is copied in, so later edits to the caller's tag do not reach the item.
        stack.set(ModDataComponents.GUH_DATA.get(), CustomData.of(data.copy()));
        return stack;
    }

    /** Pakt het wezen op: het verdwijnt uit de wereld en zit daarna in het item. */
    public static ItemStack pickUp(Entity e) {
        CompoundTag data = Nbt.saveWithoutId(e);
        // The type id is added because release needs it to pick the entity type.
        data.putString("id", EntityType.getKey(e.getType()).toString());
        // Saved first, then detached from its vehicle and passengers before removal, so nothing
        // stays attached to a removed entity.
        e.stopRiding();
        e.ejectPassengers();
        e.discard();
        return of(data);
    }

    /** Een voorbeeld-item dat deze guh toont. */
    public static ItemStack voorbeeld(GuhEntity g) {
        CompoundTag data = Nbt.saveWithoutId(g);
        data.putString("id", EntityType.getKey(g.getType()).toString());
        // Full data plus the flag, so the item can show this guh while release always refuses it.
        data.putBoolean(VOORBEELD, true);
        return of(data);
    }

    /** Een voorbeeld-item met alleen een naam. */
    public static ItemStack voorbeeld(String naam) {
        CompoundTag data = new CompoundTag();
        // Only the flag and a name, with no type id or entity data.
        data.putBoolean(VOORBEELD, true);
        ItemStack stack = of(data);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(naam));
        return stack;
    }

    /**
     * Zet het wezen uit de gegevens neer op deze plek, kijkend naar {@code yaw}. Geeft het wezen,
     * of null als er niets van te maken viel.
     */
    @Nullable
    public static Entity release(Level level, CompoundTag data, double x, double y, double z, float yaw) {
        // Empty data or a preview flag gives null before any entity is created.
        if (data.isEmpty() || data.getBooleanOr(VOORBEELD, false)) return null;
        // A missing or unknown type id gives an empty Optional and so null.
        Entity e = EntityType.create(Nbt.input(level.registryAccess(), data), level, EntitySpawnReason.LOAD).orElse(null);
        if (e == null) return null;
        // Yaw from the caller and pitch 0. Saved motion and fall distance are cleared so the
        // entity does not keep moving or take fall damage.
        e.snapTo(x, y, z, yaw, 0.0F);
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0;
        // If the level refuses the entity, null is returned; useOn then keeps the item.
        if (!level.addFreshEntity(e)) return null;
        return e;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports success; the entity is created on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Bottom centre of the block next to the clicked face; clicking the top of (10,64,10)
        // gives (10.5,65,10.5).
        Vec3 plek = Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
        Entity e = release(level, guhData(context.getItemInHand()), plek.x, plek.y, plek.z,
                context.getRotation() + 180);
        if (e == null) return InteractionResult.FAIL;
        // One item is used up only after the entity was actually added.
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** Het item is toch kapot (het brandt niet): de guh erin is kwijt en belandt in de wolkjes. */
    @Override
    public void onDestroyed(ItemEntity item) {
        // The loss is recorded with an empty string and the current game time, at the item's last
        // position and dimension.
        GuhVolger.item(item.getItem(), PlekSoort.IN_DE_WOLKJES, item.level().dimension(), item.blockPosition(), "",
                item.level().getGameTime());
    }
}
