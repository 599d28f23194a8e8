// Stand-in for the host API net.minecraft.client.renderer.ShaderInstance, written from the mod's calls.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) { this.name = name; }

    public String getName() { return name; }
}
