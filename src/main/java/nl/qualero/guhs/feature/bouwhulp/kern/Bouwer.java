package nl.qualero.guhs.feature.bouwhulp.kern;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/// De bouwer achter een spook: hoe snel er gebouwd wordt en waar de
/// materialen vandaan komen.
public interface Bouwer {

    /// Blokken per tick.
    double tempo(ServerLevel niveau, Spook s);

    /// Waar de bouwer zijn grondstoffen vandaan haalt (zie Materiaal.Bronnen).
    Materiaal.Bronnen bronnen(ServerLevel niveau, Spook s, @Nullable ServerPlayer bouwer);

    /// Pof erin na het bouwen?
    default boolean pof(ServerLevel niveau, Spook s) {
        // All defaults here are off or unlimited, so a bouwer overrides only what it supports.
        return false;
    }

    /// Reikwijdte in blokken.
    default int bereik(ServerLevel niveau) {
        // Integer.MAX_VALUE stands for no reach limit.
        return Integer.MAX_VALUE;
    }

    /// Oneindig waterbakken erbij.
    default boolean oneindigWater() {
        return false;
    }

    /// Geldt de tachtig-procentregel?
    default boolean tachtigProcent() {
        return false;
    }

    /// Na een geslaagde plaatsing.
    default void geplaatst(ServerLevel niveau, Spook s, BlockPos pos) {}

    /// De bouwer stopt. `klaar` = het project was af.
    default void gestopt(ServerLevel niveau, Spook s, boolean klaar) {}
}
