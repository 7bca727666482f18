/*
 * Wraps a ReentrantLock behind acquire and release calls, which must be paired.
 */
package app.core;

import java.util.concurrent.locks.ReentrantLock;

public class Mutex
{
	private ReentrantLock lock;
	public Mutex()
	{
		lock = new ReentrantLock();
	}
	public void acquire()
	{
		lock.lock();
	}
	public void release()
	{
		lock.unlock();
	}
}
