// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Orders a system against the root of all systems. */
public final class RootDependency<E> implements Dependency<E> {

    /** After every other system: here all systems are, in the order they were registered. */
    public static <E> Set<Dependency<E>> lastSet() {
        return Set.of(new RootDependency<>());
    }
}
