// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit;

/** Immutable here, so it is shared instead of copied. */
public class Location {

    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    /**
     * The pitch argument is dropped here, while Bukkit's Location stores it and returns it from
     * getPitch.
     */
    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public double distanceSquared(Location other) {
        if (other == null || other.world != world)
            throw new IllegalArgumentException("Cannot measure distance between different worlds");
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "Location[%s %.3f %.3f %.3f yaw=%.1f]", world == null ? null : world.getName(), x, y, z, yaw);
    }
}
