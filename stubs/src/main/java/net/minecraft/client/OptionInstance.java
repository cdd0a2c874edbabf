// Stand-in for Minecraft's OptionInstance: only the members that the mod calls.
package net.minecraft.client;

/** One setting of the client, with its value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // Stores any value; Minecraft validates it first.
        this.value = value;
    }
}
