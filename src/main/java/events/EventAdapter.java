/*
 * Turns the many (Node, int) callbacks of SlotListener into calls to one abstract method, so a
 * subclass can react to all of them by implementing handle alone. Each forwarding method passes
 * its node and slot straight through with no check, copy or change, so a null node or a negative
 * slot reaches handle as given. Since handle receives only those two values, it cannot tell which
 * callback fired; a subclass that needs to tell them apart must override the particular callback
 * instead. The adapter keeps no fields and no state, so the order of calls matters only to
 * whatever handle itself does.
 */
package events;

import model.Node;

/**
 * Abstract adapter whose callbacks all forward to {@link #handle}, except
 * {@code F2}, {@code Q1}, {@code q2} and {@code r1}, which do nothing.
 */
public abstract class EventAdapter implements SlotListener {

	/**
	 * Pattern for each forwarding method below: for example A(n, 3) makes exactly one call,
	 * handle(n, 3), and then returns. Nothing here catches exceptions, so anything thrown by
	 * handle passes straight out to whoever invoked A.
	 */
	@Override
	public void A(Node node, int slot) { handle(node, slot); }

	@Override
	public void A0(Node node, int slot) { handle(node, slot); }

	@Override
	public void A1(Node node, int slot) { handle(node, slot); }

	@Override
	public void A2(Node node, int slot) { handle(node, slot); }

	/**
	 * These methods are not final. A subclass that overrides one, such as B, bypasses handle for
	 * that callback unless its override calls super.B(node, slot).
	 */
	@Override
	public void B(Node node, int slot) { handle(node, slot); }

	@Override
	public void B0(Node node, int slot) { handle(node, slot); }

	@Override
	public void B1(Node node, int slot) { handle(node, slot); }

	@Override
	public void B2(Node node, int slot) { handle(node, slot); }

	/**
	 * The call is synchronous. C returns only after handle returns, so a slow handle delays the
	 * caller of every forwarding callback in the same way.
	 */
	@Override
	public void C(Node node, int slot) { handle(node, slot); }

	@Override
	public void C0(Node node, int slot) { handle(node, slot); }

	@Override
	public void C1(Node node, int slot) { handle(node, slot); }

	@Override
	public void C2(Node node, int slot) { handle(node, slot); }

	@Override
	public void D(Node node, int slot) { handle(node, slot); }

	@Override
	public void D0(Node node, int slot) { handle(node, slot); }

	@Override
	public void D1(Node node, int slot) { handle(node, slot); }

	@Override
	public void D2(Node node, int slot) { handle(node, slot); }

	/**
	 * No method here is synchronized. If callbacks arrive from several threads, handle runs on
	 * each caller's thread at the same time, and any state a subclass keeps in handle needs its
	 * own guarding.
	 */
	@Override
	public void E(Node node, int slot) { handle(node, slot); }

	@Override
	public void E0(Node node, int slot) { handle(node, slot); }

	@Override
	public void E1(Node node, int slot) { handle(node, slot); }

	@Override
	public void E2(Node node, int slot) { handle(node, slot); }

	@Override
	public void F(Node node, int slot) { handle(node, slot); }

	@Override
	public void F0(Node node, int slot) { handle(node, slot); }

	@Override
	public void F1(Node node, int slot) { handle(node, slot); }

	/**
	 * Takes no arguments and is not forwarded. It returns null, so a caller using an adapter
	 * subclass that does not override F2 gets null back and must check for it before using the
	 * result as a Node.
	 */
	@Override
	public Node F2() { return null; }

	@Override
	public void G(Node node, int slot) { handle(node, slot); }

	@Override
	public void G0(Node node, int slot) { handle(node, slot); }

	@Override
	public void G1(Node node, int slot) { handle(node, slot); }

	@Override
	public void G2(Node node, int slot) { handle(node, slot); }

	@Override
	public void H(Node node, int slot) { handle(node, slot); }

	@Override
	public void H0(Node node, int slot) { handle(node, slot); }

	@Override
	public void H1(Node node, int slot) { handle(node, slot); }

	@Override
	public void H2(Node node, int slot) { handle(node, slot); }

