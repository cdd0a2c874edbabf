/*
 * Item that stores a whole tame creature in its custom data so it can be carried and put down
 * again. van saves the creature without its id, UUID, position and motion. naar rebuilds an entity
 * of a given type from that tag, and zetNeer places it in the world. pakOp checks that the player
 * owns a carriable PiepMaatje, turns the creature into an item and removes it. useOn is the item's
 * own path: put the creature down on the clicked face, then use up the stack unless the player is
 * in creative.
 */
package nl.qualero.guhs.feature.piep;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.storage.Nbt;

/**
 * Een opgepakt diertje als voorwerp. Het voorwerp draagt alle gegevens van het diertje
 * ({@link DataComponents#CUSTOM_DATA}); neerzetten maakt het weer precies zo.
 */
public class PiepDierItem extends Item {

    /**
     * The entity type is read from the supplier each time type() is called, not when the item is
     * built.
     */
    private final Supplier<? extends EntityType<?>> type;

    public PiepDierItem(Supplier<? extends EntityType<?>> type, Properties properties) {
        // One creature's data per stack.
        super(properties.stacksTo(1));
        this.type = type;
    }

    /** De soort diertje in dit voorwerp. */
    public EntityType<?> type() {
        return type.get();
    }

    /** Maakt een voorwerp met alle gegevens van het diertje; het diertje zelf blijft. */
    public static ItemStack van(TamableAnimal dier, Item item) {
        CompoundTag tag = Nbt.saveWithoutId(dier);
        // A new identity and a new place when it is put down again.
        tag.remove("UUID");
        tag.remove("Pos");
        // Motion goes too, so the creature does not keep the speed it had when it was picked up.
        tag.remove("Motion");
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The creature's name becomes the item's name as well.
        if (dier.hasCustomName()) stack.set(DataComponents.CUSTOM_NAME, dier.getCustomName());
        return stack;
    }

    /** Maakt het diertje uit het voorwerp, nog niet in de wereld; null als dat niet lukt. */
    @Nullable
    public static TamableAnimal naar(ItemStack item, Level level, EntityType<?> type) {
        // create can give null, and the instanceof then fails, so a failed spawn or a type that
        // isn't tamable gives null.
        Entity e = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (!(e instanceof TamableAnimal dier)) return null;
        CustomData data = item.get(DataComponents.CUSTOM_DATA);
        // With no stored data, as on a creative-tab item, the creature keeps the defaults of a new
        // one of its kind.
        if (data != null) Nbt.load(dier, data.copyTag());
        return dier;
    }

    /** Zet het diertje uit het voorwerp neer op {@code plek}; het voorwerp blijft zoals het is. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends TamableAnimal> T zetNeer(ItemStack item, ServerLevel level, Vec3 plek, float yaw,
            EntityType<T> type) {
        TamableAnimal dier = naar(item, level, type);
        // If this check fails, null comes back before anything enters the world, and useOn then
        // leaves the stack alone.
        if (dier == null || dier.getType() != type) return null;
        // The yaw comes from the caller; pitch is always level.
        dier.snapTo(plek.x, plek.y, plek.z, yaw, 0.0F);
        // If the world refuses the entity, the caller gets null just as for a failed creation.
        if (!level.addFreshEntity(dier)) return null;
        if (dier instanceof PiepMaatje m) {
            level.playSound(null, dier.blockPosition(), m.oppakGeluid(), SoundSource.NEUTRAL, 0.8F, 1.0F);
        }
        return (T) dier;
    }

    /**
     * Pakt een tam diertje van deze speler op: het verdwijnt uit de wereld en komt als voorwerp in
     * zijn tas (of voor zijn voeten als die vol is). Geeft false als dat niet mag.
     */
    public static boolean pakOp(TamableAnimal dier, ServerPlayer p) {
        // oppakItem being null means this kind has no carrying item. Only a live, tame creature
        // owned by this player passes.
        if (!(dier instanceof PiepMaatje m) || m.oppakItem() == null || !dier.isAlive()
                || !dier.isTame() || !dier.isOwnedBy(p)) {
            return false;
        }
        dier.stopRiding();
        // The creature is freed from whatever it rides and whatever rides it before it is saved
        // and removed.
        dier.ejectPassengers();
        // The item is made before discard, from the creature as it still stands in the world.
        ItemStack item = van(dier, m.oppakItem());
        // Pitch 1.2 on pick-up against 1.0 on put-down lets the two be told apart by ear.
        p.level().playSound(null, dier.blockPosition(), m.oppakGeluid(), SoundSource.NEUTRAL, 0.8F, 1.2F);
        dier.discard();
        // If the inventory has no room, the item is dropped at the player instead of being lost.
        if (!p.getInventory().add(item)) p.drop(item, false);
        return true;
    }

    /** Rechtsklik op een blok zet het diertje erop neer. */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The client only reports success; the server does the placing.
        if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // The block next to the clicked face. For example, clicking the top of a block at y 64
        // places the creature at y 65.
        BlockPos op = ctx.getClickedPos().relative(ctx.getClickedFace());
        ItemStack stack = ctx.getItemInHand();
        // Adding 180 turns the creature towards the player. For example, a player at yaw 90 gives
        // 270. Without a player the yaw is 0.
        float yaw = ctx.getPlayer() == null ? 0.0F : ctx.getPlayer().getYRot() + 180.0F;
        @SuppressWarnings("unchecked")
        EntityType<? extends TamableAnimal> soort = (EntityType<? extends TamableAnimal>) type();
        // FAIL leaves the stack untouched when nothing was placed.
        if (zetNeer(stack, level, Vec3.atBottomCenterOf(op), yaw, soort) == null) return InteractionResult.FAIL;
        // Players who can build instantly keep the item; anyone else, and a call with no player,
        // uses it up.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
