// Stand-in for the easyminecraftgoals helper library (relocated), no part of the plug-in: a client-side
// item display entity that records what its viewers would see.
package com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PacketModelEntity {

    /** Copies of what was set; interpolationTicks 0 means the pose applies at once. */
    public record Transformation(Vector3f translation, Quaternionf rotation, Vector3f scale, int interpolationTicks) {
    }

    private final Set<UUID> viewers = new LinkedHashSet<>();
    private Location location;
    private String itemModel;
    private Color color;
    private Display.Billboard billboard = Display.Billboard.FIXED;
    private int skyLight = -1;
    private Transformation transformation;
    private boolean removed;

    public PacketModelEntity(Location location) {
        this.location = location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    /** Queued on the bundle; applied when it is sent. */
    public void teleport(Location location, AbstractPacketBundle bundle) {
        bundle.add(() -> this.location = location);
    }

    public void initializeModel(Location location, String itemModel) {
        this.location = location;
        this.itemModel = itemModel;
    }

    public void setItemModel(String itemModel, Color color) {
        this.itemModel = itemModel;
        this.color = color;
    }

    public void setBillboard(Display.Billboard billboard) {
        this.billboard = billboard;
    }

    public void setBrightness(int blockLight, int skyLight) {
        this.skyLight = skyLight;
    }

    /** Viewers' clients glide between teleports; nothing to record here. */
    public void setTeleportDuration(int ticks) {
    }

    public void setTransformation(Vector3f translation, Quaternionf rotation, Vector3f scale, int interpolationTicks) {
        transformation = new Transformation(new Vector3f(translation), new Quaternionf(rotation),
                new Vector3f(scale), interpolationTicks);
    }

    /** The metadata set above is already recorded; the packet adds nothing to it. */
    public void queueMetadataUpdate(AbstractPacketBundle bundle) {
    }

    public void displayTo(UUID viewer) {
        if (!removed) viewers.add(viewer);
    }

    public void hideFrom(UUID viewer) {
        viewers.remove(viewer);
    }

    public void remove() {
        removed = true;
        viewers.clear();
    }

    public Location getLocation() {
        return location;
    }

    public String getItemModel() {
        return itemModel;
    }

    public Color getColor() {
        return color;
    }

    public Display.Billboard getBillboard() {
        return billboard;
    }

    /** -1 when never set. */
    public int getSkyLight() {
        return skyLight;
    }

    /** Null until set. */
    public Transformation getTransformation() {
        return transformation;
    }

    public Vector3f getScale() {
        return transformation == null ? new Vector3f(1, 1, 1) : new Vector3f(transformation.scale());
    }

    public Set<UUID> getViewers() {
        return Collections.unmodifiableSet(viewers);
    }

    public boolean isRemoved() {
        return removed;
    }
}