	/**
	 * Shared target, worked through: if a subclass's handle increments a counter, then I(n, 1)
	 * followed by Z2(n, 1) leaves the counter at 2, and the two calls look identical inside
	 * handle.
	 */
	@Override
	public void I(Node node, int slot) { handle(node, slot); }

	@Override
	public void I0(Node node, int slot) { handle(node, slot); }

	@Override
	public void I1(Node node, int slot) { handle(node, slot); }

	@Override
	public void I2(Node node, int slot) { handle(node, slot); }

	@Override
	public void J(Node node, int slot) { handle(node, slot); }

	@Override
	public void J0(Node node, int slot) { handle(node, slot); }

	@Override
	public void J1(Node node, int slot) { handle(node, slot); }

	@Override
	public void J2(Node node, int slot) { handle(node, slot); }

	@Override
	public void K(Node node, int slot) { handle(node, slot); }

	@Override
	public void K0(Node node, int slot) { handle(node, slot); }

	@Override
	public void K1(Node node, int slot) { handle(node, slot); }

	@Override
	public void K2(Node node, int slot) { handle(node, slot); }

	@Override
	public void L(Node node, int slot) { handle(node, slot); }

	@Override
	public void L0(Node node, int slot) { handle(node, slot); }

	@Override
	public void L1(Node node, int slot) { handle(node, slot); }

	@Override
	public void L2(Node node, int slot) { handle(node, slot); }

	/**
	 * Any result computed in handle is dropped, because both handle and this forwarder return
	 * void. A subclass that needs to report back must store the result elsewhere.
	 */
	@Override
	public void M(Node node, int slot) { handle(node, slot); }

	@Override
	public void M0(Node node, int slot) { handle(node, slot); }

	@Override
	public void M1(Node node, int slot) { handle(node, slot); }

	@Override
	public void M2(Node node, int slot) { handle(node, slot); }

	@Override
	public void N(Node node, int slot) { handle(node, slot); }

	@Override
	public void N0(Node node, int slot) { handle(node, slot); }

	@Override
	public void N1(Node node, int slot) { handle(node, slot); }

	/**
	 * A handle that calls one of these forwarders on the same object, such as N2(node, slot),
	 * reaches handle again. It recurses until the stack overflows unless it stops itself.
	 */
	@Override
	public void N2(Node node, int slot) { handle(node, slot); }

	/**
	 * Receives every forwarded callback; must be defined by subclasses.
	 */
	@Override
	public abstract void handle(Node node, int slot);

	@Override
	public void O0(Node node, int slot) { handle(node, slot); }

	@Override
	public void O1(Node node, int slot) { handle(node, slot); }

	@Override
	public void O2(Node node, int slot) { handle(node, slot); }

	@Override
	public void P(Node node, int slot) { handle(node, slot); }

	@Override
	public void P0(Node node, int slot) { handle(node, slot); }

	@Override
	public void P1(Node node, int slot) { handle(node, slot); }

	@Override
	public void P2(Node node, int slot) { handle(node, slot); }

	@Override
	public void Q(Node node, int slot) { handle(node, slot); }

	@Override
	public void Q0(Node node, int slot) { handle(node, slot); }

	/**
	 * No-argument callback left empty. Calling it has no effect and handle is not invoked, so a
	 * subclass that wants to react to Q1 must override this method.
	 */
	@Override
	public void Q1() { }

	/**
	 * Q0 and Q2, on either side of the empty Q1, still forward normally with their slot unchanged.
	 */
	@Override
	public void Q2(Node node, int slot) { handle(node, slot); }

	@Override
	public void R(Node node, int slot) { handle(node, slot); }

	@Override
	public void R0(Node node, int slot) { handle(node, slot); }

	@Override
	public void R1(Node node, int slot) { handle(node, slot); }

	@Override
	public void R2(Node node, int slot) { handle(node, slot); }

	@Override
	public void S(Node node, int slot) { handle(node, slot); }

	@Override
	public void S0(Node node, int slot) { handle(node, slot); }

	@Override
	public void S1(Node node, int slot) { handle(node, slot); }

	@Override
	public void S2(Node node, int slot) { handle(node, slot); }

