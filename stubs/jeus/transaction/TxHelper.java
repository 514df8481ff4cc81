// Stand-in for the host's transaction service: no transaction manager runs, so no thread has one.
package jeus.transaction;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public final class TxHelper {
    private static final TransactionManager manager = new TransactionManager() {
        // In this stub begin always throws NotSupportedException, unlike a JTA TransactionManager,
        // which starts a new transaction and ties it to the calling thread.
        public void begin() throws NotSupportedException {
            throw new NotSupportedException("no transaction service");
        }

        public void commit() {
            throw new IllegalStateException("no transaction");
        }

        public void rollback() {
            throw new IllegalStateException("no transaction");
        }

        public void setRollbackOnly() {
            throw new IllegalStateException("no transaction");
        }

        public int getStatus() {
            return Status.STATUS_NO_TRANSACTION;
        }

        public Transaction getTransaction() {
            return null;
        }

        public void setTransactionTimeout(int seconds) throws SystemException {
            ThreadContexts.setNextTimeout(seconds);
        }

        public Transaction suspend() {
            return null;
        }

        public void resume(Transaction tx) {
            if (tx != null) {
                throw new IllegalStateException("unknown transaction");
            }
        }
    };

    private TxHelper() {
    }

    public static TransactionManager getTransactionManager() {
        return manager;
    }
}
