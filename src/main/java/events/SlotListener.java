package events;

import model.Node;

/**
 * Every implementing class must define all of these methods, because none has a default body.
 * Adding a method here breaks every existing implementation until it is added there too. With more
 * than one abstract method, this cannot be implemented by a lambda or method reference. It needs a
 * class or an anonymous class.
 */
public interface SlotListener {
    public void onSlotEvent1(Node node, int burst);

    public void onSlotEvent2(Node node, int burst);

    public void onSlotEvent3(Node node, int burst);

    /**
     * Parameter names in an interface are not part of the contract. Implementations may rename
     * them, and callers bind only to the (Node, int) type order. Any meaning read from names like
     * these has to be checked against the implementing code.
     */
    public void onSlotEvent4(Node dist, int Src);

    public void onSlotEvent5(Node node, int burst);

    public void onSlotEvent6(Node node, int burst);

    public void onSlotEvent7(Node node, int burst);

    public void onSlotEvent8(Node dist, int col);

    public void onSlotEvent9(Node node, int burst);

    public void onSlotEvent10(Node node, int burst);

    public void onSlotEvent11(Node node, int burst);

    public void onSlotEvent12(Node snr, int Ffa);

    public void onSlotEvent13(Node src_mac, int ndx);

    public void onSlotEvent14(Node tx_snr, int Pd);

    public void onSlotEvent15(Node Throut, int Pn);

    public void onSlotEvent16(Node node, int burst);

    public void onSlotEvent17(Node node, int burst);

    public void onSlotEvent18(Node node, int burst);

    public void onSlotEvent19(Node node, int burst);

    public void onSlotEvent20(Node node, int burst);

    public void onSlotEvent21(Node node, int burst);

    public void onSlotEvent22(Node node, int burst);

    public void onSlotEvent23(Node node, int burst);

    /**
     * This is the only method that returns a value. Implementers must return a Node, and the
     * interface says nothing about whether that value may be null. Callers should not assume
     * either way.
     */
    public Node onSlotEvent24();

    public void onSlotEvent25(Node node, int burst);

    public void onSlotEvent26(Node node, int burst);

    public void onSlotEvent27(Node node, int burst);

    public void onSlotEvent28(Node radioLoss, int radio);

    public void onSlotEvent29(Node node, int burst);

    public void onSlotEvent30(Node dis, int x);

    public void onSlotEvent31(Node node, int burst);

    public void onSlotEvent32(Node dist, int dx);

    public void onSlotEvent33(Node node, int burst);

    public void onSlotEvent34(Node snr, int src_mac);

    public void onSlotEvent35(Node fpf, int ndx);

    public void onSlotEvent36(Node rem, int ndx);

    public void onSlotEvent37(Node elr, int ndx);

    public void onSlotEvent38(Node fpf, int dval);

    public void onSlotEvent39(Node mdr, int ndx);

    public void onSlotEvent40(Node node, int burst);

    public void onSlotEvent41(Node node, int burst);

    public void onSlotEvent42(Node node, int burst);

    public void onSlotEvent43(Node node, int burst);

    public void onSlotEvent44(Node node, int burst);

    public void onSlotEvent45(Node node, int burst);

    public void onSlotEvent46(Node nodes, int obj1);

    public void onSlotEvent47(Node adaptrw, int fairness);

    public void onSlotEvent48(Node node, int burst);

    public void onSlotEvent49(Node node, int burst);

    public void onSlotEvent50(Node node, int burst);

    public void onSlotEvent51(Node node, int burst);

    public void onSlotEvent52(Node node, int burst);

    public void onSlotEvent53(Node node, int burst);

    public void onSlotEvent54(Node node, int burst);

    public void onSlotEvent55(Node node, int burst);

    public void onSlotEvent56(Node node, int burst);

    public void onSlotEvent57(Node node, int burst);

    public void onSlotEvent58(Node src_mac, int owner);

    public void onSlotEvent59(Node ideal, int ndx);

    public void onSlotEvent60(Node Packet, int ndx);

    public void onSlotEvent61(Node dataRate, int dval);

    public void onSlotEvent62(Node ideal, int ndx);

    public void onSlotEvent63(Node ideal, int ndx);

    /**
     * The Node comes first and the int second, as everywhere else here, whatever the names
     * suggest. Swapping the argument order at a call site will not compile.
     */
    public void onSlotEvent64(Node ndx, int value);

    public void onSlotEvent65(Node reward, int q);

    public void onSlotEvent66(Node node, int burst);

