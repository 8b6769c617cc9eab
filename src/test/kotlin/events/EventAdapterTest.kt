/*
 * Checks that EventAdapter forwards every SlotListener method taking (Node, Int), apart from
 * handle, to handle with the same node and slot. It finds those methods through reflection and
 * calls each with its index as the slot. It expects exactly 218 of them, and F2, Q1, q2 and r1
 * must never reach handle.
 */
package events

import model.Node
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EventAdapterTest {
    @Test
    fun everySlotEventReachesHandleButTheFourThatDoNothing() {
        val seen = mutableListOf<Pair<Node?, Int>>()
        val listener: SlotListener = object : EventAdapter() {
            override fun handle(node: Node?, slot: Int) {
                seen += node to slot
            }
        }
        val node = Node()
        val forwarding = SlotListener::class.java.methods.filter {
            it.name != "handle" && it.parameterTypes.contentEquals(arrayOf(Node::class.java, Int::class.javaPrimitiveType))
        }
        // Using the index as the slot makes every call distinct, so the equality check below
        // proves both forwarding and order.
        forwarding.forEachIndexed { i, m -> m.invoke(listener, node, i) }
        assertEquals(218, forwarding.size)
        assertEquals(forwarding.indices.map { node to it }, seen)

        seen.clear()
        assertNull(listener.F2())
        listener.Q1()
        listener.q2()
        listener.r1(node)
        assertTrue(seen.isEmpty())
    }
}
