/*
 * Identifies a connection by an id and an owning client, and records when it was created. It holds
 * two single-permit semaphores, so at most one thread at a time can be inside the request loop and
 * one inside the response loop. It also keeps a plain launched flag. XStream writes it under the
 * element name "Connection".
 */
package calrinor.service;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import calrinor.util.Compare;

@XStreamAlias("Connection")
public class Connection {
	private String	id;
	private Client	owner;
	private boolean launched;
	
	private Semaphore			requestLoopLock;
	private Semaphore			responseLoopLock;
	private long 				connectionTime;
	public static final String	ServerConnection	= "0";

	/**
	 * Both semaphores start with one permit, and launched starts false.
	 */
	public Connection(String id, Client owner) {
		this.id = id;
		this.owner = owner;
		requestLoopLock = new Semaphore(1);	// 1 means first to grab will get the lock
		responseLoopLock = new Semaphore(1);
		connectionTime = System.currentTimeMillis();
		launched = false;
	}

	public String getId() {
		return id;
	}

	public boolean isOwner(Client client) {
		return Compare.equal(owner, client);
	}

	public Client getOwner() {
		return owner;
	}

	/**
	 * Returns a new Date on each call, so callers cannot change the stored time.
	 */
	public Date getConnectionDate() {
		return new Date(connectionTime);
	}
	
	@Override
	public String toString() {
		return "connection " + id + " " + owner;
	}

	/**
	 * Waits up to timeoutMillis for the permit and returns false if it times out. Call
	 * leaveResponseLoop only after a true result, because each release adds a permit and would let
	 * a second thread in.
	 */
	public boolean enterResponseLoop(long timeoutMillis) throws InterruptedException {
		return responseLoopLock.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public void leaveResponseLoop() {
		responseLoopLock.release();
	}

	/**
	 * Works like enterResponseLoop: call leaveRequestLoop only after this returns true.
	 */
	public boolean enterRequestLoop(long timeoutMillis) throws InterruptedException {
		return requestLoopLock.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public void leaveRequestLoop() {
		requestLoopLock.release();
	}

	public boolean isLaunched() {
		return launched;
	}

	public void setLaunched(boolean value) {
		launched = value;
	}
}
