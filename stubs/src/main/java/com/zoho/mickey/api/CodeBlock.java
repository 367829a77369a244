// Stand-in for the persistence library's transaction block: runs the block in one transaction on
// one connection bound to the thread, then commits, or rolls back and rethrows, telling each
// handler before, on success or failure, and finally.
package com.zoho.mickey.api;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CodeBlock {

    public interface Handler {

        void invokeBefore(CodeBlock cb);

        void invokeOnSuccess(CodeBlock cb);

        void invokeOnFailure(CodeBlock cb, Throwable throwable);

        void invokeFinally(CodeBlock cb);
    }

    public interface Block {

        void run() throws Exception;
    }

    private final List<Supplier<? extends Handler>> handlerSuppliers = new ArrayList<>();

    public static CodeBlock newBlock() {
        return new CodeBlock();
    }

    /** Every block runs in a transaction of its own here. */
    public CodeBlock withNewTransaction() {
        return this;
    }

    public CodeBlock addHandler(Supplier<? extends Handler> handlerSupplier) {
        handlerSuppliers.add(handlerSupplier);
        return this;
    }

    public void execute(Block block) throws Exception {
        List<Handler> handlers = new ArrayList<>();
        handlerSuppliers.forEach(supplier -> handlers.add(supplier.get()));
        Connection conn = RelationalAPI.getInstance().beginTransaction();
        try {
            handlers.forEach(h -> h.invokeBefore(this));
            block.run();
            conn.commit();
            handlers.forEach(h -> h.invokeOnSuccess(this));
        } catch (Throwable t) {
            conn.rollback();
            handlers.forEach(h -> h.invokeOnFailure(this, t));
            throw t;
        } finally {
            RelationalAPI.getInstance().endTransaction();
            handlers.forEach(h -> h.invokeFinally(this));
        }
    }
}