    /**
     * This takes no arguments, unlike most methods here. Code that forwards a (Node, int) pair to
     * every handler cannot reach this one in the same way.
     */
    public void onSlotEvent67();

    public void onSlotEvent68(Node per, int value);

    public void onSlotEvent69(Node pk, int ndx);

    public void onSlotEvent70(Node node, int burst);

    public void onSlotEvent71(Node node, int burst);

    public void onSlotEvent72(Node node, int burst);

    public void onSlotEvent73(Node ideal, int ndx);

    public void onSlotEvent74(Node node, int burst);

    public void onSlotEvent75(Node node, int burst);

    public void onSlotEvent76(Node node, int burst);

    public void onSlotEvent77(Node node, int burst);

    public void onSlotEvent78(Node reward, int dx);

    public void onSlotEvent79(Node node, int burst);

    public void onSlotEvent80(Node node, int burst);

    public void onSlotEvent81(Node nodeObj, int pkt);

    public void onSlotEvent82(Node nodes, int userObj);

    public void onSlotEvent83(Node node, int burst);

    /**
     * The second parameter is a plain int despite its name. No Node object is passed through it.
     */
    public void onSlotEvent84(Node pkt, int node);

    public void onSlotEvent85(Node src_mac, int id);

    public void onSlotEvent86(Node poff, int ndx);

    public void onSlotEvent87(Node poffIn, int bT);

    public void onSlotEvent88(Node node, int burst);

    public void onSlotEvent89(Node node, int burst);

    public void onSlotEvent90(Node frame, int num);

    public void onSlotEvent91(Node node, int burst);

    public void onSlotEvent92(Node symlinks, int splits);

    public void onSlotEvent93(Node avgBitRate, int bitRate);

    public void onSlotEvent94(Node speed, int bitrate);

    public void onSlotEvent95(Node snr, int maxMCS);

    public void onSlotEvent96(Node node, int burst);

    public void onSlotEvent97(Node node, int burst);

    public void onSlotEvent98(Node node, int burst);

    public void onSlotEvent99(Node node, int burst);

    public void onSlotEvent100(Node node, int burst);

    public void onSlotEvent101(Node node, int burst);

    public void onSlotEvent102(Node node, int burst);

    public void onSlotEvent103(Node node, int burst);

    public void onSlotEvent104(Node node, int burst);

    public void onSlotEvent105(Node node, int burst);

    public void onSlotEvent106(Node node, int burst);

    public void onSlotEvent107(Node node, int burst);

    public void onSlotEvent108(Node node, int burst);

    public void onSlotEvent109(Node node, int burst);

    public void onSlotEvent110(Node node, int burst);

    public void onSlotEvent111(Node node, int burst);

    public void onSlotEvent112(Node node, int burst);

    public void onSlotEvent113(Node node, int burst);

    public void onSlotEvent114(Node node, int burst);

    public void onSlotEvent115(Node node, int burst);

    public void onSlotEvent116(Node angle, int time);

    public void onSlotEvent117(Node node, int burst);

    public void onSlotEvent118(Node node, int burst);

    public void onSlotEvent119(Node node, int burst);

    public void onSlotEvent120(Node node, int burst);

    public void onSlotEvent121(Node node, int burst);

    public void onSlotEvent122(Node node, int burst);

    public void onSlotEvent123(Node node, int burst);

    public void onSlotEvent124(Node node, int burst);

    public void onSlotEvent125(Node node, int burst);

    public void onSlotEvent126(Node node, int burst);

    public void onSlotEvent127(Node node, int burst);

    public void onSlotEvent128(Node node, int burst);

    public void onSlotEvent129(Node node, int burst);

    public void onSlotEvent130(Node node, int burst);

    public void onSlotEvent131(Node node, int burst);

    public void onSlotEvent132(Node node, int burst);

    public void onSlotEvent133(Node node, int burst);

    public void onSlotEvent134(Node node, int burst);

    public void onSlotEvent135(Node node, int burst);

    public void onSlotEvent136(Node node, int burst);

    public void onSlotEvent137(Node node, int burst);

    public void onSlotEvent138(Node node, int burst);

    public void onSlotEvent139(Node node, int burst);

    public void onSlotEvent140(Node node, int burst);

    public void onSlotEvent141(Node node, int burst);

    public void onSlotEvent142(Node node, int burst);

    public void onSlotEvent143(Node node, int burst);

    public void onSlotEvent144(Node node, int burst);

    public void onSlotEvent145(Node node, int burst);

