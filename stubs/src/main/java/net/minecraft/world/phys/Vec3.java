// Stand-in for the host API net.minecraft.world.phys.Vec3, written from the mod's calls.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public static Vec3 atLowerCornerOf(Vec3i p) { return new Vec3(p.getX(), p.getY(), p.getZ()); }
    public static Vec3 atCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5); }
    public static Vec3 atBottomCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5); }
    /**
     * Computes in double with Math.sin and Math.cos; Minecraft computes in float through its Mth
     * lookup-table trigonometry, so results can differ in the last digits.
     */
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        double cy = Math.cos(-yRot * Math.PI / 180 - Math.PI), sy = Math.sin(-yRot * Math.PI / 180 - Math.PI);
        double cx = -Math.cos(-xRot * Math.PI / 180), sx = Math.sin(-xRot * Math.PI / 180);
        return new Vec3(sy * cx, sx, cy * cx);
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public Vec3 add(Vec3 v) { return add(v.x, v.y, v.z); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 subtract(Vec3 v) { return add(-v.x, -v.y, -v.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }
    public Vec3 multiply(Vec3 v) { return new Vec3(x * v.x, y * v.y, z * v.z); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 normalize() { double l = length(); return l < 1.0E-4 ? ZERO : new Vec3(x / l, y / l, z / l); }
    public double dot(Vec3 v) { return x * v.x + y * v.y + z * v.z; }
    public Vec3 cross(Vec3 v) { return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double horizontalDistance() { return Math.sqrt(x * x + z * z); }
    public double distanceTo(Vec3 v) { return Math.sqrt(distanceToSqr(v)); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double px, double py, double pz) { double dx = px - x, dy = py - y, dz = pz - z; return dx * dx + dy * dy + dz * dz; }
    public boolean closerThan(Vec3 v, double d) { return distanceToSqr(v) < d * d; }
    public Vec3 lerp(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }

    /**
     * Compares components with ==, so 0.0 equals -0.0 and NaN never matches; Minecraft compares
     * with Double.compare, which treats both the other way.
     */
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
