// Stand-in for Minecraft's JukeboxSong: only the members that the mod calls.
package net.minecraft.world.item;

/** A song a jukebox plays: its sound, its name, how long it lasts and the comparator signal it gives. */
public record JukeboxSong(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> soundEvent,
        net.minecraft.network.chat.Component description, float lengthInSeconds, int comparatorOutput) {
    /** The song that the stack plays in a jukebox, as a holder of its key. */
    public static java.util.Optional<net.minecraft.core.Holder<JukeboxSong>> fromStack(ItemStack stack) {
        JukeboxPlayable playable = stack.get(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE);
        if (playable == null) return java.util.Optional.empty();
        // An unbound reference with a null owner, unlike Minecraft's, which looks the song up in
        // the registries.
        return java.util.Optional.of(new net.minecraft.core.Holder.Reference<>(playable.song(), null));
    }
}
