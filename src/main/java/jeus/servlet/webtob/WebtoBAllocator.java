/*
 * Spreads a number of connection threads across a changing list of endpoints. Each endpoint keeps
 * its own count against a shared quota, base, which is threadNum divided by the endpoint count and
 * rounded up. setAddressPort, addWebtoB and removeWebtoB change the list under listLock and then
 * call updateBase. Removal moves an entry to removedList so that connections still assigned to it
 * can be counted down. allocate picks an endpoint for a new connection, or releases the previous
 * endpoint's slot and picks again, optionally forcing a move; it returns null when every endpoint
 * is at base.
 */
package jeus.servlet.webtob;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;

public class WebtoBAllocator {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(WebtoBAllocator.class);

    /**
     * Milliseconds a moving allocate waits on listLock for an add or remove before it picks a
     * target; read from a system property and defaulting to 3000.
     */
    private static final long SCALE_NOTIFY_WAIT_TIMEOUT = Long.getLong("jeus.servlet.connection.webtob.scaleNotifyWaitTimeout", 3000);

    /**
     * Volatile because getWebtoBAndCountUp reads it without listLock when allocate has no previous
     * endpoint.
     */
    private volatile int base = 0;
    private final int hthId;
    private int threadNum;

    /**
     * Guards list changes together with base, and is the monitor that allocate waits on and that
     * addWebtoB and removeWebtoB notify.
     */
    private Object listLock = new Object();

    /**
     * Copy-on-write lists let the unlocked scans in setThreadNum and getWebtoBAndCountUp iterate a
     * snapshot while other threads change the list.
     */
    private CopyOnWriteArrayList<WebtoB> webtobList;
    /**
     * Holds removed endpoints whose counts may still be above zero; allocate drops an entry once a
     * connection moves off it and its count is below 1.
     */
    private CopyOnWriteArrayList<WebtoB> removedList;

    public WebtoBAllocator(int threadNum, int hthId) {
        this.threadNum = threadNum;
        this.hthId = hthId;
        this.webtobList = new CopyOnWriteArrayList<>();
        this.removedList = new CopyOnWriteArrayList<>();
        this.base = threadNum;
    }

    public void setThreadNum(int newThreadNum) {

        // When shrinking, counts above the new number are clamped to it before base is recomputed;
        // going from 10 to 4 threads cuts a count of 7 to 4. Growing leaves counts unchanged.
        if (newThreadNum < threadNum) {
            for (WebtoB webtob : webtobList) {
                ConnectionCount count = webtob.getConnectionCount();
                count.setCountIfGreaterThan(newThreadNum);
            }
        }

        synchronized (listLock) {
            this.threadNum = newThreadNum;

            updateBase();
        }
    }

    public void setAddressPort(List<AbstractMap.SimpleEntry<String, Integer>> addressPort) {
        List<WebtoB> temp = new ArrayList<>();

        for (AbstractMap.SimpleEntry<String, Integer> info : addressPort) {
            // Each port is shifted by hthId; unlike addWebtoB, no duplicate check is made here.
            temp.add(new WebtoB(info.getKey(), info.getValue() + hthId));
        }

        synchronized (listLock) {
            webtobList.addAll(temp);
            updateBase();
        }
    }

    public void addWebtoB(String host, int port) {
        if (logger.isLoggable(JeusMessage_WebContainer2._3379_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3379_LEVEL, JeusMessage_WebContainer2._3379, host + ":" + (port + hthId));
        }

        WebtoB webtob = new WebtoB(host, port + hthId);

        synchronized (listLock) {
            // If the address is already present, the method returns without recomputing base or
            // waking waiters.
            if (getWebtoB(webtob.getAddress()) != null) {
                return;
            }
            webtobList.add(webtob);
            updateBase();
            // Wakes an allocate that is waiting to move, so it sees the new endpoint and base.
            listLock.notifyAll();
        }
    }


    public void removeWebtoB(String host, int port) {
        if (logger.isLoggable(JeusMessage_WebContainer2._3380_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3380_LEVEL, JeusMessage_WebContainer2._3380, host + ":" + (port + hthId));
        }

        WebtoB temp = new WebtoB(host, port + hthId);

        synchronized (listLock) {
            WebtoB webtob = getWebtoB(temp.getAddress());
            if (webtob != null) {
                webtobList.remove(webtob);
                // The entry is kept in removedList so that a later allocate naming it as the
                // previous endpoint can still decrement its count. base is recomputed and waiters
                // are woken even when the address was not found.
                removedList.add(webtob);
            }
            updateBase();
            listLock.notifyAll();
        }
    }

