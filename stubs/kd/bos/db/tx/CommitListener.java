/* Stand-in for the host platform's kd.bos.db.tx.CommitListener. */
package kd.bos.db.tx;

public interface CommitListener {
    void onCommitted();

    void onRollbacked();
}
