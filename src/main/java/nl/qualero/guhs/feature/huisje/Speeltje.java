package nl.qualero.guhs.feature.huisje;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** Een soort speelgoed waar de bewoners van een huisje mee spelen. */
public interface Speeltje {

    /** Hoeveel speelgoed van één soort er rond een huisje staat, met zijn icoon. */
    record Telling(String id, ItemStack icoon, int aantal) {}

    /** De naam van de soort. */
    String id();

    /** Een speeltaak voor deze bewoner met speelgoed binnen {@code bereik} van {@code rond}, of null. */
    @Nullable
    KlusTaak zoek(ServerLevel level, Mob speler, BlockPos rond, int bereik);

    /** Telt het speelgoed van deze soort binnen {@code bereik} van {@code rond} dat {@code binnen} goedkeurt. */
    List<Telling> tel(ServerLevel level, BlockPos rond, int bereik, Predicate<BlockPos> binnen);
}
