package app.egl

// 在 begin() 与 end() 之间执行 block
fun EglSession.runScoped(block: () -> Unit) {
    // If block throws, end() is not reached.
    begin()
    block()
    end()
}