	@Override
	public void T(Node node, int slot) { handle(node, slot); }

	@Override
	public void T0(Node node, int slot) { handle(node, slot); }

	@Override
	public void T1(Node node, int slot) { handle(node, slot); }

	@Override
	public void T2(Node node, int slot) { handle(node, slot); }

	@Override
	public void U(Node node, int slot) { handle(node, slot); }

	@Override
	public void U0(Node node, int slot) { handle(node, slot); }

	@Override
	public void U1(Node node, int slot) { handle(node, slot); }

	@Override
	public void U2(Node node, int slot) { handle(node, slot); }

	/**
	 * The slot is passed as a plain int, so V(n, 0) and V(n, -1) both reach handle. Any range rule
	 * for slots has to be enforced in handle or by the caller.
	 */
	@Override
	public void V(Node node, int slot) { handle(node, slot); }

	@Override
	public void V0(Node node, int slot) { handle(node, slot); }

	@Override
	public void V1(Node node, int slot) { handle(node, slot); }

	@Override
	public void V2(Node node, int slot) { handle(node, slot); }

	@Override
	public void W(Node node, int slot) { handle(node, slot); }

	@Override
	public void W0(Node node, int slot) { handle(node, slot); }

	@Override
	public void W1(Node node, int slot) { handle(node, slot); }

	@Override
	public void W2(Node node, int slot) { handle(node, slot); }

	@Override
	public void X(Node node, int slot) { handle(node, slot); }

	@Override
	public void X0(Node node, int slot) { handle(node, slot); }

	@Override
	public void X1(Node node, int slot) { handle(node, slot); }

	@Override
	public void X2(Node node, int slot) { handle(node, slot); }

	@Override
	public void Y(Node node, int slot) { handle(node, slot); }

	@Override
	public void Y0(Node node, int slot) { handle(node, slot); }

	@Override
	public void Y1(Node node, int slot) { handle(node, slot); }

	@Override
	public void Y2(Node node, int slot) { handle(node, slot); }

	@Override
	public void Z(Node node, int slot) { handle(node, slot); }

	@Override
	public void Z0(Node node, int slot) { handle(node, slot); }

	@Override
	public void Z1(Node node, int slot) { handle(node, slot); }

	@Override
	public void Z2(Node node, int slot) { handle(node, slot); }

	/**
	 * The lower-case group starts here. From a through o, each letter also has a suffix-3 variant,
	 * which forwards exactly as the others do.
	 */
	@Override
	public void a(Node node, int slot) { handle(node, slot); }

	@Override
	public void a0(Node node, int slot) { handle(node, slot); }

	@Override
	public void a1(Node node, int slot) { handle(node, slot); }

	@Override
	public void a2(Node node, int slot) { handle(node, slot); }

	@Override
	public void a3(Node node, int slot) { handle(node, slot); }

	@Override
	public void b(Node node, int slot) { handle(node, slot); }

	@Override
	public void b0(Node node, int slot) { handle(node, slot); }

	@Override
	public void b1(Node node, int slot) { handle(node, slot); }

	@Override
	public void b2(Node node, int slot) { handle(node, slot); }

	@Override
	public void b3(Node node, int slot) { handle(node, slot); }

	@Override
	public void c(Node node, int slot) { handle(node, slot); }

	@Override
	public void c0(Node node, int slot) { handle(node, slot); }

	@Override
	public void c1(Node node, int slot) { handle(node, slot); }

	@Override
	public void c2(Node node, int slot) { handle(node, slot); }

	@Override
	public void c3(Node node, int slot) { handle(node, slot); }

	@Override
	public void d(Node node, int slot) { handle(node, slot); }

	@Override
	public void d0(Node node, int slot) { handle(node, slot); }

	@Override
	public void d1(Node node, int slot) { handle(node, slot); }

	@Override
	public void d2(Node node, int slot) { handle(node, slot); }

	@Override
	public void d3(Node node, int slot) { handle(node, slot); }

	@Override
	public void e(Node node, int slot) { handle(node, slot); }

	@Override
	public void e0(Node node, int slot) { handle(node, slot); }

	@Override
	public void e1(Node node, int slot) { handle(node, slot); }

