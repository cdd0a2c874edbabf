package nl.qualero.guhs.feature.band;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.block.GuhWheelBlock;
import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.block.entity.GuhWheelBlockEntity;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.storage.BankContents;

/**
 * Haalt een Guh met een gegeven id als één item uit waar hij ligt: bij spelers, in een wiel, in een
 * bank, in de rugzak van een andere Guh, op de grond of in containers in de buurt.
 */
public final class UitItem {

    /** Zoekradius voor blokken met opslag rond een bekende plek. */
    private static final int OM = 2;

    /** Zoekradius voor Guh'en met een rugzak. */
    private static final int OM_RUGZAK = 24;

    /** Zoekradius voor items op de grond. */
    private static final int OM_GROND = 8;

    private UitItem() {}

    /** Is dit de Guh waar we naar zoeken? */
    public static boolean isDeze(ItemStack s, UUID id) {
        GuhVolger.Wie w = GuhVolger.wie(s);
        return w != null && w.id().equals(id);
    }

    /** Een kopie van één item uit een stapel. */
    private static ItemStack een(ItemStack s) {
        return s.copyWithCount(1);
    }

    /**
     * Zoekt de Guh {@code id} bij alle online spelers, met {@code eigenaar} eerst.
     */
    @Nullable
    public static ItemStack uitSpelers(MinecraftServer s, UUID eigenaar, UUID id) {
        List<ServerPlayer> spelers = new ArrayList<>(s.getPlayerList().getPlayers());
        // De eigenaar eerst.
        spelers.sort((a, b) -> Boolean.compare(!a.getUUID().equals(eigenaar), !b.getUUID().equals(eigenaar)));
        for (ServerPlayer p : spelers) {
            ItemStack d = uitSpeler(p, id);
            if (d != null) return d;
        }
        return null;
    }

    /** Trekt Guh {@code id} uit de inventaris, de enderkist en de muis van een speler. */
    @Nullable
    public static ItemStack uitSpeler(ServerPlayer p, UUID id) {
        ItemStack d = uit(p.getInventory(), id);
        if (d == null) d = uit(p.getEnderChestInventory(), id);
        // Op de cursor.
        if (d == null && isDeze(p.containerMenu.getCarried(), id)) {
            d = een(p.containerMenu.getCarried());
            p.containerMenu.getCarried().shrink(1);
        }
        // Sends the changed slots and cursor to the client, only when something was taken.
        if (d != null) p.containerMenu.broadcastChanges();
        return d;
    }

    /** Trekt Guh {@code id} uit een plek van soort {@code soort} bij {@code pos}. */
    @Nullable
    public static ItemStack uitWereld(ServerLevel level, BlockPos pos, PlekSoort soort, UUID id) {
        return switch (soort) {
            case GUHWIEL -> uitWiel(level, pos, id);
            case ITEM_BANK -> uitBank(level, pos, id);
            case ITEM_RUGZAK -> uitRugzak(level, pos, id);
            case ITEM_GROND -> uitGrond(level, pos, id);
            default -> {
                // Any other kind searches blocks around pos first and falls back to the ground.
                ItemStack d = uitBlokken(level, pos, id);
                yield d != null ? d : uitGrond(level, pos, id);
            }
        };
    }

    /** Neemt de Guh uit het wiel bij {@code pos} en zet het wiel stil. */
    @Nullable
    public static ItemStack uitWiel(ServerLevel level, BlockPos pos, UUID id) {
        if (!(level.getBlockEntity(pos) instanceof GuhWheelBlockEntity wiel) || !wiel.hasGuh()) return null;
        CompoundTag data = wiel.guhData();
        // Only takes the Guh out if the wheel's stored UUID equals id.
        if (data == null || !id.equals(data.read("UUID", UUIDUtil.CODEC).orElse(null))) return null;
        CompoundTag uit = wiel.takeOut();
        // setValue on a state without RUNNING throws, so the property is checked first.
        if (level.getBlockState(pos).hasProperty(GuhWheelBlock.RUNNING)) {
            level.setBlock(
                    pos,
                    level.getBlockState(pos).setValue(GuhWheelBlock.RUNNING, false),
                    Block.UPDATE_ALL);
        }
        return PickedUpGuhItem.of(uit);
    }

