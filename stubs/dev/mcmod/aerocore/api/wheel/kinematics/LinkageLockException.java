// Stand-in for aerocore's LinkageLockException: a suspension linkage that cannot move the wheel through its stroke.
package dev.mcmod.aerocore.api.wheel.kinematics;

public class LinkageLockException extends RuntimeException {
    public LinkageLockException(String message) {
        super(message);
    }
}
