/*
 * The BeUTY dressing view, which only supplies the translated title guhs.beauty.dress and leaves
 * drawing the tag lines to BeautyDataScreen.
 */
package nl.qualero.guhs.feature.beauty.client;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Het aankleedscherm van BeUTY: toont de kop en de regels uit de data-tag van de server. */
public final class DressScreen extends BeautyDataScreen {

    public DressScreen(int npcId, CompoundTag data) {
        super(Component.translatable("guhs.beauty.dress"), npcId, data);
    }
}
