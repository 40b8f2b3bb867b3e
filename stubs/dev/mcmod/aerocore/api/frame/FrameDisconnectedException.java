// Stand-in for aerocore's FrameDisconnectedException: a frame whose members do not hold every loaded node.
package dev.mcmod.aerocore.api.frame;

public class FrameDisconnectedException extends RuntimeException {
    public FrameDisconnectedException(String message) {
        super(message);
    }
}
