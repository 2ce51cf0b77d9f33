package com.lanvitra.freeminecraftmodels.dataconverter;

import org.joml.Vector3d;

/** A named point of a model. */
public class LocatorBlueprint {

    private final Vector3d position;

    LocatorBlueprint(Vector3d position) {
        this.position = position;
    }

    /** Model pixels, as written in the file. */
    public Vector3d getPosition() {
        return position;
    }
}
