// Stand-in for NeoForge's IPayloadHandler: what to do with a payload of one type when it arrives.
package net.neoforged.neoforge.network.handling;

public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
