// Stand-in for the host API net.minecraft.commands.arguments.coordinates.WorldCoordinates, written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(double x, boolean relX, double y, boolean relY, double z, boolean relZ) implements Coordinates {
    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(relX ? at.x + x : x, relY ? at.y + y : y, relZ ? at.z + z : z);
    }

    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                // The cursor stays at the failure point; Minecraft moves it back to where the
                // coordinates began.
                if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.create(reader, "Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            if (!reader.canRead()) throw CommandSyntaxException.create(reader, "Incomplete (expected 3 coordinates)");
            if (reader.peek() == '^') throw CommandSyntaxException.create(reader, "Cannot mix world & local coordinates (everything must either use ^ or not)");
            if (reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                v[i] = reader.readInt();
            }
        }
        return new WorldCoordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}
