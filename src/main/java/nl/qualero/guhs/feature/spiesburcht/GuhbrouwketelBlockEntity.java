/*
 * Holds the brew kettle's state and the rules for changing it. klik handles a player's item:
 * cheese sauce fills an empty kettle with bouillon portions, grill powder adds fire time, and a
 * matching ingredient starts a brew. The server ticker burns fire each tick and advances a running
 * brew, which only moves while fire lasts. All five fields are saved and loaded under fixed keys,
 * with the two Brouwsel fields stored by id.
 */
package nl.qualero.guhs.feature.spiesburcht;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.registry.ModItems;

/**
 * De guhbrouwketel: kaassaus erin geeft bouillon, grillspiespoeder eronder geeft vuur, en een
 * ingrediënt in de kokende bouillon brouwt er een {@link Brouwsel} van.
 */
public class GuhbrouwketelBlockEntity extends BlockEntity {

    /** Zoveel porties geeft een emmer kaassaus. */
    public static final int PORTIES = 3;
    /** Zo lang brandt één schep grillspiespoeder. */
    public static final int VUUR = 1200;
    /** Zo lang duurt het brouwen. */
    public static final int BROUWEN = 200;

    /**
     * What is in the kettle. contents hides it once the portions run out.
     */
    @Nullable
    private Brouwsel inhoud;
    /**
     * Portions left. A bucket only fills an empty kettle, so this is either 0 or at most PORTIES.
     */
    private int porties;
    /**
     * Remaining fire in ticks. Each scoop adds VUUR, and tick removes one per burning tick.
     */
    private int vuur;
    @Nullable
    private Brouwsel wordt;
    /**
     * Burning ticks counted towards BROUWEN for the current brew.
     */
    private int brouwt;

    public GuhbrouwketelBlockEntity(BlockPos pos, BlockState state) {
        super(SpiesburchtFeature.GUHBROUWKETEL_BE.get(), pos, state);
    }

    public int portions() { return porties; }

    @Nullable
    public Brouwsel contents() { return porties > 0 ? inhoud : null; }

    public int fuel() { return vuur; }

    /**
     * A brew only counts as running while there are portions to turn.
     */
    public boolean isBrewing() { return wordt != null && porties > 0; }

    /** Een klik met {@code stack}; geeft wat er in de hand overblijft, of null als de ketel er niets mee deed. */
    @Nullable
    ItemStack klik(Player p, ItemStack stack) {
        // Filling is refused while any portions are left, so a bucket is never lost on a kettle
        // that is not empty.
        if (stack.is(ModItems.KAAS_SAUS_BUCKET.get()) && porties == 0) {
            inhoud = Brouwsel.BOUILLON;
            porties = PORTIES;
            geluid(SoundEvents.BUCKET_EMPTY);
            // A creative player keeps the full bucket, anyone else gets an empty one back.
            return p.getAbilities().instabuild ? stack : new ItemStack(Items.BUCKET);
        }
        // Powder is taken at any time and adds to the fire left. Two scoops give 2400 ticks.
        if (stack.is(SpiesburchtFeature.GRILLSPIESPOEDER.get())) {
            vuur += VUUR;
            stack.consume(1, p);
            geluid(SoundEvents.FIRECHARGE_USE);
            return stack;
        }
        // Brewing needs bouillon, portions, a burning fire and no brew already running.
        if (inhoud == Brouwsel.BOUILLON && porties > 0 && vuur > 0 && wordt == null) {
            for (Brouwsel b : Brouwsel.values()) {
                // Values with a null ingredient are skipped, and the first value whose tag the
                // stack carries is the one brewed.
                if (b.ingredient() != null && stack.is(b.ingredient())) {
                    wordt = b;
                    brouwt = 0;
                    stack.consume(1, p);
                    geluid(SoundEvents.BREWING_STAND_BREW);
                    return stack;
                }
            }
        }
        // Null tells the block the item was not used here.
        return null;
    }

    private void geluid(net.minecraft.sounds.SoundEvent s) {
        // Marking the entity changed goes with every sound here, because each caller has just
        // changed the saved state.
        setChanged();
        // A null player makes the sound play for every nearby player.
        if (level != null) level.playSound(null, worldPosition, s, SoundSource.BLOCKS, 0.8F, 1.0F);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GuhbrouwketelBlockEntity k) {
        // No fire means nothing moves: a brew pauses rather than resets.
        if (k.vuur <= 0) return;
        k.vuur--;
        // One scoop of 1200 ticks is enough for six brews of 200 ticks each.
        if (k.wordt != null && ++k.brouwt >= BROUWEN) {
            // The finished brew replaces the bouillon as the contents, and the kettle is free for
            // a new ingredient.
            k.inhoud = k.wordt;
            k.wordt = null;
            k.brouwt = 0;
        }
        // Bubbles only appear when there are portions, and only once every 20 game ticks.
        if (level instanceof ServerLevel sl && k.porties > 0 && level.getGameTime() % 20 == 0) {
            sl.sendParticles(ParticleTypes.BUBBLE_POP, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 3, 0.2, 0.0, 0.2, 0.0);
        }
        // Marked changed every burning tick because the fire count changes every tick.
        k.setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // A null Brouwsel is left out rather than written as an empty value.
        if (inhoud != null) out.putString("Inhoud", inhoud.id());
        out.putInt("Porties", porties);
        out.putInt("Vuur", vuur);
        if (wordt != null) out.putString("Wordt", wordt.id());
        out.putInt("Brouwt", brouwt);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing key reads as a default that matches no Brouwsel id, so van returns null and
        // the field comes back empty.
        inhoud = van(in.getStringOr("Inhoud", ""));
        porties = in.getIntOr("Porties", 0);
        vuur = in.getIntOr("Vuur", 0);
        wordt = van(in.getStringOr("Wordt", ""));
        brouwt = in.getIntOr("Brouwt", 0);
    }

    @Nullable
    private static Brouwsel van(String id) {
        // Linear match on id; an unknown id gives null.
        for (Brouwsel b : Brouwsel.values()) if (b.id().equals(id)) return b;
        return null;
    }
}
