package io.flutter.view;

/** Stand-in for Flutter's TextureRegistry (no textures here; only the type is used). */
public interface TextureRegistry {
}
