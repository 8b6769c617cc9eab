package renrevel.library.ai

import com.sun.jna.Native

// Helper class for loading native AI library
internal object NativeAiLoader : () -> Ai.INativeAi {
    /**
     * JNA resolves "ai" per platform, e.g. libai.so; a missing library throws
     * UnsatisfiedLinkError.
     */
    override fun invoke(): Ai.INativeAi = Native.load(
        "ai",
        Ai.INativeAi::class.java
    )
}