	@Override
	public void e2(Node node, int slot) { handle(node, slot); }

	@Override
	public void e3(Node node, int slot) { handle(node, slot); }

	/**
	 * Like every forwarder, f ignores what kind of Node it receives. The same reference goes to
	 * handle without any lookup or conversion.
	 */
	@Override
	public void f(Node node, int slot) { handle(node, slot); }

	@Override
	public void f0(Node node, int slot) { handle(node, slot); }

	@Override
	public void f1(Node node, int slot) { handle(node, slot); }

	@Override
	public void f2(Node node, int slot) { handle(node, slot); }

	@Override
	public void f3(Node node, int slot) { handle(node, slot); }

	@Override
	public void g(Node node, int slot) { handle(node, slot); }

	@Override
	public void g0(Node node, int slot) { handle(node, slot); }

	@Override
	public void g1(Node node, int slot) { handle(node, slot); }

	@Override
	public void g2(Node node, int slot) { handle(node, slot); }

	@Override
	public void g3(Node node, int slot) { handle(node, slot); }

	@Override
	public void h(Node node, int slot) { handle(node, slot); }

	@Override
	public void h0(Node node, int slot) { handle(node, slot); }

	@Override
	public void h1(Node node, int slot) { handle(node, slot); }

	@Override
	public void h2(Node node, int slot) { handle(node, slot); }

	@Override
	public void h3(Node node, int slot) { handle(node, slot); }

	@Override
	public void i(Node node, int slot) { handle(node, slot); }

	@Override
	public void i0(Node node, int slot) { handle(node, slot); }

	@Override
	public void i1(Node node, int slot) { handle(node, slot); }

	@Override
	public void i2(Node node, int slot) { handle(node, slot); }

	@Override
	public void i3(Node node, int slot) { handle(node, slot); }

	@Override
	public void j(Node node, int slot) { handle(node, slot); }

	@Override
	public void j0(Node node, int slot) { handle(node, slot); }

	@Override
	public void j1(Node node, int slot) { handle(node, slot); }

	@Override
	public void j2(Node node, int slot) { handle(node, slot); }

	@Override
	public void j3(Node node, int slot) { handle(node, slot); }

	@Override
	public void k(Node node, int slot) { handle(node, slot); }

	@Override
	public void k0(Node node, int slot) { handle(node, slot); }

	@Override
	public void k1(Node node, int slot) { handle(node, slot); }

	@Override
	public void k2(Node node, int slot) { handle(node, slot); }

	@Override
	public void k3(Node node, int slot) { handle(node, slot); }

	@Override
	public void l(Node node, int slot) { handle(node, slot); }

	@Override
	public void l0(Node node, int slot) { handle(node, slot); }

	@Override
	public void l1(Node node, int slot) { handle(node, slot); }

	@Override
	public void l2(Node node, int slot) { handle(node, slot); }

	@Override
	public void l3(Node node, int slot) { handle(node, slot); }

	@Override
	public void m(Node node, int slot) { handle(node, slot); }

	@Override
	public void m0(Node node, int slot) { handle(node, slot); }

	@Override
	public void m1(Node node, int slot) { handle(node, slot); }

	@Override
	public void m2(Node node, int slot) { handle(node, slot); }

	@Override
	public void m3(Node node, int slot) { handle(node, slot); }

	@Override
	public void n(Node node, int slot) { handle(node, slot); }

	@Override
	public void n0(Node node, int slot) { handle(node, slot); }

	@Override
	public void n1(Node node, int slot) { handle(node, slot); }

	@Override
	public void n2(Node node, int slot) { handle(node, slot); }

	@Override
	public void n3(Node node, int slot) { handle(node, slot); }

	@Override
	public void o(Node node, int slot) { handle(node, slot); }

	@Override
	public void o0(Node node, int slot) { handle(node, slot); }

	@Override
	public void o1(Node node, int slot) { handle(node, slot); }

	@Override
	public void o2(Node node, int slot) { handle(node, slot); }

	@Override
	public void o3(Node node, int slot) { handle(node, slot); }

