// Stand-in for the Hytale server (stubs/), written from the plugin's calls.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;

/** Tells a client to show a particle system. */
public record SpawnParticleSystem(String particleSystemId, Position position, Direction rotation, float scale,
                                  Color color, float startDelay) {
}
