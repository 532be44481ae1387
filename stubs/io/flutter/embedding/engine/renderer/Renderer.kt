// Plain stand-in for the Flutter engine's renderer, which can't be had here.
@file:Suppress("ClassName")

package io.flutter.embedding.engine.renderer

class i_2
