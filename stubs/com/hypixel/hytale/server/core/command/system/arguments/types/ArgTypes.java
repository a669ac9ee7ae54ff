// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** Argument types: how a typed word becomes a value. */
public final class ArgTypes {
    public static final Function<String, String> STRING = word -> word;

    private ArgTypes() {}
}