    public void onSlotEvent146(Node node, int burst);

    public void onSlotEvent147(Node node, int burst);

    public void onSlotEvent148(Node node, int burst);

    public void onSlotEvent149(Node node, int burst);

    public void onSlotEvent150(Node node, int burst);

    public void onSlotEvent151(Node node, int burst);

    public void onSlotEvent152(Node node, int burst);

    public void onSlotEvent153(Node node, int burst);

    public void onSlotEvent154(Node src_mac, int count);

    public void onSlotEvent155(Node node, int burst);

    public void onSlotEvent156(Node image, int block);

    public void onSlotEvent157(Node node, int burst);

    public void onSlotEvent158(Node minThrs, int targetThroughput);

    public void onSlotEvent159(Node errorPr, int snr);

    public void onSlotEvent160(Node tx_snr, int Pd);

    public void onSlotEvent161(Node node, int burst);

    public void onSlotEvent162(Node units, int ndx);

    public void onSlotEvent163(Node node, int burst);

    public void onSlotEvent164(Node machines, int ndx);

    public void onSlotEvent165(Node node, int burst);

    public void onSlotEvent166(Node node, int burst);

    public void onSlotEvent167(Node node, int burst);

    public void onSlotEvent168(Node nodes, int src_mac);

    public void onSlotEvent169(Node node, int burst);

    public void onSlotEvent170(Node node, int burst);

    public void onSlotEvent171(Node symlinks, int newLinks);

    public void onSlotEvent172(Node src_nodes, int dst_mac_nodes);

    public void onSlotEvent173(Node node, int burst);

    public void onSlotEvent174(Node node, int burst);

    public void onSlotEvent175(Node node, int burst);

    public void onSlotEvent176(Node nodes, int src_nodes);

    public void onSlotEvent177(Node node, int burst);

    public void onSlotEvent178(Node node, int burst);

    public void onSlotEvent179(Node node, int burst);

    public void onSlotEvent180(Node node, int burst);

    public void onSlotEvent181(Node nodes, int count);

    public void onSlotEvent182(Node node, int burst);

    public void onSlotEvent183(Node node, int burst);

    public void onSlotEvent184(Node node, int burst);

    public void onSlotEvent185(Node node, int burst);

    public void onSlotEvent186(Node node, int burst);

    /**
     * This also takes no arguments, so it needs separate handling from the (Node, int) methods.
     */
    public void onSlotEvent187();

    public void onSlotEvent188(Node node, int burst);

    public void onSlotEvent189(Node node, int burst);

    /**
     * This is the only method with a single Node parameter and no int. Implementations must match
     * this exact shape or they will not override it.
     */
    public void onSlotEvent190(Node user_iki);

    public void onSlotEvent191(Node node, int burst);

    public void onSlotEvent192(Node obj1, int obj2);

    public void onSlotEvent193(Node node, int burst);

    public void onSlotEvent194(Node node, int burst);

    public void onSlotEvent195(Node node, int burst);

    public void onSlotEvent196(Node node, int burst);

    public void onSlotEvent197(Node node, int burst);

    public void onSlotEvent198(Node node, int burst);

    public void onSlotEvent199(Node node, int burst);

    public void onSlotEvent200(Node node, int burst);

    public void onSlotEvent201(Node node, int burst);

    public void onSlotEvent202(Node nodes, int num_nodes);

    public void onSlotEvent203(Node rate_loss_eq, int C);

    public void onSlotEvent204(Node node, int burst);

    public void onSlotEvent205(Node node, int burst);

    public void onSlotEvent206(Node node, int burst);

    public void onSlotEvent207(Node node, int burst);

    public void onSlotEvent208(Node node_Id, int nodes);

    public void onSlotEvent209(Node node, int burst);

    public void onSlotEvent210(Node node, int burst);

    public void onSlotEvent211(Node dist, int x);

    public void onSlotEvent212(Node nodes, int command);

    public void onSlotEvent213(Node node, int burst);

    public void onSlotEvent214(Node node, int burst);

    public void onSlotEvent215(Node node, int burst);

    public void onSlotEvent216(Node node, int burst);

    public void onSlotEvent217(Node node, int burst);

    public void onSlotEvent218(Node node, int burst);

    public void onSlotEvent219(Node node, int burst);

    public void onSlotEvent220(Node pd, int value);

    public void onSlotEvent221(Node srcNode, int i);

    public void onSlotEvent222(Node nodeList, int i);

    public void onSlotEvent223(Node node, int burst);
}
