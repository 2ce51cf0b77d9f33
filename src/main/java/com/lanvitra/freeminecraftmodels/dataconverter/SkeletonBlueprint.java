/*
 * Reads a model's bone names and locators. Bone names come from the outliner tree, visited depth
 * first with each parent before its children. Locators come from the elements of type "locator",
 * keyed by name, with their positions.
 */
package com.lanvitra.freeminecraftmodels.dataconverter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;

/** The bones (outliner groups) and locators of a model. */
public class SkeletonBlueprint {

    private final List<String> boneNames = new ArrayList<>();
    private final Map<String, LocatorBlueprint> locators = new HashMap<>();

    SkeletonBlueprint(JsonObject model) {
        // Without an outliner the model has no bones, so no animation track is built.
        if (model.has("outliner")) addBones(model.get("outliner"));
        if (model.has("elements")) {
            for (JsonElement element : model.getAsJsonArray("elements")) {
                JsonObject object = element.getAsJsonObject();
                // Elements without a type, or of any type other than locator, are skipped.
                if (!object.has("type") || !"locator".equals(object.get("type").getAsString())) continue;
                var position = object.getAsJsonArray("position");
                // A repeated locator name keeps the last position read.
                locators.put(object.get("name").getAsString(), new LocatorBlueprint(new Vector3d(
                        position.get(0).getAsDouble(), position.get(1).getAsDouble(), position.get(2).getAsDouble())));
            }
        }
    }

    /** Depth first; plain strings among the children are element uuids, not bones. */
    private void addBones(JsonElement children) {
        for (JsonElement child : children.getAsJsonArray()) {
            if (!child.isJsonObject()) continue;
            JsonObject group = child.getAsJsonObject();
            // A group body with children head and arm gives body, head, arm. A repeated group name
            // appears twice.
            boneNames.add(group.get("name").getAsString());
            if (group.has("children")) addBones(group.get("children"));
        }
    }

    public LocatorBlueprint getLocatorByName(String name) {
        return locators.get(name);
    }

    /** Bone names in outliner order, which is the order of animation tracks. */
    public List<String> getBoneNames() {
        return boneNames;
    }
}
