// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** A set of component kinds; the empty one asks for none, so every entity matches it. */
public final class Archetype<E> implements Query<E> {

    public static <E> Archetype<E> empty() {
        return new Archetype<>();
    }
}
