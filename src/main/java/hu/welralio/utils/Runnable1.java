package hu.welralio.utils;

/**
 * Callback taking one argument, a Runnable that receives a value.
 */
public interface Runnable1<T>
{
	
	public void run(T t);
	
}
