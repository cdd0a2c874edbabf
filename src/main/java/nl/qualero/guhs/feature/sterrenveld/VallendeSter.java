/*
 * A shooting-star entity driven only by the server: nieuw spawns it with a random horizontal drift
 * and a 1 in GOUD_KANS chance of being gold. tick moves it by hand through three phases, falling,
 * glowing and fading. Each phase lasts a number of ticks counted by inFase, and zetFase resets
 * that counter. The phase and the gold flag are synced data, so getItem on the client picks the
 * look that matches. Touching, clicking or hitting it calls vang, which gives dream sand, adds a
 * streak bonus from Sterrenreeks, plays effects and removes the star. A star that ends without
 * being caught is reported as missed through vervaagd.
 */
package nl.qualero.guhs.feature.sterrenveld;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.feature.slaapkleding.Droompyjama;

/**
 * Vallende ster — zakt met vaste snelheid omlaag en drijft traag horizontaal in een willekeurige
 * richting mee.
 *
 * <p>Drie fasen:
 * <ol>
 *   <li><b>Valt</b> — daalt tot hij een blok met botsvorm raakt; valt hij te lang of onder de
 *       wereld, dan vervaagt hij.</li>
 *   <li><b>Gloeit</b> — ligt op het landingsvlak en gloeit een tijdje.</li>
 *   <li><b>Vervaagt</b> — lost daarna op als as.</li>
 * </ol>
 * Vangen: aanraken, aanklikken of raken.
 */
public class VallendeSter extends Entity implements ItemSupplier {

    /**
     * Phase values are stored in the synced FASE entry. Any other value is handled like VERVAAGT
     * in tick and like VALT in getItem.
     */
    public static final int VALT = 0;
    public static final int GLOEIT = 1;
    public static final int VERVAAGT = 2;

    /** Duur van de gloei- en vervaagfase in ticks. */
    public static final int GLOEI_TICKS = 20 * 7;
    public static final int VERVAAG_TICKS = 20 * 3;

    /** Zo lang mag een ster vallen voordat hij vervaagt. */
    public static final int MAX_VAL_TICKS = 20 * 45;

    /**
     * Synced so that the client-side getItem can see the current phase and gold state.
     */
    private static final EntityDataAccessor<Integer> FASE =
            SynchedEntityData.defineId(VallendeSter.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> GOUD =
            SynchedEntityData.defineId(VallendeSter.class, EntityDataSerializers.BOOLEAN);

    /** Eén op GOUD_KANS sterren is van goud; die geeft GOUD_ZAND droomzand. */
    public static final int GOUD_KANS = 25;
    public static final int GOUD_ZAND = 10;

    /**
     * Ticks since the last phase change. It lives only on the server and is neither synced nor
     * saved.
     */
    private int inFase;
    /**
     * Horizontal movement per tick, set only in nieuw. A star built through the plain constructor
     * has zero drift and falls straight down.
     */
    private double driftX;
    private double driftZ;

    public VallendeSter(EntityType<? extends VallendeSter> type, Level level) {
        super(type, level);
    }

    public static VallendeSter nieuw(ServerLevel level, Vec3 at) {
        VallendeSter ster = new VallendeSter(SterrenveldFeature.VALLENDE_STER.get(), level);
        ster.setPos(at);
        // Random direction, with a fixed drift length of 0.035 blocks per tick. An angle of 0
        // gives driftX 0.035 and driftZ 0.
        double hoek = level.getRandom().nextDouble() * Math.PI * 2.0;
        ster.driftX = Math.cos(hoek) * 0.035;
        ster.driftZ = Math.sin(hoek) * 0.035;
        // nextInt(25) returns 0 one time in 25, which makes the star gold.
        ster.zetGoud(level.getRandom().nextInt(GOUD_KANS) == 0);
        level.addFreshEntity(ster);
        return ster;
    }

    public int fase() {
        return entityData.get(FASE);
    }

    public boolean isGoud() {
        return entityData.get(GOUD);
    }

    public void zetGoud(boolean goud) {
        entityData.set(GOUD, goud);
    }

    /**
     * Resetting inFase makes each phase's timer start from zero. For example, after landing, 140
     * more ticks pass before fading starts.
     */
    void zetFase(int fase) {
        entityData.set(FASE, fase);
        inFase = 0;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FASE, VALT);
        builder.define(GOUD, false);
    }

