/*
 * Turns snacks in its single slot into a stock, one item at a time and only when the stock is
 * empty. While it works, each werk call records the station's position in a static map shared by
 * all stations, keyed by dimension, with an expiry of the current game time plus 40. straalVoor
 * answers queries about any position against that map, returning 150 when a live station is within
 * 16 blocks. Every 600 werk calls use up one unit of stock. Access to the map is synchronized.
 */
package nl.qualero.guhs.feature.koepel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * Het weerstation. Knabbels in het vak vullen de voorraad; zolang er voorraad is en het station
 * werkt, telt het als actief binnen een straal van 16 blokken. Elke 600 ticks gaat er een knabbel
 * van de voorraad af.
 */
public class WeerstationBlockEntity extends MachineBlockEntity implements KoepelBlock.KoepelMachine {
    /** Actieve stations per dimensie, met de speltijd tot wanneer ze nog gelden. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>>
            ACTIEF = new HashMap<>();

    /**
     * Units of stock left, in snack units; a block adds 9.
     */
    private int voorraad;
    /**
     * Counts werk calls toward the next unit of stock use; it is saved so the count survives a
     * reload.
     */
    private int teller;

    public WeerstationBlockEntity(BlockPos pos, BlockState state) {
        super(KoepelFeature.WEERSTATION_BE.get(), pos, state, 16, 1);
    }

    /** 150 als er een actief station binnen 16 blokken van vadser staat, anders 0. */
    public static synchronized int straalVoor(ServerLevel level, BlockPos vadser) {
        Map<BlockPos, Long> m = ACTIEF.get(level.dimension());
        if (m == null) return 0;
        long nu = level.getGameTime();
        // The test compares squared distances, so r * r = 256. For example, a station 10 blocks
        // east and 12 blocks north gives 244 and counts as in range.
        int r = 16;
        for (Map.Entry<BlockPos, Long> e : m.entrySet())
            if (e.getValue() >= nu && e.getKey().distSqr(vadser) <= (double) r * r)
                return 150;
        return 0;
    }

    private static synchronized void markeer(ServerLevel level, BlockPos pos) {
        ACTIEF.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .put(pos.immutable(), level.getGameTime() + 40); // ververst door de tick; vervalt vanzelf
    }

    /** Haalt het station op pos uit de lijst van actieve stations. */
    static synchronized void wis(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Long> m = ACTIEF.get(level.dimension());
        if (m != null) m.remove(pos);
    }

    public int voorraad() {
        return voorraad;
    }

    private void bijvullen() {
        // Refills only once the stock is used up, so the slot is drawn on one item at a time.
        if (voorraad > 0) return;
        ItemResource r = vakken().getResource(0);
        int n = vakken().getAmountAsInt(0);
        if (r.isEmpty() || n == 0) return;
        ItemStack s = r.toStack(1);
        int waarde = MegaOvenBlockEntity.isKnabbelblok(s) ? 9
                : MegaOvenBlockEntity.isKnabbel(s) ? 1 : 0;
        if (waarde <= 0) return;
        // Takes one item and clears the slot when it was the last one. For example, 3 blocks in
        // the slot with stock 0 leave 2 blocks and a stock of 9.
        vakken().set(0, n - 1 == 0 ? ItemResource.EMPTY : r, n - 1);
        voorraad += waarde;
        sync();
    }

    @Override
    protected boolean kanWerken() {
        // Refilling happens as a side effect of the check, so stock can appear before werk runs.
        bijvullen(); // eerst de voorraad bijvullen uit het vak
        return voorraad > 0;
    }

    @Override
    protected boolean isVol() {
        return false;
    }

    @Override
    protected void werk() {
        if (!(level instanceof ServerLevel sl)) return;
        // Refreshed on every call, so the 40-tick expiry is only reached once werk stops being
        // called.
        markeer(sl, worldPosition);
        // One unit lasts 600 calls; a block's 9 units therefore last 5400 calls.
        if (++teller >= 600) {
            teller = 0;
            voorraad--;
            sync();
        }
        // Uses the game time rather than teller, so the cloud puff appears every 40 game ticks
        // whatever the count.
        if (sl.getGameTime() % 40 == 0)
            sl.sendParticles(ParticleTypes.CLOUD, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 2.2, worldPosition.getZ() + 0.5, 3, 0.2, 0.1, 0.2, 0.01);
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        ItemStack s = wat.toStack(1);
        return MegaOvenBlockEntity.isKnabbel(s) || MegaOvenBlockEntity.isKnabbelblok(s);
    }

    @Override
    protected boolean isUitvoer(int vak) {
        return false;
    }

    @Override
    protected boolean isInvoer(int vak) {
        return true;
    }

    @Override
    public boolean klik(ServerPlayer speler, ItemStack inHand) {
        if (!inHand.isEmpty() && past(0, ItemResource.of(inHand))) {
            // Inserts a copy; rest is what did not fit, and only the amount that was placed is
            // taken from the hand.
            ItemStack kopie = inHand.copy();
            int rest = KoepelVakken.stop(vakken(), kopie, 0, 1);
            inHand.shrink(inHand.getCount() - rest);
            speler.sendOverlayMessage(Component.translatable("gui.guhs.koepel.station.gevoerd",
                    voorraad + KoepelVakken.tel(vakken(), vakken().getResource(0).isEmpty()
                    ? Items.AIR : vakken().getResource(0).getItem(), 0, 1))
                    .withStyle(ChatFormatting.AQUA));
            return true;
        }
        // An empty hand reports whether the station is on, which needs both power and stock.
        if (inHand.isEmpty()) {
            speler.sendOverlayMessage((heeftKracht() && voorraad > 0
                    ? Component.translatable("gui.guhs.koepel.station.aan", 150,
                            16)
                    : Component.translatable("gui.guhs.koepel.station.uit", 16))
                    .withStyle(ChatFormatting.AQUA));
            return true;
        }
        return false;
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        regels.accept(Component.translatable("gui.guhs.koepel.station.uitlezing", voorraad)
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        // The map of active stations is not saved; it is rebuilt from werk calls after loading.
        uit.putInt("Voorraad", voorraad);
        uit.putInt("Teller", teller);
    }

    @Override
    protected void laden(ValueInput in) {
        voorraad = in.getIntOr("Voorraad", 0);
        teller = in.getIntOr("Teller", 0);
    }
}
