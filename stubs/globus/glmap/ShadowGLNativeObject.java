// The engine's stand-in (see ../shared/standin.md): instruments GLNativeObject, so that a shadow
// exists when its constructor asks for the dispose function.
package globus.glmap;

import org.robolectric.annotation.Implements;

@Implements(value = GLNativeObject.class, callNativeMethodsByDefault = true)
public class ShadowGLNativeObject
{
}