    @Override
    public ItemStack getItem() {
        // Gold stars keep one look while falling and glowing, and switch only when fading.
        if (isGoud()) {
            // Gouden sterren hebben alleen een aparte look voor het vervagen.
            return new ItemStack(fase() == VERVAAGT
                    ? SterrenveldFeature.LOOK_GOUD_VAAG.get() : SterrenveldFeature.LOOK_GOUD.get());
        }
        Item item = switch (fase()) {
            case GLOEIT -> SterrenveldFeature.LOOK_GLOED.get();
            case VERVAAGT -> SterrenveldFeature.LOOK_VAAG.get();
            default -> SterrenveldFeature.LOOK_VALT.get();
        };
        return new ItemStack(item);
    }

    @Override
    public void tick() {
        super.tick();
        // On the client only the base entity tick runs. Movement, phase changes and particles
        // happen here on the server and reach clients through synced position and data.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        inFase++;
        // Gold stars sparkle every 4 ticks in every phase.
        if (isGoud() && inFase % 4 == 0) {
            level.sendParticles(ParticleTypes.WAX_ON, getX(), getY() + 0.35, getZ(), 2, 0.25, 0.25, 0.25, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 0.35, getZ(), 1,
                    0.2, 0.2, 0.2, 0.0);
        }

        switch (fase()) {
            case GLOEIT -> {
                if (inFase % 10 == 0) {
                    level.sendParticles(ParticleTypes.GLOW, getX(), getY() + 0.3, getZ(),
                            2, 0.3, 0.2, 0.3, 0.0);
                }
                if (inFase >= GLOEI_TICKS) {
                    zetFase(VERVAAGT);
                }
            }
            // Covers VERVAAGT and any unknown phase. After VERVAAG_TICKS (60 ticks) it releases
            // ash and ends as missed.
            default -> {
                if (inFase % 8 == 0) {
                    level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.3, getZ(),
                            1, 0.2, 0.1, 0.2, 0.02);
                }
                if (inFase >= VERVAAG_TICKS) {
                    level.sendParticles(ParticleTypes.WHITE_ASH, getX(), getY() + 0.3, getZ(),
                            6, 0.2, 0.2, 0.2, 0.01);
                    vervaagd(level);
                }
            }
            case VALT -> {
                // Each tick the star drops 0.11 blocks and drifts sideways. Within the
                // MAX_VAL_TICKS limit of 900 ticks it can fall about 99 blocks.
                Vec3 volgende = position().add(driftX, -0.11, driftZ);
                // The block 0.05 below the next position is tested, so the star lands before it
                // enters a solid shape. Only the block below is checked, not any block to the
                // side.
                BlockPos onder = BlockPos.containing(volgende.x, volgende.y - 0.05, volgende.z);
                if (!level.getBlockState(onder).getCollisionShape(level, onder).isEmpty()) {
                    // Landen: precies op het oppervlak.
                    setPos(volgende.x, onder.getY()
                            + level.getBlockState(onder).getCollisionShape(level, onder).max(Direction.Axis.Y),
                            volgende.z);
                    zetFase(GLOEIT);
                    level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.2, getZ(),
                            8, 0.25, 0.1, 0.25, 0.04);
                    level.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, 0.6F, 1.6F);
                    return;
                }
                setPos(volgende);
                // A trail every other tick, with the END_ROD particle placed four drift steps
                // behind the star.
                if (inFase % 2 == 0) {
                    level.sendParticles(ParticleTypes.END_ROD, getX() - driftX * 4, getY() + 0.5,
                            getZ() - driftZ * 4, 1, 0.05, 0.05, 0.05, 0.0);
                    level.sendParticles(ParticleTypes.WAX_OFF, getX(), getY() + 0.3, getZ(),
                            1, 0.1, 0.1, 0.1, 0.0);
                }
                // A star that falls too long or drops below the world's minimum height skips
                // glowing and ends as missed.
                if (inFase > MAX_VAL_TICKS || getY() < level.getMinY()) {
                    vervaagd(level);
                }
            }
        }
    }

    void vervaagd(ServerLevel level) {
        // Keeps a star that was already caught or removed from being reported as missed a second
        // time.
        if (isRemoved()) {
            return;
        }
        // Niet gevangen: als gemist melden.
        Sterrenreeks.gemist(level, position());
        discard();
    }

    /** Vangt de ster: droomzand gaat in de inventaris (of valt aan je voeten). */
    public boolean vang(ServerPlayer speler) {
        // A star that is already removed gives nothing, so several catch triggers in the same tick
        // reward only once. On the client it returns false.
        if (isRemoved() || !(level() instanceof ServerLevel level)) {
            return false;
        }
        boolean goud = isGoud();
        // Base amount: 10 for gold; otherwise 2 with a 1 in 4 chance, else 1. Example: a normal
        // star giving 2, plus a pyjama bonus of 1, plus a streak of 3, gives 6 sand.
        int n = goud ? GOUD_ZAND : level.getRandom().nextInt(4) == 0 ? 2 : 1;
        // Met de volledige droompyjama soms een extra korrel.
        if (Droompyjama.draagtSet(speler) && level.getRandom().nextBoolean()) {
            n++;
        }
        // De reeks geeft extra zand, ook bij gouden sterren.
        int reeks = Sterrenreeks.gevangen(speler);
        n += reeks;
        ItemStack zand = new ItemStack(DroomblokkenFeature.DROOMZAND.get(), n);
        // When the inventory add reports failure, the stack is dropped at the player.
        if (!speler.getInventory().add(zand)) {
            speler.drop(zand, false);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0F, 1.9F);
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.3, getZ(), 14, 0.3, 0.3, 0.3, 0.08);
        if (goud) {
            // Gouden sterren krijgen er een fanfare bij.
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.7F, 1.7F);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.PLAYERS, 1.0F, 1.5F);
            level.sendParticles(ParticleTypes.WAX_ON, getX(), getY() + 0.3, getZ(), 24, 0.5, 0.5, 0.5, 0.2);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 0.3, getZ(),
                    8, 0.4, 0.4, 0.4, 0.0);
        }
        // Message priority: a streak message comes before the gold message, and the plain catch
        // message is used only when neither applies.
        if (reeks > 0) {
            // Bij een reeks: een bel en een eigen melding.
            level.playSound(null, speler.getX(), speler.getY(), speler.getZ(),
                    SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.9F, 1.4F);
            speler.sendOverlayMessage(Component.translatable("gui.guhs.sterren.reeks", reeks)
                    .withStyle(ChatFormatting.GOLD));
        } else if (goud) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.sterren.goud", n)
                    .withStyle(ChatFormatting.GOLD));
        } else {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.sterren.gevangen")
                    .withStyle(ChatFormatting.YELLOW));
        }
        // Removing the star after rewarding makes the isRemoved guards stop any further catch or
        // missed report.
        discard();
        return true;
    }

    @Override
    public void playerTouch(Player player) {
        // Spectators pass through without catching the star.
        if (player instanceof ServerPlayer speler && !speler.isSpectator()) {
            vang(speler);
        }
    }

    @Override
    public boolean isPickable() {
        // Clickable and hittable only while it exists, so interact and hurtServer can both reach
        // vang.
        return !isRemoved();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (player instanceof ServerPlayer speler) {
            vang(speler);
        }
        // Returns SUCCESS on both sides, including the client where nothing is caught, so the
        // click is consumed.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (source.getEntity() instanceof ServerPlayer speler) {
            vang(speler);
        }
        // The star never takes damage; a hit only counts as a catch when the attacker is a server
        // player.
        return false;
    }

    /**
     * The star is left out of saved chunk data, so it disappears on unload or restart, and the
     * read and write hooks below stay empty.
     */
    @Override
    public boolean shouldBeSaved() {
        // Sterren zijn tijdelijk en worden niet opgeslagen.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
