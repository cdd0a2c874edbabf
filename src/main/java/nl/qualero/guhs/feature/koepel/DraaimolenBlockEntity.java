/*
 * Block entity for a powered ride that a player starts by paying one Knabbel. The remaining ride
 * time in ticks is the only saved state, and it decides whether the machine counts as on and able
 * to work. A click goes through klik to kaartje, which sets the ride time. Each werk call on the
 * server then plays a note, cheers tame Guhs, gives nearby players an effect and counts the ride
 * down, announcing start and end through meld and sync. On the client, clientTick draws circling
 * note particles while the machine is busy.
 */
package nl.qualero.guhs.feature.koepel;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.theehuis.TheehuisFeature;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * De Draaimolen: met een Knabbel koop je een rit. Zolang de rit loopt speelt een deuntje, worden
 * tamme Guhs in de buurt blij en krijgen spelers dichtbij het gezellig-effect.
 */
public class DraaimolenBlockEntity extends MachineBlockEntity implements KoepelBlock.KoepelMachine {
    /** Toonhoogtes van het deuntje, een noot per halve seconde. */
    private static final float[] DEUNTJE = {1f, 1.26f, 1.5f, 1.26f, 1f, 1.12f, 1.33f, 1.12f, 0.89f, 1f, 1.19f, 1.5f};

    /**
     * Remaining ride ticks; 0 means no ride, and werk clamps it back to 0 when it runs out.
     */
    private int rit;

    public DraaimolenBlockEntity(BlockPos pos, BlockState state) {
        super(KoepelFeature.DRAAIMOLEN_BE.get(), pos, state, 10, 0);
    }

    /** Resterende ticks van de rit. */
    public int rit() {
        return rit;
    }

    /** Start of vernieuwt de rit (600 ticks). */
    public void kaartje() {
        boolean was = rit > 0;
        // A new ticket resets the time to 600 rather than adding to it, so buying during a ride
        // with 200 left gives 600, not 800.
        rit = 600;
        // Only a ride that was not already running is announced, so renewing does not repeat the
        // start message.
        if (!was) {
            meld();
        }
        sync();
    }

    @Override
    protected boolean aan() {
        return rit > 0;
    }

    @Override
    protected boolean kanWerken() {
        return rit > 0;
    }

    @Override
    protected boolean isVol() {
        return false;   // nooit vol: een nieuw kaartje kan altijd
    }

    @Override
    protected void werk() {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        long t = sl.getGameTime();
        // elke halve seconde de volgende noot van het deuntje
        if (t % 10 == 0) {
            // The tune follows the game clock, not the ride start: at game time 130 the index is
            // 13 % 12 = 1, pitch 1.26.
            float toon = DEUNTJE[(int) ((t / 10) % DEUNTJE.length)];
            sl.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.6f, toon);
        }
        if (t % 40 == 0) {
            // tamme Guhs in de buurt worden blij
            AABB rond = new AABB(worldPosition).inflate(8);
            for (GuhEntity guh : sl.getEntitiesOfClass(GuhEntity.class, rond, g -> g.isTame() && g.isAlive())) {
                Band.maakBlij(guh, 12000);
                sl.sendParticles(ParticleTypes.HEART, guh.getX(), guh.getY() + guh.getBbHeight() + 0.3, guh.getZ(),
                        1, 0.2, 0.1, 0.2, 0);
            }
            // spelers dichtbij krijgen het gezellig-effect
            for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class, new AABB(worldPosition).inflate(4))) {
                // The effect lasts 600 ticks and is given again every 40 ticks, so it keeps
                // running while a player stays within range.
                p.addEffect(new MobEffectInstance(TheehuisFeature.GEZELLIG, 600, 0, true, true));
            }
        }
        // Each werk call uses one tick of the ride; the call that reaches zero announces and syncs
        // the end once.
        if (--rit <= 0) {
            rit = 0;
            meld();
            sync();
        }
    }

    @Override
    public boolean klik(ServerPlayer speler, ItemStack inHand) {
        // The Knabbel is taken even without power; only the message changes, and the sleeping
        // message passes 10, the same figure KoepelFeature.vraag gives for this machine.
        if (MegaOvenBlockEntity.isKnabbel(inHand)) {
            inHand.shrink(1);
            kaartje();
            speler.sendOverlayMessage((heeftKracht()
                    ? Component.translatable("gui.guhs.koepel.molen.rit")
                    : Component.translatable("gui.guhs.koepel.molen.slaapt", 10))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }
        if (inHand.isEmpty()) {
            speler.sendOverlayMessage(Component.translatable(rit > 0
                    ? "gui.guhs.koepel.molen.draait"
                    : "gui.guhs.koepel.molen.kaartje")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }
        // Returning false makes KoepelBlock fall back to its empty-hand handling.
        return false;
    }

    @Override
    protected void clientTick() {
        // Only runs every fourth game tick while the machine is busy.
        if (!bezig() || level == null || level.getGameTime() % 4 != 0) {
            return;
        }
        // draaiende noten rond de molen
        double hoek = level.getGameTime() * 0.15;
        for (int i = 0; i < 4; i++) {
            double h = hoek + i * (Math.PI / 2);
            // The first speed argument, which note particles read as their colour, is 0, 0.25, 0.5
            // and 0.75 for the four notes.
            level.addParticle(ParticleTypes.NOTE,
                    worldPosition.getX() + 0.5 + Math.cos(h) * 1.3,
                    worldPosition.getY() + 1.4,
                    worldPosition.getZ() + 1 + Math.sin(h) * 1.3,
                    (i * 6 % 24) / 24.0, 0, 0);
        }
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        // Shows the remaining ride in whole seconds: 600 ticks reads 30, and 19 ticks reads 0.
        regels.accept(Component.translatable("gui.guhs.koepel.molen.uitlezing", rit / 20)
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        uit.putInt("Rit", rit);
    }

    @Override
    protected void laden(ValueInput in) {
        // A save without the key loads as no ride.
        rit = in.getIntOr("Rit", 0);
    }
}
