/*
 * Declares a contract that has no state and no code of its own. All but four of its abstract
 * methods take a model Node and an int and return nothing; F2 instead returns a Node and takes no
 * arguments, Q1 and q2 take nothing, and r1 takes only a Node. Control enters when code holding a
 * SlotListener reference calls one of these methods on an implementing object. The interface fixes
 * no order of calls and holds no shared data, so any sequencing or state belongs to the
 * implementing classes.
 */
package events;

import model.Node;

/**
 * Every method here is abstract and has no default body, so a concrete class that implements
 * SlotListener must define all of them. Adding or changing any signature forces a matching change
 * in every implementation. The public modifier on each method is redundant, because interface
 * methods are implicitly public.
 */
public interface SlotListener {
    /**
     * Most methods share this exact (Node, int) shape and differ only by name. The compiler
     * therefore cannot catch a call made to the wrong one of them, and callers and implementations
     * must be matched by method name alone.
     */
    public void A(Node node, int burst);

    public void A0(Node node, int burst);

    public void A1(Node node, int burst);

    /**
     * The parameter names in these declarations change from method to method but bind nothing. An
     * implementation may rename them freely, and callers pass arguments by position. Here the
     * first argument is still a Node and the second an int, whatever the names shown.
     */
    public void A2(Node dist, int Src);

    public void B(Node node, int burst);

    public void B0(Node node, int burst);

    public void B1(Node node, int burst);

    public void B2(Node dist, int col);

    public void C(Node node, int burst);

    public void C0(Node node, int burst);

    public void C1(Node node, int burst);

    public void C2(Node snr, int Ffa);

    public void D(Node src_mac, int ndx);

    public void D0(Node tx_snr, int Pd);

    public void D1(Node Throut, int Pn);

    public void D2(Node node, int burst);

    public void E(Node node, int burst);

    public void E0(Node node, int burst);

    public void E1(Node node, int burst);

    public void E2(Node node, int burst);

    public void F(Node node, int burst);

    public void F0(Node node, int burst);

    public void F1(Node node, int burst);

    /**
     * F2 is the only method that returns a value. An implementation must return a Node, and
     * callers get whatever reference it produces, since the interface places no limit on it,
     * including null.
     */
    public Node F2();

    public void G(Node node, int burst);

    public void G0(Node node, int burst);

    public void G1(Node node, int burst);

    public void G2(Node radioLoss, int radio);

    public void H(Node node, int burst);

    public void H0(Node dis, int x);

    public void H1(Node node, int burst);

    public void H2(Node dist, int dx);

    public void I(Node node, int burst);

    public void I0(Node snr, int src_mac);

    public void I1(Node fpf, int ndx);

    public void I2(Node rem, int ndx);

    public void J(Node elr, int ndx);

    public void J0(Node fpf, int dval);

    public void J1(Node mdr, int ndx);

    public void J2(Node node, int burst);

    public void K(Node node, int burst);

    public void K0(Node node, int burst);

    public void K1(Node node, int burst);

    public void K2(Node node, int burst);

    public void L(Node node, int burst);

    public void L0(Node nodes, int obj1);

    public void L1(Node adaptrw, int fairness);

    public void L2(Node node, int burst);

    public void M(Node node, int burst);

    public void M0(Node node, int burst);

    public void M1(Node node, int burst);

    public void M2(Node node, int burst);

    public void N(Node node, int burst);

    public void N0(Node node, int burst);

    public void N1(Node node, int burst);

    public void N2(Node node, int burst);

    /**
     * handle has the same (Node, int) signature as the single-letter methods around it, so nothing
     * in the types separates it from them; only its name does.
     */
    public void handle(Node node, int burst);

    public void O0(Node src_mac, int owner);

    public void O1(Node ideal, int ndx);

    public void O2(Node Packet, int ndx);

    public void P(Node dataRate, int dval);

    public void P0(Node ideal, int ndx);

    public void P1(Node ideal, int ndx);

    public void P2(Node ndx, int value);

    public void Q(Node reward, int q);

    public void Q0(Node node, int burst);

    /**
     * Q1 takes no arguments, so an implementation can act only on its own fields or other
     * reachable state.
     */
    public void Q1();

    public void Q2(Node per, int value);

    public void R(Node pk, int ndx);

    public void R0(Node node, int burst);

    public void R1(Node node, int burst);

    public void R2(Node node, int burst);

    public void S(Node ideal, int ndx);

    public void S0(Node node, int burst);

    public void S1(Node node, int burst);

    public void S2(Node node, int burst);

    public void T(Node node, int burst);

    public void T0(Node reward, int dx);

    public void T1(Node node, int burst);

    public void T2(Node node, int burst);

    public void U(Node nodeObj, int pkt);

    public void U0(Node nodes, int userObj);

    public void U1(Node node, int burst);

    public void U2(Node pkt, int node);

    public void V(Node src_mac, int id);

    public void V0(Node poff, int ndx);

    public void V1(Node poffIn, int bT);

    public void V2(Node node, int burst);

    public void W(Node node, int burst);

    public void W0(Node frame, int num);

    public void W1(Node node, int burst);

    public void W2(Node symlinks, int splits);

    public void X(Node avgBitRate, int bitRate);

    public void X0(Node speed, int bitrate);

    public void X1(Node snr, int maxMCS);

    public void X2(Node node, int burst);

    public void Y(Node node, int burst);

