// Stand-in for NeoForge's ClientChatReceivedEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

/** A chat message reaches the client; cancelling hides it, the message can be changed. */
public class ClientChatReceivedEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private net.minecraft.network.chat.Component message;

    public ClientChatReceivedEvent(net.minecraft.network.chat.Component message) {
        this.message = message;
    }

    public net.minecraft.network.chat.Component getMessage() { return message; }

    public void setMessage(net.minecraft.network.chat.Component message) { this.message = message; }

    /** A message from the game itself, in the chat or above the hotbar. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(net.minecraft.network.chat.Component message, boolean overlay) {
            super(message);
            this.overlay = overlay;
        }

        public boolean isOverlay() { return overlay; }
    }
}
