package nl.qualero.guhs.feature.ringvlucht;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.spiesburcht.RookguhEntity;

/**
 * Een beweegloze rookguh voor de Ringvlucht — onkwetsbaar, duwt niet, kijkt
 * dichtbije spelers aan. Aanklikken geeft de reiskeuze.
 */
public class VluchtRookguhEntity extends RookguhEntity {

    /**
     * Set by maak, maakExtra or readAdditionalSaveData, and saved under "Halte". The value
     * "#platform" enables the block check in tick.
     */
    private String halte = "";

    /** Het blok waar deze rookguh aan vastzit, of {@code null} als er geen is. */
    @Nullable
    private BlockPos blok;

    public VluchtRookguhEntity(EntityType<? extends VluchtRookguhEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the rookguh from despawning
        // while no player is near.
        setPersistenceRequired();
    }

    /**
     * Maak de rookguh voor een halte, gedraaid naar {@code yaw}, met zijn zicht beperkt
     * tot de lijn van die halte.
     */
    @Nullable
    public static VluchtRookguhEntity maak(ServerLevel level, Vec3 plek, Haltes.Halte h, float yaw) {
        // create may return null, so callers of maak and maakExtra must handle a null result.
        VluchtRookguhEntity guh = RingVluchtFeature.ROOKGUH.get().create(level, EntitySpawnReason.STRUCTURE);
        if (guh == null) return null;
        guh.halte = h.id();
        guh.snapTo(plek.x, plek.y, plek.z, yaw, 0f);
        guh.setYHeadRot(yaw);
        guh.setYBodyRot(yaw);
        guh.setInvulnerable(true);
        Zicht.alleenBij(guh, h.lijn(), h.verhaallijn().stappen(), 99);
        return guh;
    }

    /**
     * Een rookguh met een losse id in plaats van een gewone halte, eventueel gekoppeld
     * aan een blok. Hij zweeft zonder zwaartekracht.
     */
    @Nullable
    public static VluchtRookguhEntity maakExtra(ServerLevel level, Vec3 plek, String id, @Nullable BlockPos blok) {
        VluchtRookguhEntity guh = RingVluchtFeature.ROOKGUH.get().create(level, EntitySpawnReason.STRUCTURE);
        if (guh == null) return null;
        guh.halte = id;
        guh.blok = blok;
        guh.snapTo(plek.x, plek.y, plek.z, 0f, 0f);
        guh.setInvulnerable(true);
        guh.setNoGravity(true);
        return guh;
    }

    /** De halte waar deze rookguh bij hoort, of {@code null} bij een onbekende id. */
    @Nullable
    public Haltes.Halte halte() {
        return Haltes.van(halte);
    }

    /** De id van zijn halte — ook voor een rookguh die geen gewone halte is. */
    public String halteId() {
        return halte;
    }

    /** Het blok waar hij aan vastzit, of {@code null}. */
    @Nullable
    public BlockPos blok() {
        return blok;
    }

    @Override
    protected void registerGoals() {
        // Geen goals: hij staat stil.
    }

    @Override
    public void tick() {
        super.tick();
        // Position locking, the platform check and turning to face players only run on the server.
        if (level().isClientSide()) return;
        // Blijf op je plek, ook als iets tegen hem aan duwt.
        setDeltaMovement(Vec3.ZERO);
        // Een platform-rookguh verdwijnt als zijn platformblok weg is.
        if ("#platform".equals(halte) && tickCount % 40 == 0
                && (blok == null || !level().getBlockState(blok).is(RingVluchtFeature.PLATFORM.get()))) {
            // Checked every 40 ticks (two seconds). A platform rookguh without a blok is also
            // removed.
            discard();
            return;
        }
        // Kijk dichtbije spelers aan.
        if (tickCount % 10 == 0) {
            // Looks for a player within 10 blocks, every 10 ticks (half a second). With nobody in
            // range, the last yaw is kept.
            Player p = level().getNearestPlayer(this, 10.0);
            if (p != null) {
                double dx = p.getX() - getX();
                double dz = p.getZ() - getZ();
                // Converts radians to degrees and subtracts 90, because Minecraft yaw 0 faces +Z.
                // Example: a player due east (dx=1, dz=0) gives 0 - 90 = -90, which faces +X.
                float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90f;
                setYRot(yaw);
                setYBodyRot(yaw);
                setYHeadRot(yaw);
            }
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!level().isClientSide() && hand == InteractionHand.MAIN_HAND
                && player instanceof ServerPlayer sp) {
            // Extra rookguhs gaan via het platform, de rest via de vlucht.
            if (RookPlatform.isExtra(halte)) {
                RookPlatform.klikRookguh(sp, this);
            } else {
                Vlucht.klik(sp, this);
            }
        }
        // Returns SUCCESS on both sides and for either hand. Only a main-hand click on the server
        // opens anything.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void feed(@Nullable ServerPlayer feeder) {
        // Deze rookguh wordt niet gevoerd.
    }

    @Override
    public float plumpness() {
        return 1f;
    }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public float getVoicePitch() {
        // Pitch is random per call, between 1.15 and 1.25.
        return 1.15f + random.nextFloat() * 0.1f;
    }

    /* ---------- opslaan ---------- */

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Halte", halte);
        // "Blok" is left out when there is no block. Reading it back restores null.
        if (blok != null) tag.putLong("Blok", blok.asLong());
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        halte = tag.getStringOr("Halte", "");
        // A missing "Blok" reads as Long.MIN_VALUE and becomes null.
        long b = tag.getLongOr("Blok", Long.MIN_VALUE);
        blok = b == Long.MIN_VALUE ? null : BlockPos.of(b);
    }
}
