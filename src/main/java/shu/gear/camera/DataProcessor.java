package shu.gear.camera;

/**
 * What serves a connected watch: ProviderService hands it the watch's data on the camera thread
 * and disposes of it there.
 */
public interface DataProcessor {
    void processData(byte[] data);

    void dispose();
}