    public void Y0(Node node, int burst);

    public void Y1(Node node, int burst);

    public void Y2(Node node, int burst);

    public void Z(Node node, int burst);

    public void Z0(Node node, int burst);

    public void Z1(Node node, int burst);

    public void Z2(Node node, int burst);

    public void a(Node node, int burst);

    public void a0(Node node, int burst);

    public void a1(Node node, int burst);

    public void a2(Node node, int burst);

    public void a3(Node node, int burst);

    public void b(Node node, int burst);

    public void b0(Node node, int burst);

    public void b1(Node node, int burst);

    public void b2(Node node, int burst);

    public void b3(Node node, int burst);

    public void c(Node node, int burst);

    public void c0(Node angle, int time);

    public void c1(Node node, int burst);

    public void c2(Node node, int burst);

    public void c3(Node node, int burst);

    public void d(Node node, int burst);

    public void d0(Node node, int burst);

    public void d1(Node node, int burst);

    public void d2(Node node, int burst);

    public void d3(Node node, int burst);

    public void e(Node node, int burst);

    public void e0(Node node, int burst);

    public void e1(Node node, int burst);

    public void e2(Node node, int burst);

    public void e3(Node node, int burst);

    public void f(Node node, int burst);

    public void f0(Node node, int burst);

    public void f1(Node node, int burst);

    public void f2(Node node, int burst);

    public void f3(Node node, int burst);

    public void g(Node node, int burst);

    public void g0(Node node, int burst);

    public void g1(Node node, int burst);

    public void g2(Node node, int burst);

    public void g3(Node node, int burst);

    public void h(Node node, int burst);

    public void h0(Node node, int burst);

    public void h1(Node node, int burst);

    public void h2(Node node, int burst);

    public void h3(Node node, int burst);

    public void i(Node node, int burst);

    public void i0(Node node, int burst);

    public void i1(Node node, int burst);

    public void i2(Node node, int burst);

    public void i3(Node node, int burst);

    public void j(Node node, int burst);

    public void j0(Node node, int burst);

    public void j1(Node node, int burst);

    public void j2(Node node, int burst);

    public void j3(Node src_mac, int count);

    public void k(Node node, int burst);

    public void k0(Node image, int block);

    public void k1(Node node, int burst);

    public void k2(Node minThrs, int targetThroughput);

    public void k3(Node errorPr, int snr);

    public void l(Node tx_snr, int Pd);

    public void l0(Node node, int burst);

    public void l1(Node units, int ndx);

    public void l2(Node node, int burst);

    public void l3(Node machines, int ndx);

    public void m(Node node, int burst);

    public void m0(Node node, int burst);

    public void m1(Node node, int burst);

    public void m2(Node nodes, int src_mac);

    public void m3(Node node, int burst);

    public void n(Node node, int burst);

    public void n0(Node symlinks, int newLinks);

    public void n1(Node src_nodes, int dst_mac_nodes);

    public void n2(Node node, int burst);

    public void n3(Node node, int burst);

    public void o(Node node, int burst);

    public void o0(Node nodes, int src_nodes);

    public void o1(Node node, int burst);

    public void o2(Node node, int burst);

    public void o3(Node node, int burst);

    public void p(Node node, int burst);

    public void p0(Node nodes, int count);

    public void p1(Node node, int burst);

    public void p2(Node node, int burst);

    public void q(Node node, int burst);

    public void q0(Node node, int burst);

    public void q1(Node node, int burst);

    /**
     * Like Q1, q2 takes no arguments and returns nothing, so a caller passes no data and gets no
     * result back from it.
     */
    public void q2();

    public void r(Node node, int burst);

    public void r0(Node node, int burst);

    /**
     * r1 takes a Node without the int that goes with it in almost every other method here. An
     * r1(Node, int) added later would be a separate overload, not a change to this method, and
     * implementers would then have to define both.
     */
    public void r1(Node user_iki);

    public void r2(Node node, int burst);

    public void s(Node obj1, int obj2);

    public void s0(Node node, int burst);

    public void s1(Node node, int burst);

    public void s2(Node node, int burst);

    public void t(Node node, int burst);

    public void t0(Node node, int burst);

    public void t1(Node node, int burst);

    public void t2(Node node, int burst);

    public void u(Node node, int burst);

    public void u0(Node node, int burst);

    public void u1(Node nodes, int num_nodes);

    public void u2(Node rate_loss_eq, int C);

    public void v(Node node, int burst);

    public void v0(Node node, int burst);

    public void v1(Node node, int burst);

    public void v2(Node node, int burst);

    public void w(Node node_Id, int nodes);

    public void w0(Node node, int burst);

    public void w1(Node node, int burst);

    public void w2(Node dist, int x);

    public void x(Node nodes, int command);

    public void x0(Node node, int burst);

    public void x1(Node node, int burst);

    public void x2(Node node, int burst);

    public void y(Node node, int burst);

    public void y0(Node node, int burst);

    public void y1(Node node, int burst);

    public void y2(Node node, int burst);

    public void z(Node pd, int value);

    public void z0(Node srcNode, int i);

    public void z1(Node nodeList, int i);

    /**
     * The interface ends without any default methods. A class that needs to respond to only a few
     * of these calls must still give a body, possibly empty, for each one it ignores, or else be
     * declared abstract.
     */
    public void z2(Node node, int burst);
}