    /**
     * 각 WebtoB가 받을 커넥션 수(threadNum / WebtoB 수, 올림)를 다시 계산한다.
     */
    private void updateBase() {
        int size = webtobList.size();
        if (size == 0) {
            base = threadNum;
        } else {
            // Ceiling division: 10 threads over 3 endpoints gives (10 + 2) / 3 = 4.
            base = (threadNum + size - 1) / size;
        }
    }

    /**
     * 커넥션을 배정할 WebtoB를 고른다.
     *
     * @return 배정할 WebtoB의 연결정보. 배정할 곳이 없으면 null.
     */
    public HostInfo allocate(boolean needMove, HostInfo prevHostInfo) {
        WebtoB prevWebtoB = null;
        WebtoB newWebtoB = null;

        System.out.println("[DEBUG] needMove : " + needMove + ", prev : " + prevHostInfo);
        System.out.println(status());

        // With no previous endpoint, the first entry under base is taken without locking; the
        // atomic upIfLowerThan stops concurrent callers from pushing a count past base.
        if (prevHostInfo == null) {
            newWebtoB = getWebtoBAndCountUp();
            if (newWebtoB == null) {
                return null;
            }
            return newWebtoB.getHostInfo();
        }

        synchronized (listLock) {
            /*
            1. remove된 Webtob인 경우: count를 down한다.
            2. remove되지 않은 Webtob인 경우: count를 down하고
                A. needMove
                    모든 Webtob을 역순으로 순회하며, 이전 Webtob이 아니고
                    아직 base만큼의 커넥션을 받지 않은 Webtob 중 먼저 발견되는 곳으로 이동.
                B. not needMove
                    처음부터 순회하며 base에 도달하지 않은 Webtob에 배정.
             */
            if (!removedList.isEmpty()) {
                // A removed previous endpoint only has its count released; no move is attempted,
                // and the fallback below picks the target.
                prevWebtoB = getRemovedWebtoB(prevHostInfo.composeServerAddress());
                if (prevWebtoB != null) {
                    ConnectionCount count = prevWebtoB.getConnectionCount();
                    count.down();
                }
            }

            if (prevWebtoB == null) {
                prevWebtoB = getWebtoB(prevHostInfo.composeServerAddress());
                if (prevWebtoB != null) {
                    ConnectionCount count = prevWebtoB.getConnectionCount();
                    count.down();

                    if (needMove) {//이동
                        // If the previous endpoint is now below base, the wait releases listLock
                        // for up to SCALE_NOTIFY_WAIT_TIMEOUT so an add or remove can change the
                        // list and base first; an interrupt ends the wait and restores the
                        // thread's interrupt flag.
                        if (count.lowerThan(base)) {
                            try {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3377_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3377_LEVEL, JeusMessage_WebContainer2._3377, webtobList.size(), base);
                                }
                                listLock.wait(SCALE_NOTIFY_WAIT_TIMEOUT);
                            } catch (InterruptedException err) {
                                Thread.currentThread().interrupt();

                            }
                        }

                        // Scans from the end so that later-added endpoints are tried first, and
                        // skips the previous address so the connection really moves. With A, B, C
                        // at base 2 and counts 2, 1, 2, moving from A picks B.
                        ListIterator<WebtoB> iter = webtobList.listIterator(webtobList.size());
                        while (iter.hasPrevious()) {
                            WebtoB lastWebtoB = iter.previous();
                            count = lastWebtoB.getConnectionCount();
                            if (lastWebtoB.getAddress().equals(prevHostInfo.composeServerAddress())) {
                                continue;
                            }
                            if (count.upIfLowerThan(base)) {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3378_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3378_LEVEL,
                                            JeusMessage_WebContainer2._3378,
                                            prevHostInfo.composeServerAddress(),
                                            lastWebtoB.getAddress());
                                }
                                newWebtoB = lastWebtoB;
                                break;
                            }
                        }
                    } else { //이동 없음
                        newWebtoB = getWebtoBAndCountUp();
                    }
                }
            }

            // Covers a removed previous endpoint, an unknown address, or a move that found no
            // other endpoint under base: the first entry under base from the front wins, which may
            // be the previous endpoint again.
            if (newWebtoB == null) { //newWebtoB가 없으면,
                newWebtoB = getWebtoBAndCountUp();
            }

            // Nothing is under base, so the previous endpoint's count is raised again and the slot
            // it had on entry is restored before null is returned.
            if (newWebtoB == null) { //prev를 up
                prevWebtoB = null;
                if (!removedList.isEmpty()) {
                    prevWebtoB = getRemovedWebtoB(prevHostInfo.composeServerAddress());
                    if (prevWebtoB != null) {
                        ConnectionCount count = prevWebtoB.getConnectionCount();
                        count.up();
                    }
                }

                if (prevWebtoB == null) {
                    prevWebtoB = getWebtoB(prevHostInfo.composeServerAddress());
                    if (prevWebtoB != null) {
                        ConnectionCount count = prevWebtoB.getConnectionCount();
                        count.up();
                    }
                }
            } else {
                if (!removedList.isEmpty()) {
                    prevWebtoB = getRemovedWebtoB(prevHostInfo.composeServerAddress());
                    if (prevWebtoB != null) {
                        ConnectionCount count = prevWebtoB.getConnectionCount();
                        // A removed endpoint with no connections left is dropped from removedList.
                        if (count.lowerThan(1)) {
                            removedList.remove(prevWebtoB);
                        }
                    }
                }
            }
        }

        if (newWebtoB == null) {
            return null;
        }
        return newWebtoB.getHostInfo();
    }


    private WebtoB getWebtoB(String address) {
        for (WebtoB webtob : webtobList) {
            if (address.equals(webtob.getAddress())) {
                return webtob;
            }
        }
        return null;
    }

    private WebtoB getRemovedWebtoB(String address) {
        for (WebtoB webtob : removedList) {
            if (address.equals(webtob.getAddress())) {
                return webtob;
            }
        }
        return null;
    }

    /**
     * First fit from the front, so earlier endpoints fill to base before later ones receive
     * connections.
     */
    private WebtoB getWebtoBAndCountUp() {
        for (WebtoB webtob : webtobList) {
            ConnectionCount count = webtob.getConnectionCount();
            if (count.upIfLowerThan(base)) {
                return webtob;
            }
        }
        return null;
    }

    /**
     * Builds a text dump of base and of every count in both lists.
     */
    private String status() {
        StringBuilder sb = new StringBuilder();
        sb.append("WebtobAllocator - base : ").append(base).append("\n");
        sb.append("WebtoB List").append("\n");
        if (webtobList.isEmpty()) {
            sb.append("    -");
        } else {
            for (WebtoB webtob : webtobList) {
                sb.append("    ").append(webtob.getAddress()).append("@" + Integer.toHexString(this.hashCode()))
                        .append(" : ").append(webtob.connectionCount.get());
            }
        }
        sb.append("\n");
        sb.append("Removed WebtoB List").append("\n");
        if (removedList.isEmpty()) {
            sb.append("    -");
        } else {
            for (WebtoB webtob : removedList) {
                sb.append("    ").append(webtob.getAddress()).append("@" + Integer.toHexString(this.hashCode()))
                        .append(" : ").append(webtob.connectionCount.get());
            }
        }
        return sb.toString();
    }

    private static class WebtoB {
        private ConnectionCount connectionCount;
        private HostInfo hostInfo;

        public WebtoB(String host, int port) {
            hostInfo = new HostInfo(host, port);
            connectionCount = new ConnectionCount();
        }

        public ConnectionCount getConnectionCount() {
            return connectionCount;
        }

        public String getAddress() {
            return hostInfo.composeServerAddress();
        }

        public HostInfo getHostInfo() {
            return hostInfo;
        }
    }

    /**
     * Atomic counter whose conditional updates loop on compareAndSet, so the test and the change
     * act as one step for concurrent callers.
     */
    private static class ConnectionCount {
        private AtomicInteger count = new AtomicInteger(0);

        public ConnectionCount() {
        }

        public int get() {
            return count.get();
        }

        public int down() {
            return count.decrementAndGet();
        }

        public int up() {
            return count.incrementAndGet();
        }

        public boolean downIfGreaterThan(int value) {
            int cur = count.get();
            while (cur > value) {
                if (count.compareAndSet(cur, cur - 1)) {
                    return true;
                }
                cur = count.get();
            }
            return false;
        }

        /**
         * Returns true only if it raised a value that was below the limit: with a limit of 3, a
         * count of 2 becomes 3 and true is returned, while a count of 3 returns false.
         */
        public boolean upIfLowerThan(int value) {
            int cur = count.get();
            while (cur < value) {
                if (count.compareAndSet(cur, cur + 1)) {
                    return true;
                }
                cur = count.get();
            }
            return false;
        }

        public boolean lowerThan(int value) {
            int cur = count.get();
            while (cur < value) {
                if (count.compareAndSet(cur, cur)) {
                    return true;
                }
                cur = count.get();
            }
            return false;
        }

        /**
         * Lowers the count straight to value when it is above it; returns false when it is already
         * at or below value.
         */
        public boolean setCountIfGreaterThan(int value) {
            int cur = count.get();
            while (cur > value) {
                if (count.compareAndSet(cur, value)) {
                    return true;
                }
                cur = count.get();
            }
            return false;
        }
    }
}
