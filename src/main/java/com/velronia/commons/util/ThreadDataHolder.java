package com.velronia.commons.util;

/**
 * 
 * This class can be extended and used to pass variables from one thread (the
 * original thread) to another. When you extend this class, you can provide
 * specific attributes that relate to the thread being created. Each time a
 * thread is started, it is provided an object of this class, or a class that
 * extends this class. Here is an example.
 * <p>
 * <blockquote>
 * 
 * <pre>
 * public class MathCounter extends ThreadDataHolder
 * {
 *   double n;
 *   
 *   public MathCounter(double n) 
 *   {
 *     this.n = n;
 *   }
 *   
 *   double getN() 
 *   {
 * 	   return this.n;
 *   }
 * }
 * 
 * public class MyClass2 implements ThreaderTask
 * {
 * 	  public void someMethod(...)
 * 	  {
 * 	    ...
 *        threader.startANewThread(new MathCounter(3.1416));
 *        ...
 *    }
 * 
 * 	  public void runInADifferentThread(ThreadDataHolder holder) 
 * 	  {
 * 	    ...
 *        MathCounter mc = (MathCounter) holder;
 *        double n = mc.getN();
 * }
 * 
 * &lt;/pre&gt;
 * &lt;/blockquote&gt; &lt;p&gt;
 * 
 */
public class ThreadDataHolder {
	/**
	 * Threader sets this just before it starts the thread: 1 for the first thread started, then
	 * counting up for the life of that Threader. It stays 0 when maxThreads is 0.
	 */
	protected int interationNumber;
	/**
	 * This is captured when the holder is constructed. It names the thread that created the
	 * holder, not the one that later runs the task.
	 */
	protected String parentThreadName = Thread.currentThread().getName();

	public int getInterationNumber() {
		return interationNumber;
	}

	public String getParentThreadName() {
		return parentThreadName;
	}

	public void setInterationNumber(int number) {
		interationNumber = number;
	}
}
