package globus.glmap;

//A base class for drawable objects on the map. See the derived classes for details.
public abstract class GLMapDrawObject extends GLNativeObject
{
	/**
	 * Package-private, so only classes in globus.glmap can subclass this. ptr is the native
	 * handle.
	 */
	GLMapDrawObject(long ptr)
	{
		super(ptr);
	}
	
	
	//How drawObject is ordered in drawObject list.
	public native int getDrawOrder();
	
	public native void setHidden(boolean hidden);
	public native boolean isHidden();
}
