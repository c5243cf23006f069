package hu.welralio.utils;

/**
 * Visitor for enumerations: gets each object with its context (for overlays, the folder that holds
 * it). Returning false stops the walk.
 */
public interface EnumerationListener
{
	
	public boolean onObject(Object object, Object data);
	
}
