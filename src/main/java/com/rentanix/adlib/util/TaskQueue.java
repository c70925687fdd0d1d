package com.rentanix.adlib.util;

import java.util.ArrayList;

/**
 * 처리할 큐를 관리한다.
 *
 */
public class TaskQueue
{

	public static TaskQueue instance;
	public static TaskQueue getInstance()
	{
		if(instance == null)
			instance = new TaskQueue();
			
		return instance;
	}
	
	public ArrayList<Runnable> running = new ArrayList<Runnable>();
	public ArrayList<Runnable> pending = new ArrayList<Runnable>();
	
	/**
	 * 큐에 온네트워크 요청을 넣는다.
	 */
	public void enqueue(Runnable runnable)
	{
		// At most five tasks run at once. The rest wait in pending, first in first out, until
		// cancel frees a slot. Both lists are changed only under the lock on pending.
		synchronized (pending) {
			pending.add(runnable);
			
			// 동시에 실행되는 작업은 최대 5개
			if(running.size() < 5)
				runNext();
		}
	}
	
	/**
	 * 현재 실행중인 클래스를 큐에서 제거하고 다음 클래스를 실행한다.
	 */
	public void cancel(Runnable runnable)
	{
		// Each finished task must call this, as HttpRequest.run does, or its slot is never freed.
		synchronized (pending) {
			running.remove(runnable);
			runNext();
		}
	}
	
	/**
	 * 실행되지 않은 클래스 중 하나를 실행한다.
	 */
	public final void runNext()
	{
		synchronized (pending) {
			
			Runnable runnable = null;
			
			try {
				if (!pending.isEmpty())
				{
					runnable = pending.get(0);
					pending.remove(0);
					
					if (runnable != null)
					{
						running.add(runnable);
						Thread thread = new Thread(runnable);
						thread.start();
					}
				}
			} catch (Exception e) {
			} catch( OutOfMemoryError e ) {
				// If the thread cannot be created, the task leaves running and is not put back in
				// pending.
				running.remove(runnable);
			}
		}
	}
}
