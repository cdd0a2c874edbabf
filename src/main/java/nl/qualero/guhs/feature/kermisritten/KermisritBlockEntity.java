package nl.qualero.guhs.feature.kermisritten;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.registry.ModItems;

/**
 * Bestuurder van één kermisrit: houdt de {@link KermisritStoel stoelen} bij,
 * laat spelers instappen en laat de rit draaien.
 *
 * Zodra iemand instapt, begint de rit na een wachttijd. Stapt er niemand in,
 * dan begint de rit na een rustpauze vanzelf als er een speler in de buurt is.
 */
public class KermisritBlockEntity extends BlockEntity {

    /** Hoe lang de rit na de eerste instapper wacht voor hij begint, 8 s. */
    public static final int WACHT = 160;

    /** Rust na een rit voordat de rit vanzelf weer mag beginnen, 20 s. */
    public static final int RUST = 400;

    /** Binnen deze afstand moet een speler zijn om de rit vanzelf te laten beginnen. */
    private static final double PUBLIEK = 64.0;

    /** Om de hoeveel ticks de stoelen worden nagelopen, per blok verschoven. */
    private static final int ZORG_ELKE = 40;

    /**
     * The ticket booth, stored as seat index -1 and kept apart from the seats. canAddPassenger in
     * KermisritStoel stops it from taking riders.
     */
    @Nullable
    private KermisritStoel loket;

    /** De zitplekken van de rit, op volgorde van index. */
    private final KermisritStoel[] stoelen;

    /** Gametijd waarop de rit begon, of -1 als hij stilstaat. */
    private long start = -1;

    /** Tot wanneer op instappers wordt gewacht, en tot wanneer de rit na afloop rust. */
    private long wachtTot = -1;
    /**
     * -1 means no rest period is set yet. The field is not saved, so after loading the ride always
     * rests a full RUST before it can start on its own.
     */
    private long rustTot = -1;

    public KermisritBlockEntity(BlockPos pos, BlockState state) {
        super(KermisrittenFeature.RIT_BE.get(), pos, state);
        // The array length is fixed from the block's soort at construction. Entries stay null
        // until zorgVoorStoelen fills them.
        this.stoelen = new KermisritStoel[soort(state).stoelen];
    }

    private static KermisritSoort soort(BlockState state) {
        // If the state is not a KermisritBlock, this falls back to ZWEEFMOLEN, so the seat count
        // is always defined.
        return state.getBlock() instanceof KermisritBlock blok ? blok.soort() : KermisritSoort.ZWEEFMOLEN;
    }

    public KermisritSoort soort() {
        return soort(getBlockState());
    }

