// Stand-in for Minecraft's Connection: the network link a packet came over; one process has no wire, so it holds nothing.
package net.minecraft.network;

public class Connection {
}
