package io.flutter.embedding.engine;

/** Stand-in for the engine under its minified name, as FlutterBoost hands it out. */
public class a_2 extends FlutterEngine {
}
