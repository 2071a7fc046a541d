/*
 * Declares reading and writing raw byte arrays through one interface.
 */
package app.bluetooth.scan;

public interface ByteTransport {
    byte[] readBytes();

    void writeBytes(byte[] data);
}
