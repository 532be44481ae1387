// Plain stand-in for the Flutter engine's renderer, which can't be had here.
package io.flutter.embedding.engine.renderer

class FlutterRenderer
