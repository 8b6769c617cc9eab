package io.flutter.embedding.engine;

/** Stand-in for Flutter's FlutterEngineGroup (minified; only the type is used). */
public class e_2 {
}
