package nl.qualero.guhs.feature.band.client;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.piep.PiepDierItem;

/** De tab met je andere vadsjes (de maatjes die geen guh zijn): hun naam per soort en hun icoon. */
public final class AndereVadsjesTab {

    private AndereVadsjesTab() {}

    /** De naam van een soort vadsje (het pad van zijn entity-type). */
    public static Component soortNaam(String soort) {
        return Component.translatable("entity.guhs." + soort);
    }

    /** Het icoon van een soort vadsje: het item waarin je hem oppakt, of een naamkaartje als dat er niet is. */
    public static ItemStack icoon(String soort) {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof PiepDierItem p && BuiltInRegistries.ENTITY_TYPE.getKey(p.type()).getPath().equals(soort))
                return new ItemStack(item);
        }
        return new ItemStack(Items.NAME_TAG);
    }
}
