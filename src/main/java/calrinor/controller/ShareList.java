/*
 * Keeps shares by key in insertion order and expires them. Each add queues a deadline of now plus
 * the share's timeout. A background timer, started on the first add, checks every 30 seconds and
 * removes each share whose deadline has passed. The map and queue are only touched under the
 * instance monitor, which the timer task also takes.
 */
package calrinor.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareList {
	private static final Logger log = LoggerFactory.getLogger(ShareList.class);

    private final LinkedHashMap<String, Share> shares = new LinkedHashMap<String, Share>();
    
    private final PriorityQueue<ShareTimeout> shareTimeoutQueue = new PriorityQueue<ShareTimeout>();
    private Timer shareTimeoutTimer;

    ShareList() {
    }

    public synchronized void addShare(String shareKey, Share share) {
        this.shares.put(shareKey, share);
        // A share with a timeout of 60000 added at time T expires at T+60000. It is removed at the
        // first check at or after that time, so up to 30 s late.
        shareTimeoutQueue.offer(new ShareTimeout(shareKey, System.currentTimeMillis() + share.getTimeout()));
        // Created lazily once, with a 30 s delay before the first run and a 30 s period.
        if (shareTimeoutTimer == null) {
            shareTimeoutTimer = new Timer();
            shareTimeoutTimer.scheduleAtFixedRate(new ShareTimeoutTask(), 30000L, 30000L);
        }
    }
    
    public synchronized void removeShare(String shareKey) {
    	this.shares.remove(shareKey);
    }
    
    public synchronized Share getShare(String shareKey) {
    	return this.shares.get(shareKey);
    }
    
    /**
     * Returns a copy, so callers can iterate without holding the lock while adds and expiries go
     * on.
     */
    synchronized List<Share> getShares() {
    	List<Share> listOfShares = new ArrayList<Share>();
    	Collection<Share> allShares = this.shares.values();
    	for (Share share : allShares) {
    		listOfShares.add(share);
    	}
    	return listOfShares;
    }
    
    /**
     * Ordered by expiry time, so the head of the priority queue is always the soonest deadline.
     */
    private static class ShareTimeout implements Comparable<ShareTimeout> {
        final String shareKey;
        final long expires;

        ShareTimeout(String shareKey, long expires) {
            this.shareKey = shareKey;
            this.expires = expires;
        }

        @Override
        public int compareTo(ShareTimeout shareTimeout) {
            if (this.expires < shareTimeout.expires) {
                return -1;
            } else if (this.expires > shareTimeout.expires) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private class ShareTimeoutTask extends TimerTask {

        @Override
        public void run() {
            long currTime = System.currentTimeMillis();
            synchronized (ShareList.this) {
                while (!shareTimeoutQueue.isEmpty()) {
                    ShareTimeout shareTimeout = shareTimeoutQueue.peek();
                    // The head is the earliest deadline, so once it is still in the future every
                    // later entry is too, and the scan stops.
                    if (shareTimeout.expires > currTime) {
                        break;
                    }
                    shareTimeoutQueue.poll();
                    // removeShare is synchronized on the same monitor already held here, which
                    // Java allows re-entrantly.
                    removeShare(shareTimeout.shareKey);
                    log.debug("Removing expired share " + shareTimeout.shareKey);
                }
            }
        }
    }
}
