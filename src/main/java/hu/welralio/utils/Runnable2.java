package hu.welralio.utils;

/**
 * Callback taking two arguments, a Runnable that receives two values.
 */
public interface Runnable2<T1, T2>
{
	
	public void run(T1 t1, T2 t2);
	
}
