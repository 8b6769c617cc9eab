package io.flutter.embedding.android;

/** Stand-in for Flutter's RenderMode. */
public enum RenderMode {
    /**
     * Flutter also has surface and image.
     */
    texture
}
