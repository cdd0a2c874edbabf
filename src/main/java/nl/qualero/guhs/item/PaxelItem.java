/*
 * Tool item that mines the blocks in the mod's own mineable/paxel tag. properties applies a tool
 * material with that tag, so the constructor only takes ready-made properties.
 */
package nl.qualero.guhs.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.Guhs;

/** De paxel: houweel, bijl en schep in een. Hij hakt alles uit {@link #MINEABLE}. */
public class PaxelItem extends Item {

    /** Wat een paxel vlot hakt: alles wat met een houweel, bijl of schep gaat. */
    public static final TagKey<Block> MINEABLE = TagKey.create(Registries.BLOCK, Guhs.id("mineable/paxel"));

    public PaxelItem(Item.Properties props) {
        super(props);
    }

    /** De eigenschappen van een paxel van dit materiaal, met deze schade en snelheid. */
    public static Item.Properties properties(Item.Properties props, ToolMaterial material, float schade, float snelheid) {
        // The material sets durability, mining speed and what it can harvest. schade and snelheid
        // set the attack values, and the last argument is passed as 0.
        return material.applyToolProperties(props, MINEABLE, schade, snelheid, 0.0F);
    }
}