    /** Naar welke kant de rit kijkt; zonder richting is dat zuid. */
    public Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(KermisritBlock.FACING) ? state.getValue(KermisritBlock.FACING) : Direction.SOUTH;
    }

    public boolean rijdt() {
        return start >= 0;
    }

    /** Ticks sinds het begin van de rit, 0 als hij stilstaat. */
    public double tijd(float partialTick) {
        if (start < 0 || level == null) return 0.0;
        // Never negative. For example, start 1000, game time 1010 and partialTick 0.5 give 10.5.
        return Math.max(0.0, (double) (level.getGameTime() - start) + partialTick);
    }

    /** Waar in de wereld zitplek {@code index} op dit moment zit. */
    public Vec3 wereldPlek(int index, double t) {
        Vec3 v = KermisritSoort.draai(soort().plek(index, t), facing());
        // The +0.5 centres x and z on the block; y is not offset.
        return new Vec3(worldPosition.getX() + 0.5 + v.x, worldPosition.getY() + v.y, worldPosition.getZ() + 0.5 + v.z);
    }

    /** Waar rijders na afloop worden neergezet. */
    public Vec3 uitstapPlek() {
        Vec3 v = KermisritSoort.draai(soort().uitstap, facing());
        return new Vec3(worldPosition.getX() + 0.5 + v.x, worldPosition.getY() + v.y, worldPosition.getZ() + 0.5 + v.z);
    }

    public void serverTick() {
        if (!(level instanceof ServerLevel sl)) return;
        long nu = sl.getGameTime();

        /* De stoelen niet elke tick nalopen, en verspreid over de ritten. */
        if ((nu + worldPosition.asLong()) % ZORG_ELKE == 0) zorgVoorStoelen(sl);

        if (start >= 0) {
            // klaar runs before the chime check and returns, so the tick that ends the ride plays
            // no chime.
            if (nu - start >= soort().profiel.duur()) {
                klaar(sl, nu);
                return;
            }
            // A chime plays every 10 ticks, and only when someone is aboard. A ride started with
            // no riders runs silently.
            if (nu % 10 == 0 && !inzittenden().isEmpty()) deuntje(sl, nu);
            return;
        }

        // The countdown starts at the first rider. klik may already have set wachtTot, and later
        // riders never extend it.
        if (!inzittenden().isEmpty()) {
            if (wachtTot < 0) wachtTot = nu + WACHT;
            else if (nu >= wachtTot) begin(sl, nu);
            return;
        }
        // Once the ride is empty, the next rider gets a full WACHT again.
        wachtTot = -1;
        if (rustTot < 0) { rustTot = nu + RUST; return; }
        // After the rest, players nearby are checked once a second (every 20 ticks).
        if (nu < rustTot || nu % 20 != 0) return;
        if (sl.hasNearbyAlivePlayer(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), PUBLIEK)) begin(sl, nu);
    }

    /** Start de rit, met of zonder rijders. */
    public void begin(ServerLevel sl, long nu) {
        // rustTot is left alone here; only klaar sets a new rest.
        start = nu;
        wachtTot = -1;
        sl.playSound(null, worldPosition.above(2), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 1.2f, 1.2f);
        // Sends the new start to clients, so their tijd() and seat positions match the server.
        sync();
    }

    private void klaar(ServerLevel sl, long nu) {
        // start is cleared before riders are let out, so removePassenger already sees a stopped
        // ride and gives no slow falling.
        start = -1;
        rustTot = nu + RUST;
        // Only players in a seat get a voucher and the guide entry. A ride with no riders gives
        // nothing.
        for (ServerPlayer speler : inzittenden()) {
            laatUit(speler);
            ItemStack bon = new ItemStack(ModItems.KERMISBON.get());
            Minigames.give(speler, bon);
            speler.sendOverlayMessage(Component.translatable("gui.guhs.kermisrit.klaar")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            GidsFeature.grant(speler, "guhmension/kermisrit_" + soort().id);
        }
        sync();
    }

    /** Klokkenspel tijdens de rit, halverwege de hoogte, met een toon die rondloopt. */
    private void deuntje(ServerLevel sl, long nu) {
        // The pitch cycles 1.0, 1.25, 1.5, 1.75, 2.0, changing every 10 ticks. For example, nu =
        // 30 gives 3 % 5 = 3, so 1.75.
        float toon = 1.0f + 0.25f * ((nu / 10) % 5);
        sl.playSound(null, worldPosition.above(soort().hoogte / 2), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 1.0f, toon);
    }

    /** Haalt de speler uit zijn stoel en zet hem bij de uitstapplek neer. */
    public void laatUit(ServerPlayer speler) {
        Entity voertuig = speler.getVehicle();
        if (voertuig instanceof KermisritStoel stoel) {
            // The flag is on only during stopRiding, so removePassenger treats this as the ride
            // letting the player out. It is reset straight after.
            stoel.uitstappen = true;
            speler.stopRiding();
            stoel.uitstappen = false;
        }
        Vec3 plek = uitstapPlek();
        // The player is always placed at the exit, even if they were not sitting in a seat.
        speler.dismountTo(plek.x, plek.y, plek.z);
        /* Geen valschade na de rit. */
        speler.fallDistance = 0;
    }

    public List<ServerPlayer> inzittenden() {
        List<ServerPlayer> lijst = new ArrayList<>();
        for (KermisritStoel stoel : stoelen) {
            // Only players count. Removed or empty seats and other passengers are skipped.
            if (stoel != null && !stoel.isRemoved() && stoel.getFirstPassenger() instanceof ServerPlayer speler) {
                lijst.add(speler);
            }
        }
        return lijst;
    }

    /**
     * De speler klikt op zitplek {@code index}; hij stapt in als de rit
     * stilstaat en er plek is.
     */
    public void klik(ServerPlayer speler, int index) {
        // A player already riding anything is ignored without a message.
        if (level == null || speler.isPassenger()) return;
        if (rijdt()) {
            speler.sendOverlayMessage(
                    Component.translatable("gui.guhs.kermisrit.bezig").withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        /* Niet instappen als de speler al ergens anders mee bezig is. */
        if (Minigames.busyElsewhere(speler, "kermisrit")) return;
        /* De aangeklikte stoel als die vrij is, anders de eerste vrije. */
        KermisritStoel stoel = index >= 0 && index < stoelen.length && vrij(stoelen[index])
                ? stoelen[index] : eersteVrij();
        // The ticket booth (index -1), an out-of-range index or a taken seat all fall back to the
        // first free seat. The result is null only when no seat is free or none has been spawned.
        if (stoel == null) {
            speler.sendOverlayMessage(
                    Component.translatable("gui.guhs.kermisrit.vol").withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // startRiding can refuse. In that case there is no message and no countdown.
        if (speler.startRiding(stoel)) {
            if (wachtTot < 0) wachtTot = level.getGameTime() + WACHT;
            // Seconds are rounded down, with a minimum of 1. For example, 150 ticks left shows 7.
            speler.sendOverlayMessage(Component.translatable("gui.guhs.kermisrit.instappen",
                    Component.translatable("block.guhs." + soort().blokId()),
                    Math.max(1, (wachtTot - level.getGameTime()) / 20))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Een stoel die bestaat en waar niemand in zit. */
    private static boolean vrij(@Nullable KermisritStoel stoel) {
        return stoel != null && !stoel.isRemoved() && !stoel.isVehicle();
    }

    @Nullable
    private KermisritStoel eersteVrij() {
        for (KermisritStoel stoel : stoelen) if (vrij(stoel)) return stoel;
        return null;
    }

    /**
     * Zoekt de stoelen van deze rit in de buurt op en maakt ontbrekende
     * opnieuw aan.
     */
    public void zorgVoorStoelen(ServerLevel sl) {
        /* Zijn alle stoelen en het loket er nog, dan is er niets te doen. */
        if (loket != null && !loket.isRemoved()) {
            // The quick return applies only while the ticket booth exists; otherwise the search
            // always runs.
            boolean compleet = true;
            for (KermisritStoel stoel : stoelen) compleet &= stoel != null && !stoel.isRemoved();
            if (compleet) return;
        }

        KermisritSoort soort = soort();
        // The box reaches bereik + 2 blocks out on each side and hoogte + 8 blocks upward from the
        // block. For ZWEEFMOLEN that is 24 sideways and 33 tall.
        AABB rond = new AABB(worldPosition).inflate(soort.bereik + 2, 0, soort.bereik + 2)
                .expandTowards(0, soort.hoogte + 8, 0);
        // Seats are filtered on thuis, so seats of neighbouring rides are never taken over. Seats
        // of this ride that are already in the world are picked up instead of duplicated.
        for (KermisritStoel s : sl.getEntitiesOfClass(KermisritStoel.class, rond,
                s -> worldPosition.equals(s.thuis()))) {
            neem(s);
        }

        // New seats appear where the ride is right now, so they don't jump on their first tick.
        double t = tijd(0);
        // i = -1 handles the ticket booth in the same loop as the seats.
        for (int i = -1; i < stoelen.length; i++) {
            KermisritStoel s = i < 0 ? loket : stoelen[i];
            if (s != null && !s.isRemoved()) continue;
            Vec3 plek = wereldPlek(i, t);
            /* Alleen in geladen chunks een stoel neerzetten. */
            if (!sl.hasChunkAt(BlockPos.containing(plek))) continue;
            KermisritStoel nieuw = new KermisritStoel(KermisrittenFeature.STOEL.get(), sl);
            nieuw.zet(worldPosition, i, plek, soort);
            sl.addFreshEntity(nieuw);
            // Called after addFreshEntity, so the array only holds seats that were added to the
            // level.
            neem(nieuw);
        }
    }

    /** Neemt een stoel op in de rit; een lege dubbele stoel wordt opgeruimd. */
    private void neem(KermisritStoel stoel) {
        int i = stoel.index();
        // An index past the end of the array has no slot, so the seat is removed.
        if (i >= stoelen.length) { stoel.discard(); return; }
        KermisritStoel had = i < 0 ? loket : stoelen[i];
        // The seat that is already there wins. An empty duplicate is removed; a duplicate with a
        // rider stays but is not tracked.
        if (had != null && had != stoel && !had.isRemoved()) {
            if (!stoel.isVehicle()) stoel.discard();
            return;
        }
        if (i < 0) loket = stoel; else stoelen[i] = stoel;
    }

    @Nullable
    public KermisritStoel stoel(int i) {
        // i must lie between -1 and stoelen.length - 1, otherwise the array access throws.
        return i < 0 ? loket : stoelen[i];
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 2 sends the change to clients without a neighbour update.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /*
     * Alleen de begintijd wordt bewaard en naar de client gestuurd; de stoelen
     * worden niet opgeslagen maar opnieuw aangemaakt.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // wachtTot and rustTot are not saved. After loading, a running ride carries on, while
        // waiting and resting start over.
        output.putLong("Start", start);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // If the key is missing, the ride is stopped.
        start = input.getLongOr("Start", -1);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients that load the block mid-ride receive Start and see the same stage of the ride.
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