	/**
	 * From p onward the suffixes stop at 2, as in the upper-case groups. The forwarding rule is
	 * the same.
	 */
	@Override
	public void p(Node node, int slot) { handle(node, slot); }

	@Override
	public void p0(Node node, int slot) { handle(node, slot); }

	@Override
	public void p1(Node node, int slot) { handle(node, slot); }

	@Override
	public void p2(Node node, int slot) { handle(node, slot); }

	@Override
	public void q(Node node, int slot) { handle(node, slot); }

	@Override
	public void q0(Node node, int slot) { handle(node, slot); }

	@Override
	public void q1(Node node, int slot) { handle(node, slot); }

	/**
	 * Empty like Q1: it takes nothing and does nothing, so handle never sees q2 unless a subclass
	 * overrides it to call handle itself.
	 */
	@Override
	public void q2() { }

	@Override
	public void r(Node node, int slot) { handle(node, slot); }

	@Override
	public void r0(Node node, int slot) { handle(node, slot); }

	/**
	 * Receives a node but no slot and ignores it. handle is not called, so a subclass sees r1
	 * events only by overriding this method, and must pick a slot value of its own if it wants to
	 * pass one on to handle.
	 */
	@Override
	public void r1(Node node) { }

	/**
	 * After r1 the pattern returns to forwarding, so r, r0 and r2 all reach handle with the node
	 * and slot they were given.
	 */
	@Override
	public void r2(Node node, int slot) { handle(node, slot); }

	@Override
	public void s(Node node, int slot) { handle(node, slot); }

	@Override
	public void s0(Node node, int slot) { handle(node, slot); }

	@Override
	public void s1(Node node, int slot) { handle(node, slot); }

	@Override
	public void s2(Node node, int slot) { handle(node, slot); }

	@Override
	public void t(Node node, int slot) { handle(node, slot); }

	@Override
	public void t0(Node node, int slot) { handle(node, slot); }

	@Override
	public void t1(Node node, int slot) { handle(node, slot); }

	@Override
	public void t2(Node node, int slot) { handle(node, slot); }

	@Override
	public void u(Node node, int slot) { handle(node, slot); }

	@Override
	public void u0(Node node, int slot) { handle(node, slot); }

	@Override
	public void u1(Node node, int slot) { handle(node, slot); }

	@Override
	public void u2(Node node, int slot) { handle(node, slot); }

	@Override
	public void v(Node node, int slot) { handle(node, slot); }

	@Override
	public void v0(Node node, int slot) { handle(node, slot); }

	@Override
	public void v1(Node node, int slot) { handle(node, slot); }

	@Override
	public void v2(Node node, int slot) { handle(node, slot); }

	/**
	 * A subclass can still dispatch on the slot inside handle, for example treating slot 0
	 * differently from slot 5, because that value survives every forwarder unchanged.
	 */
	@Override
	public void w(Node node, int slot) { handle(node, slot); }

	@Override
	public void w0(Node node, int slot) { handle(node, slot); }

	@Override
	public void w1(Node node, int slot) { handle(node, slot); }

	@Override
	public void w2(Node node, int slot) { handle(node, slot); }

	@Override
	public void x(Node node, int slot) { handle(node, slot); }

	@Override
	public void x0(Node node, int slot) { handle(node, slot); }

	@Override
	public void x1(Node node, int slot) { handle(node, slot); }

	@Override
	public void x2(Node node, int slot) { handle(node, slot); }

	@Override
	public void y(Node node, int slot) { handle(node, slot); }

	@Override
	public void y0(Node node, int slot) { handle(node, slot); }

	@Override
	public void y1(Node node, int slot) { handle(node, slot); }

	@Override
	public void y2(Node node, int slot) { handle(node, slot); }

	@Override
	public void z(Node node, int slot) { handle(node, slot); }

	@Override
	public void z0(Node node, int slot) { handle(node, slot); }

	@Override
	public void z1(Node node, int slot) { handle(node, slot); }

	/**
	 * z2 closes the list. As with every (Node, int) method here, the slot is not range-checked, so
	 * 0, a negative value or Integer.MAX_VALUE reaches handle exactly as passed.
	 */
	@Override
	public void z2(Node node, int slot) { handle(node, slot); }
}
