package nl.qualero.guhs.feature.mijnhulp;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;

/**
 * Het mijnlampje: een tamme guh met het lampje op zijn kop zet een onzichtbaar lichtblok
 * ({@link Licht}) op zijn plek zolang het daar donker is. Per guh houdt deze klasse bij waar
 * zijn blok hangt; verplaatst de guh zich, dan verhuist het blok mee, en verlaat hij de
 * wereld of doet hij het lampje af, dan gaat het blok weg.
 */
public final class Mijnlampje
{
    /** De lichtsterkte waarmee het eigen lichtblok gerekend wordt. */
    public static final int LICHT = 13;

    /** Onder dit lichtniveau gaat het lampje aan. */
    private static final int DONKER = 8;

    /** Om de hoeveel ticks per guh het lichtblok nagekeken wordt. */
    private static final int ELKE = 4;

    /** Waar elke dragende guh zijn lichtblok heeft hangen (zwak, zodat verdwenen guhs vanzelf wegvallen). */
    private static final Map<GuhEntity, BlockPos> LAMPEN = new WeakHashMap<>();

    /** Draagt deze guh het lampje: levend, tam en met het lampje als hoofddeksel? */
    public static boolean draagt(final GuhEntity g)
    {
        return g.isAlive() && g.isTame()
            && g.getClothes(GuhClothes.Slot.HEAD) == GuhClothes.MIJNLAMPJE;
    }

    /** Om de paar ticks het lichtblok van een guh bijwerken: plaatsen, verplaatsen of weghalen. */
    static void onTick(final EntityTickEvent.Post event)
    {
        // Spreading the check over ticks by entity id means each guh is handled once every ELKE
        // (4) ticks, and not all guhs on the same tick. This runs only on the server.
        if (!(event.getEntity() instanceof final GuhEntity g) || !(g.level() instanceof ServerLevel level)
            || (g.tickCount + g.getId()) % ELKE != 0)
        {
            return;
        }

        // The map is the only record of where a guh's block hangs. A guh with no entry that is not
        // wearing the lampje costs nothing more than this lookup.
        final BlockPos oud = LAMPEN.get(g);
        if (oud == null && !draagt(g))
        {
            return; // geen blok en geen lampje: niets te doen
        }

        // The old position is passed on so that light from our own block there is not mistaken for
        // another light source.
        final BlockPos nieuw = draagt(g) ? plek(level, g, oud) : null;
        // Checking the block state as well means that a block that has vanished is placed again,
        // even if the position has not changed.
        if (nieuw != null && nieuw.equals(oud) && level.getBlockState(nieuw).is(MijnhulpFeature.MIJNLAMP_LICHT.get()))
        {
            return; // hangt al goed
        }

        if (nieuw != null)
        {
            // The new block is placed before the old one is removed, so there is never a tick
            // without light.
            level.setBlock(nieuw, MijnhulpFeature.MIJNLAMP_LICHT.get().defaultBlockState(), Block.UPDATE_ALL);
            LAMPEN.put(g, nieuw);
        }
        else
        {
            LAMPEN.remove(g);
        }
        // When the new position equals the old one, this is skipped, because weg would remove the
        // block that was just placed.
        if (oud != null && !oud.equals(nieuw))
        {
            weg(level, oud);
        }
    }

    /** Verlaat een guh de wereld, dan zijn lichtblok opruimen. */
    static void onLeave(final EntityLeaveLevelEvent event)
    {
        if (!(event.getEntity() instanceof final GuhEntity g) || !(event.getLevel() instanceof ServerLevel level))
        {
            return;
        }

        // The entry is removed first, so a later tick of this guh cannot find a stale position.
        final BlockPos oud = LAMPEN.remove(g);
        if (oud != null)
        {
            weg(level, oud);
        }
    }

