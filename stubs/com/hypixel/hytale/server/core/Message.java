// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.server.core;

/** A chat message to a player. */
public record Message(String rawText) {

    public static Message raw(String text) {
        return new Message(text);
    }
}
