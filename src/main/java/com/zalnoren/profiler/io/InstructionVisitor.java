/*
 * Callback contract for a stream of events. Some events carry no arguments, some carry a byte or
 * byte pair, some carry ints or int triples, some carry a typed start and end range, and
 * visitMember carries member details. Every method returns void, so an implementation can respond
 * only by changing its own state.
 */
package com.zalnoren.profiler.io;

public interface InstructionVisitor {

    public void visitStart();

    public void visitEnd();

    public void visitFrame();

    public void visitLabel();

    public void visitLine();

    public void visitTypeEnd();

    public void visitAll();

    public void visitDone();

    public void visitClose();

    public void visitBytePair(byte name, byte flags);

    public void visitByte(byte opcode);

    public void visitInsnRange(byte type, int start, int end);

    public void visitInsnRangeEnd(byte type, int start, int end);

    public void visitByteEnd(byte flags);

    public void visitByteMark(byte limit);

    public void visitByteTag(byte tag);

    public void visitIntValue(int interval);

    public void visitIntEnd(int value);

    public void visitIntMark(int value);

    public void visitIntTriple(int first, int second, int third);

    public void visitMember(int access, int name, String desc, String sig,
            int value, int code);

}