    /** Het lichtblok weghalen, mits de plek geladen is en het blok er nog staat. */
    private static void weg(final ServerLevel level, final BlockPos p)
    {
        // The isLoaded check keeps this from loading a chunk. The state check keeps this from
        // clearing a block that has since replaced our light.
        if (level.isLoaded(p) && level.getBlockState(p).is(MijnhulpFeature.MIJNLAMP_LICHT.get()))
        {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Een plek voor het lichtblok bij deze guh: eerst op hoofdhoogte, dan bij de voeten, op de
     * eerste plek met lucht of het eigen lichtblok. {@code null} als het daar niet donker is of
     * als er geen zo'n plek is.
     */
    @Nullable
    static BlockPos plek(final ServerLevel level, final GuhEntity g, @Nullable final BlockPos oud)
    {
        // The +0.2 lifts feet that sit slightly below a whole block into the block the guh stands
        // in. For example, feet at y 64.9375 give 65.1375, which is block 65 and not 64.
        final BlockPos voeten = BlockPos.containing(g.getX(), g.getY() + 0.2, g.getZ());
        final BlockPos hoofd = BlockPos.containing(g.getX(), g.getEyeY(), g.getZ());
        // A guh whose eyes fall in the same block as its feet gets that position checked only
        // once.
        for (final BlockPos p : hoofd.equals(voeten) ? new BlockPos[]{ voeten } : new BlockPos[]{ hoofd, voeten })
        {
            final BlockState s = level.getBlockState(p);
            final boolean eigen = s.is(MijnhulpFeature.MIJNLAMP_LICHT.get());
            if (eigen || s.isAir())
            {
                // The first free position decides. If it is not dark there, the result is null and
                // the feet position is not tried.
                return donker(level, p, oud) ? p : null;
            }
        }
        return null;
    }

    /**
     * Is het hier donker genoeg voor het lampje? Blok-licht dat van het eigen lichtblok op
     * {@code oud} kan komen, telt niet mee.
     */
    static boolean donker(final Level level, final BlockPos p, @Nullable final BlockPos oud)
    {
        // Subtracting the sky darkening gives the sky light for the current time and weather. It
        // may go below zero, which the max below absorbs.
        final int lucht = level.getBrightness(LightLayer.SKY, p)
            - level.getSkyDarken();
        int blok = level.getBrightness(LightLayer.BLOCK, p);
        // Our block's light drops by one per block of Manhattan distance. With oud 2 blocks away,
        // eigen = 13 − 2 = 11, so block light up to 11 counts as 0 whatever its source. Beyond 13
        // blocks eigen is negative and nothing is discounted.
        final int eigen = oud == null ? 0 : LICHT - oud.distManhattan(p);
        if (blok <= eigen)
        {
            blok = 0; // dat is ons eigen lichtblok, geen andere lamp
        }
        // The comparison is strict: light 7 counts as dark, light 8 does not.
        return Math.max(lucht, blok) < DONKER;
    }

    /** Is er binnen twee blokken een guh die het lampje draagt? */
    static boolean lampGuhBij(final Level level, final BlockPos p)
    {
        // The unit box inflated by 2.0 covers 5×5×5 blocks. Any guh that wears the lampje there
        // counts, not only the one the block belongs to.
        return !level.getEntitiesOfClass(GuhEntity.class, new AABB(p).inflate(2.0), Mijnlampje::draagt).isEmpty();
    }

    /** Waar deze guh zijn lichtblok heeft hangen ({@code null} = geen). */
    @Nullable
    public static BlockPos lamp(final GuhEntity g)
    {
        return LAMPEN.get(g);
    }

    /**
     * Het onzichtbare lichtblok: geen vorm, laat hemellicht door en haalt zichzelf weg zodra
     * er geen guh met lampje meer in de buurt is.
     */
    public static class Licht extends Block
    {
        public static final MapCodec<Licht> CODEC = simpleCodec(Licht::new);

        /** Om de hoeveel ticks het blok kijkt of er nog een dragende guh in de buurt is. */
        private static final int KIJK = 20;

        public Licht(final BlockBehaviour.Properties properties)
        {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec()
        {
            return CODEC;
        }

        /** Onzichtbaar. */
        @Override
        protected RenderShape getRenderShape(final BlockState state)
        {
            return RenderShape.INVISIBLE;
        }

        /** Geen vorm: niets om tegenaan te lopen of op te klikken. */
        @Override
        protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
            final CollisionContext context)
        {
            return Shapes.empty();
        }

        /** Hemellicht gaat er gewoon doorheen. */
        @Override
        protected boolean propagatesSkylightDown(final BlockState state)
        {
            return true;
        }

        @Override
        protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oud,
            final boolean piston)
        {
            if (!level.isClientSide())
            {
                // The first check comes KIJK (20) ticks after placement. From then on kijk keeps
                // the check going.
                level.scheduleTick(pos, this, KIJK);
            }
        }

        @Override
        protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos,
            final RandomSource random)
        {
            kijk(level, pos);
        }

        /** Ook bij een willekeurige tick kijken, voor het geval de geplande tick ontbreekt. */
        @Override
        protected void randomTick(final BlockState state, final ServerLevel level, final BlockPos pos,
            final RandomSource random)
        {
            kijk(level, pos);
        }

        /** Nog een dragende guh in de buurt? Dan straks opnieuw kijken, anders het blok weghalen. */
        private void kijk(final ServerLevel level, final BlockPos pos)
        {
            // The block does not consult LAMPEN. That map lives only in memory, so a block whose
            // entry has been lost still removes itself once no wearer is near.
            if (Mijnlampje.lampGuhBij(level, pos))
            {
                level.scheduleTick(pos, this, KIJK);
            }
            else
            {
                // If its guh still needs light, the next Mijnlampje tick sees the block is gone
                // and places it again.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private Mijnlampje() {}
}
