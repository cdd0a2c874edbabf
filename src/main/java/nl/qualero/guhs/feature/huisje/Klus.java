package nl.qualero.guhs.feature.huisje;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** Een soort klusje dat de bewoners van een huisje kunnen doen. */
public interface Klus {

    /** De naam van het klusje. */
    String id();

    /** Het icoon van het klusje. */
    ItemStack icoon();

    /** Hoeveel tikken een bewoner na dit klusje wacht voor hij het weer zoekt. */
    int wacht();

    /** Mag deze bewoner dit klusje doen? */
    boolean kan(Mob bewoner);

    /** Wie het klusje doen, voor de tekst ("guhs", "blub"...). */
    String doeners();

    /** Hoe het klusje er bij dit huisje voor staat. */
    KlusStand stand(ServerLevel level, Huisje huisje);

    /** Een taak voor deze bewoner, of null als er nu niets voor hem te doen is. */
    @Nullable
    KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner);
}
