/*
 * Stand-in for the host platform's kd.bos.mq.support.TranscationSupport: keeps the xid rows in
 * memory instead of a database table.
 */
package kd.bos.mq.support;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;

public class TranscationSupport {
    private static final TranscationSupport instance = new TranscationSupport();

    private final Set<List<String>> xids = ConcurrentHashMap.newKeySet();
    private final Set<String> rolledBack = ConcurrentHashMap.newKeySet();
    private final Set<List<String>> consumed = ConcurrentHashMap.newKeySet();

    public static TranscationSupport instance() {
        return instance;
    }

    public static boolean longTxDelayStrategyEnable() {
        return Boolean.getBoolean("mq.transaction.longtxdelay.enable");
    }

    /**
     * As a row written in the current transaction: visible once it commits, never if it rolls back.
     */
    public void insert(String routeKey, String xid) {
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                xids.add(Arrays.asList(routeKey, xid));
            }

            @Override
            public void onRollbacked() {
            }
        });
    }

    public boolean existXid(String routeKey, String xid) {
        return xids.contains(Arrays.asList(routeKey, xid));
    }

    public void deleteXid(String routeKey, String xid) {
        xids.remove(Arrays.asList(routeKey, xid));
    }

    public void xidRollBack(String xid) {
        rolledBack.add(xid);
    }

    public boolean isRollBack(String xid) {
        return rolledBack.contains(xid);
    }

    public void insertConsumed(String routeKey, String xid) {
        consumed.add(Arrays.asList(routeKey, xid));
    }

    public boolean existConsumedId(String routeKey, String xid) {
        return consumed.contains(Arrays.asList(routeKey, xid));
    }
}
