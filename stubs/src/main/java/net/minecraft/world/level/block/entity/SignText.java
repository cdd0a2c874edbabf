// Stand-in for Minecraft's SignText: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class SignText {
    private final net.minecraft.network.chat.Component[] messages;
    private final net.minecraft.network.chat.Component[] filteredMessages;
    private final net.minecraft.world.item.DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(empty(), empty(), net.minecraft.world.item.DyeColor.BLACK, false);
    }

    public SignText(net.minecraft.network.chat.Component[] messages, net.minecraft.network.chat.Component[] filteredMessages,
            net.minecraft.world.item.DyeColor color, boolean hasGlowingText) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    private static net.minecraft.network.chat.Component[] empty() {
        return new net.minecraft.network.chat.Component[] {net.minecraft.network.chat.Component.empty(),
                net.minecraft.network.chat.Component.empty(), net.minecraft.network.chat.Component.empty(),
                net.minecraft.network.chat.Component.empty()};
    }

    public net.minecraft.network.chat.Component getMessage(int line, boolean filtered) {
        return (filtered ? filteredMessages : messages)[line];
    }

    public net.minecraft.network.chat.Component[] getMessages(boolean filtered) {
        return (filtered ? filteredMessages : messages).clone();
    }

    /** A copy with this line set, in both the plain and the filtered text. */
    public SignText setMessage(int line, net.minecraft.network.chat.Component message) {
        net.minecraft.network.chat.Component[] m = messages.clone();
        net.minecraft.network.chat.Component[] f = filteredMessages.clone();
        m[line] = message;
        f[line] = message;
        return new SignText(m, f, color, hasGlowingText);
    }

    public net.minecraft.world.item.DyeColor getColor() { return color; }

    /**
     * Always builds a new text here, where Minecraft's returns this same one when the colour does
     * not change.
     */
    public SignText setColor(net.minecraft.world.item.DyeColor color) {
        return new SignText(messages, filteredMessages, color, hasGlowingText);
    }

    public boolean hasGlowingText() { return hasGlowingText; }

    /**
     * Likewise always new here, where Minecraft's returns this one when the glow already matches.
     */
    public SignText setHasGlowingText(boolean glowing) {
        return new SignText(messages, filteredMessages, color, glowing);
    }
}
