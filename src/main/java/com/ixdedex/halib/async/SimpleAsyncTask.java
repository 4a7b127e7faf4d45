package com.ixdedex.halib.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.Executor;

public abstract class SimpleAsyncTask<Result,Param> {
	
	private static final String TAG = "SimpleAsyncTask";
	private static final int MESSAGE_POST_RESULT = 0x1;	
	private static final int MESSAGE_POST_CANCEL = 0x2;	
	/**
	 * Bound to the main looper, so onCancelled and onResultDelivered always run on the main
	 * thread.
	 */
	private static final InternalHandler sHandler = new InternalHandler();

	public enum Status
	{
		NONE,
		/*
		 * Indicates that execute has been called but the task has not started yet.
		 */
		PENDING,
		/*
		 * Indicates that the task is running.
		 */
		RUNNING,
		/*
		 * Indicates that the task has finished or was cancelled.
		 */
		FINISHED,
	}
	
	private volatile Status status = Status.PENDING;
	volatile boolean cancelled= false;
	volatile boolean taskInvoked = false;
	Object mLock = new Object();
	Result result = null;
	Param param = null;
	
	private static class InternalHandler extends Handler {
		
		public InternalHandler() {
			super(Looper.getMainLooper());
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			SimpleAsyncTask task = (SimpleAsyncTask)msg.obj;
			switch( msg.what ) {
			// Posted only by cancel(); it reports the cancel on the main thread.
			case MESSAGE_POST_CANCEL:
				task.onCancelled();
				break;
			case MESSAGE_POST_RESULT:
				//同期されている
				task.onResultDelivered(task.result,task.cancelled);
				break;
			}
		}
	}
	
	public SimpleAsyncTask(Param p) {
   		status = Status.NONE;
   		param = p;
	}
	
    public final Status getStatus() {
        return status;
    }

	public final SimpleAsyncTask<Result,Param> execute2(Executor exec)
	{
   		synchronized( mLock) {
	   		// The check and the switch to PENDING share one lock, so only one execute2 call gets
	   		// past.
	   		if (status!=Status.NONE)
				switch ( status)
				{
				case RUNNING:
					throw new IllegalStateException("Cannot execute task: the task is already running.");
				case PENDING: 
					throw new IllegalStateException("Cannot execute task: the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task: the task has already been executed (If run again, call reset())");
				}
   			status = Status.PENDING;
   		}
   		// Runs on the calling thread before the worker is queued.
   		onPreExecute();
   		WorkerRunnable worker = new WorkerRunnable();
   		exec.execute(worker);
   		return this;
	}
	
    private class WorkerRunnable implements Runnable {
    	WorkerRunnable() {
    	}
    	@Override
    	public void run() {
    		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    		boolean cancel = false;
    		//lock
    		synchronized( mLock) {
    			// cancel() reads taskInvoked under this lock, so either it delivers the result
    			// itself or the worker sees the cancel and skips the work; the result is delivered
    			// once.
    			taskInvoked = true; //invokeされた
    			cancel = cancelled; //invoke以前にcancel状態ですか
    			// A cancel before this point has already finished the task.
    			if (!cancel)
    				status = Status.RUNNING;
    		}//unlock

    		// A cancel after this point does not stop doInBackground; the result is still
    		// delivered, with cancelled true.
    		if (!cancel) {
    			onWorkStart();
    			result = doInBackground();
    			synchronized( mLock) {
    				status = Status.FINISHED;
    				//Publish
    				mLock.notifyAll();
    				Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT,
    						SimpleAsyncTask.this);
    			message.sendToTarget();
    			}//unlock
    		}
    	}
    }
    /**
     * Runs on the worker thread.
     *
     * @return the result of the task
     */
    protected abstract Result doInBackground();    
    
	public final boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Returns false when already cancelled or finished.
	 */
	public final boolean cancel()
	{
		boolean cancelledNow = false;
		synchronized( mLock) {
			if (this.cancelled!=true && status!=Status.FINISHED ) {
				this.cancelled = cancelledNow = true;
				//まだ始まっていないかも..
				sHandler.obtainMessage(MESSAGE_POST_CANCEL,this).sendToTarget();
				if (taskInvoked!=true) {
	    			status = Status.FINISHED;
	    			mLock.notifyAll();
	    			
					sHandler.obtainMessage(MESSAGE_POST_RESULT, this).sendToTarget();
				}
			}
		}
		return cancelledNow;
	}

    /**
     * <p>Waits if necessary for the computation to complete, and then
     * retrieves its result.</p>
     *
     * @return The computed result.
     *
     * @throws java.lang.IllegalStateException If the task has not been executed.
     */
	public final Result getResult()
	{
		synchronized( mLock) {
			if (status == Status.NONE)
				throw new IllegalStateException("Cannot get result:call execute()");
			
			if ( status!=Status.FINISHED) {
				try {
					// An interrupt ends the wait silently, so the result may still be null.
					mLock.wait();
				} catch (InterruptedException e) {
					//Non throw ..
				}
			}//unlock
		}
		return result;
	}
	
    /**
     * @param milliseconds Maximum time to wait for the result.
     *
     */
	public final Result getResultTimeout( long milliseconds)
	{
		synchronized( mLock) {
	
			if ( status!=Status.FINISHED) {
				try {
					// Returns whatever result is set when time runs out; 0 waits without limit.
					mLock.wait(milliseconds);
				} catch (InterruptedException e) {
					//Non throw ..
				}
			}//unlock
		}
		return result;
	}
	
	
	protected void onPreExecute()
	{}
	
	protected void onWorkStart()
	{}
	
    protected void onCancelled() {
    }
    
	protected void onResultDelivered(Result result,boolean cancelled) 
	{}
	
	/**
	 * Access Parameters
	 */
	public Param getParam()
	{
		return param;
	}

}