    /** Neemt een Guh uit de buik van een Bank Guh. */
    @Nullable
    public static ItemStack uitBank(ServerLevel level, BlockPos pos, UUID id) {
        if (!(level.getBlockEntity(pos) instanceof BankGuhBlockEntity bank)) return null;
        // Extract goes through the storage. A match counts only when extract returns a non-empty
        // stack.
        for (BankContents.Entry entry : bank.getStorage().snapshot().entries()) {
            ItemStack stack = entry.item();
            if (isDeze(stack, id)) {
                ItemStack uit = bank.getStorage().extract(stack, 1);
                if (!uit.isEmpty()) {
                    bank.setChanged();
                    return uit;
                }
            }
        }
        return null;
    }

    /** Neemt een Guh uit de rugzak van een Guh in de buurt. */
    @Nullable
    public static ItemStack uitRugzak(ServerLevel level, BlockPos pos, UUID id) {
        // The box reaches 24 blocks beyond the block on every side.
        for (GuhEntity g : level.getEntitiesOfClass(GuhEntity.class, new AABB(pos).inflate(OM_RUGZAK))) {
            ItemStack d = uit(g.getBackpack(), id);
            if (d != null) return d;
        }
        return null;
    }

    /** Neemt een Guh die als item op de grond ligt. */
    @Nullable
    public static ItemStack uitGrond(ServerLevel level, BlockPos pos, UUID id) {
        // Only the first matching item entity is used. It is discarded once its stack runs empty.
        for (ItemEntity i : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(OM_GROND), i -> isDeze(i.getItem(), id))) {
            ItemStack d = een(i.getItem());
            i.getItem().shrink(1);
            if (i.getItem().isEmpty()) i.discard();
            return d;
        }
        return null;
    }

    /** Neemt een Guh uit containers en banken rond {@code pos}. */
    @Nullable
    public static ItemStack uitBlokken(ServerLevel level, BlockPos pos, UUID id) {
        // OM = 2 gives a 5 by 5 by 5 cube, 125 positions. betweenClosed reuses one mutable
        // position, hence immutable() below.
        for (BlockPos b : BlockPos.betweenClosed(pos.offset(-OM, -OM, -OM), pos.offset(OM, OM, OM))) {
            BlockEntity be = level.getBlockEntity(b);
            // Containers are checked before banks.
            if (be instanceof Container c) {
                ItemStack d = uit(c, id);
                if (d != null) return d;
            } else if (be instanceof BankGuhBlockEntity) {
                ItemStack d = uitBank(level, b.immutable(), id);
                if (d != null) return d;
            }
        }
        return null;
    }

    /** Trekt Guh {@code id} uit {@code c}, ook uit de items met inhoud daarin. */
    @Nullable
    public static ItemStack uit(@Nullable Container c, UUID id) {
        // A null container finds nothing.
        if (c == null) return null;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (isDeze(s, id)) {
                ItemStack d = een(s);
                c.removeItem(i, 1);
                c.setChanged();
                return d;
            }
            // Items met inhoud ook doorzoeken.
            ItemContainerContents inhoud = s.get(DataComponents.CONTAINER);
            if (inhoud != null) {
                // The list holds copies, so the shrunk list must be written back with set for the
                // change to stick.
                List<ItemStack> lijst = new ArrayList<>(inhoud.allItemsCopyStream().toList());
                for (int j = 0; j < lijst.size(); j++) {
                    if (isDeze(lijst.get(j), id)) {
                        ItemStack d = een(lijst.get(j));
                        lijst.get(j).shrink(1);
                        s.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(lijst));
                        c.setChanged();
                        return d;
                    }
                }
            }
        }
        return null;
    }
}
