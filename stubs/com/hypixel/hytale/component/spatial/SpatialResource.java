// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component.spatial;

import java.util.List;

import org.joml.Vector3d;

/** A store resource that finds entities by position. */
public class SpatialResource<T, E> {

    public interface SpatialStructure<T> {
        /** Adds to results every entry within radius of center. */
        void collect(Vector3d center, double radius, List<T> results);
    }

    private final SpatialStructure<T> structure;

    public SpatialResource(SpatialStructure<T> structure) {
        this.structure = structure;
    }

    public SpatialStructure<T> getSpatialStructure() {
        return structure;
    }
}
