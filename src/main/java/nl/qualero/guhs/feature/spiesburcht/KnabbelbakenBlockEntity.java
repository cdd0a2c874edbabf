/*
 * Holds the state of a beacon-like block: which favours are switched on, a ray-off flag, and the
 * number of complete pyramid layers below it. Every 80 game ticks, tick recounts the pyramid
 * through refresh and gives every player in range each enabled favour the pyramid is high enough
 * for. schakel toggles favours for a player, refusing those that need more layers. The enabled set
 * is saved as a comma-separated list of ids.
 */
package nl.qualero.guhs.feature.spiesburcht;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;

/**
 * Het knabbelbaken: staat op een piramide van knabbelblokken (tot {@link #MAX_LAGEN} lagen) en geeft
 * de spelers binnen zijn bereik de gunsten die aan staan; hoe hoger de piramide, hoe meer gunsten
 * en hoe verder. Zijn straal kan uit.
 */
public class KnabbelbakenBlockEntity extends BlockEntity {

    /** De blokken waar de piramide van gemaakt mag zijn. */
    public static final TagKey<Block> BASIS = TagKey.create(Registries.BLOCK, Guhs.id("knabbelbaken_basis"));
    /**
     * The number of layers checked, and so the most a pyramid can count.
     */
    public static final int MAX_LAGEN = 4;

    /** Een gunst: zijn effect, en hoeveel lagen de piramide er minstens voor moet hebben. */
    public enum Gunst {
        /**
         * The number is the minimum layer count. One layer already gives speed, and all four
         * layers are needed for regeneration.
         */
        SNEL(MobEffects.SPEED, 1),
        SPRONG(MobEffects.JUMP_BOOST, 2),
        KRACHT(MobEffects.STRENGTH, 3),
        HERSTEL(MobEffects.REGENERATION, 4);

        /**
         * The effect applied to players in range.
         */
        final Holder<MobEffect> effect;
        /**
         * Minimum layer count for this favour.
         */
        public final int levels;

        Gunst(Holder<MobEffect> effect, int levels) {
            this.effect = effect;
            this.levels = levels;
        }

        public String id() {
            // For example, SPRONG gives "sprong". This is the string stored in the saved list.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * An EnumSet, so iteration, and so the saved order, follows declaration order.
     */
    private final Set<Gunst> aan = EnumSet.noneOf(Gunst.class);
    /**
     * Saved and exposed to other code; nothing in the shown tick logic reads it.
     */
    private boolean straalUit;
    /**
     * Recounted by refresh and also saved, so the value right after loading comes from the save
     * until the next recount.
     */
    private int lagen;

    public KnabbelbakenBlockEntity(BlockPos pos, BlockState state) {
        super(SpiesburchtFeature.KNABBELBAKEN_BE.get(), pos, state);
    }

    /** Telt de lagen van de piramide onder het baken opnieuw. */
    public void refresh() {
        int n = 0;
        if (level != null) {
            // Layer laag sits laag blocks below the baken and must be a full square of side
            // 2*laag+1: 3x3 for layer 1, up to 9x9 for layer 4.
            for (int laag = 1; laag <= MAX_LAGEN; laag++) {
                int y = worldPosition.getY() - laag;
                boolean heel = true;
                // The heel condition in both loop tests stops the scan at the first block not in
                // BASIS.
                for (int x = -laag; x <= laag && heel; x++)
                    for (int z = -laag; z <= laag && heel; z++)
                        heel = level.getBlockState(new BlockPos(worldPosition.getX() + x, y, worldPosition.getZ() + z)).is(BASIS);
                // Counting stops at the first incomplete layer, so a full layer 3 under a broken
                // layer 2 still gives 1.
                if (!heel) break;
                n = laag;
            }
        }
        // Marked changed only when the count actually differs, avoiding a needless save every 80
        // ticks.
        if (n != lagen) {
            lagen = n;
            setChanged();
        }
    }

    /** Hoeveel lagen de piramide heeft. */
    public int levels() {
        return lagen;
    }

    /** Hoe ver de gunsten reiken. */
    public int range() {
        // 0 layers gives 0, 1 gives 20, and 4 gives 50 blocks.
        return lagen == 0 ? 0 : 10 + 10 * lagen;
    }

    public boolean aan(Gunst g) {
        return aan.contains(g);
    }

    public boolean straalUit() {
        return straalUit;
    }

    public void setStraalUit(boolean uit) {
        straalUit = uit;
        setChanged();
    }

    /** Zet een gunst aan of uit, als de piramide er hoog genoeg voor is. */
    public void schakel(ServerPlayer p, Gunst g) {
        // Too few layers: the player only gets a grey overlay message and nothing changes.
        if (g.levels > lagen) {
            p.sendOverlayMessage(Component.translatable("quest.guhs.knabbelbaken.te_laag").withStyle(ChatFormatting.GRAY));
            return;
        }
        // remove returns false when the favour was off, and only then is it added, so one call
        // toggles it.
        if (!aan.remove(g)) aan.add(g);
        setChanged();
        p.level().playSound(null, worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.8F, 1.0F);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, KnabbelbakenBlockEntity b) {
        // Like a beacon: every four seconds the pyramid is counted and the favours are handed out.
        if (level.getGameTime() % 80 != 0) return;
        b.refresh();
        // Nothing is given out without a pyramid or with no favour switched on.
        if (b.lagen == 0 || b.aan.isEmpty()) return;
        // inflate grows the box by the range on every side, and expandTowards then stretches it
        // 384 blocks further up. Players far above the baken are reached, but below it only within
        // the range.
        AABB bereik = new AABB(pos).inflate(b.range()).expandTowards(0, 384, 0);
        for (Player p : level.getEntitiesOfClass(Player.class, bereik)) {
            for (Gunst g : b.aan) {
                // A favour stays on after the pyramid shrinks but is skipped until the layers are
                // back. The 340-tick duration is longer than the 80-tick interval, so the effect
                // does not lapse between rounds. Amplifier 0 with the ambient and visible flags
                // set.
                if (g.levels <= b.lagen) p.addEffect(new MobEffectInstance(g.effect, 340, 0, true, true));
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        StringBuilder s = new StringBuilder();
        // Ids are joined with commas, in the set's declaration order.
        for (Gunst g : aan) s.append(s.isEmpty() ? "" : ",").append(g.id());
        out.putString("Gunsten", s.toString());
        out.putBoolean("StraalUit", straalUit);
        out.putInt("Lagen", lagen);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        aan.clear();
        // Splitting an empty string gives one blank entry, which matches no id. Unknown ids are
        // ignored the same way.
        for (String id : in.getStringOr("Gunsten", "").split(","))
            for (Gunst g : Gunst.values()) if (g.id().equals(id)) aan.add(g);
        // Missing keys fall back to ray on and zero layers. tick recounts the layers within 80
        // ticks anyway.
        straalUit = in.getBooleanOr("StraalUit", false);
        lagen = in.getIntOr("Lagen", 0);
    }
}
