/*
 * Registers the two Blub area predicates and the four Blub chores with the shared registries, and
 * provides BlubKlus, the base that limits a chore to Blubs. The game tests find the chores by id
 * through Klusjes.van, so registreer has to run before those lookups.
 */
package nl.qualero.guhs.feature.blub.klus;

import java.util.function.Supplier;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;

import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.huisje.Klusjes;
import nl.qualero.guhs.feature.klusjes.BasisKlus;
import nl.qualero.guhs.feature.klusjes.KlusGebied;

/**
 * De Blub-klusjes bij elkaar: gebieden en de vier klussen.
 */
public final class BlubKlusjes {

    /** Een gewas dat nog niet rijp is. */
    public static final String GROEIEND = "blub_groeiend";
    /** Een Blub-badje. */
    public static final String BADJE = "blub_badje";

    private BlubKlusjes() {}

    public static void registreer() {
        // GROEIEND matches any crop block still below its maximum age; ripe crops and all non-crop
        // blocks are left out.
        KlusGebied.registreer(GROEIEND, (level, pos, state) -> {
            Block blok = state.getBlock();
            return blok instanceof CropBlock crop && !crop.isMaxAge(state);
        });
        // BADJE matches any BlubBadjeBlock, whatever its foam state.
        KlusGebied.registreer(BADJE, (level, pos, state) -> state.getBlock() instanceof BlubBadjeBlock);
        Klusjes.registreer(new BellenKlus());
        Klusjes.registreer(new BezorgKlus());
        Klusjes.registreer(new ZingKlus());
        Klusjes.registreer(new BadKlus());
    }

    /** Basis voor de Blub-klusjes: alleen voor Blubs. */
    abstract static class BlubKlus extends BasisKlus {
        /**
         * The icon supplier and wait value are passed to BasisKlus unchanged.
         */
        BlubKlus(String id, Supplier<ItemStack> icoon, int wacht) {
            super(id, icoon, wacht);
        }

        @Override
        public boolean kan(Mob bewoner) {
            // A plain GuhEntity fails this instanceof test, which is what alleenBlub in the game
            // tests relies on.
            return bewoner instanceof BlubGuhEntity;
        }

        @Override
        public String doeners() {
            return "blub";
        }
    }
}
