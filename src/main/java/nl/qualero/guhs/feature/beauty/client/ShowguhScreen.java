/*
 * The BeUTY lobby view, which only supplies the translated title guhs.beauty.lobby and leaves all
 * drawing to BeautyDataScreen.
 */
package nl.qualero.guhs.feature.beauty.client;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** De BeUTY-lobby: toont de kop en de regels uit de data-tag van de server. */
public final class ShowguhScreen extends BeautyDataScreen {

    public ShowguhScreen(int npcId, CompoundTag data) {
        super(Component.translatable("guhs.beauty.lobby"), npcId, data);
    }
}
